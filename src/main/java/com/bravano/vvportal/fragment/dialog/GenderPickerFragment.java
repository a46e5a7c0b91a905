/*
 * Lets the user choose male or female in a bottom dialog. The gender field holds the localized
 * text of the current choice: onCreate sets it to male, setViews checks the matching radio button,
 * and onCheckedChanged updates it on each change. The finish title passes that text to the
 * OnPickerFinishClickListener and dismisses the dialog.
 */
package com.bravano.vvportal.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.fragment.VVPBaseDialogFragment;
import com.bravano.vvportal.interfaces.OnPickerFinishClickListener;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.UITool;

public class GenderPickerFragment extends VVPBaseDialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private OnPickerFinishClickListener mOnPickerFinishClickListener;

    private TextView btnFinish;
    private RadioGroup radio;
    private String gender;
    public static GenderPickerFragment newInstance() {
        GenderPickerFragment frag = new GenderPickerFragment();
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts as male so a finish tap without touching the radio group still returns a value
        // that matches the checked button.
        gender = getResources().getString(R.string.gender_male);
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
        View view = inflater.inflate(R.layout.dialog_gender_picker ,container,false);
        getViews(view);
        setViews();
        setListeners();
        return view;
    }

    private void setViews() {
        // This check runs before setListeners binds onCheckedChanged, so it does not go through
        // the callback; gender already holds the male text from onCreate.
        radio.check(R.id.gender_male);
    }

    private void setListeners() {
        radio.setOnCheckedChangeListener(this);
        btnFinish.setOnClickListener(this);
    }

    private void getViews(View view) {
        btnFinish = view.findViewById(R.id.tv_gender_picker_title);
        radio = view.findViewById(R.id.gender_radio);
    }

    @Override
    public void onClick(View v) {
        // Taps that UITool.quickClick flags are ignored and leave the dialog open.
        if (UITool.quickClick()) return;

        // The listener receives the displayed string, not a resource id, so the value depends on
        // the device language; it must be set before the tap or this throws NullPointerException.
        mOnPickerFinishClickListener.onGenderPickerFinishClick(gender);
        dismissAllowingStateLoss();
    }

    public void setOnPickerFinishClickListener(OnPickerFinishClickListener mListener) {
        mOnPickerFinishClickListener = mListener;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids other than the two gender buttons leave gender unchanged.
        switch (checkedId) {
            case R.id.gender_male:
                gender = getResources().getString(R.string.gender_male);
                break;

            case R.id.gender_female:
                gender = getResources().getString(R.string.gender_female);
                break;
        }
    }
}
