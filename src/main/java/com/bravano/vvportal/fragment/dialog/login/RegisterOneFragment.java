/*
 * Runs the first step of a dialog flow whose mode comes from an int type: 1 registers, 2 resets a
 * password and 3 binds a phone to a third-party login. The user enters an account and a code,
 * requests a code through getCode, then submits through verify or, for type 3, through bindPn.
 * Each network reply goes to a RegisterWorker parse call tagged 40, 41 or 45, and the inner
 * receiver branches on those same flags in "register_one_success" and "register_one_fail"
 * broadcasts. From there it re-enables buttons, starts a 60-second ValueAnimator countdown on the
 * get-code button, or notifies the host listener. The listener must be set before onCreate runs,
 * because a missing argument bundle already calls it there.
 */
package com.bravano.vvportal.fragment.dialog.login;

import android.animation.Animator;
import android.animation.ValueAnimator;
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
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPTokenActivity;
import com.bravano.vvportal.fragment.VVPBaseDialogFragment;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.RegisterWorker;
import com.bravano.vvportal.worker.uiworker.ThirdPartyLoginWorker;

import cz.msebera.android.httpclient.Header;

public class RegisterOneFragment extends VVPBaseDialogFragment implements View.OnClickListener,
        ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener, View.OnTouchListener {

    /**
     * Assigned in onAttach by casting the host, so any other host activity type throws
     * ClassCastException there.
     */
    private VVPTokenActivity mActivity;

    /**
     * Modes: 1 register, 2 forget password, 3 bind phone; any other value keeps the layout's
     * default texts and requests codes with action 2.
     */
    private int mType;
    /**
     * Captured only when a verify response arrives, and passed to the listener when the flag-41
     * result is 1.
     */
    private String mAccount;

    private Handler mHandler;
    private ValueAnimator animator;
    /**
     * Last animated integer written to the button, so the text changes once per second rather than
     * on every animation frame.
     */
    private int lastTimerCount;

    private RegisterOneReceiver mReceiver;

    /**
     * Suffix appended after the seconds count on the get-code button during the countdown.
     */
    private String getCodeStr;

    private View btnDismiss;
    private View btnReturn;
    private TextView btnGetCode;
    private TextView btnRegisterOne;

    private EditText etAccount;
    private EditText etCode;

    private TextView tvPadTitle;
    /**
     * Unique per instance because of the timestamp, so onDestroy's cancelAll drops only the verify
     * and getCode requests this fragment tagged.
     */
    private String VOLLEY_TAG;

    private View icCodeAlert;
    private View icAccountAlert;
    private TextView tvCodeAlert;
    private TextView tvAccountAlert;

    /**
     * Both runnables hide an inline alert; the matching hide methods post them after a delay, and
     * the show methods remove them.
     */
    private Runnable codeAlertRunnable;
    private Runnable accountAlertRunnable;

    /**
     * Callbacks through which the host moves the flow on; every method except hideInput receives
     * the fragment's type.
     */
    public interface OnRegisterOneBtnClickListener {
        void hideInput();

        void onRegisterOneDismissClick(int type);

        void onRegisterOneReturnClick(int type);

        void registerOneVerifyCodeSuccess(String account, int type);

        void onThirdLoginBindPnSuccess(int type);
    }

    private OnRegisterOneBtnClickListener mOnRegisterOneBtnClickListener;

    /**
     * The type is stored in the argument bundle rather than a field, so it survives the fragment
     * being recreated.
     */
    public static RegisterOneFragment newInstance(int type) {
        RegisterOneFragment frag = new RegisterOneFragment();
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

    /**
     * Pending alert hides are dropped, tagged requests cancelled and the receiver unregistered
     * before the view is gone. If the countdown is running, cancel calls onAnimationCancel and
     * onAnimationEnd, which reset the button. Type 3 then broadcasts that the third-party login
     * buttons may be used again.
     */
    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        animator.cancel();
        sendThirdLoginSetBtnTrueBroadcast();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VOLLEY_TAG = "frag_regist_one" + System.currentTimeMillis();

        getCodeStr = getResources().getString(R.string.get_code_timer_text);

        mHandler = new Handler();

        Bundle args = getArguments();
        // With no arguments mType stays 0, and errorToDismiss needs the listener to be set
        // already.
        if (args != null)
            mType = args.getInt("type");
        else
            errorToDismiss();

        // The receiver and timer are created here, before onCreateView builds the views that they
        // and the runnables touch. Those views are only used later, when a broadcast, animation or
        // posted runnable fires.
        initReceiver();

        initTimer();

        codeAlertRunnable = new Runnable() {
            @Override
            public void run() {
                icCodeAlert.setVisibility(View.GONE);
                tvCodeAlert.setVisibility(View.GONE);
            }
        };

        accountAlertRunnable = new Runnable() {
            @Override
            public void run() {
                icAccountAlert.setVisibility(View.GONE);
                tvAccountAlert.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Shows a retry toast and asks the host to dismiss, passing the current type.
     */
    private void errorToDismiss() {
        mActivity.showToast(R.string.error_to_retry);
        mOnRegisterOneBtnClickListener.onRegisterOneDismissClick(mType);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_register_one, container, false);
        getViews(view);
        setListeners();
        setViews();
        view.setOnTouchListener(this);
        return view;
    }

    /**
     * Type 1 changes only the title; types 2 and 3 also relabel the submit button, and type 3
     * swaps the account hint to mobile.
     */
    private void setViews() {
        if (mType == 1) {
            TextTool.setText(tvPadTitle, getResources().getString(R.string.register_title));
        } else if (mType == 2) {
            TextTool.setText(tvPadTitle, getResources().getString(R.string.forget_password_title));
            TextTool.setText(btnRegisterOne, getResources().getString(R.string.forget_password_next));
        } else if (mType == 3) {
            TextTool.setText(tvPadTitle, getResources().getString(R.string.bind_phone));
            TextTool.setText(btnRegisterOne, getResources().getString(R.string.bind_bind));
            etAccount.setHint(R.string.login_hint_mobile);
        }
    }

    private void setListeners() {
        btnGetCode.setOnClickListener(this);
        btnRegisterOne.setOnClickListener(this);
        btnReturn.setOnClickListener(this);

        // The dismiss button is only active on pads; on phones it is hidden and only the return
        // button leaves this step.
        if (DimensionTool.isPad())
            btnDismiss.setOnClickListener(this);
        else
            btnDismiss.setVisibility(View.GONE);

        setBtnClickable(true);
    }

    private void setBtnClickable(boolean clickable){
        btnGetCode.setClickable(clickable);
        btnRegisterOne.setClickable(clickable);
    }

    private void getViews(View view) {
        btnDismiss = view.findViewById(R.id.btn_register_one_dismiss_dialog);
        btnReturn = view.findViewById(R.id.btn_register_one_return_back);
        tvPadTitle = (TextView) view.findViewById(R.id.tv_register_one_title);
        btnGetCode = (TextView) view.findViewById(R.id.tv_register_get_code);
        btnRegisterOne = (TextView) view.findViewById(R.id.btn_register_register);
        etAccount = (EditText) view.findViewById(R.id.et_register_account);
        etCode = (EditText) view.findViewById(R.id.et_register_code);

        icAccountAlert = view.findViewById(R.id.ic_register_one_account_alert);
        icCodeAlert = view.findViewById(R.id.ic_register_one_code_alert);
        tvAccountAlert = (TextView) view.findViewById(R.id.tv_register_one_account_alert);
        tvCodeAlert = (TextView) view.findViewById(R.id.tv_register_one_code_alert);
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated clicks, as judged by UITool.quickClick, are ignored before the view id is
        // checked.
        if (UITool.quickClick()) return;
        switch (v.getId()) {
            case R.id.btn_register_one_return_back:
                mOnRegisterOneBtnClickListener.onRegisterOneReturnClick(mType);
                break;
            case R.id.btn_register_one_dismiss_dialog:
                mOnRegisterOneBtnClickListener.onRegisterOneDismissClick(mType);
                break;

            case R.id.tv_register_get_code:
                String account = etAccount.getText().toString();
                checkEdit(account);
                break;
            case R.id.btn_register_register:
                String account2 = etAccount.getText().toString();
                String code = etCode.getText().toString();
                checkCode(account2, code);
                break;

            default:
                break;
        }
    }

    /**
     * Only the bind-phone mode notifies the third-party login flow; registration and password
     * reset send nothing.
     */
    private void sendThirdLoginSetBtnTrueBroadcast() {
        if (mType == 3) {
            ThirdPartyLoginWorker.thirdLoginSetBtnTrueBroadcast();
        }
    }

    /**
     * Checks run in order and stop at the first failure: empty account, bad account format, then
     * empty code. For example, an empty account with an empty code shows only the account-empty
     * alert.
     */
    private void checkCode(String account, String code) {
        if (TextUtils.isEmpty(account))
            accountEmpty();
        else if (!TextTool.checkAccount(account))
            accountFormatError();
        else if (TextUtils.isEmpty(code))
            codeEmpty();
        else if (mType == 3) {
            bindPn(code, account);
        } else {
            verify(account, code);
        }
    }

    /**
     * Takes the code first and the account second, the reverse of verify. The submit button stays
     * unclickable until a failure callback or a flag-45 broadcast re-enables it; success goes to
     * the parser with flag 45.
     */
    private void bindPn(String code, String account) {
        if (!RequestWorker.networkIsAvailable()) {
            mActivity.showToast(R.string.error_text_net_error);
            return;
        }
        btnRegisterOne.setClickable(false);
        RequestWorker.bindPN(code, account, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                RegisterWorker.parseBindPN(45, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                setBtnRegisterDef();
            }
        });
    }

    /**
     * Without network only a toast is shown and the button is left as it was.
     */
    private void verify(final String account, String code) {
        if (!RequestWorker.networkIsAvailable()) {
            mActivity.showToast(R.string.error_text_net_error);
            return;
        }

        btnRegisterOne.setClickable(false);

        RequestWorker.verify(VOLLEY_TAG, account, code, new VVPRequestCallback() {
            @Override
            public void onResponse(String response) {
                // Set before the parse call, so the account is ready when the flag-41 success
                // reaches the receiver.
                mAccount = account;
                RegisterWorker.parseVerify(41, response);
            }

            @Override
            public void onError() {
                setBtnRegisterDef();
            }
        });
    }

    private void checkEdit(String pn) {
        if (TextUtils.isEmpty(pn))
            accountEmpty();
        else if (TextTool.checkAccount(pn)) {
            getCode(pn);
        } else {
            accountFormatError();
        }
    }

    /**
     * Disables the get-code button until either onError resets it or the flag-40 result starts the
     * countdown or resets it.
     */
    private void getCode(String tel) {
        if (!RequestWorker.networkIsAvailable()) {
            mActivity.showToast(R.string.error_text_net_error);
            return;
        }
        btnGetCode.setClickable(false);

        // request action: 1 register, 3 bind phone, 2 forget password
        int action;
        // Types 1 and 3 pass their own number as the action; every other type, including 2,
        // requests with action 2.
        if (mType == 1)
            action = 1;
        else if (mType == 3)
            action = 3;
        else action = 2;

        RequestWorker.getCode(VOLLEY_TAG, tel, action, new VVPRequestCallback() {
            @Override
            public void onResponse(String response) {
                RegisterWorker.parseGetCode(40, response);
            }

            @Override
            public void onError() {
                setBtnGetCodeDef();
            }
        });
    }

    /**
     * Removing the pending hide first stops an older timer from hiding this newer message early;
     * callers then post a fresh hide.
     */
    private void showCodeAlert(String str) {
        mHandler.removeCallbacks(codeAlertRunnable);
        icCodeAlert.setVisibility(View.VISIBLE);
        tvCodeAlert.setVisibility(View.VISIBLE);
        TextTool.setText(tvCodeAlert, str);
    }

    private void showAccountAlert(String str) {
        mHandler.removeCallbacks(accountAlertRunnable);
        icAccountAlert.setVisibility(View.VISIBLE);
        tvAccountAlert.setVisibility(View.VISIBLE);
        TextTool.setText(tvAccountAlert, str);
    }

    /**
     * The delay comes from the alert_dismiss_time integer resource; hideAccountAlert uses the same
     * delay.
     */
    private void hideCodeAlert() {
        Resources r = getResources();
        mHandler.postDelayed(codeAlertRunnable, r.getInteger(R.integer.alert_dismiss_time));
    }

    private void hideAccountAlert() {
        Resources r = getResources();
        mHandler.postDelayed(accountAlertRunnable, r.getInteger(R.integer.alert_dismiss_time));
    }

    public void setOnRegisterOneBtnClickListener(OnRegisterOneBtnClickListener mListener) {
        mOnRegisterOneBtnClickListener = mListener;
    }

    /**
     * Counts from 0 to 60 linearly over 60000 ms, so the animated value rises by about one each
     * second.
     */
    private void initTimer() {
        animator = ValueAnimator.ofInt(0, 60);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(this);
        animator.setDuration(60000);
        animator.addUpdateListener(this);
    }

    /**
     * The button shows 60 minus the value, zero-padded below 10. Value 7 shows "53" and value 55
     * shows "05", each followed by the suffix.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        Integer value = (Integer) animation.getAnimatedValue();
        if (lastTimerCount != value) {
            int second = 60 - value;
            if (second < 10)
                TextTool.setText(btnGetCode, "0" + second + getCodeStr);
            else
                TextTool.setText(btnGetCode, second + getCodeStr);

            lastTimerCount = value;
        }
    }

    /**
     * Writes "60" at once because the first frame's value 0 equals the initial lastTimerCount and
     * would otherwise be skipped.
     */
    @Override
    public void onAnimationStart(Animator animation) {
        TextTool.setText(btnGetCode, "60" + getCodeStr);
        btnGetCode.setBackgroundColor(getResources().getColor(R.color.bg_confirm_code_timing));
    }

    /**
     * Whether the countdown runs out or is cancelled, the button gets back its default text,
     * colour and clickability.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        setBtnGetCodeDef();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        setBtnGetCodeDef();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * Consumes every touch on the root view, so touches outside the fields only ask the host to
     * hide the keyboard.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mOnRegisterOneBtnClickListener.hideInput();
        return true;
    }

    class RegisterOneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When BroadcastTool.sendLocalBroadcastDelay returns true, this delivery is not
            // handled any further here.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) return;

            String action = intent.getAction();
            // The default of -1 matches no branch, so an intent without a flag changes nothing.
            int flag = intent.getIntExtra("key_worker_flag", -1);

            if (action.equals("register_one_success")) {
                // Flag 40 is the get-code reply: result 1 starts the countdown, and any other
                // result shows an account or generic error and resets the button.
                if (flag == 40) {
                    int result = intent.getIntExtra("key_worker_data", -1);
                    if (result != 1) {
                        showCodeFailToast(result);
                        setBtnGetCodeDef();
                    } else {
                        animator.start();
                        // Keeps the button blocked while counting down; it is re-enabled only when
                        // the animator ends or is cancelled.
                        btnGetCode.setClickable(false);
                    }
                } else if (flag == 41) {
                    int result = intent.getIntExtra("key_worker_data", -1);
                    if (result != 1) {
                        showVerifyFailToast(result);
                        setBtnRegisterDef();
                    } else {
                        mOnRegisterOneBtnClickListener.registerOneVerifyCodeSuccess(mAccount, mType);
                    }
                } else if (flag == 45) {
                    int result = intent.getIntExtra("key_worker_data", -1);
                    if (result != 1) {
                        showVerifyFailToast(result);
                        setBtnRegisterDef();
                    } else {
                        mOnRegisterOneBtnClickListener.onThirdLoginBindPnSuccess(mType);
                    }
                }

            } else if (action.equals("register_one_fail")) {
                if (flag == 40) {
                    setBtnGetCodeDef();
                } else if (flag == 41) {
                    setBtnRegisterDef();
                } else if (flag == 45) {
                    setBtnRegisterDef();
                }
            }
        }
    }

    private void initReceiver() {
        mReceiver = new RegisterOneReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("register_one_success");
        mFilter.addAction("register_one_fail");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * Unlike setBtnGetCodeDef, this only restores clickability, because the submit button's text
     * never changes while a request is in flight.
     */
    private void setBtnRegisterDef() {
        btnRegisterOne.setClickable(true);
    }

    private void setBtnGetCodeDef() {
        btnGetCode.setClickable(true);
        TextTool.setText(btnGetCode, getResources().getString(R.string.register_get_confirm_code));
        btnGetCode.setBackgroundColor(getResources().getColor(R.color.bg_confirm_code));
    }

    /**
     * Result 1105 is shown as an inline code alert; every other result shows the same string as a
     * toast instead.
     */
    private void showVerifyFailToast(int result) {
        if (result == 1105) {
            Resources r = getResources();
            showCodeAlert(r.getString(R.string.error_text_1105));
            hideCodeAlert();
        } else
            mActivity.showToast(R.string.error_text_1105);
    }

    /**
     * 1104 and 1103 become inline account alerts; any other result falls back to a generic
     * get-code failure toast.
     */
    private void showCodeFailToast(int result) {
        if (result == 1104)
            accountDuplicate();
        else if (result == 1103)
            accountNotExist();
        else
            mActivity.showToast(R.string.error_text_get_code_fail);
    }

    /**
     * Each of these helpers shows one inline alert and schedules its automatic hide.
     */
    private void codeEmpty() {
        Resources r = getResources();
        showCodeAlert(r.getString(R.string.error_text_1106));
        hideCodeAlert();
    }

    private void accountNotExist() {
        Resources r = getResources();
        showAccountAlert(r.getString(R.string.error_text_1103));
        hideAccountAlert();
    }

    private void accountFormatError() {
        Resources r = getResources();
        showAccountAlert(r.getString(R.string.error_text_1102));
        hideAccountAlert();
    }

    private void accountEmpty() {
        Resources r = getResources();
        showAccountAlert(r.getString(R.string.error_text_account_empty));
        hideAccountAlert();
    }

    private void accountDuplicate() {
        Resources r = getResources();
        showAccountAlert(r.getString(R.string.error_text_1104));
        hideAccountAlert();
    }
}
