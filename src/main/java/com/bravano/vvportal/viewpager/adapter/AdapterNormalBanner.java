/*
 * Splits a list of series into ViewPager pages, and each page is an inflated layout whose
 * RecyclerView shows a grid of that page's series. The constructor fixes the grid's sizes and
 * margins. setData sets the page size, channel line count, cover list and identifier that later
 * pages use. instantiateItem slices both the series list and the cover list by position through
 * UIWorker, then builds a NormalBannerRVAdapter for the slices. refreshData replaces the series
 * contents, and because getItemPosition returns POSITION_NONE, the pager rebuilds every page.
 */
package com.bravano.vvportal.viewpager.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.recyclerview.adapter.bookset.NormalBannerRVAdapter;
import com.bravano.vvportal.worker.UIWorker;

import java.util.ArrayList;

public class AdapterNormalBanner extends PagerAdapter {
    private final Context context;
    private final LayoutInflater layoutInflater;
    private final int spanCount;

    /**
     * Starts at 1 so getCount can divide before setData runs; a value of zero from setData would
     * make getCount throw an ArithmeticException.
     */
    private int itemCountPerPage;

    private final ArrayList<Series> seriesList;

    private final float normalHeight;
    private final float normalWidth;

    private final float normalMarginH;
    private final float normalMarginV;

    private ArrayList<String> seriesChannelCovers;
    private String identifier;
    private final BookSetChannelClickListener channelClickListener;

    private final int rvMargin;

    /**
     * Passed unchanged to NormalBannerRVAdapter; it stays 0 until setData is called.
     */
    private int channelLineCount;

    public AdapterNormalBanner(Context context, int spanCount, ArrayList<Series> seriesList,
                               float normalHeight, float normalWidth, float normalMarginH, float normalMarginV,
                               float rvMargin, BookSetChannelClickListener channelClickListener) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.spanCount = spanCount;
        this.itemCountPerPage = 1;
        this.normalHeight = normalHeight;
        this.normalWidth = normalWidth;
        this.normalMarginH = normalMarginH;
        this.normalMarginV = normalMarginV;
        this.channelClickListener = channelClickListener;
        // Truncated to whole pixels because setMargins takes int values.
        this.rvMargin = (int) rvMargin;
        // A null list becomes an empty one, so getCount and refreshData can use seriesList without
        // null checks.
        if (seriesList == null) {
            this.seriesList = new ArrayList<>();
        } else {
            // The caller's list is held directly, so refreshData's clear also empties the list the
            // caller passed in.
            this.seriesList = seriesList;
        }
    }

    /**
     * Does not call notifyDataSetChanged, so pages already built keep their old settings until the
     * pager rebuilds them.
     */
    public void setData(int itemCountPerPage, int channelLineCount, ArrayList<String> seriesChannelCovers, String identifier) {
        this.itemCountPerPage = itemCountPerPage;
        this.channelLineCount = channelLineCount;
        this.seriesChannelCovers = seriesChannelCovers;
        this.identifier = identifier;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = layoutInflater.inflate(R.layout.layout_normal_banner, container, false);

        ArrayList<Series> childList = UIWorker.getViewPagerItemListByPosition(position, itemCountPerPage, seriesList);
        // Covers are sliced with the same position and page size as the series, so both slices
        // span the same index range of their lists.
        ArrayList<String> coverList = UIWorker.getViewPagerItemListByPosition(position, itemCountPerPage, seriesChannelCovers);
        getAndSetViews(view, childList, coverList);

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public int getCount() {
        int size = seriesList.size();
        // For example, 7 series at 3 per page give 7 / 3 + 1 = 3 pages; an empty list gives 0.
        if (size % itemCountPerPage == 0) {
            return size / itemCountPerPage;
        } else {
            return size / itemCountPerPage + 1;
        }
    }

    private void getAndSetViews(View view, ArrayList<Series> childList, ArrayList<String> coverList) {
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rv_normal_banner);

        // The grid has spanCount columns.
        final GridLayoutManager glManager = new GridLayoutManager(MyApplication.instance, spanCount);
        NormalBannerRVAdapter adapter = new NormalBannerRVAdapter(context, childList, coverList, identifier, channelLineCount,
                spanCount, normalWidth, normalHeight, normalMarginH, normalMarginV, channelClickListener);

        rv.setHasFixedSize(true);
        rv.setLayoutManager(glManager);
        rv.setAdapter(adapter);
        // The cast requires the RecyclerView's parent in layout_normal_banner to be a
        // RelativeLayout; otherwise it throws a ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rv.getLayoutParams();
        // Only left and right margins take rvMargin; top and bottom are set to 0.
        layoutParams.setMargins(rvMargin, 0, rvMargin, 0);

        rv.setLayoutParams(layoutParams);
    }

    /**
     * A null or empty list leaves seriesList empty, so getCount returns 0 and the pager shows no
     * pages.
     */
    public void refreshData(ArrayList<Series> list) {
        seriesList.clear();
        if (list != null && !list.isEmpty()) {
            seriesList.addAll(list);
        }
        notifyDataSetChanged();
    }

}
