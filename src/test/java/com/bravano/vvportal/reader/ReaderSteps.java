package com.bravano.vvportal.reader;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;

import static org.robolectric.Shadows.shadowOf;

/** Steps a user takes from the store to a reader (shared by the tests of this package). */
final class ReaderSteps {
    private ReaderSteps() {
    }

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

    /** Home → the book's detail page → its read (or trial) button → loading screen → the reader the app opens. */
    static Activity openFromStore(String bookName, int buttonId) {
        Activity home = AppHarness.startApp();
        tapText(home, bookName);
        View root = home.getWindow().getDecorView();
        AppHarness.waitFor("the detail page's button", () -> root.findViewById(buttonId) != null && root.findViewById(buttonId).isShown(), 20000);
        tap(root.findViewById(buttonId));
        Activity load = AppHarness.launch(shadowOf(home).getNextStartedActivity());
        Intent[] next = new Intent[1];
        AppHarness.waitFor("the loading screen to open the book", () -> (next[0] = shadowOf(load).getNextStartedActivity()) != null, 30000);
        return AppHarness.launch(next[0]);
    }
}
