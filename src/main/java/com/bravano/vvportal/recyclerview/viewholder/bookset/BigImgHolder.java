/*
 * Binds one channel row to a ViewPager whose pages each hold a grid or list of books, with a
 * circle indicator and a channel-name title bar. The constructor fixes the column count from the
 * list/grid and big/small flags, finds the views, builds an AdapterBigImg with that count and sets
 * the indicator's top margin. bindModel reads only the first series: it computes books per page as
 * pageLineCount times the column count, passes that count and the series to the adapter, restores
 * the saved page, sizes the pager and shows or hides the indicator using the same per-page count.
 * Page selections reach the channel listener through the indicator, tagged with the row position.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.uidimension.ChannelDimension;
import com.bravano.vvportal.viewpager.adapter.AdapterBigImg;
import com.bravano.vvportal.worker.ItemTypeWorker;
import com.bravano.vvportal.worker.UIWorker;
import com.viewpagerindicator.CirclePageIndicator;

public class BigImgHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener {

    /**
     * Together, isList and isBig choose one of four layouts, big or small list or image grid,
     * which set the column count, the item sizes and the adapter mode.
     */
    private final boolean isBig;
    private final boolean isList;
    private final boolean isSinglePackage;

    /**
     * Columns per page row, fixed at construction; for example, isList true with isBig false gives
     * dimension.smallListSpanCount.
     */
    private final int spanCount;

    private final boolean isStore;

    private AdapterBigImg adapter;
    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    private ChannelNameTitleBar cntb;

    /**
     * Row position from the last bindModel, reported with every page selection.
     */
    private int holderPosition;

    private final ChannelDimension mDimension;
    private final ChannelDimension mMediaDimension;

    private final BookSetChannelPageChangeListener channelPageSelectedListener;
    private final BookSetChannelClickListener channelClickListener;
    private final Activity mActivity;

    public BigImgHolder(View itemView, Activity activity, boolean isStore, boolean isList, boolean isBig, boolean isSinglePackage,
                        ChannelDimension dimension, ChannelDimension mediaDimension,
                        BookSetChannelPageChangeListener channelPageSelectedListener, BookSetChannelClickListener channelClickListener) {
        super(itemView);
        this.mActivity = activity;
        this.isStore = isStore;
        this.isBig = isBig;
        this.isList = isList;
        this.isSinglePackage = isSinglePackage;
        this.channelPageSelectedListener = channelPageSelectedListener;
        this.channelClickListener = channelClickListener;
        this.mDimension = dimension;
        this.mMediaDimension = mediaDimension;

        if (isList) {
            spanCount = isBig ? dimension.bigListSpanCount : dimension.smallListSpanCount;
        } else {
            spanCount = isBig ? dimension.bigImgSpanCount : dimension.smallImgSpanCount;
        }

        getViews(itemView);
        setViews();
    }

    private void getViews(View itemView) {
        viewPager = (ViewPager) itemView.findViewById(R.id.vp_big_img);
        indicator = (CirclePageIndicator) itemView.findViewById(R.id.indicator_book_set_big_img);
        cntb = (ChannelNameTitleBar) itemView.findViewById(R.id.cntb_big_img);
    }

    private void setViews() {
        adapter = new AdapterBigImg(mActivity, isList, isBig, isStore, isSinglePackage, spanCount, mDimension, mMediaDimension, channelClickListener, null);
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        // The listener is set on the indicator, which forwards the page events it receives from
        // the bound pager.
        indicator.setOnPageChangeListener(this);

        // The cast assumes the indicator sits in a RelativeLayout; both margin choices come from
        // mDimension, never from the media set.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        //指示器的上边距
        lp.setMargins(0, (int) (isList ? mDimension.listIndicatorMarginT : mDimension.imgIndicatorMarginT), 0, 0);
        indicator.setLayoutParams(lp);
    }

    public void bindModel(int position, Channel model, int currBookSelectedIndex) {
        holderPosition = position;
        // Example: pageLineCount 2 with spanCount 3 gives 6, and the adapter, the height
        // calculation and the indicator check all receive that 6.
        int itemCountPerPage = model.pageLineCount * spanCount;
        if (!model.seriesList.isEmpty()) {
            Series s = model.seriesList.get(0);
            if (!s.mBooks.isEmpty()) {
                // The per-page layout reaches the adapter before the series, and setCurrentItem
                // runs only after the data is in place.
                adapter.setData(itemCountPerPage, model.pageLineCount);
                adapter.refreshData(s);
                viewPager.setCurrentItem(currBookSelectedIndex);
                // The height depends on the first book's type and the total book count, so it is
                // recomputed on every bind.
                setVPHeight(model, itemCountPerPage, s);
                UIWorker.setBookSetChannelNameVisible(model.showInClient, model.name, cntb, false);
                UIWorker.setIndicatorVisible(s.mBooks, indicator, itemCountPerPage, true);
            }
        }
    }

    /**
     * Picks the item height and vertical margin for the active layout from the media or normal
     * set, then passes them with the book count, lines per page and columns to UIWorker, which
     * sets the pager height. Lists also pass name, price and button sizes.
     */
    private void setVPHeight(Channel model, int itemCountPerPage, Series s) {
        // Only the first book's type decides media sizing for the whole row.
        boolean isMedia = ItemTypeWorker.isMedia(s.mBooks.get(0).type);
        float shadowB = (isMedia ? mMediaDimension.shadowB : mDimension.shadowB);
        float itemHeight;
        float itemMarginV;
        if (isList) {
            if (isBig) {
                itemHeight = isMedia ? mMediaDimension.bigListItemHeight : mDimension.bigListItemHeight;
                itemMarginV = isMedia ? mMediaDimension.bigListItemMarginV : mDimension.bigListItemMarginV;
            } else {
                itemHeight = isMedia ? mMediaDimension.smallListItemHeight : mDimension.smallListItemHeight;
                itemMarginV = isMedia ? mMediaDimension.smallListItemMarginV : mDimension.smallListItemMarginV;
            }
        } else {
            if (isBig) {
                itemHeight = isMedia ? mMediaDimension.bigImgHeight : mDimension.bigImgHeight;
                itemMarginV = isMedia ? mMediaDimension.bigImgMarginV : mDimension.bigImgMarginV;
            } else {
                itemHeight = isMedia ? mMediaDimension.smallImgHeight : mDimension.smallImgHeight;
                itemMarginV = isMedia ? mMediaDimension.smallImgMarginV : mDimension.smallImgMarginV;
            }
        }

        // Name, price and button sizes always come from mDimension; only the button margin
        // switches to the media set.
        if (isList) {
            float tvNameMarginT = mDimension.tvListNameMarginT;
            float tvNameHeight = mDimension.tvListNameHeight;
            float listPriceHeight = mDimension.listPriceHeight;
            float listPriceMargin = mDimension.listPriceMargin;
            float btnMargin;
            float btnSize;
            if (isBig) {
                btnSize = mDimension.btnBigListSize;
                btnMargin = isMedia ? mMediaDimension.btnBigListMargin : mDimension.btnBigListMargin;
            } else {
                btnSize = mDimension.btnSmallListSize;
                btnMargin = isMedia ? mMediaDimension.btnSmallListMargin : mDimension.btnSmallListMargin;
            }
            // isStore affects only the list height calculation; the grid branch does not receive
            // it.
            UIWorker.setListVpHeight(isStore, viewPager, s.mBooks.size(), model.pageLineCount, spanCount, itemCountPerPage,
                    itemHeight, itemMarginV,
                    shadowB, tvNameMarginT, tvNameHeight,
                    btnMargin, btnSize, listPriceHeight, listPriceMargin);
        } else {
            UIWorker.setVpHeight(viewPager, s.mBooks.size(), model.pageLineCount, spanCount, itemCountPerPage,
                    itemHeight, itemMarginV,
                    shadowB);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // holderPosition tells the listener which row's pager changed page.
        channelPageSelectedListener.onPageSelected(position, holderPosition);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
