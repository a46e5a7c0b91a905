/*
 * Presents a DatePicker in a bottom dialog whose title text view works as the finish button. A tap
 * on it formats the picked date as year-month-day, passes the string to the
 * OnPickerFinishClickListener set through setOnPickerFinishClickListener, and dismisses the
 * dialog. The style is set in onCreateView and the bottom size on each onStart.
 */
package com.bravano.vvportal.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.fragment.VVPBaseDialogFragment;
import com.bravano.vvportal.interfaces.OnPickerFinishClickListener;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.UITool;

public class DatePickerFragment extends VVPBaseDialogFragment implements View.OnClickListener {
    private TextView btnFinish;
    private DatePicker picker;

    private OnPickerFinishClickListener mOnPickerFinishClickListener;

    public static DatePickerFragment newInstance() {
        DatePickerFragment frag = new DatePickerFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogTool.setBottomDialogSize(getDialog(),getResources());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogTool.initDialogStyle(getDialog(),true);
        View view = inflater.inflate(R.layout.dialog_date_picker ,container,false);
        getViews(view);
        setListeners();
        return view;
    }

    private void setListeners() {
        btnFinish.setOnClickListener(this);
    }

    private void getViews(View view) {
        // The title text view doubles as the finish button, so it is the only view given a click
        // listener.
        btnFinish = view.findViewById(R.id.tv_date_picker_title);
        picker = view.findViewById(R.id.date_picker);
    }

    @Override
    public void onClick(View v) {
        // Taps that UITool.quickClick flags are ignored and leave the dialog open.
        if (UITool.quickClick()) return;

        // DatePicker months are zero-based, so 1 is added, and months below 10 get a leading zero
        // while the day is not padded: 5 March 2020 gives "2020-03-5".
        int monthOfYear = picker.getMonth() + 1;
        String month;
        if (monthOfYear < 10) {
            month = "0" + monthOfYear;
        } else {
            month = String.valueOf(monthOfYear);
        }

        String date = picker.getYear() + "-" + month + "-" + picker.getDayOfMonth();
        // The listener must be set before the tap, or this call throws NullPointerException.
        mOnPickerFinishClickListener.onDatePickerFinishClick(date);
        dismissAllowingStateLoss();
    }

    public void setOnPickerFinishClickListener(OnPickerFinishClickListener mListener) {
        mOnPickerFinishClickListener = mListener;
    }
}
