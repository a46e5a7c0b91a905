/*
 * Shows the first login screen: up to three button slots whose tags choose account, QQ or WeChat
 * login, arranged by which third-party options are enabled. Taps and the dismiss button are
 * forwarded to a MainLoginOnClickListener, while QQ and WeChat logins are started here.
 * Third-party results come back either through QQListener or as local broadcasts caught by
 * MainLoginReceiver, which report failure, phone binding or a kicked member and in several cases
 * re-enable the buttons disabled when the login started. The receiver lives from onCreate to
 * onDestroy, and the listener must be set before any touch, click or result arrives.
 */
package com.bravano.vvportal.fragment.dialog.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPTokenActivity;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.fragment.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.ThirdPartyLoginWorker;
import com.bravano.vvportal.worker.uiworker.ThirdPartyWorker;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.UUID;

public class MainLoginFragment extends VVPBaseDialogFragment implements View.OnTouchListener,
        View.OnClickListener {

    private ImageView btnLogin1;
    private ImageView btnLogin2;
    private ImageView btnLogin3;

    private TextView tvLogin1;
    private TextView tvLogin2;
    private TextView tvLogin3;

    private View btnDismiss;
    private View rl2;
    private View rl3;

    /**
     * qqExist comes from ThirdPartyWorker and weixinExist is set to false in onCreateView;
     * together they decide how many slots setViews shows.
     */
    private boolean weixinExist;
    private boolean qqExist;

    private MainLoginOnClickListener mMainLoginOnClickListener;
    private MainLoginReceiver mReceiver;
    private VVPTokenActivity mActivity;

    private QQListener qqListener;
    private Tencent mTencent;
    private IWXAPI iwxapi;

    /**
     * These values are stored as view tags in setBtnTagImgTxt and read back in onLoginClick, so a
     * slot's meaning can change with the layout.
     */
    private final static int LOGIN_TYPE_VVP = 1;
    private static final int LOGIN_TYPE_QQ = 2;
    private static final int LOGIN_TYPE_WEIXIN = 3;

    public MainLoginFragment() {
    }

    public static MainLoginFragment newInstance() {
        return new MainLoginFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPTokenActivity) activity;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver gets broadcasts for exactly the
        // fragment's lifetime.
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initReceiver();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The QQ SDK delivers its login result through onActivityResult; handleResultData passes
        // it to qqListener, which exists only if initQQLogin has run.
        Tencent.handleResultData(data, qqListener);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_main, container, false);

        qqExist = ThirdPartyWorker.getQQExist();

        // With weixinExist false here, the WeChat slot is not counted and initWeixinLogin is not
        // reached from this method.
        weixinExist = false;

        getViews(view);
        setViews();

        view.setOnTouchListener(this);

        if (qqExist) {
            initQQLogin();
        }

        if (weixinExist) {
            initWeixinLogin();
        }

        return view;
    }

    private void initWeixinLogin() {
        iwxapi = WXAPIFactory.createWXAPI(MyApplication.instance, "-1", true);
        iwxapi.registerApp("-1");
    }

    private void initQQLogin() {
        // Both objects are made only once per fragment instance, so a recreated view reuses them.
        if (mTencent == null)
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", MyApplication.instance);

        if (qqListener == null)
            qqListener = new QQListener();
    }

    private void getViews(View view) {
        btnDismiss = view.findViewById(R.id.btn_third_login_dismiss_dialog);

        btnLogin1 = (ImageView) view.findViewById(R.id.btn_third_login_1);
        btnLogin2 = (ImageView) view.findViewById(R.id.btn_third_login_2);
        btnLogin3 = (ImageView) view.findViewById(R.id.btn_third_login_3);

        tvLogin1 = (TextView) view.findViewById(R.id.tv_third_login_1);
        tvLogin2 = (TextView) view.findViewById(R.id.tv_third_login_2);
        tvLogin3 = (TextView) view.findViewById(R.id.tv_third_login_3);

        rl2 = view.findViewById(R.id.rl_third_login_2);
        rl3 = view.findViewById(R.id.rl_third_login_3);

    }

    private void setViews() {
        // Counting starts at 1 for the account slot and adds one for each third-party option; for
        // example QQ present and WeChat absent gives 2, showing slot two, hiding slot three and
        // giving slot two a click listener.
        int loginCount = 1;

        if (qqExist) {
            loginCount++;
        }

        if (weixinExist) {
            loginCount++;
        }

        if (loginCount == 1) { //只显示vv账号登录
            rl2.setVisibility(View.GONE);
            rl3.setVisibility(View.GONE);
        } else if (loginCount == 2) {
            rl2.setVisibility(View.VISIBLE);
            rl3.setVisibility(View.GONE);
            btnLogin2.setOnClickListener(this);
        } else {
            rl2.setVisibility(View.VISIBLE);
            rl3.setVisibility(View.VISIBLE);
            btnLogin2.setOnClickListener(this);
            btnLogin3.setOnClickListener(this);
        }

        // Slots are filled after visibility is set; the account login always lands in the last
        // visible slot.
        setBtnTagImgTxt(loginCount, qqExist);
        btnLogin1.setOnClickListener(this);
        btnDismiss.setOnClickListener(this);
    }

    /**
     * For a count of 2 with QQ present, slot one gets the QQ tag, image and text and slot two the
     * account login; with a count of 3 the order is QQ, WeChat, account.
     */
    private void setBtnTagImgTxt(int loginCount, boolean qqExist) {
        if (loginCount == 1) { //只显示vv账号登录
            btnLogin1.setTag(LOGIN_TYPE_VVP);
            btnLogin1.setImageResource(R.mipmap.btn_login_vvp);
            tvLogin1.setText(R.string.vvp_login);
        } else if (loginCount == 2) {
            if (qqExist) {
                btnLogin1.setTag(LOGIN_TYPE_QQ);
                btnLogin1.setImageResource(R.mipmap.btn_login_qq);
                tvLogin1.setText(R.string.qq_login);
            } else {
                btnLogin1.setTag(LOGIN_TYPE_WEIXIN);
                btnLogin1.setImageResource(R.mipmap.btn_login_weixin);
                tvLogin1.setText(R.string.weixin_login);
            }

            btnLogin2.setTag(LOGIN_TYPE_VVP);
            btnLogin2.setImageResource(R.mipmap.btn_login_vvp);
            tvLogin2.setText(R.string.vvp_login);
        } else {
            btnLogin1.setTag(LOGIN_TYPE_QQ);
            btnLogin1.setImageResource(R.mipmap.btn_login_qq);
            tvLogin1.setText(R.string.qq_login);

            btnLogin2.setTag(LOGIN_TYPE_WEIXIN);
            btnLogin2.setImageResource(R.mipmap.btn_login_weixin);
            tvLogin2.setText(R.string.weixin_login);

            btnLogin3.setTag(LOGIN_TYPE_VVP);
            btnLogin3.setImageResource(R.mipmap.btn_login_vvp);
            tvLogin3.setText(R.string.vvp_login);
        }
    }

    /**
     * Called when a third-party login starts; it turns off the dismiss button and slots one and
     * three until setBtnTrue is called from a result.
     */
    public void setBtnFalse() {
        btnDismiss.setClickable(false);
        btnLogin1.setClickable(false);
        btnLogin3.setClickable(false);
    }

    public void setBtnTrue() {
        btnDismiss.setClickable(true);
        btnLogin1.setClickable(true);
        btnLogin3.setClickable(true);
    }

    /**
     * LoginDialog中所有的点击事件都需要该点击方法将光标在输入验证框消失
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //隐藏光标
        mMainLoginOnClickListener.hideInput();
        // Consuming the touch keeps it from going further once the keyboard is hidden.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick()) return;

        switch (v.getId()) {
            case R.id.btn_third_login_dismiss_dialog:
                mMainLoginOnClickListener.mainLoginDismissClick();
                break;
            case R.id.btn_third_login_1:
            case R.id.btn_third_login_2:
            case R.id.btn_third_login_3:
                // The tag holds the login type, so the same three button ids work for every slot
                // layout.
                onLoginClick(v.getTag());
            default:
                break;
        }
    }

    private void onLoginClick(Object tag) {
        if (tag != null) {
            // The tag is an Integer set in setBtnTagImgTxt, unboxed here to pick the login path.
            int loginType = (int) tag;

            switch (loginType) {
                case LOGIN_TYPE_VVP:
                    mMainLoginOnClickListener.vvpLoginBegin();
                    break;
                case LOGIN_TYPE_QQ:
                    qqLoginClick();
                    break;
                case LOGIN_TYPE_WEIXIN:
                    weixinLoginClick();
                    break;
                default:
                    break;
            }
        }
    }

    private void weixinLoginClick() {
        if (RequestWorker.networkIsAvailable()) {
            mMainLoginOnClickListener.thirdLoginBegin();
            setBtnFalse();

            SendAuth.Req req = new SendAuth.Req();
            // A random UUID with a suffix gives a new state value for each request, sent with the
            // snsapi_userinfo scope in the WeChat auth request.
            String state = UUID.randomUUID().toString() + "loginstate";
            req.scope = "snsapi_userinfo";
            req.state = state;
            iwxapi.sendReq(req);
        } else {
            mActivity.networkErrorToast();
        }
    }

    private void qqLoginClick() {
        if (RequestWorker.networkIsAvailable()) {
            mMainLoginOnClickListener.thirdLoginBegin();
            setBtnFalse();

            // The result arrives later through onActivityResult, which hands it to qqListener.
            mTencent.login(mActivity, "all", qqListener);
        } else {
            mActivity.networkErrorToast();
        }
    }

    private void initReceiver() {
        mReceiver = new MainLoginReceiver();
        IntentFilter mFilter = new IntentFilter();
        // The receiver handles only these five actions, so the action strings used when
        // broadcasting must match them exactly.
        mFilter.addAction("third_login_success");
        mFilter.addAction("third_login_fail");
        mFilter.addAction("third_login_bind_pn");
        mFilter.addAction("third_login_kick_member");
        mFilter.addAction("third_login_set_btn_true");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    private void handleThirdLoginSuccess(Intent intent) {
        // The result defaults to -1 when missing. Nothing happens unless the kick flag is set and
        // the result is not 1; then 1216 reports failure with a toast, 1110 shows the
        // login_pwd_error toast and reports failure without a second one, and any other value
        // reports failure with a toast.
        int result = intent.getIntExtra("key_worker_data", -1);
        boolean isThirdKickMember = intent.getBooleanExtra("key_is_third_kick_member", false);

        if (isThirdKickMember && result != 1) {
            if (result == 1216) {
                mMainLoginOnClickListener.thirdLoginFail(true);
            } else {
                boolean showToast = true;

                if (result == 1110) {
                    mActivity.showToast(R.string.login_pwd_error);
                    showToast = false;
                }

                mMainLoginOnClickListener.thirdLoginFail(showToast);
            }
        }
    }

    public void setMainLoginOnClickListener(MainLoginOnClickListener listener) {
        mMainLoginOnClickListener = listener;
    }

    class MainLoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When BroadcastTool.sendLocalBroadcastDelay returns true for this intent, nothing
            // else is done with it here.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                return;
            }

            String action = intent.getAction();

            // Only the filter's actions reach this receiver, and each of the five has a case.
            switch (action) {
                case "third_login_success":
                    handleThirdLoginSuccess(intent);
                    break;
                case "third_login_bind_pn"://第三方登录不是vvp账号
                    mMainLoginOnClickListener.thirdLoginNeedBindPn();
                    break;
                case "third_login_kick_member"://第三方登录成功踢掉旧账号
                    Member thirdMember = (Member) intent.getSerializableExtra("key_worker_data");
                    mMainLoginOnClickListener.thirdLoginKickMember(thirdMember);
                    // Buttons are re-enabled after the listener has been told about the kicked
                    // member.
                    setBtnTrue();
                    break;
                case "third_login_fail"://登录失败
                    mMainLoginOnClickListener.thirdLoginFail(true);
                    setBtnTrue();
                    break;
                case "third_login_set_btn_true"://恢复按钮可点击
                    setBtnTrue();
                    break;
            }
        }
    }

    //登录对话框回调函数
    public interface MainLoginOnClickListener {
        void hideInput();

        void mainLoginDismissClick();

        void thirdLoginFail(boolean showToast);

        void thirdLoginBegin();

        void thirdLoginNeedBindPn();

        void thirdLoginKickMember(Member thirdMember);

        void vvpLoginBegin();
    }

    /**
     * On completion the Tencent instance goes to ThirdPartyLoginWorker.parseQQVerify and the
     * buttons stay disabled until a broadcast result arrives; on error or cancel they are
     * re-enabled at once and failure is reported with a toast.
     */
    public class QQListener implements IUiListener {

        @Override
        public void onComplete(Object o) {
            ThirdPartyLoginWorker.parseQQVerify(mTencent);
        }

        @Override
        public void onError(UiError uiError) {
            setBtnTrue();
            mMainLoginOnClickListener.thirdLoginFail(true);
        }

        @Override
        public void onCancel() {
            setBtnTrue();
            mMainLoginOnClickListener.thirdLoginFail(true);
        }
    }

}
