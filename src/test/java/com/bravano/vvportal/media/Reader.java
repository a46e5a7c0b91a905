package com.bravano.vvportal.media;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;
import com.bravano.vvportal.viewer.pdf.mediacontroll.ui.PageBox;

/** The user's way into the PDF book with page media (book 101), and taps on what it shows. */
final class Reader {
    private Reader() {
    }

    /** The link box of the given link id shown on the reader's media layer, or null. */
    static PageBox link(Activity reader, int linkId) {
        ViewGroup media = reader.findViewById(R.id.rl_media);
        for (int i = 0; i < media.getChildCount(); i++) {
            // Every child of the media layer is cast to PageBox. Any other view there throws.
            PageBox b = (PageBox) media.getChildAt(i);
            // Hidden boxes are skipped, so a box left from another page does not match.
            if (b.mMediaEntity != null && b.mMediaEntity.objId == linkId && b.isShown()) return b;
        }
        return null;
    }

    /** Waits for the link box to show, then taps it. */
    static void tapLink(Activity reader, int linkId) {
        AppHarness.waitFor("link " + linkId + " on the page", () -> link(reader, linkId) != null, 10000);
        Screen.tap(link(reader, linkId));
    }

    /** Turns pages with edge taps, as a reader would, until the page shows with the given link laid out. */
    static void toPage(Activity reader, int page, int linkId) {
        ViewerBookState state = ((BookActivity) reader).bookState;
        // At most 8 edge taps. The loop stops as soon as the left page number equals the target.
        for (int i = 0; i < 8 && state.leftPageNo != page; i++) {
            Screen.sleep(600);
            View g = reader.findViewById(R.id.rl_viewer_gesture_view);
            // Right edge to go forward, left edge to go back, 5 px in from the side.
            int x = state.leftPageNo < page ? g.getWidth() - 5 : 5;
            long t = SystemClock.uptimeMillis();
            g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, g.getHeight() / 2, 0));
            // Down and up at the same point 50 ms apart make a tap.
            g.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, g.getHeight() / 2, 0));
            AppHarness.idle();
        }
        // Fails after 10 s if the page never shows the given link.
        AppHarness.waitFor("page " + page + " with its links", () -> link(reader, linkId) != null, 10000);
    }
}
