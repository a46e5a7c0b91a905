/*
 * Lets the user enter an activation code and shows the result. A click is dropped when
 * UITool.quickClick says it came too quickly. An empty code gets an inline alert, no network gives
 * a toast, and otherwise the code goes to PersonalWorker.activate. The fragment learns the outcome
 * only from the activate_success and activate_fail local broadcasts that ActivateReceiver is
 * registered for. Success shows a toast and switches to the purchase view, and failure maps the
 * API result code to an alert that hides itself after a delay. onDestroy clears pending alert
 * timers, cancels queued requests under this instance's tag and unregisters the receiver.
 */
package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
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
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

public class ActivateFragment extends VVPBaseFragment implements View.OnClickListener, View.OnTouchListener {
    private VVPBookshelfActivity mActivity;

    private String volleyTag;

    private Handler mHandler;
    private ActivateReceiver mReceiver;

    public static final String BASE_VOLLEY_TAG = "fragment_activate";

    private EditText etActivate;
    private View btnCommit;
    private View rlAlert;
    private TextView tvAlert;

    public static ActivateFragment newInstance() {
        return new ActivateFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be a VVPBookshelfActivity, or this cast throws
        // ClassCastException.
        mActivity = (VVPBookshelfActivity) activity;
    }

    @Override
    public void onDestroy() {
        // Drops any pending hide runnable so it cannot touch the alert view after the fragment is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Appending the current milliseconds makes the tag differ per instance, so cancelAll in
        // onDestroy only cancels requests queued under this instance's tag.
        volleyTag = BASE_VOLLEY_TAG + System.currentTimeMillis();
        mHandler = new Handler();
        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activate, container, false);
        getViews(view);
        setViews();
        view.setOnTouchListener(this);
        return view;
    }

    private void setViews() {
        btnCommit.setOnClickListener(this);
    }

    private void getViews(View view) {
        etActivate = (EditText) view.findViewById(R.id.et_activate);

        btnCommit = view.findViewById(R.id.btn_activate_commit);

        rlAlert = view.findViewById(R.id.rl_activate_alert);
        tvAlert = (TextView) view.findViewById(R.id.tv_activate_alert);
    }

    private void showAlert(String errorTest) {
        // Cancels an earlier pending hide first, so a new message is not hidden early by the timer
        // of an older one.
        mHandler.removeCallbacksAndMessages(null);
        rlAlert.setVisibility(View.VISIBLE);
        tvAlert.setText(errorTest);
    }

    private void hideAlert() {
        Resources resources = getResources();
        // postDelayed takes milliseconds, so the alert_dismiss_time integer resource is read as a
        // delay in milliseconds.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rlAlert.setVisibility(View.INVISIBLE);
            }
        }, resources.getInteger(R.integer.alert_dismiss_time));
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick()) {
            return;
        }
        checkActivateCode();
    }

    private void checkActivateCode() {
        String code = etActivate.getText().toString();
        // An empty code is rejected locally with an alert and no request is made.
        if (TextUtils.isEmpty(code)) {
            codeError(getString(R.string.activate_code_empty));
        } else if (RequestWorker.networkIsAvailable()) {
            PersonalWorker.activate(code, -1,-1,-1,-1,"", "", null);
        } else {
            mActivity.networkErrorToast();
        }
    }

    private void codeError(String text) {
        showAlert(text);
        hideAlert();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch on the root view, so taps do not fall through to
        // views behind this fragment.
        return true;
    }

    /**
     * 本地广播接收器的初始化
     */
    private void initReceiver() {
        mReceiver = new ActivateReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("activate_success");
        mFilter.addAction("activate_fail");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * 本地广播接收器，处理激活结果广播
     *
     */
    class ActivateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When BroadcastTool.sendLocalBroadcastDelay returns true for this intent, handling
            // stops here and the action is not looked at.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                return;
            }
            String action = intent.getAction();
            if (action.equals("activate_success")) {
                mActivity.showToast(R.string.activate_success);
                BroadcastTool.personalSwitchToPurchase();
            } else if (action.equals("activate_fail")) {
                handleActivateError(intent);
            }
        }
    }

    private void handleActivateError(Intent intent) {
        // A missing extra yields 0, which matches no known code and falls through to the generic
        // activate_code_error message.
        int result = intent.getIntExtra("bundle_key_api_result", 0);

        // Result 4005 shows pay_duplicate, 5002 shows activate_code_used, and any other value
        // shows activate_code_error.
        if (result == 4005) {
            codeError(getString(R.string.pay_duplicate));
        } else if (result == 5002) {
            codeError(getString(R.string.activate_code_used));
        } else {
            codeError(getString(R.string.activate_code_error));
        }
    }
}
