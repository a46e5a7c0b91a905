/*
 * Registers the account on another device and logs that device out. This app then signs in from
 * the personal page with an unknown account, a wrong password and finally the right one. After the
 * two failures it checks their messages and that the member is still the guest. After the third
 * attempt it checks the success toast, the member id, that the dialog closed and that the account
 * shows.
 */
package com.bravano.vvportal.login;

import android.app.Activity;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void wrongPasswordShowsTheErrorThenTheRightOneSignsIn() throws Exception {
        String account = "reader@mail.example";
        // Logging phone B out leaves no device holding the session, so the right password later
        // signs in without a release prompt.
        new OtherDevice("phone-b").register(account, "right1").logout();
        Activity home = Screen.personal();
        Screen.openAccountLogin(home);
        Ui.login(home, "nobody@mail.example", "right1"); // unknown account (1103): the general failure
        Screen.waitText(home, home.getString(R.string.login_fail));
        Ui.login(home, account, "wrong1");
        Screen.waitText(home, home.getString(R.string.error_text_1110));
        // Type 2 is the guest member held before sign-in; neither failed attempt replaced it.
        assertEquals(2, MyApplication.instance.member.type); // still the guest

        Ui.login(home, account, "right1");
        Screen.waitToast(home, R.string.login_success);
        assertEquals(AppHarness.server().userId(account).intValue(), MyApplication.instance.member.id);
        // The account field's disappearing marks the login dialog as closed.
        AppHarness.waitFor("the login dialog to close", () -> Screen.find(home, R.id.et_login_account) == null, 5000);
        Screen.waitText(home, account);
    }
}
