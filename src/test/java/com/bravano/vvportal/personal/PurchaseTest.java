/*
 * Checks the Personal tab's purchase list for a newly registered member. The list starts empty and
 * the local pay table marks book 102 as unpaid. The test then records a purchase for that member
 * on the test server. Reopening the list still shows it empty, and only a pull-to-refresh brings
 * the book in. After the pull, the local status for the book reads as paid.
 */
package com.bravano.vvportal.personal;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.database.dao.PayDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /** No purchase by default; a purchase the server records shows after a pull (the list request is throttled hourly). */
    @Test
    public void emptyByDefaultThenTheServersPurchaseShowsAfterAPull() throws Exception {
        // Each test registers its own phone number, and the same string later finds this member's
        // server-side user id.
        String account = "13700000031";
        Activity home = Steps.member(account);
        Screen.tap(home, R.id.rl_personal_purchase);
        Screen.waitText(home, home.getString(R.string.personal_no_purchase));
        // The same query returns 2 at the end, so 1 here is the unpaid state before any purchase
        // exists.
        assertEquals(1, PayDAO.getInstance().getItemPayStatus(MyApplication.instance.member.id, 102, 1, null)); // unpaid

        Steps.back(home);
        // The purchase is recorded only after leaving the list, so any list the app already
        // fetched cannot contain it.
        AppHarness.server().recordPurchase(AppHarness.server().userId(account), 102);
        Screen.tap(home, R.id.rl_personal_purchase);
        // Reopening the list within the hourly throttle does not ask the server again, so the
        // empty message still shows.
        Screen.waitText(home, home.getString(R.string.personal_no_purchase));
        View list = Screen.await(home, R.id.ptr_purchase);
        assertFalse(AppHarness.texts(list).contains("River Tales"));
        // A drag of 750 px past the list's top bypasses the throttle and makes the list request
        // again.
        Steps.pull(list);
        AppHarness.waitFor("the purchase in the list", () -> AppHarness.texts(list).contains("River Tales"), 15000);
        // The pulled list also updates the local pay table, so the status moves from 1 to 2
        // without a separate query.
        assertEquals(2, PayDAO.getInstance().getItemPayStatus(MyApplication.instance.member.id, 102, 1, null)); // the server's record is the licence
    }
}
