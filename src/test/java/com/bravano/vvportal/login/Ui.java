package com.bravano.vvportal.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPNoWifiActivity;

import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Taps and looks-ups across the activity's window and its shown dialogs, as a user sees them. */
final class Ui {
    private Ui() {
    }

    /** The shown view with this id: in the topmost dialog first, then in the activity. */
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

    /** Waits for the view to show, then taps it after the app's tap throttle has passed. */
    static void tap(Activity a, int id) {
        AppHarness.waitFor("view " + a.getResources().getResourceEntryName(id), () -> find(a, id) != null, 10000);
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        find(a, id).performClick();
        AppHarness.idle();
    }

    static void type(Activity a, int id, String text) {
        AppHarness.waitFor("field " + a.getResources().getResourceEntryName(id), () -> find(a, id) != null, 10000);
        ((EditText) find(a, id)).setText(text);
    }

    /** Waits until a shown TextView anywhere holds this text. */
    static void waitText(Activity a, String text) {
        try {
            AppHarness.waitFor("\"" + text + "\" on screen", () -> allTexts(a).contains(text), 15000);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; the screen shows " + allTexts(a), e);
        }
    }

    static List<String> allTexts(Activity a) {
        List<String> out = new ArrayList<>();
        for (View r : roots(a)) out.addAll(AppHarness.texts(r));
        return out;
    }

    /** The windows a user sees: shown dialogs (of any fragment manager, newest first), then the activity's. */
    static List<View> roots(Activity a) {
        List<View> roots = new ArrayList<>();
        dialogs(((VVPNoWifiActivity) a).fragmentManager, roots);
        roots.add(a.getWindow().getDecorView());
        return roots;
    }

    private static void dialogs(FragmentManager fm, List<View> out) {
        for (Fragment f : fm.getFragments()) {
            Dialog d = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
            if (d != null && d.isShowing()) out.add(0, d.getWindow().getDecorView());
            if (f.isAdded()) dialogs(f.getChildFragmentManager(), out);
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
        AppHarness.waitFor("the personal page", () -> find(home, R.id.rl_personal_header) != null, 10000);
        return home;
    }

    /** From the Personal tab's header to the account/password page of the login dialog. */
    static void openAccountLogin(Activity home) {
        tap(home, R.id.rl_personal_header);
        // With QQ offered, the account tile is the second one.
        tap(home, R.id.btn_third_login_2);
        AppHarness.waitFor("the account login page", () -> find(home, R.id.et_login_account) != null, 10000);
    }

    /**
     * On a code page: asks for a code for the account and returns the one the server sent, once the app has its
     * answer (the button tappable again, or counting down). Under Robolectric the 60 s countdown animation ends at once
     * and moves the clock on 60 s, so later steps must not race it.
     */
    static String getCode(Activity a, String account) {
        type(a, R.id.et_register_account, account);
        String idle = a.getString(R.string.register_get_confirm_code);
        tap(a, R.id.tv_register_get_code);
        AppHarness.waitFor("the code answer", () -> AppHarness.server().lastCode(account) != null
                && (find(a, R.id.tv_register_get_code).isClickable()
                || !idle.equals(((TextView) find(a, R.id.tv_register_get_code)).getText().toString())), 10000);
        return AppHarness.server().lastCode(account);
    }

    /** Fills in and sends the account login page. */
    static void login(Activity home, String account, String pwd) {
        type(home, R.id.et_login_account, account);
        type(home, R.id.et_login_password, pwd);
        tap(home, R.id.btn_login_login);
    }

    /** An account made on another phone and signed out there, then signed in on this app from the Personal tab. */
    static Activity signedIn(String account, String pwd) throws Exception {
        new OtherDevice("phone-b").register(account, pwd).logout();
        Activity home = personal();
        openAccountLogin(home);
        login(home, account, pwd);
        waitToast(home, R.string.login_success);
        return home;
    }
}
