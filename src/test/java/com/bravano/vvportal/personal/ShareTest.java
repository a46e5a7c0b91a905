package com.bravano.vvportal.personal;

import android.app.Activity;
import android.content.Intent;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.activity.ShareActivity;
import com.bravano.vvportal.activity.VVPTokenActivity;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * With no WeChat or Weibo the detail page hides its share button; the sheet, opened as the viewers open it,
     * offers only "cancel", which closes it.
     */
    @Test
    public void shareSheetOffersOnlyDismissWithoutTheApps() {
        Activity home = Screen.personal();
        Screen.tap(home, R.id.tv_store_tab_rec);
        Steps.tapText(home, "River Tales");
        Screen.await(home, R.id.btn_book_detail_free);
        assertNull(Screen.find(home, R.id.btn_share_book_detail));

        DialogFragmentWorker.showShareDialog("http://api.portal-service.example/cover.jpg", "A river story.", "River Tales",
                ((VVPTokenActivity) home).fragmentManager, 102, 1, 0, 0L);
        Screen.await(home, R.id.btn_share_dismiss);
        assertNull(Screen.find(home, R.id.btn_share_weixin_friend));
        assertNull(Screen.find(home, R.id.btn_share_weixin_group));
        assertNull(Screen.find(home, R.id.btn_share_weibo));
        Screen.tap(home, R.id.btn_share_dismiss);
        AppHarness.waitFor("the sheet to close", () -> Screen.find(home, R.id.btn_share_dismiss) == null, 5000);
    }

    /** The Weibo share page, opened as the app opens it: the client is not installed, so it closes. */
    @Test
    public void weiboSharePageClosesWhenWeiboIsNotInstalled() {
        Activity home = Screen.personal();
        ((VVPTokenActivity) home).openShareActivity("A river story.", "http://api.portal-service.example/cover.jpg");
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(AppHarness.launch(started).isFinishing());
    }
}
