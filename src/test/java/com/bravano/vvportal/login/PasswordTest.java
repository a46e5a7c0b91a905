/*
 * Drives both password flows through the app's screens against the harness server: a
 * forgotten-password reset with a code, and a change of password from the edit-info page. Each
 * test first makes its account on OtherDevice, directly or through Ui.signedIn, so the server
 * already knows the number. The reset test checks that the app stays unsigned after the reset and
 * that the new password then signs in. The modify test walks the form's refusals, a wrong old
 * password, the success path and its back stack, then checks on the server that the old password
 * is refused.
 */
package com.bravano.vvportal.login;

import android.app.Activity;
import android.widget.TextView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.tools.VVPMD5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    @Test
    public void forgottenPasswordIsResetWithACodeAndTheNewOneSignsIn() throws Exception {
        String account = "13900000002";
        // Register then logout: the account exists on the server, and phone-b is logged out again
        // before the app touches it.
        new OtherDevice("phone-b").register(account, "first1").logout();
        Activity home = Screen.personal();
        Screen.openAccountLogin(home);
        Screen.tap(home, R.id.btn_login_forget_password);
        Screen.type(home, R.id.et_register_account, "13900000009"); // no such account: no code (1103)
        Screen.tap(home, R.id.tv_register_get_code);
        Screen.waitText(home, home.getString(R.string.error_text_1103));
        Screen.type(home, R.id.et_register_code, Screen.getCode(home, account));
        Screen.tap(home, R.id.btn_register_register);
        Screen.type(home, R.id.et_register_password, "second2");
        Screen.type(home, R.id.et_register_confirm_password, "second2");
        Screen.tap(home, R.id.btn_register_register_two);
        // The reset reports success through the error_text_1123 string, which the modify test also
        // waits for as a toast after a change.
        Screen.waitText(home, home.getString(R.string.error_text_1123));
        assertEquals(2, MyApplication.instance.member.type); // a reset does not sign in

        Screen.tap(home, R.id.btn_register_lgoin); // back to the login page
        // Signing in with second2 shows the reset took effect; member.id must then match the
        // server's id for the account.
        Ui.login(home, account, "second2");
        Screen.waitToast(home, R.string.login_success);
        assertEquals(AppHarness.server().userId(account).intValue(), MyApplication.instance.member.id);
    }

    @Test
    public void modifyPasswordRefusesAWrongOldOneAndChangesWithTheRightOne() throws Exception {
        String account = "13900000003";
        Activity home = Ui.signedIn(account, "first1");
        Screen.tap(home, R.id.rl_personal_header);
        Screen.tap(home, R.id.rl_edit_info_modify_password);
        Screen.type(home, R.id.et_modify_old_password, "first1");
        // Old and new passwords are equal here, so the same-as-old message is expected; the next
        // attempt makes new and confirm differ to get the 1120 message.
        Screen.type(home, R.id.et_modify_password_password, "first1");
        Screen.type(home, R.id.et_modify_password_confirm_password, "first1");
        Screen.tap(home, R.id.btn_modify_password_commit);
        Screen.waitText(home, home.getString(R.string.error_text_pwd_is_same_as_old));
        Screen.type(home, R.id.et_modify_password_password, "second2");
        Screen.type(home, R.id.et_modify_password_confirm_password, "second3");
        Screen.tap(home, R.id.btn_modify_password_commit);
        Screen.waitText(home, home.getString(R.string.error_text_1120));

        // Only the old password and the confirmation are retyped, so new and confirm both read
        // second2 and only the old password is wrong.
        Screen.type(home, R.id.et_modify_old_password, "wrong1");
        Screen.type(home, R.id.et_modify_password_confirm_password, "second2");
        Screen.tap(home, R.id.btn_modify_password_commit);
        // 1101 shows the alert under the old password field
        AppHarness.waitFor("the old-password alert", () -> Screen.find(home, R.id.tv_mod_alert) != null, 10000);
        assertEquals(home.getString(R.string.error_text_1107), ((TextView) Screen.find(home, R.id.tv_mod_alert)).getText().toString());
        // The refused change leaves the app signed in as the same member.
        assertEquals(AppHarness.server().userId(account).intValue(), MyApplication.instance.member.id);

        Screen.type(home, R.id.et_modify_old_password, "first1");
        Screen.tap(home, R.id.btn_modify_password_commit);
        Screen.waitToast(home, R.string.error_text_1123);
        // the page closed with its back-stack entry: one Back leaves the info page too
        AppHarness.waitFor("the page to close", () -> Screen.find(home, R.id.et_modify_old_password) == null, 5000);
        Screen.sleep(600);
        home.onBackPressed();
        AppHarness.waitFor("the personal page", () -> Screen.find(home, R.id.rl_edit_info_modify_password) == null, 5000);
        // The server now takes the new password only (another phone is refused for this one's session: 1216).
        OtherDevice other = new OtherDevice("phone-c");
        // Uses call instead of login because this error number sits under errorMessage, while
        // login returns only status.
        assertEquals(1110, other.call("login", "account", account, "password",
                VVPMD5.md5("first1")).getJSONObject("errorMessage").getInt("error"));
        // The new password is accepted, but login's status is 1216 because the app's session holds
        // the account.
        assertEquals(1216, other.login(account, "second2"));
    }
}
