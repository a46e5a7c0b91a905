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

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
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
        AppHarness.waitFor("\"" + text + "\" on screen", () -> texts(a).contains(text), 15000);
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
        AppHarness.waitFor("a code sent", () -> AppHarness.server().lastCode(account) != null, 10000);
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
