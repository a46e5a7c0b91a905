/*
 * Tests third-party login from the personal header's first tile. With no test identity set, the
 * login fails and both tiles stay usable. With an identity the server does not know, the app asks
 * for a phone number and code, binds the number and signs in. The @After hook clears the identity
 * so it cannot carry into a later test.
 */
package com.bravano.vvportal.login;

import android.app.Activity;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QQLoginTest {

    @After
    public void noIdentity() {
        Tencent.setTestIdentity(null, null, null);
    }

    @Test
    public void cancelledQQLoginReturnsToTheLoginButtonsThenAFirstQQLoginBindsAPhoneWithACodeAndSignsIn() {
        Activity home = Screen.personal();
        Screen.tap(home, R.id.rl_personal_header);
        Screen.tap(home, R.id.btn_third_login_1); // the QQ tile
        // With no identity set, the tile ends in the login_fail toast and member type stays 2.
        Screen.waitToast(home, R.string.login_fail);
        assertEquals(2, MyApplication.instance.member.type);
        assertTrue("QQ tile tappable again", Screen.find(home, R.id.btn_third_login_1).isClickable());
        assertTrue(Screen.find(home, R.id.btn_third_login_2).isShown());

        Tencent.setTestIdentity("qq-open-1", "qq-token-1", "QQ Reader");
        Screen.tap(home, R.id.btn_third_login_1);
        // unknown to the server (4013): the bind-phone page
        String pn = "13900000004";
        Screen.type(home, R.id.et_register_code, Screen.getCode(home, pn));
        Screen.tap(home, R.id.btn_register_register);
        Screen.waitToast(home, R.string.login_success);
        assertEquals(AppHarness.server().userId(pn).intValue(), MyApplication.instance.member.id);
        // After the bind, member.id is the server's id for the bound number and type is 3; the
        // nickname from the identity then shows on screen.
        assertEquals(3, MyApplication.instance.member.type);
        Screen.waitText(home, "QQ Reader");
    }
}
