/*
 * Shows a book package, meaning the first series of a channel, as a paged grid inside a ViewPager,
 * with a circle indicator and a buy button. The constructor fixes the page size from the device:
 * six books in three columns on a landscape pad, otherwise four in two. It builds one adapter for
 * the holder's lifetime, and each bindModel call refreshes that adapter with the series, restores
 * the saved page and sets the button. Page changes are reported together with the holder's adapter
 * position, so the owner can remember the page for each row and pass it back as
 * packageContentPosition.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewpager.adapter.AdapterPackageContent;
import com.bravano.vvportal.worker.UIWorker;
import com.viewpagerindicator.CirclePageIndicator;

public class BookPackageContentHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private final Activity mActivity;
    
    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    private ImageView btnAction;

    private AdapterPackageContent adapter;
    private Series series;
    private final BookSetChannelPageChangeListener pageSelectedListener;
    private final BookSetChannelClickListener channelClickListener;

    private final float packageBookWidth;
    private final float packageBookHeight;
    private final float packageGroupHeight;
    private final float packageGroupWidth;
    private final float packagePadBtnMargin;
    private final float marginH;
    private final float marginB;

    /**
     * Only 2 makes onClick start a payment; clearContent sets 0 so clicks on an empty row do
     * nothing.
     */
    private int btnActionType = 2;
    private final int bookCountPerPage;
    private final int spanCount;
    /**
     * Captured on each bind so that onPageSelected can tell the listener which row's page changed.
     */
    private int holderPosition;

    public BookPackageContentHolder(View itemView, Activity activity, BookSetChannelPageChangeListener pageSelectedListener, BookSetChannelClickListener channelClickListener,
                                    float packageBookWidth, float packageBookHeight, float packageGroupHeight, float packageGroupWidth, float packagePadBtnMargin, float marginH, float marginB) {
        super(itemView);

        this.mActivity = activity;
        this.pageSelectedListener = pageSelectedListener;
        this.channelClickListener = channelClickListener;
        this.packageBookWidth = packageBookWidth;
        this.packageBookHeight = packageBookHeight;
        this.packageGroupHeight = packageGroupHeight;
        this.packageGroupWidth = packageGroupWidth;
        this.packagePadBtnMargin = packagePadBtnMargin;
        this.marginH = marginH;
        this.marginB = marginB;


        // For example, a 10-book series gives two pages (6 and 4) on a landscape pad, and three
        // pages (4, 4 and 2) elsewhere.
        if (DimensionTool.isPad() && DimensionTool.isLandscape()) {
            bookCountPerPage = 6;//6 books per page
            spanCount = 3;
        } else {
            bookCountPerPage  = 4;//4 books per page
            spanCount = 2;
        }

        getViews(itemView);
        setViews();
    }

    private void getViews(View itemView) {
        viewPager = (ViewPager) itemView.findViewById(R.id.vp_book_package);
        indicator = (CirclePageIndicator) itemView.findViewById(R.id.indicator_book_set_book_package);
        btnAction = (ImageView) itemView.findViewById(R.id.btn_book_package_action);
    }

    private void setViews() {
        // The adapter is created once here and reused across binds through refreshData.
        adapter = new AdapterPackageContent(mActivity, bookCountPerPage, spanCount, packageBookWidth, packageBookHeight, null, marginH, marginB,
                packageGroupWidth, channelClickListener);

        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        // The page listener is registered through the indicator, which has just been bound to the
        // pager.
        indicator.setOnPageChangeListener(this);

        //set viewpager height.
        ViewGroup.LayoutParams viewPagerLayoutParams = viewPager.getLayoutParams();
        // The pager height is fixed from packageGroupHeight and truncated to whole pixels.
        viewPagerLayoutParams.height = (int) packageGroupHeight;
        viewPager.setLayoutParams(viewPagerLayoutParams);

        if (DimensionTool.isPad()) {
            RelativeLayout.LayoutParams btnActionLayoutParams = (RelativeLayout.LayoutParams) btnAction.getLayoutParams();
            btnActionLayoutParams.rightMargin = (int) packagePadBtnMargin;
            btnAction.setLayoutParams(btnActionLayoutParams);
        }

        btnAction.setOnClickListener(this);
    }

    /**
     * packageContentPosition restores the page the user last saw for this row. When the channel or
     * series is empty, the method hides the contents and the action button, and returns.
     */
    public void bindModel(int position, Channel channel, int packageContentPosition) {
        this.holderPosition = position;

        // An empty channel or series hides the views and resets the button type rather than
        // leaving the previous row's content on screen.
        if (channel.seriesList.isEmpty()) {
            clearContent();
            return;
        }

        series = channel.seriesList.get(0);

        if (series.mBooks.isEmpty()) {
            clearContent();
            return;
        }

        // Only the pager is made visible again here; the visibility of the indicator and the
        // button is left to the UIWorker calls below.
        viewPager.setVisibility(View.VISIBLE);
        adapter.refreshData(series);

        // The saved page is set after refreshData so that the index refers to pages of the new
        // series.
        viewPager.setCurrentItem(packageContentPosition);

        //Judge indicator visibility.
        UIWorker.setIndicatorVisible(series.mBooks, indicator, bookCountPerPage, false);

        btnActionType = UIWorker.setPackageBtnAction(series, btnAction);
    }

    private void clearContent() {
        series = null;
        btnActionType = 0;
        viewPager.setVisibility(View.GONE);
        indicator.setVisibility(View.GONE);
        btnAction.setVisibility(View.GONE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        pageSelectedListener.onPageSelected(position, holderPosition);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        // Only type 2 acts, paying for the whole series with 2 as the second argument and -1 as
        // the type.
        switch (btnActionType) {
            case 2:
                channelClickListener.onClickToPay(series.id, 2, -1, series.name, series.companyIdentifier,
                        series.identifier, series.companyId, series.thumb);
                break;
        }
    }
}
