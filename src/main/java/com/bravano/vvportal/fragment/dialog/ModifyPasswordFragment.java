/*
 * A dialog for changing the signed-in member's password: it checks the three fields locally, then
 * sends MD5 hashes of the old and new passwords through RequestWorker.modifyPass, tagged with this
 * instance's Volley tag. The request callback passes the response to RegisterWorker.parseChange
 * with flag 44, and ModifyPassReceiver acts on local broadcasts carrying that same flag. The
 * commit button is disabled while a request is pending and re-enabled on error or on a non-final
 * failure. Field alerts share one Handler that hides them after a delay. The receiver is
 * registered in onCreate and torn down with the handler and pending requests in onDestroy.
 */
package com.bravano.vvportal.fragment.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPBookshelfActivity;
import com.bravano.vvportal.fragment.VVPBaseDialogFragment;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.RegisterWorker;

public class ModifyPasswordFragment extends VVPBaseDialogFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Made unique in onCreate by appending the current time, so cancelAll in onDestroy cancels
     * only this dialog's requests.
     */
    private String VOLLEY_TAG;
    /**
     * Set by casting in onAttach, so attaching to any activity other than VVPBookshelfActivity
     * throws ClassCastException.
     */
    private VVPBookshelfActivity mActivity;
    /**
     * Shared by both alerts' delayed hide tasks, so clearing it in either show method cancels
     * pending hides for both alerts.
     */
    private Handler mHandler;
    private ModifyPassReceiver mReceiver;

    private EditText etOld;
    private EditText etNew;
    private EditText etNewConfirm;

    private View icModAlert;
    private TextView tvModAlert;
    private View icNewAlert;
    private TextView tvNewAlert;

    private View btnCommit;
    private View btnDismiss;
    private View btnReturn;

    public static ModifyPasswordFragment newInstance() {
        return new ModifyPasswordFragment();
    }

    public interface OnModifyPasswordBtnClickListener {
        void onModifyPasswordSuccess();
    }

    /**
     * Called without a null check when the result is 1, so it must be set through the setter
     * before a request succeeds.
     */
    private OnModifyPasswordBtnClickListener mOnModifyPasswordBtnClickListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPBookshelfActivity) activity;
    }

    @Override
    public void onDestroy() {
        // Pending hide tasks touch views, requests would still call back, and the receiver would
        // still dismiss this fragment; clearing all three first stops any of them from acting on a
        // destroyed fragment.
        mHandler.removeCallbacksAndMessages(null);
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For example, a current time of 1700000000000 gives the tag
        // "frag_mod_password1700000000000".
        VOLLEY_TAG = "frag_mod_password" + System.currentTimeMillis();
        mHandler = new Handler();
        initReceiver();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DimensionTool.isPad()) DialogTool.initDialogStyle(getDialog(), false);

        View view = inflater.inflate(R.layout.dialog_modify_password, container, false);

        getViews(view);

        setListeners();

        // Touching the dialog background hides the keyboard; returning true consumes the event.
        view.setOnTouchListener(this);

        return view;
    }

    private void setListeners() {
        btnCommit.setOnClickListener(this);

        // The dismiss and return buttons are only looked up on pads, so elsewhere they stay null
        // and must only be used under this same check.
        if (DimensionTool.isPad()) {
            btnDismiss.setOnClickListener(this);
            btnReturn.setOnClickListener(this);
        }

        btnCommit.setClickable(true);
    }

    private void getViews(View view) {
        etOld = view.findViewById(R.id.et_modify_old_password);
        etNew = view.findViewById(R.id.et_modify_password_password);
        etNewConfirm = view.findViewById(R.id.et_modify_password_confirm_password);

        icModAlert = view.findViewById(R.id.ic_mod_alert);
        tvModAlert = view.findViewById(R.id.tv_mod_alert);

        icNewAlert = view.findViewById(R.id.ic_new_alert);
        tvNewAlert = view.findViewById(R.id.tv_new_alert);

        btnCommit = view.findViewById(R.id.btn_modify_password_commit);

        if (DimensionTool.isPad()) {
            btnDismiss  = view.findViewById(R.id.btn_modify_password_dismiss_dialog);
            btnReturn   = view.findViewById(R.id.btn_modify_password_return_back);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DimensionTool.isPad())
            DialogTool.setLoginDialogSize(getDialog(), getResources(), 1, false);
    }

    private void showModAlert(String text) {
        // Cancels any earlier hide timer so a new alert is not hidden early by an old one; the
        // other alert's pending hide is dropped too.
        mHandler.removeCallbacksAndMessages(null);
        icModAlert.setVisibility(View.VISIBLE);
        tvModAlert.setVisibility(View.VISIBLE);
        TextTool.setText(tvModAlert, text);
    }

    private void showNewAlert(String text) {
        mHandler.removeCallbacksAndMessages(null);
        icNewAlert.setVisibility(View.VISIBLE);
        tvNewAlert.setVisibility(View.VISIBLE);
        TextTool.setText(tvNewAlert, text);
    }

    private void hideModAlert() {
        Resources resources = getResources();
        // The delay is the alert_dismiss_time integer resource, used as milliseconds by
        // postDelayed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                icModAlert.setVisibility(View.GONE);
                tvModAlert.setVisibility(View.GONE);
            }
        }, resources.getInteger(R.integer.alert_dismiss_time));
    }

    private void hideNewAlert() {
        Resources resources = getResources();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                icNewAlert.setVisibility(View.GONE);
                tvNewAlert.setVisibility(View.GONE);
            }
        }, resources.getInteger(R.integer.alert_dismiss_time));
    }

    @Override
    public void onClick(View v) {
        // When UITool.quickClick() returns true the click is ignored entirely.
        if (!UITool.quickClick()) {
            switch (v.getId()) {
                case R.id.btn_modify_password_return_back:
                    dismissAllowingStateLoss();
                    break;
                case R.id.btn_modify_password_dismiss_dialog:
                    dismissAllowingStateLoss();
                    break;
                case R.id.btn_modify_password_commit:
                    UITool.hideInput(mActivity, getDialog());
                    checkPass();
                    break;
                default:
                    break;
            }
        }
    }

    private void checkPass() {
        String old = etOld.getText().toString();
        String pwd = etNew.getText().toString();
        String pwdConfirm = etNewConfirm.getText().toString();

        // The first failing check picks the alert. For example, a valid old password with a new
        // one that fails checkPassword shows the new-field alert; a new password equal to the old
        // one shows the same-password alert even if the confirmation differs. Only when all checks
        // pass are the old and new passwords hashed; the confirmation is never sent.
        if (TextUtils.isEmpty(old) || !TextTool.checkPassword(old))
            oldError();
        else if (TextUtils.isEmpty(pwd) || !TextTool.checkPassword(pwd))
            newError();
        else if (TextUtils.equals(pwd, old))
            passSameTheOld();
        else if (!TextUtils.equals(pwd, pwdConfirm))
            passNotSame();
        else
            change(VVPMD5.md5(old), VVPMD5.md5(pwd));
    }

    private void change(String oldPass, String newPass) {
        // Needs both network and a signed-in member; otherwise only a toast is shown and the
        // commit button stays enabled.
        if (RequestWorker.networkIsAvailable() && MyApplication.instance.member != null) {
            // Stays disabled until onError, the fail broadcast or a non-final result re-enables
            // it.
            btnCommit.setClickable(false);

            RequestWorker.modifyPass(VOLLEY_TAG, MyApplication.instance.member.account, oldPass, newPass, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    // Flag 44 is the value ModifyPassReceiver requires in key_worker_flag before
                    // acting on a broadcast.
                    RegisterWorker.parseChange(44, response);
                }

                @Override
                public void onError() {
                    setCommitDef();
                }
            });
        } else
            mActivity.showToast(R.string.error_text_net_error);
    }

    private void setCommitDef() {
        btnCommit.setClickable(true);
    }

    private void passNotSame() {
        // Reuses the message string for server code 1120.
        showNewAlert(getResources().getString(R.string.error_text_1120));
        hideNewAlert();
    }

    private void passSameTheOld() {
        showNewAlert(getResources().getString(R.string.error_text_pwd_is_same_as_old));
        hideNewAlert();
    }

    private void newError() {
        showNewAlert(getResources().getString(R.string.error_text_1107));
        hideNewAlert();
    }

    private void oldError() {
        // The old-password alert shows the same 1107 message used for an invalid new password.
        showModAlert(getResources().getString(R.string.error_text_1107));
        hideModAlert();
    }

    public void setOnModifyPasswordBtnClickListener(OnModifyPasswordBtnClickListener mListener) {
        this.mOnModifyPasswordBtnClickListener = mListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        UITool.hideInput(mActivity, getDialog());
        return true;
    }

    class ModifyPassReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When BroadcastTool.sendLocalBroadcastDelay returns true, the intent is not handled
            // in this call.
            if (!BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                String action = intent.getAction();
                int flag = intent.getIntExtra("key_worker_flag", -1);

                if (action.equals("register_modify_pass_success")) {
                    if (flag == 44) {
                        int result = intent.getIntExtra("key_worker_data", -1);
                        // Result 1 shows success, closes the dialog and notifies the listener.
                        // Result 1215 closes the dialog and, matching no code in
                        // showModifyFailToast, shows the error_text_1124 toast. Any other result
                        // keeps the dialog open with commit re-enabled.
                        if (result == 1) {
                            mActivity.showToast(R.string.error_text_1123);

                            dismissAllowingStateLoss();

                            mOnModifyPasswordBtnClickListener.onModifyPasswordSuccess();
                        } else if (result == 1215) {
                            dismissAllowingStateLoss();
                            showModifyFailToast(result);
                        } else {
                            showModifyFailToast(result);
                            setCommitDef();
                        }
                    }
                } else if (action.equals("register_modify_pass_fail")) {
                    // A fail broadcast only re-enables commit; any message is left to other code.
                    if (flag == 44) {
                        setCommitDef();
                    }
                }
            }
        }
    }

    private void showModifyFailToast(int result) {
        // Code 1101 shows the old-password alert instead of a toast; any code not listed shows the
        // same error_text_1124 toast as 1124.
        if (result == 1104) {
            mActivity.showToast(R.string.error_text_1104);
        } else if (result == 1120) {
            mActivity.showToast(R.string.error_text_1120);
        } else if (result == 1107) {
            mActivity.showToast(R.string.error_text_1107);
        } else if (result == 1124) {
            mActivity.showToast(R.string.error_text_1124);
        } else if (result == 1101) {
            oldError();
        } else {
            mActivity.showToast(R.string.error_text_1124);
        }
    }

    /**
     * Registering in onCreate instead of onCreateView keeps a single receiver for the fragment's
     * whole life, matching the unregister in onDestroy.
     */
    private void initReceiver() {
        mReceiver = new ModifyPassReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("register_modify_pass_success");
        mFilter.addAction("register_modify_pass_fail");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }
}
