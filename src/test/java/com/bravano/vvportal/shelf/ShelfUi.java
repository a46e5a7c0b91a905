package com.bravano.vvportal.shelf;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;

import java.util.List;
import java.util.function.Predicate;

/** Finding and tapping the app's own views by what they show. */
final class ShelfUi {
    private ShelfUi() {
    }

    /** The first visible view under root that matches, in layout order, or null. */
    static View find(View root, Predicate<View> p) {
        if (root.getVisibility() != View.VISIBLE) return null;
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

    /** Waits for a text to show, then taps it (or the nearest clickable view holding it). */
    static void tap(View root, String text) {
        AppHarness.waitFor("'" + text + "' to show", () -> text(root, text) != null, 20000);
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

    /** Long-presses the list row (the RecyclerView's child) that shows a text. */
    static void longPress(View list, String text) {
        View v = text(list, text);
        while (v.getParent() != list) v = (View) v.getParent();
        sleep(600);
        v.performLongClick();
        AppHarness.idle();
    }

    /** Lets the app run (main looper, its threads, the server) for a while. */
    static void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        AppHarness.waitFor("time to pass", () -> System.currentTimeMillis() >= end, ms + 5000);
    }

    static void waitShows(View root, String text) {
        AppHarness.waitFor("'" + text + "' to show, screen: " + AppHarness.texts(root), () -> shows(root, text), 20000);
    }

    static boolean shows(View root, String text) {
        return AppHarness.texts(root).contains(text);
    }

    /** The window of a dialog fragment the activity shows under a tag, or null. */
    static View dialog(Activity a, String tag) {
        DialogFragment d = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        return d == null || d.getDialog() == null ? null : d.getDialog().getWindow().getDecorView();
    }

    /** The store's bookshelf tab, and what its list shows. */
    static List<String> toShelf(View root) {
        tap(root.findViewById(R.id.tv_store_tab_bs));
        pass(1500);
        return AppHarness.texts(root.findViewById(R.id.rv_book_shelf));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
