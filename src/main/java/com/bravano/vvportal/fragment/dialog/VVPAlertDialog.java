/*
 * A general alert with up to two buttons, set up through newInstance arguments: positive and
 * negative texts, title, message, a caller tag and two cancel flags. onCreate reads the texts, and
 * setViews applies each one only when it is non-empty, so a caller hides a button or the title by
 * passing null or empty text. The dialog also carries payloads that callers set through setters:
 * release-device login fields and a QRResult. onClick attaches them as view tags to the tapped
 * button, so a listener reads them from the View it receives along with the tag string. Tapping
 * either button dismisses the dialog.
 */
package com.bravano.vvportal.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.QRResult;
import com.bravano.vvportal.fragment.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.TextTool;

public class VVPAlertDialog extends VVPBaseDialogFragment implements View.OnClickListener {
    //config
    private String posText, negText, titleText, msgText;
    /**
     * Passed back to both listener methods, so one listener can tell several alerts apart.
     */
    private String tag;
    /**
     * cancelableOutside goes to DialogTool.initDialogStyle and cancelable goes to setCancelable,
     * both in onCreateView.
     */
    private boolean cancelableOutside, cancelable;
    private TextView btnPos, btnNeg;
    private TextView tvTitle, tvMessage;
    private View btnDivider, breakLine;
    private OnAlertBtnClickListener mPosBtnListener, mNegBtnListener;
    //release device
    private String acc, pass;
    private int userType;
    private String loginToken;
    //qr activate
    private QRResult qrResult;

    // Tag
    private static final String KEY_TAG = "KEY_TAG";
    // Text
    private static final String KEY_POS = "KEY_POS";
    private static final String KEY_MSG = "KEY_MSG";
    private static final String KEY_NEG = "KEY_NEG";
    private static final String KEY_TITLE = "KEY_TITLE";
    // cancel
    private static final String KEY_CANCELABLE_OUTSIDE = "KEY_CANCELABLE_OUTSIDE";
    private static final String KEY_CANCELABLE = "KEY_CANCELABLE";
    // release device
    private static final String KEY_ACCOUNT = "KEY_ACCOUNT";
    private static final String KEY_PASSWORD = "KEY_PASSWORD";
    private static final String KEY_USER_TYPE = "KEY_USER_TYPE";
    private static final String KEY_LOGIN_TOKEN = "KEY_LOGIN_TOKEN";

    public static VVPAlertDialog newInstance(String tag, String posText, String negText, String msg, String title, boolean cancelableOutside, boolean cancelable) {

        VVPAlertDialog frag = new VVPAlertDialog();
        Bundle args = new Bundle();
        args.putString(KEY_POS, posText);
        args.putString(KEY_MSG, msg);
        args.putString(KEY_NEG, negText);
        args.putString(KEY_TITLE, title);
        args.putBoolean(KEY_CANCELABLE_OUTSIDE, cancelableOutside);
        args.putBoolean(KEY_CANCELABLE, cancelable);
        args.putString(KEY_TAG, tag);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores only the payload fields. The arguments below hold only display settings, so the
        // two sources never overwrite each other.
        restoreFields(savedInstanceState);

        //接收参数
        Bundle args = getArguments();
        // Without arguments the texts stay null and both flags stay false.
        if (null != args) {
            posText = args.getString(KEY_POS);
            negText = args.getString(KEY_NEG);
            titleText = args.getString(KEY_TITLE);
            msgText = args.getString(KEY_MSG);
            tag = args.getString(KEY_TAG);
            cancelableOutside = args.getBoolean(KEY_CANCELABLE_OUTSIDE);
            cancelable = args.getBoolean(KEY_CANCELABLE);
        }
    }

