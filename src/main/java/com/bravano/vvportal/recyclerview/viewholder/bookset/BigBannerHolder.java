/*
 * Binds one channel row of a RecyclerView to a banner pager with its indicator and an optional
 * channel-name title bar. The constructor finds the three views, then hands one
 * BigBannerViewPagerAdapter to the pager and to the indicator so both read the same data, and
 * installs a page listener that reports selections with the row position. bindModel must run after
 * construction: it stores that row position, refreshes the adapter, restores the saved page and
 * sets the pager's top margin. startGallery, stopGallery and releaseAdapterData only forward to
 * the pager or adapter, so the owner decides when they run.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.customview.bigbannerpager.BigBannerIndicator;
import com.bravano.vvportal.customview.bigbannerpager.BigBannerViewPager;
import com.bravano.vvportal.customview.bigbannerpager.BigBannerViewPagerAdapter;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.viewpager.BannerLargeInterpolator;
import com.bravano.vvportal.worker.UIWorker;

public class BigBannerHolder extends RecyclerView.ViewHolder {

    /**
     * Pager height in pixels, computed once in the constructor; setPagerHeight truncates it to
     * int.
     */
    private float ivHeight;
    /**
     * Top margin in pixels placed above the pager in every case except the first row with a hidden
     * name bar; the float argument is truncated, so 12.7 becomes 12.
     */
    private final int shadowB;
    private final Context context;

    private BigBannerViewPagerAdapter adapter;
    private BigBannerViewPager bigBannerViewPager;
    private ChannelNameTitleBar cntb;
    private BigBannerIndicator bigBannerIndicator;

    /**
     * Adapter position of the row from the last bindModel, read by the page listener so the caller
     * can tell which row changed page; it is 0 until the first bind.
     */
    private int holderPosition;

    private final BookSetChannelPageChangeListener channelPageSelectedListener;
    private final BookSetChannelClickListener channelClickListener;

    /**
     * Sends each selection both to the channel listener, tagged with holderPosition, and to the
     * indicator so the highlighted dot follows the pager.
     */
    class BigBannerPagePageChangeListener extends BigBannerViewPager.PageChangeListener {

        public BigBannerPagePageChangeListener(BigBannerViewPager mPager) {
            super(mPager);
        }

        @Override
        public void onBigBannerPageSelected(int position) {
            channelPageSelectedListener.onPageSelected(position, holderPosition);
            bigBannerIndicator.setSelectedPosition(position);
        }
    }

    public BigBannerHolder(View itemView, Context context, float shadowB, BookSetChannelPageChangeListener channelPageSelectedListener,
                           BookSetChannelClickListener channelClickListener) {
        super(itemView);
        this.context = context;
        this.shadowB = (int) shadowB;
        this.channelPageSelectedListener = channelPageSelectedListener;
        this.channelClickListener = channelClickListener;
        // The height is assigned before setViews because setViews ends by applying it to the
        // pager.
        this.ivHeight = UIWorker.setBigBannerSize();
        // The views must be looked up first, since setViews dereferences all of them.
        getViews(itemView);
        setViews();
    }

    private void setViews() {
        UIWorker.initBigBannerScroll(new BannerLargeInterpolator(), bigBannerViewPager, 600);
        adapter = new BigBannerViewPagerAdapter(context, channelClickListener);
        bigBannerViewPager.setAdapter(adapter);
        // The same adapter instance also goes to the pager's own setter and to the indicator;
        // giving any of them a different adapter would leave them reading different data.
        bigBannerViewPager.setMyViewPagerAdapter(adapter);
        bigBannerViewPager.setOnPageChangeListener(new BigBannerPagePageChangeListener(bigBannerViewPager));
        bigBannerIndicator.setViewPagerAdapter(adapter);
        bigBannerIndicator.refreshIndicator();
        setPagerHeight();
    }

    private void setPagerHeight() {
        ViewGroup.LayoutParams layoutParams = bigBannerViewPager.getLayoutParams();
        layoutParams.height = (int) this.ivHeight;
        bigBannerViewPager.setLayoutParams(layoutParams);
    }

    private void getViews(View itemView) {
        bigBannerViewPager = (BigBannerViewPager) itemView.findViewById(R.id.vp_book_set_big_banner);
        bigBannerIndicator = (BigBannerIndicator) itemView.findViewById(R.id.indicator_big_banner);
        cntb = (ChannelNameTitleBar) itemView.findViewById(R.id.cntb_big_banner);
    }

    /**
     * lastViewPagerPosition is the page to restore for this row; 0 and 999 are both replaced by
     * adapter.HALF_SIZE before use.
     */
    public void bindModel(int position, Channel model, int lastViewPagerPosition) {
        holderPosition = position;
        boolean nameVisible = UIWorker.setBookSetChannelNameVisible(model.showInClient, model.name, cntb, false);

        // The data is refreshed before setCurrentItem so the requested page exists in the adapter.
        adapter.refreshData(model.seriesList, model.seriesChannelCovers, model.identifier);

        if (lastViewPagerPosition == 0 || lastViewPagerPosition == 999) {
            lastViewPagerPosition = adapter.HALF_SIZE;
        }
        bigBannerViewPager.setCurrentItem(lastViewPagerPosition);
        // Called again here because the indicator reads the shared adapter, whose data has just
        // changed.
        bigBannerIndicator.refreshIndicator();

        boolean indicatorVisible = UIWorker.setIndicatorVisible(model.seriesList, bigBannerIndicator, 1, true);

        // The selected dot is set only when UIWorker reports the indicator as visible.
        if (indicatorVisible) {
            bigBannerIndicator.setSelectedPosition(lastViewPagerPosition);
        }

        // The cast assumes the pager sits in a RelativeLayout. Example: position 0 with the name
        // hidden gets a top margin of 0, while position 3, or position 0 with the name shown, gets
        // shadowB.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bigBannerViewPager.getLayoutParams();
        if (position == 0 && !nameVisible) {
            lp.setMargins(0, 0, 0, 0);
        } else {
            lp.setMargins(0, shadowB, 0, 0);
        }
        bigBannerViewPager.setLayoutParams(lp);
    }

    /**
     * Forwards to the adapter; the holder keeps no other reference to the channel data.
     */
    public void releaseAdapterData() {
        adapter.releaseData();
    }

    /**
     * Neither gallery method is called inside this holder; the owner must call them.
     */
    public void stopGallery() {
        bigBannerViewPager.stopGallery();
    }

    public void startGallery() {
        bigBannerViewPager.startGallery();
    }
}
