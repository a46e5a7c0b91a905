/*
 * Robolectric test of the activation page for a signed-in member. It commits first with an empty
 * field and then with a code the test server refuses, checking the alert text each time. It also
 * checks that the purchase page never appears and what pay status is stored for item 102.
 */
package com.bravano.vvportal.personal;

import android.app.Activity;
import android.widget.TextView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.database.dao.PayDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ActivateTest {

    /** An empty code is refused locally; the server refuses every code: the app says so and grants nothing. */
    @Test
    public void emptyCodeIsRefusedAndTheServersRefusalGrantsNothing() throws Exception {
        Activity home = Steps.member("13700000051");
        Screen.tap(home, R.id.rl_personal_activate);
        Screen.tap(home, R.id.btn_activate_commit);
        TextView alert = (TextView) Screen.await(home, R.id.tv_activate_alert);
        assertEquals(home.getString(R.string.activate_code_empty), alert.getText().toString());

        Screen.type(home, R.id.et_activate, "CODE-102-XYZ");
        Screen.tap(home, R.id.btn_activate_commit);
        AppHarness.waitFor("the refusal", () -> home.getString(R.string.activate_code_error).equals(alert.getText().toString()), 10000);
        assertNull(Screen.find(home, R.id.ptr_purchase)); // no switch to the purchase page
        // The pay status is read from the local database, so this checks what the app stored and
        // not only what it showed.
        assertEquals(1, PayDAO.getInstance().getItemPayStatus(MyApplication.instance.member.id, 102, 1, null));
    }
}
