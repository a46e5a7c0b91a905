/*
 * Shows a channel's series as a paged ViewPager with a channel title bar and a circle page
 * indicator. The constructor creates one AdapterNormalBanner with no data and binds the pager and
 * indicator once. Each bindModel then feeds that adapter the channel's data, restores the page,
 * sizes the pager and sets its top margin. Page selections are forwarded together with the
 * holder's row position, so the caller can keep each row's page and pass it back as pagerPosition.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.viewpager.adapter.AdapterNormalBanner;
import com.bravano.vvportal.worker.UIWorker;
import com.viewpagerindicator.CirclePageIndicator;

public class NormalBannerHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener {

    private final Context context;
    /**
     * Row position from the last bindModel, sent along with every page selection.
     */
    private int holderPosition;

    private ChannelNameTitleBar cntb;
    private CirclePageIndicator indicator;
    private ViewPager vp;

    private int shadowB;
    private float rvMargin;

    private AdapterNormalBanner adapter;

    private final int spanCount;
    private final float normalHeight;
    private final float normalWidth;
    private final float normalMarginH;
    private final float normalMarginV;

    private final BookSetChannelPageChangeListener pageSelectedListener;
    private final BookSetChannelClickListener channelClickListener;


    public NormalBannerHolder(View itemView, Context context, int spanCount, float shadowB, float normalHeight, float normalWith, float normalMarginH, float normalMarginV, float rvMargin, BookSetChannelPageChangeListener pageSelectedListener, BookSetChannelClickListener channelClickListener) {
        super(itemView);
        this.context = context;
        this.shadowB = (int) shadowB;
        this.spanCount = spanCount;
        this.normalHeight = normalHeight;
        this.normalWidth = normalWith;
        this.normalMarginH = normalMarginH;
        this.normalMarginV = normalMarginV;
        this.rvMargin = rvMargin;
        this.pageSelectedListener = pageSelectedListener;
        this.channelClickListener = channelClickListener;
        getViews(itemView);
        setViews();
    }

    private void getViews(View itemView) {
        cntb = (ChannelNameTitleBar) itemView.findViewById(R.id.cntb_normal_banner);
        indicator = (CirclePageIndicator) itemView.findViewById(R.id.indicator_normal_banner);
        vp = (ViewPager) itemView.findViewById(R.id.vp_normal_banner);
    }

    private void setViews() {
        adapter = new AdapterNormalBanner(context, spanCount, null, normalHeight, normalWidth, normalMarginH, normalMarginV, rvMargin, channelClickListener);
        vp.setAdapter(adapter);
        indicator.setViewPager(vp);
        // Registered on the indicator, which was bound to the pager just above, so page changes
        // arrive through it.
        indicator.setOnPageChangeListener(this);
    }

    public void bindModel(int position, Channel channel, int pagerPosition) {
        holderPosition = position;

        // Items per page are rows times columns; for example, two lines per page with a span count
        // of 3 give six series per page.
        final int itemCountPerPage = channel.pageLineCount * spanCount;

        // Empty channels clear the data and hide the banner views before returning, so a reused
        // holder shows nothing from the previous channel.
        if (channel.seriesList.isEmpty()) {
            adapter.refreshData(channel.seriesList);
            vp.setVisibility(View.GONE);
            cntb.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
            return;
        }

        // Only the pager is made visible here; the title bar and indicator are left to the
        // UIWorker helpers below.
        vp.setVisibility(View.VISIBLE);

        // setData precedes refreshData, so the per-page count, covers and identifier are in place
        // when the new list arrives.
        adapter.setData(itemCountPerPage, channel.pageLineCount, channel.seriesChannelCovers, channel.identifier);

        adapter.refreshData(channel.seriesList);

        // Restores the page the caller kept for this row, since the holder and its pager are
        // reused across rows.
        vp.setCurrentItem(pagerPosition);

        // UIWorker computes the pager height from the series count, lines per page, span count,
        // item height and vertical margin.
        UIWorker.setVpHeight(vp, channel.seriesList.size(), channel.pageLineCount, spanCount, itemCountPerPage, normalHeight, normalMarginV, 0f);

        boolean nameVisible = UIWorker.setBookSetChannelNameVisible(channel.showInClient, channel.name, cntb, false);

        UIWorker.setIndicatorVisible(channel.seriesList, indicator, itemCountPerPage, true);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vp.getLayoutParams();

        // The shadowB top margin is dropped only for the first row when its title bar is hidden.
        if (position == 0 && !nameVisible) {
            lp.setMargins(0, 0, 0, 0);
        } else {
            lp.setMargins(0, shadowB, 0, 0);
        }

        vp.setLayoutParams(lp);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Reports the page together with the row it belongs to.
        pageSelectedListener.onPageSelected(position, holderPosition);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
