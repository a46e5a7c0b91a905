package com.bravano.vvportal.personal;

import android.app.Activity;
import android.widget.TextView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PersonalPageTest {

    /** Header and unread count follow the member; logging out from edit info returns the page to the guest. */
    @Test
    public void headerShowsTheMemberAndTheUnreadCountThenLogoutReturnsToTheGuest() {
        String account = "13700000011";
        Activity home = Steps.member(account);
        TextView nick = (TextView) Screen.find(home, R.id.tv_personal_nick_name);
        assertEquals(account, nick.getText().toString());
        // Five messages for everyone and the server's welcome for the new account, none read.
        AppHarness.waitFor("the unread count", () -> Screen.find(home, R.id.tv_personal_msg_count) != null, 15000);
        assertEquals("6", ((TextView) Screen.find(home, R.id.tv_personal_msg_count)).getText().toString());

        Screen.tap(home, R.id.rl_personal_header);
        Screen.tap(home, R.id.rl_edit_info_quit);
        Screen.tap(home, R.id.alert_dialog_btn_pos);
        Screen.waitToast(home, R.string.logout_success);
        AppHarness.waitFor("the edit page to close", () -> Screen.find(home, R.id.rl_edit_info_quit) == null, 10000);
        assertEquals(2, MyApplication.instance.member.type);
        assertEquals("", nick.getText().toString());
        Screen.tap(home, R.id.rl_personal_header); // a guest is asked to sign in
        assertNotNull(Screen.await(home, R.id.btn_third_login_2));
        assertTrue(Screen.find(home, R.id.rl_edit_info_quit) == null);
    }
}
