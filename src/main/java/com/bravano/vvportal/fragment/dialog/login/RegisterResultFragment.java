/*
 * Shows the final result of the flow: type 1 shows the registration result, and any other type
 * shows the password-reset result with a relabelled button. Its two buttons and any touch on the
 * root view are forwarded to the host through a listener, which has to be set before onCreate,
 * since missing arguments already call it there.
 */
package com.bravano.vvportal.fragment.dialog.login;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPTokenActivity;
import com.bravano.vvportal.fragment.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;

public class RegisterResultFragment extends VVPBaseDialogFragment implements View.OnClickListener, View.OnTouchListener {


    /**
     * Assigned by casting the host in onAttach, so the host activity must be a VVPTokenActivity.
     */
    private VVPTokenActivity mActivity;

    /**
     * Only 1 is checked; every other value, including 0 when arguments are missing, is shown as
     * the forget-password result.
     */
    private int mType;

    private View btnDismiss;
    private TextView btnLogin;

    private TextView tvPadTitle;
    private TextView tvResult;

    public interface OnRegisterResultBtnClickListener {
        void hideInput();

        void onRegisterResultReturnClick();

        void onRegisterResultLoginClick();
    }

    private OnRegisterResultBtnClickListener mOnRegisterResultBtnClickListener;

    /**
     * The type goes into the argument bundle so it survives recreation of the fragment.
     */
    public static RegisterResultFragment newInstance(int type) {
        RegisterResultFragment frag = new RegisterResultFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPTokenActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments a retry toast is shown and the host is asked to return, which needs
        // the listener already set.
        if (args != null)
            mType = args.getInt("type");
        else
            errorToDismiss();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_register_result, container, false);
        getViews(view);
        setListeners();
        setView();
        view.setOnTouchListener(this);
        return view;
    }

    /**
     * The login button keeps its layout text for registration and is relabelled only in the
     * password-reset case.
     */
    private void setView() {
        if (mType == 1) {
            TextTool.setText(tvPadTitle, getResources().getString(R.string.register_title));
            TextTool.setText(tvResult, getResources().getString(R.string.error_text_1121));
        } else {
            TextTool.setText(tvPadTitle, getResources().getString(R.string.forget_password_title));
            TextTool.setText(tvResult, getResources().getString(R.string.error_text_1123));
            TextTool.setText(btnLogin, getResources().getString(R.string.forget_password_success));
        }
    }

    private void errorToDismiss() {
        mActivity.showToast(R.string.error_to_retry);
        mOnRegisterResultBtnClickListener.onRegisterResultReturnClick();
    }

    /**
     * The dismiss button is always wired here, with no pad check.
     */
    private void setListeners() {
        btnLogin.setOnClickListener(this);
        btnDismiss.setOnClickListener(this);
    }

    private void getViews(View view) {
        btnDismiss = view.findViewById(R.id.btn_register_result_dismiss_dialog);
        tvPadTitle = (TextView) view.findViewById(R.id.tv_register_result_title);
        btnLogin = (TextView) view.findViewById(R.id.btn_register_lgoin);
        tvResult = (TextView) view.findViewById(R.id.tv_register_result_result);
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated clicks, as judged by UITool.quickClick, are dropped before any callback
        // runs.
        if (UITool.quickClick()) return;
        switch (v.getId()) {
            case R.id.btn_register_result_dismiss_dialog:
                mOnRegisterResultBtnClickListener.onRegisterResultReturnClick();
                break;
            case R.id.btn_register_lgoin:
                mOnRegisterResultBtnClickListener.onRegisterResultLoginClick();
                break;
            default:
                break;
        }
    }

    public void setOnRegisterResultBtnClickListener(OnRegisterResultBtnClickListener mListener) {
        mOnRegisterResultBtnClickListener = mListener;
    }

    /**
     * Returns true so touches on the root view are consumed after asking the host to hide the
     * keyboard.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mOnRegisterResultBtnClickListener.hideInput();
        return true;
    }
}
