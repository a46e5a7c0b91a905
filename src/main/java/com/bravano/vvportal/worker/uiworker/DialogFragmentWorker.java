/*
 * Static helpers that show and close the app's dialogs through a caller-supplied FragmentManager.
 * Most show methods first look up a fragment by tag and do nothing if one exists, which keeps
 * repeated calls from stacking duplicates; showShareDialog and showKickMemberDialog skip that
 * lookup. The login and register steps are added as fragments into the view
 * R.id.rl_login_dialog_root with a back-stack entry, so Back removes them one step at a time. The
 * close methods find their dialogs by fixed tags, so a dialog shown under a different tag is not
 * found by them.
 */
package com.bravano.vvportal.worker.uiworker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.text.TextUtils;

import com.bravano.vvportal.R;
import com.bravano.vvportal.fragment.dialog.PayFragment;
import com.bravano.vvportal.fragment.dialog.ShareDialog;
import com.bravano.vvportal.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.fragment.dialog.login.LoginDialog;
import com.bravano.vvportal.fragment.dialog.login.RegisterOneFragment;
import com.bravano.vvportal.fragment.dialog.login.RegisterResultFragment;
import com.bravano.vvportal.fragment.dialog.login.RegisterTwoFragment;
import com.bravano.vvportal.fragment.dialog.login.VVPLoginFragment;

public class DialogFragmentWorker {

    public static void showPayFragment(FragmentManager fm, String tag, String dialogTag, String vbPayFrag, int contentId, int contentType, int bookType, String bookName, int cId, String cIdentifier, String identifier, String imgPath, PayFragment.PayDialogCallback callback, boolean isNotFullScreen) {
        FragmentTransaction ft = fm.beginTransaction();
        // The duplicate check uses vbPayFrag, while tag and dialogTag are only handed to the new
        // fragment. If a match is found, the begun transaction is left unused.
        PayFragment payFragment = (PayFragment) fm.findFragmentByTag(vbPayFrag);
        if (payFragment == null) {
            payFragment = PayFragment.newInstance(contentId, contentType, bookType, cId, cIdentifier, identifier, bookName, tag, dialogTag, imgPath, isNotFullScreen);
            payFragment.setPayDialogCallback(callback);
            // The callback is set before show, on the same instance that is shown.
            payFragment.show(ft, vbPayFrag);
        }
    }

    public static boolean showShareDialog(String cover, String intro, String title, FragmentManager fm, int bookId, int cId, int pageNo, long serialNumber) {
        // Shows nothing and returns false if any of cover, intro or title is null or empty; the
        // return value tells the caller whether a dialog was shown.
        if (!TextUtils.isEmpty(cover) && !TextUtils.isEmpty(intro) && !TextUtils.isEmpty(title)) {
            ShareDialog shareDialog = ShareDialog.newInstance(cover, intro, title, bookId, cId, pageNo, serialNumber);
            // The fixed tag is the one closeShareDialog looks up.
            shareDialog.show(fm, "frag_vvp_share");
            return true;
        }
        return false;
    }

    public static void closeShareDialog(FragmentManager fm) {
        ShareDialog shareDialog = (ShareDialog) fm.findFragmentByTag("frag_vvp_share");
        if (shareDialog != null) {
            // dismissAllowingStateLoss can be called even after the host has saved its state.
            shareDialog.dismissAllowingStateLoss();
        }
    }

    public static void showLoginDialog(FragmentManager fm, String tag, boolean isNotFullScreen, LoginDialog.LoginDialogCallback callback) {
        FragmentTransaction ft = fm.beginTransaction();
        // The duplicate check uses the caller's tag, but closeLoginDialog only finds a dialog
        // shown under "frag_tag_login_dialog".
        LoginDialog loginDialog = (LoginDialog) fm.findFragmentByTag(tag);
        if (loginDialog == null) {
            loginDialog = LoginDialog.newInstance(isNotFullScreen);
            loginDialog.setLoginDialogCallback(callback);
            loginDialog.show(ft, tag);
        }
    }

    public static void closeLoginDialog(FragmentManager fm) {
        LoginDialog loginDialog = (LoginDialog) fm.findFragmentByTag("frag_tag_login_dialog");
        if (loginDialog != null) {
            loginDialog.dismissAllowingStateLoss();
        }
    }

    public static void showKickMemberDialog(Resources resources, FragmentManager fm, String tag, VVPAlertDialog.OnAlertBtnClickListener listener, String username, String pwd, int userType, String loginToken) {
        // Shown unconditionally, with no lookup for an existing dialog under tag.
        VVPAlertDialog dialog = VVPAlertDialog.newInstance(tag,
                resources.getString(R.string.alert_dialog_continue),
                resources.getString(R.string.alert_dialog_cancel),
                resources.getString(R.string.error_text_1216),
                null,
                true,
                true);
        dialog.show(fm, tag);
        dialog.setPosBtnListener(listener);
        // The login credentials and token are passed to the dialog instance along with the
        // positive-button listener.
        dialog.setReleaseDeviceFields(username, pwd, userType, loginToken);
    }

