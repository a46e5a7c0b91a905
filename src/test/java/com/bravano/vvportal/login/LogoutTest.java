/*
 * Signs in an account, then logs out through the edit-info page and its confirm dialog. It checks
 * that the member is the guest again and that the account text is gone from the screen. It also
 * checks that another device can then log in to the account.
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
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutFromEditInfoReturnsToTheGuestAndFreesTheAccount() throws Exception {
        String account = "13900000006";
        Activity home = Ui.signedIn(account, "secret1");
        Screen.waitText(home, account);
        Screen.tap(home, R.id.rl_personal_header);
        Screen.tap(home, R.id.rl_edit_info_quit);
        // The positive button confirms the logout that the quit row asked about.
        Screen.tap(home, R.id.alert_dialog_btn_pos);
        Screen.waitToast(home, R.string.logout_success);
        assertEquals(2, MyApplication.instance.member.type);
        AppHarness.waitFor("the personal page again", () -> Screen.find(home, R.id.rl_edit_info_quit) == null, 5000);
        assertFalse(Screen.texts(home).contains(account));
        // Status 1 for a fresh device's login shows the server released the account at logout.
        assertEquals(1, new OtherDevice("phone-c").login(account, "secret1")); // no device holds it now
    }
}
