/*
 * Hosts the login flow in a non-cancelable dialog whose content is a set of child fragments: a
 * main login screen added once at the root, with account login, a register/verify step, a second
 * register step and a result screen shown over it by DialogFragmentWorker under fixed tags. The
 * dialog sets itself as listener on every child. It forwards outcomes such as login begin, kicked
 * member, failure and dismiss to the LoginDialogCallback set by the host, and moves between
 * children by popping the child back stack before showing the next one. The back key pops one
 * child at a time, and popChild tells the host when nothing is left to pop.
 */
package com.bravano.vvportal.fragment.dialog.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPTokenActivity;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.fragment.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;
import com.bravano.vvportal.worker.uiworker.ThirdPartyLoginWorker;

public class LoginDialog extends VVPBaseDialogFragment implements
        View.OnTouchListener, MainLoginFragment.MainLoginOnClickListener, VVPLoginFragment.VVPLoginCallback,
        RegisterOneFragment.OnRegisterOneBtnClickListener, RegisterTwoFragment.OnRegisterTwoBtnClickListener,
        RegisterResultFragment.OnRegisterResultBtnClickListener, DialogInterface.OnKeyListener {

    private VVPTokenActivity mActivity;
    /**
     * Read from the arguments in onCreate and false when there are none; it picks the dialog size
     * in onStart and decides in onResume whether system UI is hidden.
     */
    private boolean isNotFullScreen;
    private LoginDialogCallback callback;

    /**
     * Captured in onCreate; every child transaction and back-stack query goes through it, so the
     * dialog's screens nest inside this fragment rather than in the activity's manager.
     */
    private FragmentManager childFragmentManager;

    public LoginDialog() {
    }

    /**
     * 外部调用传参
     * isNotFullScreen是否为非全屏
     *
     * @param setNotFullScreen 是否为非全屏
     * @return 新的LoginDialog
     */
    public static LoginDialog newInstance(boolean setNotFullScreen) {
        LoginDialog fragment = new LoginDialog();
        Bundle args = new Bundle();
        // The key must match the one read back in onCreate.
        args.putBoolean("notFullScreen", setNotFullScreen);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the host is a VVPTokenActivity, which is
        // needed for showToast and for hiding the keyboard.
        mActivity = (VVPTokenActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        childFragmentManager = getChildFragmentManager();

        Bundle bundle = getArguments();
        //判断是否是非全屏
        if (bundle != null) {
            isNotFullScreen = bundle.getBoolean("notFullScreen");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        DialogTool.initDialogStyle(dialog, false);
        // With the dialog non-cancelable, back presses and outside touches do not dismiss it by
        // themselves, so back handling rests on the key listener set next.
        setCancelable(false);
        dialog.setOnKeyListener(this);
        View view = inflater.inflate(R.layout.dialog_main_login_dialog, container, false);
        view.setOnTouchListener(this);
        // Restored child fragments are new instances whose listeners were set on the old ones, so
        // initFragment reuses an existing main fragment instead of adding a second, and
        // resetChildFragmentCallback re-attaches this dialog to whichever other children were
        // restored.
        initFragment(childFragmentManager);
        resetChildFragmentCallback(childFragmentManager);
        return view;
    }

    /**
     * Each lookup may return null, because only the screens shown so far exist in the manager.
     */
    private void resetChildFragmentCallback(FragmentManager childFragmentManager) {
        VVPLoginFragment loginFragment = (VVPLoginFragment) childFragmentManager.findFragmentByTag("frag_tag_login");
        if (loginFragment != null)
            loginFragment.setVVPLoginCallback(this);

        RegisterOneFragment oneFragment = (RegisterOneFragment) childFragmentManager.findFragmentByTag("frag_tag_register_one");
        if (oneFragment != null)
            oneFragment.setOnRegisterOneBtnClickListener(this);

        RegisterTwoFragment twoFragment = (RegisterTwoFragment) childFragmentManager.findFragmentByTag("frag_tag_register_two");
        if (twoFragment != null)
            twoFragment.setOnRegisterTwoBtnClickListener(this);

        RegisterResultFragment resultFragment = (RegisterResultFragment) childFragmentManager.findFragmentByTag("frag_tag_register_result");
        if (resultFragment != null)
            resultFragment.setOnRegisterResultBtnClickListener(this);
    }

    /**
     * 初始化Fragment
     * 初始化主页面登录Fragment并直接添加(主页面的view在R.id.rl_login_dialog_root中)
     */
    private void initFragment(FragmentManager childFragmentManager) {
        MainLoginFragment mainFragment = (MainLoginFragment) childFragmentManager.findFragmentByTag("frag_tag_main_login");

        if (mainFragment == null) {
            mainFragment = MainLoginFragment.newInstance();
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            transaction.add(R.id.rl_login_dialog_root, mainFragment, "frag_tag_main_login").commit();
        }

        // The listener is set on the instance itself, so it holds even though commit runs the add
        // asynchronously.
        mainFragment.setMainLoginOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Resources resources = getResources();
        // Size is applied on every onStart, so it is restored whenever the dialog becomes visible
        // again.
        DialogTool.setLoginDialogSize(dialog, resources, 0, isNotFullScreen);
    }

    /**
     * LoginDialog中所有的点击事件都需要该点击方法将光标在输入验证框消失
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        hideInput();
        // Returning true consumes the touch so it goes no further once the keyboard is hidden.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done in onResume so system UI is hidden again each time the dialog comes back to the
        // foreground.
        if (!isNotFullScreen) {
            View decorView = getDialog().getWindow().getDecorView();
            UITool.hideSystemUI(decorView);
        }
    }

    @Override
    public void thirdLoginBegin() {
        callback.thirdLoginBegin();
    }

    @Override
    public void thirdLoginKickMember(Member thirdMember) {
        callback.thirdLoginKickMember(thirdMember);
    }

    @Override
    public void thirdLoginFail(boolean showToast) {
        // The child decides about the toast; for example MainLoginFragment shows its own
        // password-error toast and passes false here, so only one message appears.
        if (showToast) {
            mActivity.showToast(R.string.login_fail);
        }
        callback.thirdLoginFail();
    }

    @Override
    public void mainLoginDismissClick() {
        callback.loginDialogDismiss();
    }

    @Override
    public void vvpLoginBegin() {
        //跳转到VVPLogin页面
        DialogFragmentWorker.showVVPLoginDialog(childFragmentManager, "frag_tag_login", this);
        // The account login screen is shown first, then the keyboard is hidden and the host is
        // told a login has started.
        hideInput();
        callback.vvpLoginBegin();
    }

    @Override
    public void hideInput() {
        UITool.hideInput(mActivity, getDialog());
    }

    /**
     * This flow passes type 3 while register and forgot password pass 1 and 2; the type is handed
     * back in registerOneVerifyCodeSuccess and onRegisterTwoChangeSuccess and carried into the
     * next screen.
     */
    @Override
    public void thirdLoginNeedBindPn() {
        //跳转到一个注册Fragment进行手机号码验证
        DialogFragmentWorker.showRegisterOneDialog(childFragmentManager, "frag_tag_register_one", 3, this);
        hideInput();
    }

    @Override
    public void vvpLoginKickMember(String account, String pass) {
        callback.vvpLoginKickMember(account, pass);
    }

    @Override
    public void vvpLoginSuccess() {
        callback.loginDialogDismiss();
    }

    @Override
    public void vvpLoginReturnClick() {
        //隐藏键盘并返回上一个主页面
        popChildHideInput();
    }

    /**
     * 隐藏输入键盘
     * 弹出回退栈最上层的Fragment
     */
    private void popChildHideInput() {
        hideInput();
        // The immediate pop runs synchronously, so a show call right after it, as in
        // registerOneVerifyCodeSuccess, puts the next screen in place of the popped one rather
        // than on top of it.
        childFragmentManager.popBackStackImmediate();
    }

    @Override
    public void vvpRegisterClick() {
        DialogFragmentWorker.showRegisterOneDialog(childFragmentManager, "frag_tag_register_one", 1, this);
        hideInput();
    }

    @Override
    public void vvpForgetPasswordClick() {
        DialogFragmentWorker.showRegisterOneDialog(childFragmentManager, "frag_tag_register_one", 2, this);
        hideInput();
    }

    @Override
    public void vvpLoginDismissClick() {
        callback.loginDialogDismiss();
    }

    @Override
    public void registerOneVerifyCodeSuccess(String account, int type) {
        popChildHideInput();
        // Step one is popped before step two is shown, and the account and type from step one
        // carry over.
        DialogFragmentWorker.showRegisterTwoDialog(account, childFragmentManager, "frag_tag_register_two", type, this);
    }

    @Override
    public void onRegisterOneReturnClick(int type) {
        popChildHideInput();
        // The host learns which flow, by its type, was left.
        callback.registerOneReturnClick(type);
    }

    @Override
    public void onRegisterOneDismissClick(int type) {
        callback.loginDialogDismiss();
    }

    @Override
    public void onThirdLoginBindPnSuccess(int type) {
        popChildHideInput();
        // After a phone number is bound, the third-party login is finished through
        // ThirdPartyLoginWorker rather than through the host callback.
        ThirdPartyLoginWorker.thirdLoginSuccessBroadcast();
    }

    @Override
    public void onRegisterTwoDismissClick() {
        callback.loginDialogDismiss();
    }

    @Override
    public void onRegisterTwoReturnClick() {
        popChildHideInput();
    }

    @Override
    public void onRegisterTwoChangeSuccess(int type) {
        popChildHideInput();
        // The result screen takes the place of step two and keeps the same type.
        DialogFragmentWorker.showRegisterResultDialog(childFragmentManager, "frag_tag_register_result", type, this);
    }

    @Override
    public void onRegisterResultReturnClick() {
        popChildHideInput();
    }

    @Override
    public void onRegisterResultLoginClick() {
        popChildHideInput();
    }

    /**
     * 用来将对话框回退栈的最上层Fragment弹出
     * 若是回退栈的Fragment弹出该方法最后返回值为false
     *
     * @return 是否销毁Dialog
     */
    public boolean popChild() {
        // With an empty back stack only the main screen is left, so the result is true and nothing
        // is popped; with one or more entries the top one is popped and the result is false.
        int count = childFragmentManager.getBackStackEntryCount();
        boolean isDismiss = false;
        if (count == 0) {
            isDismiss = true;
        } else {
            popChildHideInput();
        }
        return isDismiss;
    }

    /**
     * 设置返回键按下时会调用该方法
     *
     * @return 返回true键盘事件不再传递
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the release of the back key counts, so the down event returns false. With a screen
        // pushed, popChild pops it and returns false, so true is returned and the event is
        // consumed; with an empty stack false is returned and the event goes on.
        return event.getAction() == KeyEvent.ACTION_UP
                && keyCode == KeyEvent.KEYCODE_BACK
                && !popChild();
    }

    /**
     * Must be called before any child reports, since the forwarding methods call callback without
     * a null check.
     */
    public void setLoginDialogCallback(LoginDialogCallback callback) {
        this.callback = callback;
    }

    /**
     * 登录对话框回调函数
     */
    public interface LoginDialogCallback {
        /**
         * Called both on explicit dismiss clicks and on successful account login.
         */
        void loginDialogDismiss();

        void thirdLoginFail();

        void thirdLoginBegin();

        void thirdLoginKickMember(Member thirdMember);

        void vvpLoginKickMember(String account, String pass);

        void vvpLoginBegin();

        void registerOneReturnClick(int type);
    }
}
