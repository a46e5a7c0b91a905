/*
 * Shows one series as a header row followed by one row per book in the series. Position 0 is the
 * SeriesDetailHeadHolder, which carries the click listener for its buttons; positions from 1 on
 * are MoreBookHolder rows that read the book at position minus one. Until a series is set the
 * adapter reports no rows, and refreshData swaps in a new series and redraws everything.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.recyclerview.viewholder.store.MoreBookHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.SeriesDetailHeadHolder;

public class SeriesDetailAdapter extends MoreBaseAdapter {

    private final LayoutInflater inflater;
    private final OnOpenBookDetailListener mOnOpenBookDetailListener;
    private SeriesDetailHeadHolder.OnSeriesDetailBtnClickListener mOnSeriesDetailBtnClickListener;

    /**
     * May be null until a series is supplied. getItemCount returns 0 in that case, so no holder
     * binds while it is null.
     */
    private SeriesDetail mSeries;

    public final static int TYPE_HEAD = 0;
    public final static int TYPE_BODY = 1;

    public SeriesDetailAdapter(Context context, SeriesDetail series, OnOpenBookDetailListener listener,
                               SeriesDetailHeadHolder.OnSeriesDetailBtnClickListener mOnSeriesDetailBtnClickListener) {
        this.inflater = LayoutInflater.from(context);
        this.mOnOpenBookDetailListener = listener;
        this.mOnSeriesDetailBtnClickListener = mOnSeriesDetailBtnClickListener;
        this.mSeries = series;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == TYPE_HEAD) {
            View view = inflater.inflate(R.layout.holder_series_detail_header, parent, false);
            vh = new SeriesDetailHeadHolder(view);
            ((SeriesDetailHeadHolder)vh).setOnSeriesDetailBtnClickListener(mOnSeriesDetailBtnClickListener);
        } else {
            View view = inflater.inflate(R.layout.holder_more_book, parent, false);
            vh = new MoreBookHolder(view, w, h);
            ((MoreBookHolder)vh).setOnItemClickListener(mOnOpenBookDetailListener);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Book rows are shifted by the header: with 4 books, position 3 shows the book at index 2
        // and position 4 shows the last one.
        if (holder instanceof SeriesDetailHeadHolder)
            ((SeriesDetailHeadHolder) holder).bindModel(mSeries);
        else if (holder instanceof MoreBookHolder)
            ((MoreBookHolder) holder).bindModel(position, mSeries.series.mBooks.get(position-1));
    }

    @Override
    public int getItemCount() {
        int itemSize;
        if (mSeries == null) {
            itemSize = 0;
        } else {
            int bookSize = mSeries.series.mBooks.size();
            // Example: 0 books give 1 row (the header only), and 4 books give 5 rows.
            itemSize =  bookSize == 0 ? 1 : bookSize + 1;
        }
        return itemSize;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEAD : TYPE_BODY;
    }

    public void refreshData(SeriesDetail s) {
        // A null series is ignored, so the current one stays on screen and the adapter cannot be
        // reset to zero rows this way.
        if (null != s) {
            mSeries = s;
            notifyDataSetChanged();
        }
    }
}
