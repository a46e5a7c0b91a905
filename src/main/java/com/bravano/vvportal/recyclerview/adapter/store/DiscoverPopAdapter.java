/*
 * Lists Channel entries as banner sliders, or shows a single placeholder row when there are none.
 * getItemCount and getItemViewType both branch on an empty list, so an empty adapter still reports
 * one row of TYPE_NONE, and onCreateViewHolder builds that row as a ChannelNoneHolder. Both click
 * listeners are passed to each BannerSliderHolder when it is created, so setClickListener must run
 * before rows are laid out.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.recyclerview.viewholder.ChannelNoneHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.BannerSliderHolder;

import java.util.ArrayList;

public class DiscoverPopAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private static final int TYPE_NONE = 0;
    private static final int TYPE_CHANNEL = 1;
    private ArrayList<Channel> list;

    private OnBookItemClickListener mOnBookItemClickListener;
    private OnOpenMoreListener mOnOpenMoreListener;

    public DiscoverPopAdapter(Context context, ArrayList<Channel> list) {
        inflater = LayoutInflater.from(context);
        if (null != list)
            this.list = list;
        else
            this.list = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == TYPE_NONE) {
            View view = inflater.inflate(R.layout.holder_channel_none, parent, false);
            vh = new ChannelNoneHolder(view);
        } else {
            View view = inflater.inflate(R.layout.holder_banner_slider, parent, false);
            vh = new BannerSliderHolder(view, mOnBookItemClickListener, mOnOpenMoreListener);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class rather than on the view type. The placeholder binds no
        // data, so list.get is never reached when the list is empty.
        if (holder instanceof BannerSliderHolder)
            ((BannerSliderHolder)holder).bindModel(list.get(position));
        else if (holder instanceof ChannelNoneHolder)
            ((ChannelNoneHolder)holder).bindModel();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type: with 0 channels the only row is the placeholder, and
        // otherwise all rows are channels.
        return list.size() == 0 ? TYPE_NONE : TYPE_CHANNEL;
    }

    @Override
    public int getItemCount() {
        int size = list.size();
        // Example: 0 channels give 1 row (the placeholder), and 3 channels give 3 rows.
        return size == 0 ? 1 : size;
    }

    public void refreshData(ArrayList<Channel> list) {
        this.list.clear();
        if (null != list)
            this.list.addAll(list);
        notifyDataSetChanged();
    }

    public void setClickListener(OnBookItemClickListener listener, OnOpenMoreListener listener2) {
        mOnBookItemClickListener = listener;
        mOnOpenMoreListener = listener2;
    }
}
