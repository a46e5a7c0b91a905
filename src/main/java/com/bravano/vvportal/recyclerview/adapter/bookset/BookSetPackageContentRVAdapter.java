/*
 * Lists the books of one series package, using one item layout per book. Each holder is built with
 * the same series, span count, cover size, margins and click listener, and is bound with its
 * position and book. refreshData replaces the shown books in place and redraws the list.
 */
package com.bravano.vvportal.recyclerview.adapter.bookset;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookSetPackageContentRVHolder;

import java.util.ArrayList;

public class BookSetPackageContentRVAdapter extends RecyclerView.Adapter<BookSetPackageContentRVHolder> {

    //专辑包对象
    private final Series series;

    /**
     * When a list is given, the adapter keeps the caller's list itself, so later refreshes clear
     * and refill that same object. A null argument starts an empty list.
     */
    private ArrayList<Book> books;

    private Activity mActivity;

    private final int spanCount;

    /**
     * These set the cover image size. The holder receives the height before the width, unlike the
     * constructor.
     */
    private final float ivWidth;
    private final float ivHeight;

    private final float marginH;
    private final float marginB;

    private final LayoutInflater layoutInflater;

    private BookSetChannelClickListener channelClickListener;

    public BookSetPackageContentRVAdapter(Activity mActivity, ArrayList<Book> books, int spanCount,
                                          float ivWidth, float ivHeight, float marginH, float marginB,
                                          Series series, BookSetChannelClickListener channelClickListener) {
        this.mActivity = mActivity;
        this.spanCount = spanCount;

        this.ivWidth = ivWidth;
        this.ivHeight = ivHeight;

        this.marginH = marginH;
        this.marginB = marginB;

        this.series = series;

        this.channelClickListener = channelClickListener;

        layoutInflater = LayoutInflater.from(mActivity);

        if (books == null) {
            this.books = new ArrayList<>();
        } else {
            this.books = books;
        }
    }

    @Override
    public BookSetPackageContentRVHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = layoutInflater.inflate(R.layout.item_package_content_book, parent, false);
        return new BookSetPackageContentRVHolder(v, mActivity, spanCount, marginH, marginB, ivHeight, ivWidth, series, channelClickListener);
    }

    @Override
    public void onBindViewHolder(BookSetPackageContentRVHolder holder, int position) {
        // The position indexes books directly, since there are no header rows.
        Book book = books.get(position);
        holder.bindModel(position, book);
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    public void refreshData(ArrayList<Book> books) {
        this.books.clear();
        // Null or empty input leaves no books, and the full redraw below then clears every row.
        if (books != null && !books.isEmpty()) {
            this.books.addAll(books);
        }
        notifyDataSetChanged();
    }
}
