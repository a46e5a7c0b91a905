/*
 * One lyric row in a RecyclerView. It colours the text blue when its model is enabled and black
 * otherwise, and reports taps on the text to a listener together with the position last bound.
 */
package com.bravano.vvportal.viewer.audio;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.TextTool;

public class LrcHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final OnLrcClickListener listener;
    private TextView tvLrc;
    /**
     * Updated on every bind because recycled holders move between rows; a tap reports whichever
     * position was bound last.
     */
    private int position;

    public LrcHolder(View itemView, OnLrcClickListener listener) {
        super(itemView);
        this.listener = listener;
        getViews(itemView);
    }

    private void getViews(View view) {
        tvLrc = (TextView) view.findViewById(R.id.tv_lrc);
        tvLrc.setOnClickListener(this);
    }

    public void bindModel(VVPLrcModel vvpLrcModel, int position) {
        this.position = position;

        // Both branches set a colour, so a recycled view never keeps the previous row's highlight.
        if (vvpLrcModel.enable) {
            setTVColorSelected();
        } else {
            setTVColorDef();
        }

        TextTool.setText(tvLrc, vvpLrcModel.content);
    }

    public void setTVColorDef() {
        tvLrc.setTextColor(MyApplication.instance.getResources().getColor(R.color.black));
    }

    public void setTVColorSelected() {
        tvLrc.setTextColor(MyApplication.instance.getResources().getColor(R.color.blue));
    }

    @Override
    public void onClick(View v) {
        listener.onLrcClick(position);
    }

    /**
     * Package-private, so implementers must sit in this package, as AudioLrcFragment does.
     */
    interface OnLrcClickListener {
        void onLrcClick(int position);
    }
}
