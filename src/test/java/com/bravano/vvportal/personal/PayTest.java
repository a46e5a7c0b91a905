package com.bravano.vvportal.personal;

import android.app.Activity;
import android.widget.TextView;
import android.widget.Toast;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.database.dao.PayDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /** A paid book's buy button opens the pay sheet with its price; the server refuses the order: nothing is granted. */
    @Test
    public void buyingAPaidBookIsRefusedAndTheBookStaysUnpaid() throws Exception {
        String account = "13700000061";
        Activity home = Steps.member(account);
        Screen.tap(home, R.id.tv_store_tab_rec);
        Steps.tapText(home, "River Tales");
        Screen.tap(home, R.id.btn_book_detail_free); // unpaid, charge 3: the buy button
        Steps.waitShows(home, R.id.tv_pay_item_name, "River Tales");
        Steps.waitShows(home, R.id.tv_pay_item_price, home.getString(R.string.rmb) + "6.6"); // the discounted price
        Steps.waitShows(home, R.id.tv_pay_login_member_buy, home.getString(R.string.pay_btn_pay));

        Screen.tap(home, R.id.tv_pay_login_member_buy);
        String fail = home.getString(R.string.alipay_fail);
        AppHarness.waitFor("the pay failure toast", () -> fail.equals(payToast()), 15000);
        int uid = MyApplication.instance.member.id;
        assertEquals(1, PayDAO.getInstance().getItemPayStatus(uid, 102, 1, null));
        assertNotNull(Screen.find(home, R.id.btn_book_detail_free)); // still offered for sale
    }

    /** The text of the latest pay toast (a custom view). */
    static String payToast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null || t.getView() == null) return null;
        TextView tv = (TextView) t.getView().findViewById(R.id.tv_toast);
        return tv == null ? null : tv.getText().toString();
    }
}
