package com.bravano.vvportal.personal;

import android.app.Activity;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.database.dao.PayDAO;
import com.bravano.vvportal.entity.AlipayEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /** A paid book's pay sheet with its price; the server's order goes to Alipay, which answers cancelled: nothing is bought. */
    @Test
    public void payingAPaidBookReachesAlipayWhoseCancelLeavesItUnpaid() throws Exception {
        // Each test registers its own account, so neither one sees the other's purchases or kept
        // orders.
        Activity home = payOnRiverTales("13700000061");
        String fail = home.getString(R.string.alipay_fail);
        // With no test result set, PayTask answers cancelled, so the failure toast ends the pay
        // flow. The order is read only after this wait.
        AppHarness.waitFor("the pay failure toast", () -> fail.equals(payToast()), 15000);
        String order = PayTask.lastOrder(); // the server's order, signed with its key
        // The whole order is the failure message. sign_type must be the last field, after the
        // signature.
        assertTrue(order, order.contains("subject=\"River Tales\"") && order.contains("total_fee=\"6.6\"")
                && order.contains("partner=\"2088000000000001\"") && order.contains("&sign=\"") && order.endsWith("sign_type=\"RSA\""));
        int uid = MyApplication.instance.member.id;
        // Status 1 is unpaid, the same as before paying: a cancel records no purchase.
        assertEquals(1, PayDAO.getInstance().getItemPayStatus(uid, 102, 1, null));
        assertNotNull(Screen.find(home, R.id.btn_book_detail_free)); // still offered for sale
    }

    /** Alipay answering paid (the test's answer, echoing the order): the app says so; the server refuses alipaySuccess, so the order stays for a later check. */
    @Test
    public void aPaymentAlipayConfirmsIsNotConfirmedByTheServer() throws Exception {
        // Set before the pay sheet opens, so this tap gets this answer. The result wraps the
        // expected order plus success="true".
        PayTask.setTestResult("resultStatus={9000};memo={};result={" + PayTask.ORDER + "&success=\"true\"}");
        try {
            // Recording starts before registering, so every server call of the pay flow is
            // counted.
            Screen.recordServerCalls();
            Activity home = payOnRiverTales("13700000062");
            String success = home.getString(R.string.alipay_success);
            AppHarness.waitFor("the pay success toast", () -> success.equals(payToast()), 15000);
            AppHarness.waitFor("the server told", () -> Screen.calls("alipaySuccess") >= 1, 10000);
            // The wait above ends once the call is sent; the server's refusal is handled only
            // after this.
            Screen.settle(1500); // the refusal is parsed
            List<AlipayEntity> kept = PayDAO.getInstance().getSuccessOrderList(MyApplication.instance.member.id);
            // Exactly one order is kept, and it is for book 102.
            assertTrue(kept.toString(), kept.size() == 1 && kept.get(0).id == 102);
        } finally {
            // In finally, so a failed assertion still restores the cancelled answer for other
            // tests.
            PayTask.setTestResult(null);
        }
    }

    /** A member on River Tales' detail taps buy, then pay on the pay sheet. */
    private static Activity payOnRiverTales(String account) {
        Activity home = Steps.member(account);
        Screen.tap(home, R.id.tv_store_tab_rec);
        Screen.tap(home.getWindow().getDecorView(), "River Tales");
        Screen.tap(home, R.id.btn_book_detail_free); // unpaid, charge 3: the buy button
        Steps.waitShows(home, R.id.tv_pay_item_name, "River Tales");
        // Waiting on the price also proves the sheet finished loading before pay is tapped.
        Steps.waitShows(home, R.id.tv_pay_item_price, home.getString(R.string.rmb) + "6.6"); // the discounted price
        Steps.waitShows(home, R.id.tv_pay_login_member_buy, home.getString(R.string.pay_btn_pay));
        Screen.tap(home, R.id.tv_pay_login_member_buy);
        return home;
    }

    /** The text of the latest pay toast (a custom view). */
    static String payToast() {
        Toast t = ShadowToast.getLatestToast();
        // Null, not an exception, while there is no toast or it has no custom view, so waitFor
        // keeps polling.
        if (t == null || t.getView() == null) return null;
        TextView tv = (TextView) t.getView().findViewById(R.id.tv_toast);
        return tv == null ? null : tv.getText().toString();
    }
}
