/*
 * Shows channels for a book set screen in one of three modes (single, package or store), building
 * on PriRecBaseAdapter's channelList and pagePositionArray. Single and package modes keep only the
 * first channel and redraw just row 0. Store mode keeps every channel. The RecyclerView padding
 * follows the mode when the adapter is built, and follows the first channel on each refresh.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.util.SparseIntArray;

import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.recyclerview.adapter.PriRecBaseAdapter;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookPackageCoverHolder;

import java.util.ArrayList;

public class BookSetPrimaryAdapter extends PriRecBaseAdapter {

    private final BookSetActivity activity;

    public BookSetPrimaryAdapter(BookSetActivity activity,
                                 PullRefreshRecyclerView ptr,
                                 boolean isSingle,
                                 boolean isPackage,
                                 boolean isStore,
                                 SparseIntArray pagePositionArray,
                                 BookSetChannelPageChangeListener channelPageSelectedListener,
                                 BookSetChannelClickListener channelClickListener,
                                 BookPackageCoverHolder.PackageCoverClickListener packageCoverClickListener) {
        super(activity, ptr, channelPageSelectedListener, channelClickListener, pagePositionArray, isSingle, isPackage, isStore, false);
        this.activity = activity;
        setBookSetListener(packageCoverClickListener);
        setSingleAndPackageBaseRVPadding();
    }

    /**
     * If isSingle and isPackage are both true, single padding wins. With neither set, the padding
     * is left as it is.
     */
    private void setSingleAndPackageBaseRVPadding() {
        if (isSingle) {
            ptr.changeRVPadding((int) mDimension.singleRVPadding);
        } else if (isPackage) {
            ptr.changeRVPadding((int) mDimension.packageRVPadding);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list gives -1. Package mode gives 1002 when the activity's bookPackagePage is 0
        // and 1001 otherwise, whatever the position. Any other mode uses the channel's own type.
        // For example, package mode on page 0 gives 1002.
        return channelList.size() == 0 ? -1 : (isPackage ? (activity.bookPackagePage == 0 ? 1002 : 1001) : getItem(position).type);
    }

    /**
     * Null or empty data clears both the channels and the saved page positions, whatever
     * whetherClearPosition says. That flag only matters when data is present.
     */
    public void refreshData(ArrayList<Channel> dataList, boolean whetherClearPosition) {
        channelList.clear();
        if (dataList == null || dataList.isEmpty()) {
            pagePositionArray.clear();
            notifyDataSetChanged();
        } else {

            if (whetherClearPosition) {
                pagePositionArray.clear();
            }
            if (isPackage || isSingle) {
                channelList.add(dataList.get(0));
            } else {
                channelList.addAll(dataList);
            }
            // Padding is always taken from the first channel kept, which is the only one in single
            // and package modes.
            setBookSetAndStoreRVPadding(channelList.get(0));

            if (isPackage || isSingle) {
                notifyItemChanged(0);
            } else {
                notifyDataSetChanged();
            }
        }
    }
}
