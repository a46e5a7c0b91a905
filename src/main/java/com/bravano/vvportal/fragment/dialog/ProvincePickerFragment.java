/*
 * Shows a bottom dialog with a list of provinces and a label holding the current choice. Tapping a
 * list row copies that province into the label through onProvinceItemClick. Tapping the finish
 * view passes the label text to the registered OnPickerFinishClickListener and closes the dialog.
 * The label text is saved under "data" and read back when the view is rebuilt, so a choice
 * survives recreation. setOnPickerFinishClickListener must be called before the finish view can be
 * tapped, because onClick calls the listener directly.
 */
package com.bravano.vvportal.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.fragment.VVPBaseDialogFragment;
import com.bravano.vvportal.interfaces.OnPickerFinishClickListener;
import com.bravano.vvportal.recyclerview.adapter.ProvinceItemAdapter;
import com.bravano.vvportal.recyclerview.viewholder.ProvinceHolder;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;

public class ProvincePickerFragment extends VVPBaseDialogFragment implements View.OnClickListener, ProvinceHolder.OnProvinceItemClickListener {
    private TextView btnFinish;
    private TextView tvProvince;
    private RecyclerView rv;
    private Activity mActivity;
    private OnPickerFinishClickListener mOnPickerFinishClickListener;

    public static ProvincePickerFragment newInstance() {
        ProvincePickerFragment frag = new ProvincePickerFragment();
        return frag;
    }

    /**
     * The host activity is kept because onAttach runs before onCreateView, where it becomes the
     * context for the list's layout manager and adapter.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // 重写onStart() 设置dialog尺寸
    @Override
    public void onStart() {
        super.onStart();
        DialogTool.setBottomDialogSize(getDialog(), getResources());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes true as the second argument, the same parameter VVPAlertDialog fills from its
        // cancelableOutside setting.
        DialogTool.initDialogStyle(getDialog(), true);

        //加载视图
        View view = inflater.inflate(R.layout.dialog_province_picker, container, false);
        // getViews must run first, since setViews and setListeners use the fields it fills.
        getViews(view);
        setViews(savedInstanceState);
        setListeners();
        return view;
    }

    private void setViews(Bundle savedInstanceState) {
        //设置列表
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(mActivity));
        // The adapter gets this fragment as its item listener, which is how row taps reach
        // onProvinceItemClick.
        rv.setAdapter(new ProvinceItemAdapter(mActivity, this));

        // savedInstanceState is null on first show, so the label keeps its layout text. After
        // recreation a non-empty saved province replaces that text, while an empty one leaves it
        // unchanged.
        if(savedInstanceState != null) {
            String province = savedInstanceState.getString("data");
            if (!TextUtils.isEmpty(province)) {
                TextTool.setText(tvProvince, province);
            }
        }
    }

    private void setListeners() {
        btnFinish.setOnClickListener(this);
    }

    private void getViews(View view) {
        // The finish action is the title view, not a separate button; setListeners gives it this
        // fragment as click listener.
        btnFinish = (TextView) view.findViewById(R.id.tv_province_picker_title);
        tvProvince = (TextView) view.findViewById(R.id.tv_province_picker_province);
        rv = (RecyclerView) view.findViewById(R.id.rv_province_picker);
    }

    @Override
    public void onClick(View v) {
        // When UITool.quickClick() returns true the tap is dropped. Otherwise the label text is
        // passed on, which is the layout's own text if no row was picked, and the dialog is
        // closed.
        if (!UITool.quickClick()) {
            mOnPickerFinishClickListener.onProvincePickerFinishClick(tvProvince.getText().toString());
            dismissAllowingStateLoss();
        }
    }

    public void setOnPickerFinishClickListener(OnPickerFinishClickListener mListener) {
        mOnPickerFinishClickListener = mListener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the "data" read in setViews.
        outState.putString("data", tvProvince.getText().toString());
    }

    @Override
    public void onProvinceItemClick(String province) {
        // Each row tap overwrites the previous pick; nothing is reported until the finish view is
        // tapped.
        TextTool.setText(tvProvince, province);
    }
}
