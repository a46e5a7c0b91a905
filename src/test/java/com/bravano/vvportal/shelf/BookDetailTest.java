package com.bravano.vvportal.shelf;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Book detail opened from a store channel: what it shows for paid, free and member books. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

    /** A paid book offers buy and trial at its discount price (PayTest buys it, PdfTrialTest reads it once bought). */
    @Test
    public void paidBookOffersBuyAndTrialAtItsDiscountPrice() {
        // Each test starts the app afresh from its home activity; the store's texts below come
        // from the test server.
        Activity home = AppHarness.startApp();
        View root = home.getWindow().getDecorView();
        Screen.tap(root, "River Tales");
        // The author's name marks the detail page as loaded, so the texts are read only after it
        // shows.
        Screen.waitShows(root, "Bo Chen");
        List<String> shown = AppHarness.texts(root);
        for (String s : new String[]{"Five tales told along a river. The first two pages are a free trial.",
                "story", "river", "分类：Tales", "¥6.6", "原价：¥12.0", "购买", "试读", "加入书架", "有效期：365天"}) {
            assertTrue(s + " missing in " + shown, shown.contains(s));
        }
        // A size that reads 0.00M means the size was not parsed; the exact size is left unpinned.
        assertFalse("file size unparsed: " + shown, shown.contains("文件大小：0.00M"));
    }

    /** A guest sees a member-free book (a related book of a free one) as "log in", with trial, and is asked to log in. */
    @Test
    public void memberBookAsksAGuestToLogIn() {
        Activity home = AppHarness.startApp();
        View root = home.getWindow().getDecorView();
        Screen.tap(root, "The Garden Walk");
        Screen.waitShows(root, "Ann Lee");
        assertTrue(Screen.shows(root, "阅读"));
        // Unlike the member book below, this free book shows 阅读 with its trial button not visible.
        assertFalse("free book offers trial", root.findViewById(R.id.btn_book_detail_shidu).getVisibility() == View.VISIBLE);

        // Members Almanac is reached from The Garden Walk's detail page, as its related book.
        Screen.tap(root, "Members Almanac");
        Screen.waitShows(root, "Gu Yi");
        List<String> shown = AppHarness.texts(root);
        assertTrue(shown.toString(), shown.contains("会员免费") && shown.contains("登录") && shown.contains("试读"));
        Screen.tap(root, "登录");
        // The tag must match the one the app shows the login dialog under.
        AppHarness.waitFor("the login dialog", () -> home.getFragmentManager().findFragmentByTag("frag_tag_login_dialog") != null, 10000);
        // The member object exists even while the user is still a guest.
        assertNotNull(MyApplication.instance.member);
    }
}
