/*
 * Shows search results as a list of Book items, each in a MoreBookHolder sized with
 * MoreBaseAdapter's w and h and wired to the detail-opening listener. The constructor keeps the
 * caller's list, and refreshData and clearData change that list in place before redrawing every
 * row.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.recyclerview.viewholder.store.MoreBookHolder;

import java.util.ArrayList;

public class SearchResultAdapter extends MoreBaseAdapter {

    private final LayoutInflater inflater;
    private ArrayList<Book> books;

    private final OnOpenBookDetailListener mOnOpenBookDetailListener;

    public SearchResultAdapter (Context context, ArrayList<Book> books, OnOpenBookDetailListener listener) {
        inflater = LayoutInflater.from(context);
        mOnOpenBookDetailListener = listener;
        // A null list becomes an empty one, so getItemCount returns 0 and refreshData can clear
        // and fill it.
        if (null != books)
            this.books = books;
        else
            this.books = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_more_book, parent, false);
        MoreBookHolder vh = new MoreBookHolder(view, w, h);
        // The listener is final and set in the constructor, so every holder gets the same one.
        vh.setOnItemClickListener(mOnOpenBookDetailListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((MoreBookHolder)holder).bindModel(position, books.get(position));
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    /**
     * 刷新数据
     */
    public void refreshData(ArrayList<Book> books) {
        this.books.clear();
        // A null argument leaves the results empty.
        if (null != books)
            this.books.addAll(books);
        notifyDataSetChanged();
    }

    /**
     * 清除所有数据
     */
    public void clearData() {
        books.clear();
        notifyDataSetChanged();
    }
}
