package com.bravano.vvportal.store;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.Screen;

/** Dragging and scrolling the store's own views. */
final class StoreUi {
    private StoreUi() {
    }

    /** Scrolls a list row by row, as a user would, until the text shows. */
    static void scrollTo(android.support.v7.widget.RecyclerView rv, String text) {
        // Stops at the item count, so a text that never shows ends in waitShows failing instead of
        // looping on.
        for (int p = 0; p < rv.getAdapter().getItemCount() && !Screen.shows(rv, text); p++) {
            rv.scrollToPosition(p);
            Screen.settle(300);
        }
        Screen.waitShows(rv, text);
    }

    /** A finger drag on the view from y0 to y1 (view coordinates) down its middle, in small steps. */
    static void drag(View v, float y0, float y1) {
        swipe(v, v.getWidth() / 2f, y0, v.getWidth() / 2f, y1);
    }

    static void swipe(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        send(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 10 ms apart, each a tenth of the way; drag(v, 20, 420) passes y 60, 100, …
            // 420.
            send(v, MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        send(v, MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        // Lets the work the events posted run before the caller checks the result.
        AppHarness.idle();
    }

    private static void send(View v, MotionEvent e) {
        v.dispatchTouchEvent(e);
        // The view does not keep the event, so it is recycled right after dispatch.
        e.recycle();
    }
}
