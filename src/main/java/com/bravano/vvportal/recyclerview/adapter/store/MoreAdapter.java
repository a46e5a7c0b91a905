/*
 * Shows a pageable list of Book items, each in a MoreBookHolder sized with the w and h read by
 * MoreBaseAdapter and wired to the detail-opening listener. refreshData replaces the whole list,
 * addData appends a page and notifies only the inserted range, and clearData empties the list. The
 * adapter holds the list passed to its constructor, and getBooks returns that same live list.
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

public class MoreAdapter extends MoreBaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<Book> mBooks;

    private final OnOpenBookDetailListener mOnOpenBookDetailListener;

    public MoreAdapter(Context context, ArrayList<Book> books, OnOpenBookDetailListener listener) {
        inflater = LayoutInflater.from(context);
        mOnOpenBookDetailListener = listener;

        // A null list becomes an empty one, so the other methods can use mBooks without null
        // checks.
        if (null == books)
            this.mBooks = new ArrayList<>();
        else
            this.mBooks = books;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_more_book, parent, false);
        MoreBookHolder controller = new MoreBookHolder(view, w, h);
        controller.setOnItemClickListener(mOnOpenBookDetailListener);
        return controller;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((MoreBookHolder)holder).bindModel(position, mBooks.get(position));
    }

    @Override
    public int getItemCount() {
        return mBooks.size();
    }

    public ArrayList<Book> getBooks() {
        return mBooks;
    }

    /**
     * 刷新数据
     * @param books 数据源
     */
    public void refreshData(ArrayList<Book> books) {
        mBooks.clear();
        if (null != books && !books.isEmpty())
            mBooks.addAll(books);
        notifyDataSetChanged();
    }

    /**
     * 添加数据
     * @param books 数据源
     */
    public void addData(ArrayList<Book> books) {
        if (null != books && !books.isEmpty()) {
            // The old size is read before appending because it is the first inserted position:
            // with 10 books and 5 new ones, rows 10 to 14 are inserted.
            int oldSize = mBooks.size();
            mBooks.addAll(books);
            notifyItemRangeInserted(oldSize, books.size());
        }
    }
    
    /**
     * 清除所有数据   
     */
    public void clearData() {
        mBooks.clear();
        notifyDataSetChanged();
    }
}
