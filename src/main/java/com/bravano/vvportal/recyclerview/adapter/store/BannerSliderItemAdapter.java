/*
 * Shows a capped carousel of books, where each row is inflated from the banner slider layout and
 * bound to one Book. The adapter keeps one list, mBooks, which refreshData and clearData change in
 * place before telling RecyclerView to redraw. The click listener is handed to each holder at the
 * moment the holder is created.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.recyclerview.viewholder.store.BannerSliderItemHolder;

import java.util.ArrayList;

public class BannerSliderItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private ArrayList<Book> mBooks;

    public BannerSliderItemAdapter(Context context, ArrayList<Book> books) {
        // A null list becomes one default Book, so the slider still shows one slide. A non-null
        // list is kept by reference, so refreshData and clearData also change the caller's list.
        if (books == null) {
            mBooks = new ArrayList<>();
            mBooks.add(new Book());
        } else {
            mBooks = books;
        }
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_banner_slider_item, parent, false);
        BannerSliderItemHolder controller = new BannerSliderItemHolder(view);
        // Holders made before setOnSliderItemClickListener is called keep the listener that was
        // set when they were created, which may be null.
        controller.setOnSliderItemClickListener(mOnSliderItemClickListener);
        return controller;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BannerSliderItemHolder) {
            ((BannerSliderItemHolder) holder).bindModel(mBooks.get(position));
        }
    }

    @Override
    public int getItemCount() {
        int size = mBooks.size();
        // Caps the slide count: 12 books show 8 slides, and 5 books show 5.
        if (size >= 8) return 8;
        return size;
    }

    private OnBookItemClickListener mOnSliderItemClickListener;
    /**
     * A null argument is ignored, so once a listener is set it cannot be cleared here.
     */
    public void setOnSliderItemClickListener(OnBookItemClickListener mOnSLiderItemClickListener) {
        if (mOnSLiderItemClickListener != null) {
            this.mOnSliderItemClickListener = mOnSLiderItemClickListener;
        }
    }

    public void refreshData(ArrayList<Book> books) {
        mBooks.clear();
        if (books != null && !books.isEmpty()) {
            mBooks.addAll(books);
        }
        notifyDataSetChanged();
    }

    public void clearData() {
        mBooks.clear();
        notifyDataSetChanged();
    }
}