    public static void showVVPLoginDialog(FragmentManager fm, String tag, VVPLoginFragment.VVPLoginCallback callback) {
        FragmentTransaction ft = fm.beginTransaction();
        VVPLoginFragment fragLogin = (VVPLoginFragment) fm.findFragmentByTag(tag);
        if (fragLogin == null) {
            fragLogin = VVPLoginFragment.newInstance();
            fragLogin.setVVPLoginCallback(callback);
            // The back-stack entry lets Back pop this step and reveal whatever was beneath it in
            // the container.
            ft.addToBackStack(null);
            // Requires a view with id rl_login_dialog_root in the hierarchy that fm manages.
            ft.add(R.id.rl_login_dialog_root, fragLogin, tag).commit();
        }

    }

    /**
     * Same pattern as showVVPLoginDialog; changeType is passed to the new fragment.
     */
    public static void showRegisterOneDialog(FragmentManager fm, String tag, int changeType, RegisterOneFragment.OnRegisterOneBtnClickListener registerOneBtnClickListener) {
        FragmentTransaction ft = fm.beginTransaction();
        RegisterOneFragment fragRegisterOne = (RegisterOneFragment) fm.findFragmentByTag(tag);
        if (fragRegisterOne == null) {
            fragRegisterOne = RegisterOneFragment.newInstance(changeType);
            fragRegisterOne.setOnRegisterOneBtnClickListener(registerOneBtnClickListener);
            ft.addToBackStack(null);
            ft.add(R.id.rl_login_dialog_root, fragRegisterOne, tag).commit();
        }
    }

    /**
     * Same pattern, also passing the account to the second register step.
     */
    public static void showRegisterTwoDialog(String account, FragmentManager fm, String tag, int changeType, RegisterTwoFragment.OnRegisterTwoBtnClickListener registerTwoBtnClickListener) {
        FragmentTransaction ft = fm.beginTransaction();
        RegisterTwoFragment fragRegisterTwo = (RegisterTwoFragment) fm.findFragmentByTag(tag);
        if (fragRegisterTwo == null) {
            fragRegisterTwo = RegisterTwoFragment.newInstance(account, changeType);
            fragRegisterTwo.setOnRegisterTwoBtnClickListener(registerTwoBtnClickListener);
            ft.addToBackStack(null);
            ft.add(R.id.rl_login_dialog_root, fragRegisterTwo, tag).commit();
        }
    }

    /**
     * Same pattern for the final register step.
     */
    public static void showRegisterResultDialog(FragmentManager fm, String tag, int changeType, RegisterResultFragment.OnRegisterResultBtnClickListener registerResultBtnClickListener) {
        FragmentTransaction ft = fm.beginTransaction();
        RegisterResultFragment fragRegisterResult = (RegisterResultFragment) fm.findFragmentByTag(tag);
        if (fragRegisterResult == null) {
            fragRegisterResult = RegisterResultFragment.newInstance(changeType);
            fragRegisterResult.setOnRegisterResultBtnClickListener(registerResultBtnClickListener);
            ft.addToBackStack(null);
            ft.add(R.id.rl_login_dialog_root, fragRegisterResult, tag).commit();
        }
    }

    public static void showNoWifiDialog(Resources resources, FragmentManager fm, String tag, VVPAlertDialog.OnAlertBtnClickListener listener) {
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            VVPAlertDialog dialog = VVPAlertDialog.newInstance(tag,
                    resources.getString(R.string.not_wifi_pos_text),
                    resources.getString(R.string.alert_dialog_cancel),
                    resources.getString(R.string.not_wifi_msg),
                    resources.getString(R.string.not_wifi_title),
                    false,
                    false);
            // One listener serves both buttons, so it must tell them apart itself.
            dialog.setNegBtnListener(listener);
            dialog.setPosBtnListener(listener);
            dialog.show(fm, tag);
        }

    }

    /**
     * Only the positive label is given and the negative label is null. An existing fragment under
     * tag suppresses a second one.
     */
    public static void showBeenKickedDialog(Resources resources, FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            VVPAlertDialog dialog = VVPAlertDialog.newInstance(tag,
                    resources.getString(R.string.alert_dialog_ok),
                    null,
                    resources.getString(R.string.error_text_1215),
                    null,
                    true,
                    true);
            dialog.show(fm, tag);
        }

    }
}
