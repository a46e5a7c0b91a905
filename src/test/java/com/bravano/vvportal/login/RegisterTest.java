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

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void registerWithTheMailedCodeSignsIn() {
        Activity home = Ui.personal();
        Ui.openAccountLogin(home);
        Ui.tap(home, R.id.btn_login_register);
        String account = "13900000001";
        Ui.type(home, R.id.et_register_account, account);
        Ui.tap(home, R.id.tv_register_get_code);
        AppHarness.waitFor("a code sent", () -> AppHarness.server().lastCode(account) != null, 10000);
        Ui.type(home, R.id.et_register_code, AppHarness.server().lastCode(account));
        Ui.tap(home, R.id.btn_register_register);
        Ui.type(home, R.id.et_register_password, "secret1");
        Ui.type(home, R.id.et_register_confirm_password, "secret1");
        Ui.tap(home, R.id.btn_register_register_two);
        Ui.waitToast(home, R.string.login_success);
        assertNotNull(AppHarness.server().userId(account));
        assertEquals(AppHarness.server().userId(account).intValue(), MyApplication.instance.member.id);
        Ui.waitText(home, account); // the personal header shows the new nickname
    }
}
