package com.bravano.vvportal.pdf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.AppHarness;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Steps a user takes to reach a PDF book (shared by the tests of this package). */
final class PdfSteps {
    private PdfSteps() {
    }

    /** The first visible view under root whose text is the given one. */
    static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Taps the shown text (its nearest clickable view), after the app's tap throttle. */
    static void tapText(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        AppHarness.waitFor("\"" + text + "\" on screen", () -> findText(root, text) != null, 20000);
        View v = findText(root, text);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        tap(v);
    }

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
