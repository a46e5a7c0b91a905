package com.bravano.vvportal.media;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.activity.ServiceWebActivity;
import com.bravano.vvportal.viewer.activity.BookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The links a page of the PDF book carries: web page, outside service, page jump, image and text. */
@RunWith(RobolectricTestRunner.class)
public class PageMediaTest {

    private static Intent nextActivity(Activity a) {
        Intent i;
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && i.getComponent() != null && i.getComponent().getClassName().endsWith("BookStoreActivity"));
        return i;
    }

    @Test
    public void pageOneLinksOpenTheWebPageTheServiceAndTurnToTheirPage() {
        Activity reader = Reader.openGardenWalk();
        Reader.toPage(reader, 1, 9);

        // a phone with a web browser
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(reader.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addDataScheme("http");
        http.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(reader.getPackageManager()).addIntentFilterForActivity(browser, http);
        Reader.tapLink(reader, 10);
        Intent web = nextActivity(reader);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString(), web.getDataString().startsWith(AppHarness.server().speedUrl() + "/share/about.html"));

        Reader.tapLink(reader, 11);
        Intent service = nextActivity(reader);
        assertEquals(ServiceWebActivity.class.getName(), service.getComponent().getClassName());
        assertEquals(AppHarness.server().speedUrl() + "/share/club.html", service.getStringExtra("bundle_key_service_url"));
        assertEquals(401, service.getIntExtra("bundle_key_service_id", 0));
        assertEquals(1, service.getIntExtra("bundle_key_service_type", 0));

        Reader.tapLink(reader, 9);
        AppHarness.waitFor("page 3's links", () -> Reader.link(reader, 6) != null && Reader.link(reader, 9) == null, 10000);
        assertEquals(3, ((BookActivity) reader).bookState.leftPageNo);
    }
}
