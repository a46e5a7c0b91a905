/*
 * Shows one province name in a list row and reports taps on the whole row to the listener given at
 * construction. The click handler reads the name back from the row's TextView instead of keeping
 * the bound string, so the listener receives exactly the text that bindModel displayed.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.TextTool;

public class ProvinceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView tvProvinceItem;
    private final OnProvinceItemClickListener mOnProvinceItemClickListener;

    public ProvinceHolder(View itemView, OnProvinceItemClickListener listener) {
        super(itemView);
        itemView.setOnClickListener(this);
        getViews(itemView);
        mOnProvinceItemClickListener = listener;
    }

    private void getViews(View itemView) {
        tvProvinceItem = (TextView) itemView.findViewById(R.id.tv_province_item);
    }

    public void bindModel(String province) {
        TextTool.setText(tvProvinceItem, province);
    }

    @Override
    public void onClick(View v) {
        // The label is the only copy of the province, so a row that was never bound reports
        // whatever text its TextView already holds.
        String province = tvProvinceItem.getText().toString();
        mOnProvinceItemClickListener.onProvinceItemClick(province);
    }

    public interface OnProvinceItemClickListener {
        void onProvinceItemClick(String province);
    }
}
