/*
 * Covers starts other than a plain first launch. One test stops the mock server and expects the
 * start to end through System.exit, surfaced as a SecurityException, with the app_error toast
 * shown. It restarts the server in a finally block so that later work can reach it. The other test
 * does a first start, stores two open Alipay orders and tells the server that only book 102 was
 * bought. It then restarts and checks the reused tokens and member, the server calls made, and
 * which order was settled.
 */
package com.bravano.vvportal.core;

import android.app.Activity;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.database.dao.PayDAO;
import com.bravano.vvportal.entity.AlipayEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import server.MockServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

/** The start's other roads: a second start, a server that fails, an unfinished payment. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void setUp() {
        AppHarness.device();
        Screen.recordServerCalls();
    }

    @After
    public void tearDown() {
        AppHarness.endProcess();
    }

    @Test
    public void startWithTheServerDownShowsTheErrorAndQuits() throws Exception {
        MockServer server = AppHarness.server();
        server.stop();
        try {
            AppHarness.startApp();
            fail("the app went on without its server");
        } catch (SecurityException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("System.exit(0)"));
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_error), ShadowToast.getTextOfLatestToast());
        } finally {
            // Runs in finally so the server listens again even when an assertion above fails.
            AppHarness.listenAgain();
        }
    }

    /** A second start reuses the saved tokens and member, and settles unfinished payments with the server. */
    @Test
    public void secondStartReusesTheSavedTokensAndMemberAndSettlesUnfinishedPayments() throws Exception {
        Activity first = AppHarness.startApp();
        int uid = MyApplication.instance.member.id;
        String token = MyApplication.instance.appInfo.appToken;
        // Recording began in setUp, so this covers the first start; with no open order it makes no
        // buy-list request.
        assertFalse("no unfinished order, no buy-list check", Screen.calls().contains("consumptionRecord"));
        // an earlier run paid for book 102 and started paying for 104, and ended before either was confirmed
        PayDAO pay = PayDAO.getInstance();
        for (int book : new int[]{102, 104}) {
            // Both rows use the current member's uid and differ only in order id, book and file
            // name.
            pay.insertNewAlipay(new AlipayEntity(System.currentTimeMillis() / 1000, "", "", "", "order" + book, "", 6.6,
                    uid, book, 1, 0, 1, "democo", "pdf" + book, "book " + book, "", "", "", "", 0));
        }
        // Only 102 is recorded as bought on the server, so of the two open orders only that one
        // can be confirmed.
        AppHarness.server().recordPurchase(uid, 102);
        // Called again so the calls checked below are the restart's alone.
        Screen.recordServerCalls();
        Activity home = Core.restart();
        // An instance different from first shows the launcher built a new home activity.
        assertTrue("home is " + home.getClass(), home instanceof BookStoreActivity && first != home);
        assertEquals(uid, MyApplication.instance.member.id);
        assertEquals(token, MyApplication.instance.appInfo.appToken);
        AppHarness.waitFor("book 102 to be recorded as bought", () -> {
            try {
                // purchaseIsExist can throw a checked exception, which the lambda cannot pass on,
                // so it is wrapped in an AssertionError that fails the wait at once.
                return pay.purchaseIsExist(102, 1, uid);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 20000);
        // tokens and guest come from the database; the app info was fetched less than an hour ago
        List<String> calls = Screen.calls();
        assertFalse(calls.toString(), calls.contains("setToken") || calls.contains("getGuestUserId") || calls.contains("getAppInfo"));
        assertTrue(calls.contains("consumptionRecord"));
        assertFalse("the server never confirmed 104", pay.purchaseIsExist(104, 1, uid));
        assertTrue("104's order stays open", pay.hasErrorPayOrder(uid));
    }
}
