/*
 * Draws a two-button switch between a read list and a join list and forwards taps on either button
 * to the listener. The highlighted side depends only on readJoinPage: -1 highlights read and any
 * other value highlights join. The constructor applies the initial selection and bindModel
 * reapplies it; a tap itself changes nothing here, so the highlight moves only when bindModel is
 * called with a new value.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;

public class ServiceSwitchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final OnServiceSwitchBtnClickListener listener;

    private TextView tvRead;
    private TextView tvJoin;

    /**
     * -1 means the read button is selected; any other value means the join button is selected.
     */
    private int readJoinPage;

    public ServiceSwitchHolder(View itemView, int readJoinPage, OnServiceSwitchBtnClickListener listener) {
        super(itemView);

        this.readJoinPage = readJoinPage;
        this.listener = listener;
        getViews(itemView);

        setViews();
    }

    private void setViews() {
        setBtnSelect();

        tvRead.setOnClickListener(this);
        tvJoin.setOnClickListener(this);
    }

    /**
     * Each branch sets both backgrounds and both text colors, so switching sides never leaves a
     * stale highlight on the other button.
     */
    private void setBtnSelect() {
        Resources res = MyApplication.instance.getResources();

        if (readJoinPage == -1) {
            tvRead.setBackground(res.getDrawable(R.drawable.bg_corner_list_switch_left_selected));
            tvJoin.setBackground(res.getDrawable(R.drawable.bg_corner_list_switch_right));

            tvRead.setTextColor(res.getColor(R.color.white));
            tvJoin.setTextColor(res.getColor(R.color.blue));
        } else {
            tvRead.setBackground(res.getDrawable(R.drawable.bg_corner_list_switch_left));
            tvJoin.setBackground(res.getDrawable(R.drawable.bg_corner_list_switch_right_selected));

            tvRead.setTextColor(res.getColor(R.color.blue));
            tvJoin.setTextColor(res.getColor(R.color.white));
        }
    }

    private void getViews(View v) {
        tvRead = (TextView) v.findViewById(R.id.tv_service_read);
        tvJoin = (TextView) v.findViewById(R.id.tv_service_join);
    }

    public void bindModel(int readJoinPage) {
        this.readJoinPage = readJoinPage;
        setBtnSelect();
    }

    @Override
    public void onClick(View v) {
        // Taps only notify the listener; the selection stays as bound until bindModel runs again.
        switch (v.getId()) {
            case R.id.tv_service_read:
                listener.onReadClick();
                break;
            case R.id.tv_service_join:
                listener.onJoinClick();
                break;
        }
    }

    public interface OnServiceSwitchBtnClickListener {
        void onReadClick();

        void onJoinClick();
    }
}
