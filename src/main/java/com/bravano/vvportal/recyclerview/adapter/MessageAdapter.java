/*
 * Shows a list of messages, or a single placeholder row when there are none. The item count and
 * the view type both depend only on whether the message list is empty, so the rows are either all
 * MessageHolders or the lone NoPurchaseHolder. refreshData replaces the list, addData puts sorted
 * batches at the front, and msgRead marks one message read and redraws it. The message image size
 * is read from dimension resources once and passed to each MessageHolder.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.recyclerview.viewholder.MessageHolder;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;

import java.util.ArrayList;
import java.util.Collections;

public class MessageAdapter extends RecyclerView.Adapter {
    private LayoutInflater mInflater;
    private MessageHolder.OnMsgClickListener msgClickListener;
    private NoPurchaseHolder.NoPurchaseHeightListener noPurchaseHeightListener;
    private ArrayList<Message> messages;
    /**
     * Passed to the placeholder row; it is true at the start and whenever messages are loaded, and
     * false after a refresh that returned nothing.
     */
    private boolean hideCryFace;

    private final int w, h;

    private static final int VIEW_TYPE_NO_MESSAGE = 0;
    private static final int VIEW_TYPE_NORMAL_MESSAGE = 1;

    public MessageAdapter(Context context, MessageHolder.OnMsgClickListener msgClickListener, NoPurchaseHolder.NoPurchaseHeightListener noPurchaseHeightListener) {
        mInflater = LayoutInflater.from(context);
        this.msgClickListener = msgClickListener;
        this.noPurchaseHeightListener = noPurchaseHeightListener;
        messages = new ArrayList<>();
        hideCryFace = true;

        Resources res = context.getResources();
        w = res.getDimensionPixelSize(R.dimen.iv_msg_width);
        h = res.getDimensionPixelSize(R.dimen.iv_msg_height);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // The view type is 0 only when the list is empty, so this branch builds the placeholder.
        if(viewType == VIEW_TYPE_NO_MESSAGE) {
            View view = mInflater.inflate(R.layout.holder_no_purchase, parent, false);
            vh = new NoPurchaseHolder(view, noPurchaseHeightListener);
        } else {
            View view = mInflater.inflate(R.layout.holder_message, parent, false);
            vh = new MessageHolder(view, msgClickListener, w, h);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof MessageHolder) {
            MessageHolder vh = (MessageHolder) holder;

            vh.bindModel(messages.get(position), position);
        } else if(holder instanceof NoPurchaseHolder) {
            NoPurchaseHolder vh = (NoPurchaseHolder) holder;
            // The placeholder is always bound with the constant 1 and the current hideCryFace
            // flag.
            vh.bindModel(1, hideCryFace);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type, because only one kind of row can exist at a time.
        return messages.size() == 0 ? VIEW_TYPE_NO_MESSAGE : VIEW_TYPE_NORMAL_MESSAGE;
    }

    @Override
    public int getItemCount() {
        int realSize = messages.size();
        // An empty list still yields one row for the placeholder; e.g. 0 messages give 1 row, 3
        // messages give 3.
        return (realSize == 0) ? 1 : realSize;
    }

    public void refreshData(ArrayList<Message> resList) {
        // Set false first so that a null or empty result shows the placeholder with hideCryFace
        // false.
        hideCryFace = false;
        // 清空现有的数据
        messages.clear();
        // 如果获得的数据不为空，则加到现有的数据后面
        if(resList != null && !resList.isEmpty()) {
            hideCryFace = true;
            // 加载到数据源中
            messages.addAll(resList);
        }
        notifyDataSetChanged();
    }

    /**
     * Null or empty input changes nothing. The caller's list is sorted in place by Message's
     * natural order, then each item is inserted at index 0, so the batch lands reversed at the
     * head; e.g. sorted [a, b, c] becomes [c, b, a, old...].
     */
    public void addData(ArrayList<Message> resList) {
        if(resList != null && !resList.isEmpty()) {
            hideCryFace = true;
            // 换序
            Collections.sort(resList);

            for(int i = 0; i < resList.size(); i++) {
                messages.add(0, resList.get(i));
            }

            notifyDataSetChanged();
        }
    }

    public void msgRead(int position) {
        // Sets readStatus to 2 and redraws only that row; the position must lie within the current
        // message list.
        messages.get(position).readStatus = 2;
        notifyItemChanged(position);
    }
}
