package com.bravano.vvportal.media;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.mediacontroll.ui.FullScreenImage;
import com.bravano.vvportal.viewer.pdf.mediacontroll.ui.FullScreenText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Image and text links: shown on the page, and full screen on a tap. */
@RunWith(RobolectricTestRunner.class)
public class ImageTextTest {
    @Test
    public void imageAndTextLinksShowTheirMediaOnThePageAndFullScreen() {
        BookActivity reader = (BookActivity) Reader.openGardenWalk();
        Reader.toPage(reader, 3, 6);
        ViewGroup box = Reader.link(reader, 5);
        AppHarness.waitFor("the embedded image", () -> image(box) != null, 10000);
        assertEquals(300, image(box).getWidth());

        Reader.tapLink(reader, 6);
        AppHarness.waitFor("the full-screen image", () -> fullScreen(reader) instanceof FullScreenImage
                && image((ViewGroup) fullScreen(reader).getView()) != null, 10000);
        assertEquals(300, image((ViewGroup) fullScreen(reader).getView()).getWidth());
        Screen.tap(fullScreen(reader).getView().findViewById(R.id.rl_fullscreen_image_view));
        AppHarness.waitFor("the image to close", () -> fullScreen(reader) == null, 5000);

        Reader.toPage(reader, 4, 8);
        String note = "A note about The Garden Walk.";
        AppHarness.waitFor("the embedded text", () -> AppHarness.texts(Reader.link(reader, 7)).contains(note + "\n"), 10000);
        Reader.tapLink(reader, 8);
        AppHarness.waitFor("the full-screen text", () -> fullScreen(reader) instanceof FullScreenText
                && AppHarness.texts(fullScreen(reader).getView()).toString().contains(note), 10000);
    }

    private static Fragment fullScreen(BookActivity reader) {
        return reader.fragmentManager.findFragmentById(R.id.container_fullscreen_link);
    }

    /** The decoded picture an image view under the box shows, or null. */
    private static android.graphics.Bitmap image(ViewGroup box) {
        if (box == null) return null;
        for (int i = 0; i < box.getChildCount(); i++) {
            View v = box.getChildAt(i);
            if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
                return ((android.graphics.drawable.BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            }
        }
        return null;
    }
}
