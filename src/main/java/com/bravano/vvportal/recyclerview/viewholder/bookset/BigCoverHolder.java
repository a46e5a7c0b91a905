/*
 * Binds one channel row to a ViewPager of large book covers with a circle page indicator and a
 * channel-name title bar. The constructor finds the views and attaches an AdapterBigCover to the
 * pager. The indicator is bound to the pager, and the holder registers itself on the indicator, so
 * page selections reach pageSelectedListener tagged with the row position. bindModel reads only
 * the first series of the channel: the type of its first book chooses normal or media sizes for
 * the pager height, and its books become the adapter data. If the channel has no series, or that
 * series has no books, bindModel changes nothing.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.uidimension.ChannelDimension;
import com.bravano.vvportal.viewpager.adapter.AdapterBigCover;
import com.bravano.vvportal.worker.ItemTypeWorker;
import com.bravano.vvportal.worker.UIWorker;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class BigCoverHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener {
    private final View rootView;
    private final Activity mActivity;
    /**
     * When true, the title bar is hidden and the item's bottom margin is left as laid out.
     */
    private final boolean isSingleBook;

    /**
     * Only passed to the adapter.
     */
    private boolean isStore;

    private AdapterBigCover adapter;
    private CirclePageIndicator indicator;
    private ViewPager viewPager;
    private ChannelNameTitleBar cntb;
    private boolean isSinglePackage;

    private int holderPosition;

    /**
     * The normal and media size sets; setDimension picks one per bind for the pager height.
     */
    private final ChannelDimension mDimension;
    private final ChannelDimension mMediaDimension;

    private final BookSetChannelPageChangeListener pageSelectedListener;
    private final BookSetChannelClickListener channelClickListener;

    public BigCoverHolder(View itemView, Activity mActivity, boolean isStore, boolean isSingleBook, boolean isSinglePackage,
                          BookSetChannelPageChangeListener pageSelectedListener, BookSetChannelClickListener channelClickListener,
                          ChannelDimension dimension, ChannelDimension mediaDimension) {
        super(itemView);
        this.rootView = itemView;
        this.mActivity = mActivity;
        this.pageSelectedListener = pageSelectedListener;
        this.channelClickListener = channelClickListener;
        this.isStore = isStore;
        this.isSingleBook = isSingleBook;
        this.isSinglePackage = isSinglePackage;
        this.mDimension = dimension;
        this.mMediaDimension = mediaDimension;
        getViews(itemView);
        setViews();
    }

    private void getViews(View itemView) {
        viewPager = (ViewPager) itemView.findViewById(R.id.vp_book_set_big_cover);
        indicator = (CirclePageIndicator) itemView.findViewById(R.id.indicator_book_set_big_cover);
        cntb = (ChannelNameTitleBar) itemView.findViewById(R.id.cntb_big_cover);
    }

    private void setViews() {
        adapter = new AdapterBigCover(mActivity, isSinglePackage, isStore, mDimension, mMediaDimension, null, channelClickListener);
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        // The listener is set on the indicator, which forwards the page events it receives from
        // the pager it is bound to.
        indicator.setOnPageChangeListener(this);
    }

    /**
     * The pager height comes from the chosen size set, but the bottom margin always comes from
     * mDimension.
     */
    private void setDimension(View itemView, boolean isMedia) {
        float vpHeight = isMedia ? mMediaDimension.bigCoverVPRealHeight : mDimension.bigCoverVPRealHeight;

        ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
        lp.height = (int) vpHeight;
        viewPager.setLayoutParams(lp);

        //底部margin不要多余的
        if (!isSingleBook) {
            // The cast assumes the RecyclerView lays out the item view directly.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            layoutParams.bottomMargin = (int) mDimension.globalMarginVSubtractShadow;
            itemView.setLayoutParams(layoutParams);
        }
    }

    /**
     * currBookSelectedIndex is the page to restore, applied after refreshData so that page exists.
     */
    public void bindModel(int position, Channel model, int currBookSelectedIndex) {
        holderPosition = position;
        if (!model.seriesList.isEmpty()) {
            Series s = model.seriesList.get(0);
            if (!s.mBooks.isEmpty()) {
                // Only the first book's type decides the sizing of the whole row; if that book is
                // a media item, the pager takes its height from mMediaDimension.
                boolean isMedia = ItemTypeWorker.isMedia(s.mBooks.get(0).type);
                setDimension(rootView, isMedia);
                ArrayList<Book> list = s.mBooks;
                adapter.refreshData(list);
                viewPager.setCurrentItem(currBookSelectedIndex);
                if (isSingleBook) {
                    cntb.setVisibility(View.GONE);
                } else {
                    UIWorker.setBookSetChannelNameVisible(model.showInClient, model.name, cntb, false);
                }
                // The argument 1 stands where BigImgHolder passes its count of books per page.
                UIWorker.setIndicatorVisible(list, indicator, 1, true);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // holderPosition holds whatever the most recent bindModel stored.
        pageSelectedListener.onPageSelected(position, holderPosition);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
