/*
 * Edits the member's nickname in a dialog prefilled from MyApplication.instance.member. The commit
 * button checks the network and the name, then hands a valid name to the
 * OnModifyNickNameBtnClickListener and dismisses. Pads get the dialog style, the login-dialog size
 * and a dismiss button; phones keep the default dialog and have no dismiss button. Touches
 * reaching the root view hide the keyboard.
 */
package com.bravano.vvportal.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPBookshelfActivity;
import com.bravano.vvportal.fragment.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.network.RequestWorker;

public class ModifyNickNameFragment extends VVPBaseDialogFragment implements View.OnClickListener, View.OnTouchListener {
    private VVPBookshelfActivity mActivity;
    private EditText etNickName;
    private View btnCommit;
    private View btnDismiss;

    private OnModifyNickNameBtnClickListener mOnModifyNickNameBtnClickListener;

    public static ModifyNickNameFragment newInstance() {
        ModifyNickNameFragment frag = new ModifyNickNameFragment();
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a VVPBookshelfActivity or this cast throws; it supplies toasts and the
        // input-hiding context.
        mActivity = (VVPBookshelfActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only pads get the custom style; phones keep the default dialog appearance.
        if (DimensionTool.isPad()) {
            DialogTool.initDialogStyle(getDialog(), false);
        }
        View view = inflater.inflate(R.layout.dialog_modify_nick_name, container, false);
        getViews(view);
        setListeners();
        setViews();
        view.setOnTouchListener(this);
        return view;
    }

    private void setViews() {
        // With no member loaded the field stays empty.
        if (MyApplication.instance.member != null) {
            TextTool.setText(etNickName, MyApplication.instance.member.nickname);
        }
    }

    private void setListeners() {
        btnCommit.setOnClickListener(this);
        if (DimensionTool.isPad()) {
            btnDismiss.setOnClickListener(this);
        }
    }

    private void getViews(View view) {
        etNickName = view.findViewById(R.id.et_modify_nick_name);
        btnCommit = view.findViewById(R.id.btn_modify_nick_name_commit);
        // The dismiss button is looked up only on pads, so on phones btnDismiss stays null;
        // setListeners repeats the same isPad check, and the two checks must stay in step.
        if (DimensionTool.isPad()) {
            btnDismiss = view.findViewById(R.id.btn_modify_nick_name_dissmiss_dialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DimensionTool.isPad()) {
            DialogTool.setLoginDialogSize(getDialog(), getResources(), 0, false);
        }
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick()) return;

        switch (v.getId()) {
            case R.id.btn_modify_nick_name_dissmiss_dialog:
                dismissAllowingStateLoss();
                break;

            case R.id.btn_modify_nick_name_commit:
                // Offline, the network toast shows and the dialog stays open without validating
                // the name.
                if (RequestWorker.networkIsAvailable()) {
                    UITool.hideInput(mActivity, getDialog());
                    String name = etNickName.getText().toString();
                    // An empty name or one holding any space is refused with the empty-nick
                    // message, so "Ann Lee" fails; length counts UTF-16 chars, so 42 passes and 43
                    // is refused as too long.
                    if (TextUtils.isEmpty(name) || name.contains(" ")) {
                        mActivity.showToast(R.string.error_text_nick_empty);
                    } else if (name.length() > 42) {
                        mActivity.showToast(R.string.error_text_nick_long);
                    } else {
                        // The dialog closes only on a valid name, so a refused entry stays
                        // editable.
                        mOnModifyNickNameBtnClickListener.onModifyNickNameCommitClick(name);
                        dismissAllowingStateLoss();
                    }
                } else {
                    mActivity.networkErrorToast();
                }
                break;
        }
    }

    public void setOnModifyNickNameBtnClickListener(OnModifyNickNameBtnClickListener mListener) {
        mOnModifyNickNameBtnClickListener = mListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the touch on the root view, which only receives touches that the
        // child views do not handle.
        UITool.hideInput(mActivity, getDialog());
        return true;
    }

    public interface OnModifyNickNameBtnClickListener {
        public void onModifyNickNameCommitClick(String nickName);
    }
}
