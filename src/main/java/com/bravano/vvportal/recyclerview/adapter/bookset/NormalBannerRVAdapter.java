/*
 * Shows banner rows, one per series, each paired with the cover string at the same index of a
 * parallel list. All holders share the channel identifier, line count, span count, image size,
 * margins and click listener. Each holder gets its series, cover and position at bind time.
 * refreshData replaces both lists together and redraws.
 */
package com.bravano.vvportal.recyclerview.adapter.bookset;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.recyclerview.viewholder.bookset.NormalBannerRVHolder;

import java.util.ArrayList;

/**
 * banner通用页
 */

public class NormalBannerRVAdapter extends RecyclerView.Adapter<NormalBannerRVHolder> {

    //对应目录频道的索引
    private final String identifier;

    /**
     * Runs parallel to seriesArrayList. covers.get(position) is read for every bound row, so it
     * needs at least as many entries as there are series.
     */
    private final ArrayList<String> covers;
    private ArrayList<Series> seriesArrayList;

    private final int spanCount;

    private final float ivWidth;
    private final float ivHeight;

    private final float marginH;
    private final float marginB;

    //目录的行数
    private final int channelLineCount;

    private final LayoutInflater layoutInflater;

    private final BookSetChannelClickListener channelClickListener;

    public NormalBannerRVAdapter(Context context, ArrayList<Series> seriesArrayList, ArrayList<String> covers, String identifier, int channelLineCount, int spanCount,
                                 float ivWidth, float ivHeight, float marginH, float marginB, BookSetChannelClickListener channelClickListener) {
        this.spanCount = spanCount;

        this.ivWidth = ivWidth;
        this.ivHeight = ivHeight;

        this.marginH = marginH;
        this.marginB = marginB;

        this.channelLineCount = channelLineCount;

        this.identifier = identifier;

        this.channelClickListener = channelClickListener;

        layoutInflater = LayoutInflater.from(context);

        // Only a null series list makes both lists new and empty. Otherwise, both given lists are
        // kept as they are, without copying.
        if (seriesArrayList == null) {
            this.seriesArrayList = new ArrayList<>();
            this.covers = new ArrayList<>();
        } else {
            this.seriesArrayList = seriesArrayList;
            this.covers = covers;
        }
    }

    @Override
    public NormalBannerRVHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = layoutInflater.inflate(R.layout.item_normal_banner, parent, false);
        // The holder receives ivHeight before ivWidth.
        return new NormalBannerRVHolder(v, identifier, channelLineCount, spanCount, marginH, marginB, ivHeight, ivWidth, channelClickListener);
    }

    @Override
    public void onBindViewHolder(NormalBannerRVHolder holder, int position) {
        Series series = seriesArrayList.get(position);
        String cover = covers.get(position);
        holder.bindModel(position, series, cover);
    }

    @Override
    public int getItemCount() {
        return seriesArrayList.size();
    }

    public void refreshData(final ArrayList<Series> list, final ArrayList<String> covers) {
        seriesArrayList.clear();
        this.covers.clear();
        // Covers are added only when series are, so an empty or null series list leaves both lists
        // empty. With three series, three covers must be supplied to keep the indexes aligned.
        if (list != null && !list.isEmpty()) {
            seriesArrayList.addAll(list);
            this.covers.addAll(covers);
        }
        notifyDataSetChanged();
    }
}
