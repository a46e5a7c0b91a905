package com.bravano.vvportal.login;

import android.app.Activity;

import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;

/** Sign-in steps on the login dialog. */
final class Ui {
    private Ui() {
    }

    /** Fills in and sends the account login page. */
    static void login(Activity home, String account, String pwd) {
        Screen.type(home, R.id.et_login_account, account);
        Screen.type(home, R.id.et_login_password, pwd);
        Screen.tap(home, R.id.btn_login_login);
    }

    /** An account made on another phone and signed out there, then signed in on this app from the Personal tab. */
    static Activity signedIn(String account, String pwd) throws Exception {
        // Made and signed out on phone-b first, so this app's login is not refused for another
        // device's session.
        new OtherDevice("phone-b").register(account, pwd).logout();
        Activity home = Screen.personal();
        Screen.openAccountLogin(home);
        login(home, account, pwd);
        // Returns only after the success toast, so callers start signed in.
        Screen.waitToast(home, R.string.login_success);
        return home;
    }
}