    private void restoreFields(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            acc = savedInstanceState.getString(KEY_ACCOUNT);
            pass = savedInstanceState.getString(KEY_PASSWORD);
            userType = savedInstanceState.getInt(KEY_USER_TYPE);
            loginToken = savedInstanceState.getString(KEY_LOGIN_TOKEN);
        }
    }

    private void saveFields(Bundle outState) {
        outState.putString(KEY_ACCOUNT,acc);
        outState.putString(KEY_PASSWORD,pass);
        outState.putInt(KEY_USER_TYPE,userType);
        outState.putString(KEY_LOGIN_TOKEN,loginToken);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveFields(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cancel flags read in onCreate are applied to the dialog here, before inflation.
        Dialog dialog = getDialog();
        DialogTool.initDialogStyle(dialog, cancelableOutside);
        setCancelable(cancelable);
        View v = inflater.inflate(R.layout.dialog_alert, container, false);
        getViews(v);
        setViews();
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    private void setViews() {
        setPosBtn(posText);
        setNegBtn(negText);
        setMsg(msgText);
        setTitle(titleText);
    }

    private void getViews(View v) {
        btnPos = (TextView)v.findViewById(R.id.alert_dialog_btn_pos);
        btnNeg = (TextView)v.findViewById(R.id.alert_dialog_btn_neg);
        tvTitle = (TextView)v.findViewById(R.id.tv_alert_dialog_title);
        tvMessage = (TextView)v.findViewById(R.id.tv_alert_dialog_message);
        breakLine = v.findViewById(R.id.alert_dialog_bl);
        btnDivider = v.findViewById(R.id.alert_dialog_btn_divider);

        // Both buttons go to onClick, which tells them apart by view id.
        btnNeg.setOnClickListener(this);
        btnPos.setOnClickListener(this);
    }

    /**
     * @param listener 接口
     */
    public void setPosBtnListener(OnAlertBtnClickListener listener) {
        mPosBtnListener = listener;
    }

    public void setNegBtnListener(OnAlertBtnClickListener listener) {
        mNegBtnListener = listener;
    }

    /**
     * @param text 正确按钮文字
     */
    public void setPosBtn(String text) {
        // Empty text leaves the button and break line at their layout visibility; only non-empty
        // text makes them visible.
        if(!TextUtils.isEmpty(text)) {
            TextTool.setText(btnPos,text);
            btnPos.setVisibility(View.VISIBLE);
            breakLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     *  @param text 取消按钮文字
     */
    public void setNegBtn(String text) {
        // The divider is shown only together with a non-empty negative button.
        if(!TextUtils.isEmpty(text)) {
            TextTool.setText(btnNeg,text);
            btnNeg.setVisibility(View.VISIBLE);
            btnDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @param title 标题
     */
    public void setTitle(String title) {
        if(!TextUtils.isEmpty(title)) {
            TextTool.setText(tvTitle,title);
            tvTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @param msg 文字
     */
    public void setMsg(String msg) {
        // Unlike the other setters, this one never changes visibility; empty text just leaves the
        // layout's message text.
        if(!TextUtils.isEmpty(msg)) {
            TextTool.setText(tvMessage,msg);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogTool.setAlertDialogSize(this.getDialog(), getResources());
    }

    @Override
    public void onClick(View v) {
        // Both buttons are disabled first, so a second tap before the dismissal cannot fire a
        // listener again.
        btnNeg.setClickable(false);
        btnPos.setClickable(false);
        // Payloads are attached under fixed resource ids before dispatch. A listener reads, for
        // example, v.getTag(R.id.release_device_user_type) as a boxed int. Unset payloads read as
        // null, or as 0 for userType.
        v.setTag(R.id.release_device_login_account, acc);
        v.setTag(R.id.release_device_login_password, pass);
        v.setTag(R.id.release_device_user_type, userType);
        v.setTag(R.id.release_device_login_token, loginToken);
        v.setTag(R.id.qr_activate, qrResult);
        switch (v.getId()) {
            case R.id.alert_dialog_btn_neg:
                // A missing listener is allowed; the tap then only dismisses the dialog.
                if(mNegBtnListener != null)
                    mNegBtnListener.onAlertNegClick(tag,v);
                break;
            case R.id.alert_dialog_btn_pos:
                if(mPosBtnListener != null)
                    mPosBtnListener.onAlertPosClick(tag,v);
                break;
        }
        // Runs for every click, after any listener returns.
        dismissAllowingStateLoss();
    }

    public void setReleaseDeviceFields(String acc, String pass, int userType, String loginToken) {
        // Must be called before a button is tapped, because onClick copies these values onto the
        // view at click time.
        this.acc = acc;
        this.pass = pass;
        this.userType = userType;
        this.loginToken = loginToken;
    }

    /**
     * Both methods receive the tag from newInstance and the tapped view, which carries the payload
     * tags.
     */
    public interface OnAlertBtnClickListener {
        void onAlertPosClick(String tag, View v);
        void onAlertNegClick(String tag, View v);
    }

    public void setQRActivateFields(QRResult qrResult) {
        this.qrResult = qrResult;
    }
}
