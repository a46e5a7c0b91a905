/*
 * Shows a settings screen with a cache-size label and three clickable rows, and forwards each row
 * tap to a listener supplied by the host. A Handler made in onCreate posts a one-time
 * onSettingFragmentCreate callback after the view is built, and onDestroy clears anything still
 * pending. The host must call setOnSettingBtnClickListener before the view is created, because
 * both the posted callback and onClick call the listener directly.
 */
package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;

public class SettingFragment extends VVPBaseFragment implements View.OnClickListener {
    private TextView tvCacheSize;
    private View btnAboutUs;
    private View btnClearCache;
    private View btnAgreement;

    private Handler mHandler;
    private OnSettingBtnClickListener mOnSettingBtnClickListener;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public void onDestroy() {
        // Removes the creation callback if it has not run yet, so the host is not called after the
        // fragment is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onCreateView posts to it and onDestroy clears it; it uses the
        // looper of the calling thread, which is the main thread for fragment callbacks.
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        // Must run first, since setViews and setListeners use the fields it fills.
        getViews(view);

        setViews();
        setListeners();

        //fragment 创建结束
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnSettingBtnClickListener.onSettingFragmentCreate();
            }
        });

        return view;
    }

    private void setViews() {
        // Initial placeholder, shown as "(0.00M)" until the host supplies a real size.
        setCacheSize("0.00M");
    }

    private void setListeners() {
        btnAboutUs.setOnClickListener(this);
        btnAgreement.setOnClickListener(this);
        btnClearCache.setOnClickListener(this);

        setBtnClickable(true);
    }

    private void setBtnClickable(boolean clickable) {
        btnAboutUs.setClickable(clickable);
        btnClearCache.setClickable(clickable);
        btnAgreement.setClickable(clickable);
    }

    private void getViews(View view) {
        tvCacheSize = (TextView) view.findViewById(R.id.tv_setting_cache_size);
        btnAboutUs = view.findViewById(R.id.rl_setting_about_us);
        btnAgreement = view.findViewById(R.id.rl_setting_agreement);
        btnClearCache = view.findViewById(R.id.tv_setting_cache_clear);
    }

    public void setCacheSize(String text) {
        // Adds the parentheses, so "1.5M" is shown as "(1.5M)".
        TextTool.setText(tvCacheSize, "(" + text + ")");
    }

    @Override
    public void onClick(View v) {
        // Acts only when UITool.quickClick() returns false; otherwise the tap is ignored.
        if (!UITool.quickClick()) {
            switch (v.getId()) {
                case R.id.tv_setting_cache_clear:
                    mOnSettingBtnClickListener.onClearCacheClick();
                    break;
                case R.id.rl_setting_agreement:
                    mOnSettingBtnClickListener.onAgreementClick();
                    break;
                case R.id.rl_setting_about_us:
                    mOnSettingBtnClickListener.onAboutUsClick();
                    break;
                default:
                    break;
            }
        }
    }

    public void setOnSettingBtnClickListener(OnSettingBtnClickListener mListener) {
        mOnSettingBtnClickListener = mListener;
    }

    /**
     * Every method is called on the main thread, from onClick or from the posted Runnable.
     */
    public interface OnSettingBtnClickListener {

        void onSettingFragmentCreate();

        void onClearCacheClick();

        void onAgreementClick();

        void onAboutUsClick();
    }
}
