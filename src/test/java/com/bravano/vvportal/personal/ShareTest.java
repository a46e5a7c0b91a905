package com.bravano.vvportal.personal;

import android.app.Activity;
import android.content.Intent;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;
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
        Activity home = Steps.personal();
        Steps.tap(home, R.id.tv_store_tab_rec);
        Steps.tapText(home, "River Tales");
        Steps.await(home, R.id.btn_book_detail_free);
        assertNull(Steps.find(home, R.id.btn_share_book_detail));

        DialogFragmentWorker.showShareDialog("http://api.portal-service.example/cover.jpg", "A river story.", "River Tales",
                ((VVPTokenActivity) home).fragmentManager, 102, 1, 0, 0L);
        Steps.await(home, R.id.btn_share_dismiss);
        assertNull(Steps.find(home, R.id.btn_share_weixin_friend));
        assertNull(Steps.find(home, R.id.btn_share_weixin_group));
        assertNull(Steps.find(home, R.id.btn_share_weibo));
        Steps.tap(home, R.id.btn_share_dismiss);
        AppHarness.waitFor("the sheet to close", () -> Steps.find(home, R.id.btn_share_dismiss) == null, 5000);
    }

    /** The Weibo share page, opened as the app opens it: the client is not installed, so it closes. */
    @Test
    public void weiboSharePageClosesWhenWeiboIsNotInstalled() {
        Activity home = Steps.personal();
        ((VVPTokenActivity) home).openShareActivity("A river story.", "http://api.portal-service.example/cover.jpg");
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(AppHarness.launch(started).isFinishing());
    }
}
