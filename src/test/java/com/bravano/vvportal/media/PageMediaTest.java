/*
 * Opens the free book in the reader at page 1 and taps each kind of page link in turn, checking
 * what the app starts or shows. A fake browser with an http VIEW filter is registered so the web
 * link can resolve, and the started intents are read back through nextActivity. A page-jump link
 * then moves to page 3, whose image links are checked embedded and full screen, then to page 4,
 * whose text links are checked the same way. fullScreen and image return null until something is
 * laid out, so the waits poll them.
 */
package com.bravano.vvportal.media;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.activity.ServiceWebActivity;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.mediacontroll.ui.FullScreenImage;
import com.bravano.vvportal.viewer.pdf.mediacontroll.ui.FullScreenText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The links a page of the PDF book carries: web page, outside service, page jump, image and text. */
@RunWith(RobolectricTestRunner.class)
public class PageMediaTest {

    /**
     * Skips queued BookStoreActivity starts and returns the first other intent, or null when the
     * queue is empty. An implicit intent such as the web link's VIEW has no component and is
     * returned as is.
     */
    private static Intent nextActivity(Activity a) {
        Intent i;
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && i.getComponent() != null && i.getComponent().getClassName().endsWith("BookStoreActivity"));
        return i;
    }

    @Test
    public void linksOpenTheWebPageTheServiceTheirPageAndShowImagesAndTextsOnThePageAndFullScreen() {
        BookActivity reader = Screen.read(BookActivity.class, AppHarness.startApp(), R.id.btn_book_detail_free, "The Garden Walk");
        Reader.toPage(reader, 1, 9);

        // a phone with a web browser
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // The browser activity and its http VIEW filter (default category) are added so an http
        // VIEW intent resolves on the shadow package manager.
        shadowOf(reader.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addDataScheme("http");
        http.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(reader.getPackageManager()).addIntentFilterForActivity(browser, http);
        Reader.tapLink(reader, 10);
        Intent web = nextActivity(reader);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // startsWith leaves anything after about.html unchecked.
        assertTrue(web.getDataString(), web.getDataString().startsWith(AppHarness.server().speedUrl() + "/share/about.html"));

        Reader.tapLink(reader, 11);
        Intent service = nextActivity(reader);
        assertEquals(ServiceWebActivity.class.getName(), service.getComponent().getClassName());
        assertEquals(AppHarness.server().speedUrl() + "/share/club.html", service.getStringExtra("bundle_key_service_url"));
        // getIntExtra defaults to 0, so a missing extra makes this assert and the next one fail.
        assertEquals(401, service.getIntExtra("bundle_key_service_id", 0));
        assertEquals(1, service.getIntExtra("bundle_key_service_type", 0));

        Reader.tapLink(reader, 9);
        // The jump counts as done only when link 6 shows and page 1's link 9 is gone, so the wait
        // cannot end while the old page is still shown.
        AppHarness.waitFor("page 3's links", () -> Reader.link(reader, 6) != null && Reader.link(reader, 9) == null, 10000);
        assertEquals(3, reader.bookState.leftPageNo);

        // page 3's image links: shown on the page, and full screen on a tap
        ViewGroup box = Reader.link(reader, 5);
        AppHarness.waitFor("the embedded image", () -> image(box) != null, 10000);
        // 300 is the decoded bitmap's width; the full-screen view must show the same width.
        assertEquals(300, image(box).getWidth());

        Reader.tapLink(reader, 6);
        AppHarness.waitFor("the full-screen image", () -> fullScreen(reader) instanceof FullScreenImage
                && image((ViewGroup) fullScreen(reader).getView()) != null, 10000);
        assertEquals(300, image((ViewGroup) fullScreen(reader).getView()).getWidth());
        // Tapping the full-screen image view closes it and empties the container, which the next
        // wait checks.
        Screen.tap(fullScreen(reader).getView().findViewById(R.id.rl_fullscreen_image_view));
        AppHarness.waitFor("the image to close", () -> fullScreen(reader) == null, 5000);

        // page 4's text links
        Reader.toPage(reader, 4, 8);
        String note = "A note about The Garden Walk.";
        // Polls the embedded text box's texts for the note followed by a newline.
        AppHarness.waitFor("the embedded text", () -> AppHarness.texts(Reader.link(reader, 7)).contains(note + "\n"), 10000);
        Reader.tapLink(reader, 8);
        AppHarness.waitFor("the full-screen text", () -> fullScreen(reader) instanceof FullScreenText
                && AppHarness.texts(fullScreen(reader).getView()).toString().contains(note), 10000);
    }

    private static Fragment fullScreen(BookActivity reader) {
        // Returns the fragment in the full-screen link container, or null when nothing fills it.
        return reader.fragmentManager.findFragmentById(R.id.container_fullscreen_link);
    }

    /** The decoded picture an image view under the box shows, or null. */
    private static android.graphics.Bitmap image(ViewGroup box) {
        // A null box gives null, so a wait can call this before the link box exists.
        if (box == null) return null;
        for (int i = 0; i < box.getChildCount(); i++) {
            View v = box.getChildAt(i);
            // Only direct children are scanned; an ImageView that does not yet hold a
            // BitmapDrawable is passed over, so the caller keeps polling.
            if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
                return ((android.graphics.drawable.BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            }
        }
        return null;
    }
}
