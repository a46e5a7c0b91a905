/*
 * A dialog fragment that runs the second step of either registration or password reset. It
 * collects a password and its confirmation for an account passed in through its arguments, checks
 * them locally, then sends the hashed password through RequestWorker. RegisterWorker or
 * LoginWorker parses the network reply, and the outcome comes back as a local broadcast. The inner
 * receiver turns that broadcast into a host callback, a toast, or a re-enabled submit button. The
 * Handler, the receiver and the Volley tag are created in onCreate and released in onDestroy, and
 * the host listener is called without a null check.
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
import com.bravano.vvportal.worker.uiworker.RegisterWorker;

public class RegisterTwoFragment extends VVPBaseDialogFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Stores the account under "data" and the mode under "type" for onCreate to read back; mode 1
     * selects registration and any other value selects password reset.
     */
    public static RegisterTwoFragment newInstance(String account, int type) {
        RegisterTwoFragment frag = new RegisterTwoFragment();
        Bundle args = new Bundle();
        args.putString("data", account);
        args.putInt("type", type);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Unique per instance because onCreate appends the current time, so cancelAll in onDestroy
     * cancels only this fragment's requests.
     */
    private String VOLLEY_TAG;
    private VVPTokenActivity mActivity;
    private Handler mHandler;
    private RegisterTwoReceiver mReceiver;

    private OnRegisterTwoBtnClickListener mOnRegisterTwoBtnClickListener;

    private View btnDismiss;
    private View btnReturn;
    private View icAlert;
    private TextView tvAlert;
    private TextView tvPadTitle;

    private EditText etPass;
    private EditText etConPass;
    private TextView btnRegisterTwo;

    private int mType;
    private String mAccount;

    @Override
    public void onDestroy() {
        // Drops any pending alert-hiding runnable so it cannot run after destruction, then cancels
        // in-flight requests and stops broadcast delivery before the base teardown.
        mHandler.removeCallbacksAndMessages(null);
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a VVPTokenActivity; any other activity throws
        // ClassCastException here.
        mActivity = (VVPTokenActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VOLLEY_TAG = "frag_regist_two" + System.currentTimeMillis();
        mHandler = new Handler();
        initReceiver();
        // Starts the stored register credentials as empty strings before the arguments are read.
        initPassAndAccount();
        Bundle args = getArguments();
        // Without arguments there is no account to work on, so the fragment shows an error toast
        // and asks the host to close it.
        if (args != null) {
            mAccount = args.getString("data");
            mType = args.getInt("type");
        } else {
            errorToDismiss();
        }
    }

    private void errorToDismiss() {
        mActivity.showToast(R.string.error_to_retry);
        mOnRegisterTwoBtnClickListener.onRegisterTwoDismissClick();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_register_two, container, false);
        getViews(view);
        setListeners();
        setViews();
        view.setOnTouchListener(this);

        return view;
    }

    private void setViews() {
        // Registration keeps the layout's default button text, while password reset replaces both
        // the title and the submit button text.
        if(mType == 1) {
            TextTool.setText(tvPadTitle, getResources().getString(R.string.register_title));
        } else {
            TextTool.setText(tvPadTitle, getResources().getString(R.string.forget_password_title));
            TextTool.setText(btnRegisterTwo, getResources().getString(R.string.forget_password_commit));
        }
    }

    private void setListeners() {
        btnRegisterTwo.setOnClickListener(this);
        btnReturn.setOnClickListener(this);
        // The close button only responds on pads; on other devices it is removed from the layout
        // with GONE.
        if(DimensionTool.isPad()) {
            btnDismiss.setOnClickListener(this);
        } else {
            btnDismiss.setVisibility(View.GONE);
        }
        btnRegisterTwo.setClickable(true);
    }

    private void getViews(View view) {
        btnDismiss = view.findViewById(R.id.btn_register_two_dismiss_dialog);
        btnReturn = view.findViewById(R.id.btn_register_two_return_back);
        tvPadTitle = (TextView) view.findViewById(R.id.tv_register_two_title);

        icAlert = view.findViewById(R.id.ic_register_two_alert);
        tvAlert = (TextView) view.findViewById(R.id.tv_register_two_alert);

        etPass = (EditText) view.findViewById(R.id.et_register_password);
        etConPass = (EditText) view.findViewById(R.id.et_register_confirm_password);
        btnRegisterTwo = (TextView) view.findViewById(R.id.btn_register_register_two);
    }

    private void hideAlert() {
        Resources resources = getResources();
        // Hides the alert after the alert_dismiss_time resource value, in milliseconds as
        // postDelayed takes it; showAlert cancels this runnable when a newer alert appears.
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
            case R.id.btn_register_two_return_back:
                mOnRegisterTwoBtnClickListener.onRegisterTwoReturnClick();
                break;
            case R.id.btn_register_two_dismiss_dialog:
                mOnRegisterTwoBtnClickListener.onRegisterTwoDismissClick();
                break;
            case R.id.btn_register_register_two:
                checkEdit();
                break;
            default:
                break;
        }
    }

    private void checkEdit() {
        String pwd = etPass.getText().toString();
        String pwdConfirm = etConPass.getText().toString();
        // Checks run in order and stop at the first failure: a missing account closes the
        // fragment, then an empty or rejected password shows an alert, then a differing
        // confirmation does. For example, "abc123" with confirmation "abc124" passes the first
        // checks if TextTool accepts it, then fails the match and shows the mismatch alert.
        if(TextUtils.isEmpty(mAccount)) {
            errorToDismiss();
        } else if(TextUtils.isEmpty(pwd)|| !TextTool.checkPassword(pwd)) {
            passError();
        } else if(!pwdConfirm.equals(pwd)) {
            passNotSame();
        } else {
            // The password is passed on as VVPMD5.md5 output rather than as typed, and the mode
            // decides which request is sent.
            if(mType == 1) {
                register(VVPMD5.md5(pwd), mAccount);
            } else {
                forgetPwd(VVPMD5.md5(pwd), mAccount);
            }
        }
    }

    private void forgetPwd(String pass, String account) {
        if(RequestWorker.networkIsAvailable()) {
            // The submit button stays disabled until a failure broadcast, a non-success result or
            // a request error re-enables it.
            btnRegisterTwo.setClickable(false);
            RequestWorker.forgetPwd(VOLLEY_TAG, account, pass, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    // Flag 43 is handed to the parser, and the receiver only acts on
                    // register_two_success broadcasts that carry the same flag.
                    RegisterWorker.parseChange(43, response);
                }

                @Override
                public void onError() {
                    setBtnRegisterDef();
                }
            });
        } else {
            // Without network the request is skipped and the button stays clickable.
            mActivity.showToast(R.string.error_text_net_error);
        }
    }

    /**
     * Copies of the hashed password and the account for the register callback, which reads these
     * fields rather than the method arguments when the response arrives.
     */
    private String pwd;
    private String account;

    private void register(String pass, String accountVar) {
        if(RequestWorker.networkIsAvailable()) {
            btnRegisterTwo.setClickable(false);
            pwd = pass;
            account = accountVar;
            RequestWorker.register(VOLLEY_TAG, account, pass, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    // A registration reply is parsed as a login, with true telling the parser it
                    // came from registration; the result arrives as a login_worker_success
                    // broadcast.
                    LoginWorker.parseLogin(response, account, pwd, true);
                }

                @Override
                public void onError() {
                    setBtnRegisterDef();
                }
            });
        } else {
            mActivity.showToast(R.string.error_text_net_error);
            // Clears the stored credentials, since no request will use them.
            initPassAndAccount();
        }
    }

    private void initPassAndAccount() {
        pwd = "";
        account = "";
    }

    private void setBtnRegisterDef() {
        btnRegisterTwo.setClickable(true);
    }

    private void passNotSame() {
        showAlert(getResources().getString(R.string.error_text_1120));
        hideAlert();
    }

    private void passError() {
        showAlert(getResources().getString(R.string.error_text_1107));
        hideAlert();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the root view asks the host to hide the keyboard; returning true consumes
        // the event so it does not reach views underneath.
        mOnRegisterTwoBtnClickListener.hideInput();
        return true;
    }

    private void initReceiver() {
        mReceiver = new RegisterTwoReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("register_two_success");
        mFilter.addAction("register_two_fail");
        mFilter.addAction("login_worker_success");
        // Registered from onCreate and unregistered in onDestroy, so these three actions are
        // delivered for the whole fragment lifetime.
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    class RegisterTwoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When BroadcastTool.sendLocalBroadcastDelay returns true, the intent is not handled
            // in this call.
            if(BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                return;
            }
            String action = intent.getAction();
            int flag = intent.getIntExtra("key_worker_flag", -1);
            if(action.equals("register_two_success")) {
                // Broadcasts with any other flag, including the -1 default, are ignored. A result
                // of 1 hands the mode to the host; any other value shows a toast and re-enables
                // the button.
                if(flag == 43) {
                    int result = intent.getIntExtra("key_worker_data", -1);
                    if(result == 1) {
                        mOnRegisterTwoBtnClickListener.onRegisterTwoChangeSuccess(mType);
                    } else {
                        showChangeFailToast(result);
                        setBtnRegisterDef();
                    }
                }

            } else if(action.equals("register_two_fail")){
                setBtnRegisterDef();
            } else if(action.equals("login_worker_success")) {
                int result = intent.getIntExtra("key_worker_data", -1);
                // A result of 1 needs no action here; any other value, including -1 when the extra
                // is missing, ends the attempt with a toast and a clickable button.
                if(result != 1) {
                    showRegisterFailToast(result);
                    setBtnRegisterDef();
                }
            }

        }
    }

    private void showChangeFailToast(int result) {
        // Codes 1104, 1120 and 1107 map to their matching strings; 1124 and every other code,
        // including -1, show error_text_1124.
        if(result == 1104) {
            mActivity.showToast(R.string.error_text_1104);
        } else if(result == 1120) {
            mActivity.showToast(R.string.error_text_1120);
        } else if(result == 1107) {
            mActivity.showToast(R.string.error_text_1107);
        } else if(result == 1124){
            mActivity.showToast(R.string.error_text_1124);
        } else {
            mActivity.showToast(R.string.error_text_1124);
        }
    }

    private void showRegisterFailToast(int result) {
        // Uses the same mapping as a reset failure, except that unlisted codes, including -1, fall
        // back to error_text_1122.
        if(result == 1104) {
            mActivity.showToast(R.string.error_text_1104);
        } else if(result == 1120) {
            mActivity.showToast(R.string.error_text_1120);
        } else if(result == 1107) {
            mActivity.showToast(R.string.error_text_1107);
        } else {
            mActivity.showToast(R.string.error_text_1122);
        }
    }

    public void setOnRegisterTwoBtnClickListener(OnRegisterTwoBtnClickListener mListener) {
        mOnRegisterTwoBtnClickListener = mListener;
    }

    /**
     * Implemented by the host to hide the keyboard, go back, close the dialog, and learn that step
     * two succeeded for the given mode.
     */
    public interface OnRegisterTwoBtnClickListener {
        void hideInput();
        void onRegisterTwoReturnClick();
        void onRegisterTwoChangeSuccess(int type);
        void onRegisterTwoDismissClick();
    }
}
