package com.bravano.vvportal.login;

import android.app.Activity;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.tools.VVPMD5;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** One account, one device: a login elsewhere is offered to release the other phone, which is then signed out. */
@RunWith(RobolectricTestRunner.class)
public class OneDeviceTest {

    @Test
    public void loginReleasesTheOtherPhoneAndLosesTheSessionToItLater() throws Exception {
        String account = "13900000005";
        // Registering signs phone B in, so it holds the account's session.
        OtherDevice phoneB = new OtherDevice("phone-b").register(account, "secret1"); // phone B holds the session
        Activity home = Screen.personal();
        Screen.openAccountLogin(home);
        Ui.login(home, account, "secret1");
        // Until the prompt is confirmed, the app stays the guest (type 2).
        Screen.waitText(home, home.getString(R.string.error_text_1216)); // the kick prompt
        assertEquals(2, MyApplication.instance.member.type);
        Screen.tap(home, R.id.alert_dialog_btn_pos); // continue: releaseDevice
        Screen.waitToast(home, R.string.login_success);
        assertEquals(AppHarness.server().userId(account).intValue(), MyApplication.instance.member.id);
        // After releaseDevice, phone B's own account calls get 1215.
        assertEquals(1215, phoneB.call("getUserInfo").getInt("status")); // phone B is out

        // Phone B takes the session back; this app's next account call gets 1215 and it falls back to the guest.
        assertEquals(1, phoneB.call("releaseDevice", "account", account, "password", VVPMD5.md5("secret1"),
                "user_type", "1").getInt("status"));
        // Any call needing the account works here; the purchase list sends one and gets 1215.
        Screen.tap(home, R.id.rl_personal_purchase);
        Screen.waitText(home, home.getString(R.string.error_text_1215));
        assertEquals(2, MyApplication.instance.member.type);
    }

    @Test
    public void qqLoginReleasesTheOtherPhoneWithItsLoginToken() throws Exception {
        String pn = "13900000007";
        OtherDevice phoneB = new OtherDevice("phone-b"); // phone B bound this QQ account and holds the session
        // Action 3 asks for a binding code; lastCode reads back the code the server issued.
        phoneB.call("getCode", "account", pn, "action", "3");
        assertEquals(1, phoneB.call("bindPN", "pn", pn, "code", AppHarness.server().lastCode(pn),
                "thirdUserToken", "qq-open-2", "userType", "3", "nickname", "QQ Two").getInt("status"));
        // The QQ login now returns this identity. The finally block resets it so later tests do
        // not inherit it.
        Tencent.setTestIdentity("qq-open-2", "qq-token-2", "QQ Two");
        try {
            Activity home = Screen.personal();
            Screen.tap(home, R.id.rl_personal_header);
            Screen.tap(home, R.id.btn_third_login_1);
            Screen.waitText(home, home.getString(R.string.error_text_1216));
            Screen.tap(home, R.id.alert_dialog_btn_pos);
            Screen.waitToast(home, R.string.login_success);
            assertEquals(AppHarness.server().userId(pn).intValue(), MyApplication.instance.member.id);
            // Type 3 matches the userType bound for the QQ account.
            assertEquals(3, MyApplication.instance.member.type);
        } finally {
            Tencent.setTestIdentity(null, null, null);
        }
    }
}
