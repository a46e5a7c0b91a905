/*
 * Shows one row per entry of the province string array resource, each bound to a ProvinceHolder
 * sharing a single click listener.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.recyclerview.viewholder.ProvinceHolder;

public class ProvinceItemAdapter extends RecyclerView.Adapter {

    private final LayoutInflater mInfalter;
    private final String[] provinces;
    private ProvinceHolder.OnProvinceItemClickListener mListener;

    public ProvinceItemAdapter(Context context, ProvinceHolder.OnProvinceItemClickListener listener) {
        mInfalter = LayoutInflater.from(context);
        // Loaded once, so the row count and text stay fixed for the adapter's life.
        provinces = context.getResources().getStringArray(R.array.province);
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = mInfalter.inflate(R.layout.holder_province, parent, false);
        // Only one view type exists, so viewType is ignored and every row gets the same layout and
        // listener.
        return new ProvinceHolder(v, mListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ProvinceHolder)holder).bindModel(provinces[position]);
    }

    @Override
    public int getItemCount() {
        return provinces.length;
    }
}
