package com.bravano.vvportal.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.activity.ServiceWebActivity;
import com.bravano.vvportal.activity.VVPTokenActivity;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.tools.image.ImageVolleyCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pages and rules every screen leans on: the service page, opening links, the image cache, the tap throttle. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @Before
    public void setUp() {
        Core.newProcess();
    }

    @After
    public void tearDown() {
        Core.endProcess();
    }

    @Test
    public void aServiceMessageOpensTheServicePageWhichRecordsTheVisit() {
        Activity home = AppHarness.startApp();
        View root = home.getWindow().getDecorView();
        Screen.tap(root, "我的");
        // the messages are fetched by the personal page; the list opened before would wait out the fetch throttle
        AppHarness.waitFor("the unread count", () -> Screen.find(home, R.id.tv_personal_msg_count) != null, 15000);
        Screen.tap(root, "消息");
        Screen.waitShows(root, "Join the reading club.");
        // the message's attachment row, under its text
        View item = Screen.text(root, "Join the reading club.");
        while (item.findViewById(R.id.rl_msg_accessory) == null) item = (View) item.getParent();
        Screen.sleep(600);
        item.findViewById(R.id.rl_msg_accessory).performClick();
        AppHarness.idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ServiceWebActivity.class.getName(), next.getComponent().getClassName());
        int uid = MyApplication.instance.member.id;
        Activity page = AppHarness.launch(next);
        WebView web = page.findViewById(R.id.web_view_service);
        assertEquals("http://api.portal-service.example/share/club.html?serviceId=401&userId=" + uid,
                shadowOf(web).getLastLoadedUrl());
        // the server's service info is kept as a service this member has read
        AppHarness.waitFor("service 401 to be stored", () -> {
            try {
                return BookStoreAndSetDAO.getInstance().serviceIsExistByType(401, uid, -1);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 15000);
    }

    @Test
    public void linksOpenByTheirScheme() {
        VVPTokenActivity home = (VVPTokenActivity) AppHarness.startApp();
        int uid = MyApplication.instance.member.id;
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.example/a?userId=" + uid));
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:010-00000000"));
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:10086"));
        for (Intent i : new Intent[]{web, dial, sms}) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = "other.app";
            ri.activityInfo.name = "other.app.Handler";
            shadowOf(home.getPackageManager()).addResolveInfoForIntent(i, ri);
        }
        String[][] cases = {{"http://news.example/a", web.toUri(0)}, {"tel:010-00000000", dial.toUri(0)}, {"sms:10086", sms.toUri(0)}};
        for (String[] c : cases) {
            home.openUrl(c[0]);
            AppHarness.idle();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertNotNull(c[0], started);
            assertEquals(c[0], c[1], started.toUri(0));
        }
        // no app for the scheme, no member for a web link: nothing opens, the user is told
        String error = home.getString(R.string.open_url_error);
        home.openUrl("ftp://files.example/x");
        AppHarness.idle();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        MyApplication.instance.member = null;
        home.openUrl("http://news.example/a");
        AppHarness.idle();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void coversComeFromTheServerAndAreCachedInMemoryAndOnDisk() {
        AppHarness.startApp();
        String url = ImageTool.getBookCoverUrl(1, "democo", "epub104", "cover", 1);
        assertTrue(url, url.startsWith("http://api.portal-service.example/files/"));
        String key = VVPMD5.md5(url);
        File onDisk = new File(FileTool.getImgCacheDir(), key);
        AppHarness.waitFor("the cover of Star Atlas in the disk cache", onDisk::isFile, 20000);
        assertNotNull("in memory under the same key", MyApplication.instance.mMemoryCache.getBitmapFromCache(key));
        // a memory miss is served from disk (Volley asks with its size prefix) and goes back to memory
        MyApplication.instance.mMemoryCache.removeBitmapFromCache(new ArrayList<>(Collections.singletonList(url)));
        assertNull(MyApplication.instance.mMemoryCache.getBitmapFromCache(key));
        assertNotNull(new ImageVolleyCache().getBitmap("#W90#H117#S3" + url));
        assertNotNull(MyApplication.instance.mMemoryCache.getBitmapFromCache(key));
    }

    @Test
    public void aSecondTapWithinTheClickTimeIsIgnored() {
        AppHarness.startApp();
        Screen.sleep(600);
        assertFalse("first tap", UITool.quickClick());
        assertTrue("tap within " + MyApplication.instance.clickAbleTime + " ms", UITool.quickClick());
        Screen.sleep(600);
        assertFalse("tap after the click time", UITool.quickClick());
    }
}
