package com.bravano.vvportal.personal;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;

/** A user's steps on the store's Personal tab beyond the shared ones of Screen. */
final class Steps {
    private Steps() {
    }

    /** The Back key, after the tap throttle; the pop it posts runs before the next step. */
    static void back(Activity a) {
        // Waits past the tap throttle, so a Back right after a tap is not dropped.
        Screen.sleep(600);
        a.onBackPressed();
        // Runs the posted pop now, so the next step sees the previous screen.
        AppHarness.idle();
    }

    /** A finger pulling the list down past its header and letting go. */
    static void pull(View list) {
        // All events share the time t; only the positions change.
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Sixteen moves of 50 px, from y 50 to 800, drag well past the header before release.
        for (int y = 50; y <= 800; y += 50) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 100, 800, 0));
        AppHarness.idle();
    }

    /** Waits until the view shows the text; on time-out says what it shows. */
    static void waitShows(Activity a, int id, String text) {
        try {
            // The view's resource entry name makes the time-out message readable.
            AppHarness.waitFor("\"" + text + "\" in " + a.getResources().getResourceEntryName(id),
                    () -> text.equals(((android.widget.TextView) Screen.await(a, id)).getText().toString()), 15000);
        } catch (AssertionError e) {
            // Keeps the original error as the cause and adds what the view shows at time-out.
            throw new AssertionError(e.getMessage() + "; it shows \"" + ((android.widget.TextView) Screen.find(a, id)).getText() + "\"", e);
        }
    }

    /** The Personal tab with a member registered through the app's own flow (code from the server's mail). */
    static Activity member(String account) {
        Activity home = Screen.personal();
        Screen.register(home, account, "secret1");
        // Both must hold: the dialog closing alone does not show that MyApplication already holds
        // the member.
        AppHarness.waitFor("the login dialog to close", () -> Screen.find(home, R.id.et_register_password) == null
                && MyApplication.instance.member.type == 1, 10000);
        return home;
    }
}
