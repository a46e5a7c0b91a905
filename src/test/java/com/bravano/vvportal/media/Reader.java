package com.bravano.vvportal.media;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;
import com.bravano.vvportal.viewer.pdf.mediacontroll.ui.PageBox;

import static org.robolectric.Shadows.shadowOf;

/** The user's way into the PDF book with page media (book 101), and taps on what it shows. */
final class Reader {
    private Reader() {
    }

    /** From the store home: the book's detail page, its free-read button, the loading screen, the reader. */
    static Activity openGardenWalk() {
        Activity home = AppHarness.startApp();
        View root = home.getWindow().getDecorView();
        AppHarness.waitFor("the book on the home page", () -> text(root, "The Garden Walk") != null, 20000);
        View v = text(root, "The Garden Walk");
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        tap(v);
        AppHarness.waitFor("the detail page", () -> shown(root.findViewById(R.id.btn_book_detail_free)), 20000);
        tap(root.findViewById(R.id.btn_book_detail_free));
        Activity load = AppHarness.launch(shadowOf(home).getNextStartedActivity());
        Intent[] book = new Intent[1];
        AppHarness.waitFor("the reader to start", () -> (book[0] = shadowOf(load).getNextStartedActivity()) != null
                && book[0].getComponent().getClassName().equals(BookActivity.class.getName()), 30000);
        return AppHarness.launch(book[0]);
    }

    /** The link box of the given link id shown on the reader's media layer, or null. */
    static PageBox link(Activity reader, int linkId) {
        ViewGroup media = reader.findViewById(R.id.rl_media);
        for (int i = 0; i < media.getChildCount(); i++) {
            PageBox b = (PageBox) media.getChildAt(i);
            if (b.mMediaEntity != null && b.mMediaEntity.objId == linkId && b.isShown()) return b;
        }
        return null;
    }

    /** Waits for the link box to show, then taps it. */
    static void tapLink(Activity reader, int linkId) {
        AppHarness.waitFor("link " + linkId + " on the page", () -> link(reader, linkId) != null, 10000);
        tap(link(reader, linkId));
    }

    /** Turns pages with edge taps, as a reader would, until the page shows with the given link laid out. */
    static void toPage(Activity reader, int page, int linkId) {
        ViewerBookState state = ((BookActivity) reader).bookState;
        for (int i = 0; i < 8 && state.leftPageNo != page; i++) {
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            View g = reader.findViewById(R.id.rl_viewer_gesture_view);
            int x = state.leftPageNo < page ? g.getWidth() - 5 : 5;
            long t = SystemClock.uptimeMillis();
            g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, g.getHeight() / 2, 0));
            g.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, g.getHeight() / 2, 0));
            AppHarness.idle();
        }
        AppHarness.waitFor("page " + page + " with its links", () -> link(reader, linkId) != null, 10000);
    }

    static boolean shown(View v) {
        return v != null && v.isShown();
    }

    static TextView text(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = text(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Taps a view after the app's tap throttle has passed. */
    static void tap(View v) {
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        v.performClick();
        AppHarness.idle();
    }
}
