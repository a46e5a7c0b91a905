package com.bravano.vvportal.login;

import android.app.Activity;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void registerWithTheMailedCodeSignsIn() {
        Activity home = Ui.personal();
        Ui.openAccountLogin(home);
        Ui.tap(home, R.id.btn_login_register);
        String account = "13900000001";
        Ui.type(home, R.id.et_register_code, Ui.getCode(home, account));
        Ui.tap(home, R.id.btn_register_register);
        Ui.type(home, R.id.et_register_password, "secret1");
        Ui.type(home, R.id.et_register_confirm_password, "secret1");
        Ui.tap(home, R.id.btn_register_register_two);
        Ui.waitToast(home, R.string.login_success);
        assertNotNull(AppHarness.server().userId(account));
        assertEquals(AppHarness.server().userId(account).intValue(), MyApplication.instance.member.id);
        Ui.waitText(home, account); // the personal header shows the new nickname
    }

    @Test
    public void registerRefusesATakenAccountAWrongCodeAndBadPasswords() throws Exception {
        new OtherDevice("phone-b").register("13900000011", "secret1");
        Activity home = Ui.personal();
        Ui.openAccountLogin(home);
        Ui.tap(home, R.id.btn_login_register);
        Ui.type(home, R.id.et_register_account, "13900000011");
        Ui.tap(home, R.id.tv_register_get_code);
        Ui.waitText(home, home.getString(R.string.error_text_1104));

        String account = "13900000012";
        String code = Ui.getCode(home, account);
        Ui.type(home, R.id.et_register_code, code.equals("000000") ? "111111" : "000000");
        Ui.tap(home, R.id.btn_register_register);
        Ui.waitText(home, home.getString(R.string.error_text_1105));

        Ui.type(home, R.id.et_register_code, code);
        Ui.tap(home, R.id.btn_register_register);
        Ui.type(home, R.id.et_register_password, "abc");
        Ui.type(home, R.id.et_register_confirm_password, "abc");
        Ui.tap(home, R.id.btn_register_register_two);
        Ui.waitText(home, home.getString(R.string.error_text_1107));
        Ui.type(home, R.id.et_register_password, "secret1");
        Ui.type(home, R.id.et_register_confirm_password, "secret2");
        Ui.tap(home, R.id.btn_register_register_two);
        Ui.waitText(home, home.getString(R.string.error_text_1120));
        assertNull(AppHarness.server().userId(account));
        assertEquals(2, MyApplication.instance.member.type);
    }
}
