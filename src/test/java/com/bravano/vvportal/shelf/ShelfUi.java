package com.bravano.vvportal.shelf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.AppHarness;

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
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        v.performClick();
        AppHarness.idle();
    }

    static boolean shows(View root, String text) {
        return AppHarness.texts(root).contains(text);
    }
}
