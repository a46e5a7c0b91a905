/*
 * Drives a service list that shows either a read list or a join list, chosen by readJoinPage,
 * under a switch row at position 0. When both lists are empty, the list holds a single placeholder
 * row instead, and hideCryFace hides or shows its face image. Data changes only through
 * refreshData, which replaces both lists, sets the page and redraws everything. The view-type,
 * count and bind methods all read that shared state.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.ServiceModel;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;
import com.bravano.vvportal.recyclerview.viewholder.ServiceHolder;
import com.bravano.vvportal.recyclerview.viewholder.ServiceSwitchHolder;

import java.util.ArrayList;

/**
 * 服务列表Adapter
 */
public class ServiceAdapter extends RecyclerView.Adapter {
    /**
     * A value of -1 selects readList, and any other value selects joinList. The switch holder
     * receives this value both when it is created and when it is bound.
     */
    private int readJoinPage;
    private LayoutInflater mInflater;
    /**
     * Starts true, so the placeholder shown before the first refreshData keeps its face hidden.
     * refreshData leaves it false only when both incoming lists are empty.
     */
    private boolean hideCryFace;

    private final NoPurchaseHolder.NoPurchaseHeightListener noPurchaseHeightListener;
    private ServiceSwitchHolder.OnServiceSwitchBtnClickListener serviceSwitchListener;
    private ServiceHolder.OnServiceReadClickListener serviceReadListener;

    private ArrayList<ServiceModel> joinList;
    private ArrayList<ServiceModel> readList;

    private static final int VIEW_TYPE_NO_MODEL = 0;
    private static final int VIEW_TYPE_NORMAL_MODEL = 1;
    private static final int VIEW_TYPE_SWITCH_BTN = 2;

    public ServiceAdapter(Context context, NoPurchaseHolder.NoPurchaseHeightListener noPurchaseHeightListener, ServiceSwitchHolder.OnServiceSwitchBtnClickListener switchListener, ServiceHolder.OnServiceReadClickListener readListener) {
        mInflater = LayoutInflater.from(context);
        this.noPurchaseHeightListener = noPurchaseHeightListener;
        this.serviceSwitchListener = switchListener;
        this.serviceReadListener = readListener;
        joinList = new ArrayList<>();
        readList = new ArrayList<>();
        readJoinPage = -1;
        hideCryFace = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        View view;
        if (viewType == VIEW_TYPE_NO_MODEL) {
            view = mInflater.inflate(R.layout.holder_no_purchase, parent, false);
            vh = new NoPurchaseHolder(view, noPurchaseHeightListener);
        } else if (viewType == VIEW_TYPE_SWITCH_BTN) {
            view = mInflater.inflate(R.layout.holder_service_switch_btn, parent, false);
            vh = new ServiceSwitchHolder(view, readJoinPage, serviceSwitchListener);

        } else {
            view = mInflater.inflate(R.layout.holder_service, parent, false);
            vh = new ServiceHolder(view, serviceReadListener);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ServiceHolder) {
            ServiceModel serviceModel;
            if (readJoinPage == -1) {
                // Position 0 is the switch row, so data rows are shifted by one. With three read
                // items the count is 4, and position 2 binds readList.get(1).
                serviceModel = readList.get(position - 1);
            } else {
                serviceModel = joinList.get(position - 1);
            }
            ((ServiceHolder) holder).bindModel(serviceModel);

        } else if (holder instanceof ServiceSwitchHolder) {
            ((ServiceSwitchHolder) holder).bindModel(readJoinPage);
        } else if (holder instanceof NoPurchaseHolder) {
            ((NoPurchaseHolder) holder).bindModel(2, hideCryFace);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // The view type ignores readJoinPage. Whenever there is any data, position 0 is the switch
        // row and every other position is a normal row.
        if (readList.isEmpty() && joinList.isEmpty()) {// 无数据的时候，显示哭脸图
            return VIEW_TYPE_NO_MODEL;
        } else if (position == 0) {
            return VIEW_TYPE_SWITCH_BTN;
        } else {
            return VIEW_TYPE_NORMAL_MODEL;
        }
    }

    @Override
    public int getItemCount() {
        // If the selected list is empty but the other list is not, the count is 1 and only the
        // switch row is shown.
        if (readList.isEmpty() && joinList.isEmpty()) {
            return 1;
        }
        if (readJoinPage == -1) {
            return readList.size() + 1;
        } else {
            return joinList.size() + 1;
        }

    }

    public void refreshData(ArrayList<ArrayList<ServiceModel>> serviceModeResult, int serviceReadJoinPage) {
        hideCryFace = false;
        this.readJoinPage = serviceReadJoinPage;
        readList.clear();
        joinList.clear();
        // Index 0 must hold the read items and index 1 the join items, so a result with fewer than
        // two entries throws.
        ArrayList<ServiceModel> readTemp = serviceModeResult.get(0);
        ArrayList<ServiceModel> joinTemp = serviceModeResult.get(1);
        if (!readTemp.isEmpty()) {
            readList.addAll(readTemp);
            hideCryFace = true;
        }
        if (!joinTemp.isEmpty()) {
            joinList.addAll(joinTemp);
            hideCryFace = true;
        }

        this.notifyDataSetChanged();
    }
}
