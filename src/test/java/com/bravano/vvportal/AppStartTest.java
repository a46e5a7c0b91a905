/*
 * Start-up test: AppHarness boots the app under Robolectric against the local replacement server
 * and follows the launcher to the home activity. The test then polls the decor view until the
 * server's channel text and every visible image appear. It prints the visible texts and saves a
 * PNG into the build folder. imagesLoaded skips hidden subtrees, like AppHarness.texts.
 */
package com.bravano.vvportal;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravano.vvportal.activity.BookStoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * The app's start, as the README's start command runs it: launcher → token → guest → app info → home screen.
 * It prints what the home screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsFromTheLauncherToTheStoreHomeWithTheServersChannels() throws Exception {
        Activity home = AppHarness.startApp();
        assertTrue("home is " + home.getClass(), home instanceof BookStoreActivity);
        View root = home.getWindow().getDecorView();
        // A channel name supplied by the server proves the recommend data arrived, not only the
        // layout.
        AppHarness.waitFor("the Recommend page's channels", () -> AppHarness.texts(root).contains("The Garden Walk"), 20000);
        AppHarness.waitFor("the covers and banners from the server", () -> imagesLoaded(root), 20000);
        List<String> shown = AppHarness.texts(root);
        System.out.println("Home screen shows: " + shown);
        AppHarness.screenshot(home, new File(AppHarness.buildDir(), "start.png"));
    }

    /** Every image on the screen has its picture (an empty bitmap drawable is none). */
    private static boolean imagesLoaded(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return true;
        }
        if (v instanceof ImageView) {
            // An ImageView that has no on-screen rectangle, because it is clipped or scrolled
            // away, does not hold up the wait.
            if (!v.getGlobalVisibleRect(new Rect())) {
                return true;
            }
            Drawable d = ((ImageView) v).getDrawable();
            // A drawable that is not a bitmap counts as loaded; a BitmapDrawable counts only once
            // it holds a bitmap.
            return d != null && (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() != null);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (!imagesLoaded(((ViewGroup) v).getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }
}
