/*
 * Fills a service notice row with title, date and content, and reports taps on the accessory view
 * to the listener passed at construction. bindModel stores the model that the next click hands
 * back, so a row has to be bound before its tap carries a notice.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.ServiceModel;
import com.bravano.vvportal.tools.TextTool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ServiceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final OnServiceReadClickListener listener;

    private TextView tvTitle;
    private TextView tvDate;
    private TextView tvContent;
    private View btnReadService;

    /**
     * Last bound model; onClick passes this same reference to the listener.
     */
    private ServiceModel serviceModel;

    public ServiceHolder(View itemView, OnServiceReadClickListener listener) {
        super(itemView);

        this.listener = listener;
        getViews(itemView);
        setViews();
    }

    private void setViews() {
        btnReadService.setOnClickListener(this);
    }

    private void getViews(View v) {
        tvTitle = (TextView) v.findViewById(R.id.tv_service_title);
        tvDate = (TextView) v.findViewById(R.id.tv_service_date);
        tvContent = (TextView) v.findViewById(R.id.tv_service_content);

        // Only this view gets the click listener, so taps elsewhere in the row are not handled by
        // this holder.
        btnReadService = v.findViewById(R.id.rl_service_accessory);
    }

    public void bindModel(ServiceModel serviceModel) {
        this.serviceModel = serviceModel;

        TextTool.setText(tvTitle, serviceModel.title);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
        // date is in seconds and is scaled to milliseconds before formatting; for example 86400
        // becomes 86,400,000 ms, which is then printed in yyyy/MM/dd form.
        TextTool.setText(tvDate, format.format(new Date(serviceModel.date * 1000L)));
        TextTool.setText(tvContent, serviceModel.content);
    }

    @Override
    public void onClick(View v) {
        listener.onServiceRead(serviceModel);
    }

    public interface OnServiceReadClickListener {
        void onServiceRead(ServiceModel serviceModel);
    }
}
