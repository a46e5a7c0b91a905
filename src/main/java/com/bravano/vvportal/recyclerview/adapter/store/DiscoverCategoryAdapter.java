/*
 * Shows a list of Category items, one DiscoverCategoryHolder row per category, each inflated from
 * holder_discover_category. refreshData replaces the list's contents in place and then redraws
 * every row. The more-click listener is handed to each holder when the holder is created, so it
 * should be set before the RecyclerView first lays out rows.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.recyclerview.viewholder.store.DiscoverCategoryHolder;

import java.util.ArrayList;

public class DiscoverCategoryAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private ArrayList<Category> categories;

    private OnOpenMoreListener mOnOpenMoreListener;

    /**
     * A null list is replaced with an empty one so getItemCount and refreshData never meet null. A
     * non-null list is kept as given, so refreshData clears and refills the caller's list too.
     */
    public DiscoverCategoryAdapter(Context context, ArrayList<Category> categories) {
        inflater = LayoutInflater.from(context);

        if (null == categories) {
            this.categories = new ArrayList<>();
        } else {
            this.categories = categories;
        }
    }

    /**
     * 设置点击的监听
     * @param onOpenMoreListener 点击更多的监听
     */
    public void setClickListener (OnOpenMoreListener onOpenMoreListener) {
        // Only holders created after this call get the new listener; holders that already exist
        // keep the one they were built with.
        mOnOpenMoreListener = onOpenMoreListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_discover_category, parent, false);
        return new DiscoverCategoryHolder(view, inflater, mOnOpenMoreListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((DiscoverCategoryHolder)holder).bindModel(categories.get(position));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * 刷新数据
     */
    public void refreshData(ArrayList<Category> list) {
        categories.clear();

        if (null != list && !list.isEmpty()) {
            categories.addAll(list);
        }
        notifyDataSetChanged();
    }
}
