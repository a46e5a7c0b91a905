/*
 * Walks the registration form's refusals in order. A number already registered on another device
 * gets the 1104 message when asking for a code, a wrong code gets 1105, the password abc gets 1107
 * and a mismatched confirmation gets 1120. None of these creates the account or signs in. Only the
 * right code and matching passwords register the number, sign in and show it in the personal
 * header.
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
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void registerRefusesATakenAccountAWrongCodeAndBadPasswordsThenSignsInWithTheMailedCode() throws Exception {
        new OtherDevice("phone-b").register("13900000011", "secret1");
        Activity home = Screen.personal();
        Screen.openAccountLogin(home);
        Screen.tap(home, R.id.btn_login_register);
        Screen.type(home, R.id.et_register_account, "13900000011");
        Screen.tap(home, R.id.tv_register_get_code);
        Screen.waitText(home, home.getString(R.string.error_text_1104));

        String account = "13900000012";
        String code = Screen.getCode(home, account);
        // Picks a code that always differs from the real one: 111111 when the real code is 000000,
        // otherwise 000000.
        Screen.type(home, R.id.et_register_code, code.equals("000000") ? "111111" : "000000");
        Screen.tap(home, R.id.btn_register_register);
        Screen.waitText(home, home.getString(R.string.error_text_1105));

        Screen.type(home, R.id.et_register_code, code);
        Screen.tap(home, R.id.btn_register_register);
        Screen.type(home, R.id.et_register_password, "abc");
        Screen.type(home, R.id.et_register_confirm_password, "abc");
        Screen.tap(home, R.id.btn_register_register_two);
        Screen.waitText(home, home.getString(R.string.error_text_1107));
        Screen.type(home, R.id.et_register_password, "secret1");
        Screen.type(home, R.id.et_register_confirm_password, "secret2");
        Screen.tap(home, R.id.btn_register_register_two);
        Screen.waitText(home, home.getString(R.string.error_text_1120));
        // The server still has no user for the number, so none of the refused steps created the
        // account.
        assertNull(AppHarness.server().userId(account));
        assertEquals(2, MyApplication.instance.member.type);

        Screen.type(home, R.id.et_register_confirm_password, "secret1");
        Screen.tap(home, R.id.btn_register_register_two);
        Screen.waitToast(home, R.string.login_success);
        assertEquals(AppHarness.server().userId(account).intValue(), MyApplication.instance.member.id);
        Screen.waitText(home, account); // the personal header shows the new nickname
    }
}
