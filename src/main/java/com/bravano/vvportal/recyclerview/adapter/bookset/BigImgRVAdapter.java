/*
 * Shows a grid or list of book covers, choosing one of four item layouts from the isList and isBig
 * flags. Every holder gets the same flags, dimensions, line count, span count and click listener.
 * Rows therefore differ only by the book and position passed at bind time. refreshData replaces
 * the contents in place and redraws the whole list.
 */
package com.bravano.vvportal.recyclerview.adapter.bookset;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigImgRVHolder;
import com.bravano.vvportal.uidimension.ChannelDimension;

import java.util.ArrayList;

/**
 * 图书类，大批封面
 * 1.适用列表 \ 图书集目录 \ 书库
 */

public class BigImgRVAdapter extends RecyclerView.Adapter<BigImgRVHolder> {

    private final int spanCount;

    /**
     * When a list is given, the adapter holds the caller's list rather than a copy, so the clear
     * and addAll in refreshData change that same list object. A null argument starts with an empty
     * list.
     */
    private ArrayList<Book> bookArrayList;

    private final boolean isList;
    private final boolean isBig;
    private boolean isStore;
    private boolean isSinglePackage;

    private final ChannelDimension mDimension;
    private final ChannelDimension mMediaDimension;
    private final int channelLineCount;
    private Activity mActivity;

    private final LayoutInflater layoutInflater;

    private final BookSetChannelClickListener channelClickListener;

    public BigImgRVAdapter(Activity mActivity, ArrayList<Book> bookArrayList, boolean isList, boolean isBig, boolean isStore, boolean isSinglePackage, int channelLineCount, int spanCount, ChannelDimension mDimension, ChannelDimension mMediaDimension
            , BookSetChannelClickListener channelClickListener) {
        this.spanCount = spanCount;

        this.mActivity = mActivity;
        this.isStore = isStore;

        this.isList = isList;
        this.mDimension = mDimension;
        this.mMediaDimension = mMediaDimension;
        this.channelLineCount = channelLineCount;

        this.isBig = isBig;
        this.isSinglePackage = isSinglePackage;
        this.channelClickListener = channelClickListener;

        layoutInflater = LayoutInflater.from(mActivity);

        if (bookArrayList == null) {
            this.bookArrayList = new ArrayList<>();
        } else {
            this.bookArrayList = bookArrayList;
        }
    }

    @Override
    public BigImgRVHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // isList picks the list layouts and isBig picks the big variant. For example, isList true
        // with isBig false gives item_small_list, and both false give item_small_img.
        if (isList) {
            if (isBig) {
                v = layoutInflater.inflate(R.layout.item_big_list, parent, false);
            } else {
                v = layoutInflater.inflate(R.layout.item_small_list, parent, false);
            }
        } else {
            if (isBig) {
                v = layoutInflater.inflate(R.layout.item_big_img, parent, false);
            } else {
                v = layoutInflater.inflate(R.layout.item_small_img, parent, false);
            }
        }
        // The flags reach the holder in the order isBig, isList, isSinglePackage, isStore, which
        // differs from the constructor's order.
        return new BigImgRVHolder(v, mActivity, isBig, isList, isSinglePackage, isStore, channelLineCount, spanCount, mDimension, mMediaDimension, channelClickListener);
    }

    @Override
    public void onBindViewHolder(BigImgRVHolder holder, final int position) {
        Book book = bookArrayList.get(position);
        holder.bindModel(position, book);
    }

    @Override
    public int getItemCount() {
        return bookArrayList.size();
    }

    public void refreshData(final ArrayList<Book> books) {
        bookArrayList.clear();
        // A null or empty argument leaves the list empty, and notifyDataSetChanged still runs so
        // the old rows disappear.
        if (books != null && !books.isEmpty()) {
            bookArrayList.addAll(books);
        }
        notifyDataSetChanged();
    }
}
