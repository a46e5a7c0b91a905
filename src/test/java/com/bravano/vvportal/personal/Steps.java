package com.bravano.vvportal.personal;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** A user's steps on the store's Personal tab: finds shown views (dialogs first), taps, types, waits. */
final class Steps {
    private Steps() {
    }

    private static List<View> roots(Activity a) {
        List<View> roots = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) roots.add(0, d.getWindow().getDecorView());
        }
        roots.add(a.getWindow().getDecorView());
        return roots;
    }

    /** The shown view with this id: in the topmost dialog first, then the topmost page of the activity. */
    static View find(Activity a, int id) {
        for (View r : roots(a)) {
            View v = shown(r, id);
            if (v != null) return v;
        }
        return null;
    }

    private static View shown(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View hit = shown(g.getChildAt(i), id);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    static View await(Activity a, int id) {
        AppHarness.waitFor("view " + a.getResources().getResourceEntryName(id), () -> find(a, id) != null, 15000);
        return find(a, id);
    }

    /** Waits for the view, then taps it once the app's tap throttle has passed. */
    static void tap(Activity a, int id) {
        await(a, id);
        pause(600);
        find(a, id).performClick();
        AppHarness.idle();
    }

    /** The Back key, after the tap throttle; the pop it posts runs before the next step. */
    static void back(Activity a) {
        pause(600);
        a.onBackPressed();
        AppHarness.idle();
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the first clickable view holding the shown text (a list row, a tile). */
    static void tapText(Activity a, String text) {
        waitText(a, text);
        pause(600);
        for (View r : roots(a)) {
            View v = withText(r, text);
            if (v != null) {
                while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
                v.performClick();
                AppHarness.idle();
                return;
            }
        }
    }

    static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View hit = withText(g.getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** A finger pulling the list down past its header and letting go. */
    static void pull(View list) {
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 800; y += 50) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 100, 800, 0));
        AppHarness.idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) await(a, id)).setText(text);
    }

    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        for (View r : roots(a)) out.addAll(AppHarness.texts(r));
        return out;
    }

    static void waitText(Activity a, String text) {
        try {
            AppHarness.waitFor("\"" + text + "\" on screen", () -> texts(a).contains(text), 15000);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; the screen shows " + texts(a), e);
        }
    }

    /** Waits until the view shows the text; on time-out says what it shows. */
    static void waitShows(Activity a, int id, String text) {
        try {
            AppHarness.waitFor("\"" + text + "\" in " + a.getResources().getResourceEntryName(id),
                    () -> text.equals(((android.widget.TextView) await(a, id)).getText().toString()), 15000);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; it shows \"" + ((android.widget.TextView) find(a, id)).getText() + "\"", e);
        }
    }

    static void waitToast(Activity a, int res) {
        String s = a.getString(res);
        AppHarness.waitFor("toast \"" + s + "\"", () -> s.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    /** The store home on the Personal tab. */
    static Activity personal() {
        Activity home = AppHarness.startApp();
        tap(home, R.id.tv_store_tab_personal);
        await(home, R.id.rl_personal_header);
        return home;
    }

    /** The Personal tab with a member registered through the app's own flow (code from the server's mail). */
    static Activity member(String account) {
        Activity home = personal();
        tap(home, R.id.rl_personal_header);
        tap(home, R.id.btn_third_login_2); // the account tile (QQ is the first)
        tap(home, R.id.btn_login_register);
        type(home, R.id.et_register_account, account);
        tap(home, R.id.tv_register_get_code);
        // The tap disables the button; the app's answer runs the countdown (Robolectric plays it to its end at once).
        AppHarness.waitFor("the code's answer", () -> AppHarness.server().lastCode(account) != null
                && find(home, R.id.tv_register_get_code).isClickable(), 10000);
        type(home, R.id.et_register_code, AppHarness.server().lastCode(account));
        tap(home, R.id.btn_register_register);
        type(home, R.id.et_register_password, "secret1");
        type(home, R.id.et_register_confirm_password, "secret1");
        tap(home, R.id.btn_register_register_two);
        waitToast(home, R.string.login_success);
        AppHarness.waitFor("the login dialog to close", () -> find(home, R.id.et_register_password) == null
                && MyApplication.instance.member.type == 1, 10000);
        return home;
    }
}
