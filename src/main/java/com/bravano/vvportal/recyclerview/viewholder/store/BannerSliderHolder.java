/*
 * Shows a store row made of a title bar, a horizontal strip of books from the first series of a
 * channel, and a "more" button. The constructor builds one horizontal adapter, starting with null
 * books, and keeps it for the life of the holder. bindModel only swaps that adapter's data, so
 * rebinding does not create new views. Taps on books go from the adapter straight to the book
 * listener, and only the "more" button is handled here, using the series and name stored by the
 * last bind.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.recyclerview.adapter.store.BannerSliderItemAdapter;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.ItemTypeWorker;
import com.bravano.vvportal.worker.UIWorker;

public class BannerSliderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private RecyclerView rv;
    private BannerSliderItemAdapter adapter;
    private ChannelNameTitleBar cntb;
    private View btnMore;

    private OnOpenMoreListener mOnOpenMoreListener;
    private Series series;
    private String channelName;

    public BannerSliderHolder(View itemView, OnBookItemClickListener mOnBookItemClickListener, OnOpenMoreListener mOnOpenMoreListener) {
        super(itemView);
        this.mOnOpenMoreListener = mOnOpenMoreListener;
        getViews(itemView);
        setViews(mOnBookItemClickListener);
    }

    private void getViews(View itemView) {
        rv = itemView.findViewById(R.id.rv_discover_pop_slider);
        cntb = itemView.findViewById(R.id.cntb_banner_slider);
        btnMore = itemView.findViewById(R.id.btn_slider_more);
    }

    private void setViews(OnBookItemClickListener mOnBookItemClickListener) {
        rv.setHasFixedSize(true);
        // The layout manager is built on the application context, not on an activity.
        LinearLayoutManager manager = new LinearLayoutManager(MyApplication.instance);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv.setLayoutManager(manager);
        //提供空books的adapter
        adapter = new BannerSliderItemAdapter(MyApplication.instance, null);
        adapter.setOnSliderItemClickListener(mOnBookItemClickListener);
        rv.setAdapter(adapter);

        btnMore.setOnClickListener(this);
    }

    /**
     * channel.seriesList must be non-null, and only its first series is ever shown.
     */
    public void bindModel(Channel channel) {
        // An empty list clears the strip and the title, so a reused holder shows nothing from the
        // previous channel, and a tap on "more" does nothing.
        if (channel.seriesList.size() == 0) {
            series = null;
            adapter.clearData();
            cntb.setVisibility(View.GONE);
            return;
        }

        series = channel.seriesList.get(0);
        // channelName is not reset in the empty branch, but onClick checks series first, so a
        // stale name is never sent.
        channelName = channel.name;
        // A URL series shows an empty strip but still gets its title set below.
        if (ItemTypeWorker.isUrlSeries(series.type)) {
            //外部链接类型的
            adapter.clearData();
        } else {
            adapter.refreshData(series.mBooks);
        }
        // This is the only place the title bar is shown again after the empty branch hid it, so
        // its visibility follows showInClient.
        UIWorker.setBookSetChannelNameVisible(channel.showInClient, channel.name, cntb, true);
    }

    @Override
    public void onClick(View v) {
        // A tap for which UITool.quickClick returns true is dropped, before any listener call.
        if (UITool.quickClick()) {
            return;
        }

        // The button does nothing for an empty channel or a URL series, which matches the strip
        // being empty in both cases.
        if (series != null && !ItemTypeWorker.isUrlSeries(series.type)) {
            mOnOpenMoreListener.onOpenMoreFragment(series.id, series.identifier, 0, channelName);
        }
    }
}
