package com.bravano.vvportal.store;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.AppHarness;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Predicate;

/** Finding, tapping and dragging the store's own views, and counting the replacement server's calls. */
final class StoreUi {
    private static final StringBuffer serverLog = new StringBuffer();

    private StoreUi() {
    }

    /** The server logs each call as "[server] NAME user=..." to System.out; from now on a copy is kept. */
    static synchronized void recordServerCalls() {
        if (System.out instanceof Tee) return;
        System.setOut(new Tee(System.out));
    }

    /** How many calls of an API the server has answered since recordServerCalls. */
    static int calls(String api) {
        String log = serverLog.toString(), key = "[server] " + api + " ";
        int n = 0;
        for (int i = log.indexOf(key); i >= 0; i = log.indexOf(key, i + 1)) n++;
        return n;
    }

    static View find(View root, Predicate<View> p) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (p.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), p);
                if (v != null) return v;
            }
        }
        return null;
    }

    static TextView text(View root, String text) {
        return (TextView) find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    static boolean shows(View root, String text) {
        return AppHarness.texts(root).contains(text);
    }

    static void waitShows(View root, String... texts) {
        try {
            AppHarness.waitFor(java.util.Arrays.toString(texts) + " to show", () -> AppHarness.texts(root).containsAll(java.util.Arrays.asList(texts)), 20000);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; shown: " + AppHarness.texts(root));
        }
    }

    /** Scrolls a list row by row, as a user would, until the text shows. */
    static void scrollTo(android.support.v7.widget.RecyclerView rv, String text) {
        for (int p = 0; p < rv.getAdapter().getItemCount() && !shows(rv, text); p++) {
            rv.scrollToPosition(p);
            settle(300);
        }
        waitShows(rv, new String[]{text});
    }

    /** Waits for a text to show, then taps it (or the nearest clickable view holding it). */
    static void tap(View root, String text) {
        waitShows(root, new String[]{text});
        View v = text(root, text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        tap(v);
    }

    /** Taps a view after the app's tap throttle (R.integer.clickable_time) has passed. */
    static void tap(View v) {
        sleep(600);
        v.performClick();
        AppHarness.idle();
    }

    /** A finger drag on the view from y0 to y1 (view coordinates) down its middle, in small steps. */
    static void drag(View v, float y0, float y1) {
        swipe(v, v.getWidth() / 2f, y0, v.getWidth() / 2f, y1);
    }

    static void swipe(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        send(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            send(v, MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        send(v, MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        AppHarness.idle();
    }

    private static void send(View v, MotionEvent e) {
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Switches the phone's network off or on again. */
    static void online(boolean on) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(on ? info : null);
    }

    /** Runs the app for a while (looper and threads). */
    static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        AppHarness.waitFor("time to pass", () -> System.currentTimeMillis() >= end, ms + 10000);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static final class Tee extends PrintStream {
        Tee(PrintStream out) {
            super(out, true);
        }

        @Override
        public void println(String s) {
            if (s != null && s.startsWith("[server] ")) serverLog.append(s).append('\n');
            super.println(s);
        }
    }
}
