/*
 * Splits a book list into ViewPager pages of itemCountPerPage books each, and shows each page's
 * books in a RecyclerView grid driven by BigImgRVAdapter. The isList and isBig flags choose the
 * layout (list or image) and the margins, and the first book's type chooses which channel
 * dimensions apply. setData sets the page size and line count that later page builds and getCount
 * use, so it should run before notifyDataSetChanged for a new size to take effect.
 */
package com.bravano.vvportal.viewpager.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.recyclerview.adapter.bookset.BigImgRVAdapter;
import com.bravano.vvportal.uidimension.ChannelDimension;
import com.bravano.vvportal.worker.ItemTypeWorker;
import com.bravano.vvportal.worker.UIWorker;

import java.util.ArrayList;

public class AdapterBigImg extends PagerAdapter {

    private final ArrayList<Book> bookList;
    private final LayoutInflater layoutInflater;
    private final boolean isSinglePackage;
    private final boolean isStore;
    private final boolean isList;
    private final boolean isBig;
    private final int spanCount;
    private final ChannelDimension mDimension;
    private final ChannelDimension mMediaDimension;
    private final Activity mActivity;
    private int itemCountPerPage;
    private int channelLineCount;
    private BookSetChannelClickListener channelClickListener;

    public AdapterBigImg(Activity activity, boolean isList, boolean isBig,
                         boolean isStore, boolean isSinglePackage, int spanCount,
                         ChannelDimension dimension, ChannelDimension mediaDimension, BookSetChannelClickListener clickListener, ArrayList<Book> list) {
        this.mActivity = activity;
        layoutInflater = LayoutInflater.from(activity);

        this.isStore = isStore;
        this.isSinglePackage = isSinglePackage;
        this.isList = isList;
        this.isBig = isBig;
        this.spanCount = spanCount;

        // Starts at one book per page until setData changes it, and channelLineCount stays 0 until
        // then.
        this.itemCountPerPage = 1;

        this.mDimension = dimension;
        this.mMediaDimension = mediaDimension;
        this.channelClickListener = clickListener;

        if (list != null) {
            bookList = list;
        } else {
            bookList = new ArrayList<>();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        if (isList) {
            view = layoutInflater.inflate(R.layout.layout_big_list, container, false);
        } else {
            view = layoutInflater.inflate(R.layout.layout_big_img, container, false);
        }
        // UIWorker.getViewPagerItemListByPosition supplies the books for this page from position
        // and itemCountPerPage.
        ArrayList<Book> mBooks = UIWorker.getViewPagerItemListByPosition(position, itemCountPerPage, bookList);
        getAndSetViews(view, mBooks);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        int fullCount = bookList.size();
        // Pages round up: 7 books at 3 per page give 2 full pages plus 1 partial, so 3 pages. An
        // empty list gives 0.
        if ((fullCount % itemCountPerPage) == 0) {
            return fullCount / itemCountPerPage;
        } else {
            return (fullCount / itemCountPerPage) + 1;
        }
    }

    private void getAndSetViews(View view, ArrayList<Book> mBooks) {
        RecyclerView rv = view.findViewById(R.id.rv_big_img);
        // A new layout manager and adapter are built for every page, so each grid holds only its
        // own books. spanCount sets the number of columns.
        GridLayoutManager layoutManager = new GridLayoutManager(MyApplication.instance, spanCount);
        BigImgRVAdapter adapter = new BigImgRVAdapter(mActivity,
                mBooks, isList, isBig, isStore, isSinglePackage, channelLineCount,
                spanCount, mDimension, mMediaDimension, channelClickListener);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(adapter);

        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) rv.getLayoutParams();

        // The page's first book decides whether media or regular dimensions apply to the whole
        // page, so the page list must not be empty here.
        boolean isMedia = ItemTypeWorker.isMedia(mBooks.get(0).type);
        ChannelDimension d = isMedia ? mMediaDimension : mDimension;

        float gl, gr;
        // List layouts use the same group margin on both sides, picked by size, while image
        // layouts have separate left and right margins. Only horizontal margins are set, and top
        // and bottom become 0.
        if (isList) {
            if (isBig) {
                gl = (float) d.bigListGroupMargin;
            } else {
                gl = (float) d.smallListGroupMargin;
            }
            gr = (isBig ? (float) d.bigListGroupMargin : (float) d.smallListGroupMargin);
        } else {
            if (isBig) {
                gl = (float) d.bigImgGroupMarginL;
            } else {
                gl = (float) d.smallImgGroupMarginL;
            }
            gr = (isBig ? (float) d.bigImgGroupMarginR : (float) d.smallImgGroupMarginR);
        }
        llp.setMargins((int) gl, 0, (int) gr, 0);
        rv.setLayoutParams(llp);
    }

    public void refreshData(Series series) {
        bookList.clear();
        // series must not be null. Its books replace the current ones, and the list passed at
        // construction is cleared too because it is held by reference. Every page is rebuilt
        // because getItemPosition returns POSITION_NONE.
        if (series.mBooks != null && !series.mBooks.isEmpty()) {
            bookList.addAll(series.mBooks);
        }
        notifyDataSetChanged();
    }

    public void setData(int itemCount, int channelLineCount) {
        this.itemCountPerPage = itemCount;
        this.channelLineCount = channelLineCount;
    }
}
