/*
 * Feeds a list of Channel entries into PriRecBaseAdapter, adds the recommend and book-click
 * listeners, and supplies its own refresh logic. Each row's view type comes from its channel's
 * type field, and is -1 when channelList is empty.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.app.Activity;
import android.util.SparseIntArray;

import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.recyclerview.adapter.PriRecBaseAdapter;

import java.util.ArrayList;

public class RecommendAdapter extends PriRecBaseAdapter {

    public RecommendAdapter(Activity context, PullRefreshRecyclerView ptr,
                            boolean isSingle, boolean isPackage, boolean isStore, SparseIntArray pagePositionArray,
                            BookSetChannelPageChangeListener channelPageSelectedListener,
                            BookSetChannelClickListener channelClickListener,
                            OnOpenMoreListener listener,
                            OnBookItemClickListener mOnBookItemClickListener) {
        super(context, ptr, channelPageSelectedListener, channelClickListener, pagePositionArray, isSingle, isPackage, isStore, true);
        setRecommendListener(listener, mOnBookItemClickListener);
    }

    @Override
    public int getItemViewType(int position) {
        return channelList.size() == 0 ? -1 : getItem(position).type;
    }

    public void refreshData(ArrayList<Channel> dataList,
                            boolean whetherClearPosition) {
        // The list is cleared before the check, so a null or empty dataList leaves no channels and
        // also resets the saved page positions.
        channelList.clear();
        if (null != dataList && !dataList.isEmpty()) {
            // Saved page positions survive a refresh only when whetherClearPosition is false and
            // new data arrives.
            if (whetherClearPosition) {
                pagePositionArray.clear();
            }
            channelList.addAll(dataList);
            // This runs after addAll and only for a non-empty list, so get(0) is in range and
            // reads the first new channel.
            setBookSetAndStoreRVPadding(channelList.get(0));
        } else {
            pagePositionArray.clear();
        }
        notifyDataSetChanged();
    }
}
