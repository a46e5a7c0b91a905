/*
 * A login dialog fragment that checks that the account and password fields are filled, then sends
 * the account with an MD5 hash of the password through RequestWorker for LoginWorker to parse. The
 * outcome returns as a local broadcast. The inner receiver handles it by reporting success or a
 * 1216 result to the host, or by showing an alert and re-enabling the buttons. Back, close,
 * registration and password-reset taps are forwarded to the host through VVPLoginCallback, which
 * is called without a null check. The Handler, the receiver and the tag-scoped Volley requests
 * live from onCreate to onDestroy.
 */
package com.bravano.vvportal.fragment.dialog.login;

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
import com.bravano.vvportal.activity.VVPTokenActivity;
import com.bravano.vvportal.fragment.VVPBaseDialogFragment;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.LoginWorker;

public class VVPLoginFragment extends VVPBaseDialogFragment implements View.OnClickListener, View.OnTouchListener {

    //主调用类
    private VVPLoginCallback vvpLoginCallback;

    public static VVPLoginFragment newInstance() {
        return new VVPLoginFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a VVPTokenActivity; any other activity throws
        // ClassCastException here.
        mActivity = (VVPTokenActivity) activity;
    }

    @Override
    public void onDestroy() {
        // Removes pending alert hides, cancels this fragment's requests by its unique tag, and
        // unregisters the receiver before the base teardown.
        mHandler.removeCallbacksAndMessages(null);
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    private VVPTokenActivity mActivity;

    private String VOLLEY_TAG;
    private Handler mHandler;
    private LoginReceiver mReceiver;

    private View btnDismiss;
    private View btnReturn;
    private View btnLogin;
    private View btnRegister;
    private View btnForgetPassword;
    private View icAlert;
    private TextView tvAlert;

    private EditText etAccount;
    private EditText etPwd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The time suffix makes the tag unique per instance, so cancelAll only cancels this
        // fragment's requests.
        VOLLEY_TAG = "frag_vvp_login" + System.currentTimeMillis();
        mHandler = new Handler();
        initReceiver();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_vvp, container, false);
        getViews(view);
        setListeners();
        view.setOnTouchListener(this);
        return view;
    }

    private void setListeners() {
        btnReturn.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        btnForgetPassword.setOnClickListener(this);
        // The close button only responds on pads; on other devices it is hidden with GONE.
        if(DimensionTool.isPad()) {
            btnDismiss.setOnClickListener(this);
        } else {
            btnDismiss.setVisibility(View.GONE);
        }
        setBtnClickable(true);
    }

    /**
     * Toggles all five buttons together; login disables only btnLogin, but every failure path
     * re-enables all five.
     */
    private void setBtnClickable(boolean clickable) {
        btnReturn.setClickable(clickable);
        btnLogin.setClickable(clickable);
        btnRegister.setClickable(clickable);
        btnForgetPassword.setClickable(clickable);
        btnDismiss.setClickable(clickable);
    }

    private void getViews(View view) {
        btnDismiss = view.findViewById(R.id.btn_login_dismiss_dialog);
        btnReturn = view.findViewById(R.id.btn_login_return_back);
        btnLogin = view.findViewById(R.id.btn_login_login);
        btnRegister = view.findViewById(R.id.btn_login_register);
        btnForgetPassword = view.findViewById(R.id.btn_login_forget_password);

        etAccount = (EditText) view.findViewById(R.id.et_login_account);
        etPwd = (EditText) view.findViewById(R.id.et_login_password);

        icAlert = view.findViewById(R.id.ic_lgoin_account_alert);
        tvAlert = (TextView) view.findViewById(R.id.tv_lgoin_account_alert);
    }

    private void hideAlert() {
        Resources resources = getResources();
        // Hides the alert after the alert_dismiss_time resource value in milliseconds, unless
        // showAlert clears this runnable first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                icAlert.setVisibility(View.GONE);
                tvAlert.setVisibility(View.GONE);
            }
        }, resources.getInteger(R.integer.alert_dismiss_time));
    }

    private void showAlert(String text) {
        // Clearing all handler callbacks first stops an earlier scheduled hide from closing this
        // alert early.
        mHandler.removeCallbacksAndMessages(null);
        icAlert.setVisibility(View.VISIBLE);
        tvAlert.setVisibility(View.VISIBLE);
        TextTool.setText(tvAlert, text);
    }

    @Override
    public void onClick(View v) {
        // A true result from UITool.quickClick drops the click, so rapid repeated taps do not act
        // twice.
        if (UITool.quickClick()) return;

        switch (v.getId()) {
            case R.id.btn_login_return_back:
                vvpLoginCallback.vvpLoginReturnClick();
                break;
            case R.id.btn_login_dismiss_dialog:
                vvpLoginCallback.vvpLoginDismissClick();
                break;
            case R.id.btn_login_login:
                checkEdit();
                break;
            case R.id.btn_login_register:
                vvpLoginCallback.vvpRegisterClick();
                break;
            case R.id.btn_login_forget_password:
                vvpLoginCallback.vvpForgetPasswordClick();
                break;
            default:
                break;
        }
    }

    private void checkEdit() {
        String account = etAccount.getText().toString();
        String pwd = etPwd.getText().toString();
        // An empty account and an empty password show the same alert; only when both are filled is
        // the password hashed and the login sent.
        if(TextUtils.isEmpty(account)) {
            passEmpty();
        } else if(TextUtils.isEmpty(pwd)) {
            passEmpty();
        } else {
            login(account, VVPMD5.md5(pwd));
        }
    }

    private void passEmpty() {
        showAlert(getResources().getString(R.string.error_text_1110));
        hideAlert();
    }

    private void login(String account, String pass) {
        if(RequestWorker.networkIsAvailable()) {
            // Stays disabled until the receiver or onError re-enables the buttons; a result of 1
            // leaves it disabled.
            btnLogin.setClickable(false);
            RequestWorker.login(VOLLEY_TAG, account, pass, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    // False marks an ordinary login for the parser, and the result comes back as a
                    // login_worker_success broadcast whose extras the receiver reads.
                    LoginWorker.parseLogin(response, account, pass, false);
                }

                @Override
                public void onError() {
                    setBtnClickable(true);
                    mActivity.networkErrorToast();
                }
            });
        } else {
            // Without network no request is made, and the buttons keep their current state.
            mActivity.networkErrorToast();
        }
    }

    private void initReceiver() {
        mReceiver = new LoginReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("login_worker_success");
        mFilter.addAction("login_worker_fail");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the root view asks the host to hide the keyboard; returning true consumes
        // the event so it does not reach views underneath.
        vvpLoginCallback.hideInput();
        return true;
    }

    class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When BroadcastTool.sendLocalBroadcastDelay returns true, the intent is not handled
            // in this call.
            if(BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                return;
            }

            String action = intent.getAction();
            if(action.equals("login_worker_success")) {
                int result = intent.getIntExtra("key_worker_data", -1);
                String account = intent.getStringExtra("key_login_account");
                String pass = intent.getStringExtra("key_login_pwd");
                // A result of 1 hands success to the host. A result of 1216 passes the account and
                // password from the extras to vvpLoginKickMember. Any other value, including the
                // -1 default, shows the failure alert. Only the last two cases re-enable the
                // buttons.
                if(result == 1) {
                    vvpLoginCallback.vvpLoginSuccess();
                } else if(result == 1216) {
                    vvpLoginCallback.vvpLoginKickMember(account, pass);
                    setBtnClickable(true);
                } else {
                    setBtnClickable(true);
                    showLoginFailToast(result);
                }
            } else if(action.equals("login_worker_fail")) {
                // -1 is not 1110, so a failure broadcast shows the generic login_fail alert.
                showLoginFailToast(-1);
                setBtnClickable(true);
            }
        }
    }

    private void showLoginFailToast(int result) {
        Resources res = getResources();
        // Only 1110 gets its own text; every other code shows login_fail, and the alert is then
        // scheduled to hide.
        if(result == 1110) {
            showAlert(res.getString(R.string.error_text_1110));
        } else {
            showAlert(res.getString(R.string.login_fail));
        }
        hideAlert();
    }

    public void setVVPLoginCallback(VVPLoginCallback callback) {
        vvpLoginCallback = callback;
    }

    /**
     * Host side of the dialog: keyboard hiding, navigation, success, and the 1216 case, which
     * receives the account and password from the login broadcast.
     */
    public interface VVPLoginCallback {
        void hideInput();
        void vvpLoginReturnClick();
        void vvpLoginDismissClick();
        void vvpForgetPasswordClick();
        void vvpRegisterClick();
        void vvpLoginSuccess();
        void vvpLoginKickMember(String oAccount, String oPassword);
    }
}
