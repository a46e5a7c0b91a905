package com.bravano.vvportal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on the app's screens, shared by the job tests: finding views, tapping, typing, waiting. */
public final class Screen {
    /**
     * Access is guarded by Screen.class, because the tee's writing thread adds to this list.
     */
    private static final List<String> calls = new ArrayList<>();
    /**
     * The tee is installed once per JVM, and later calls only clear the list.
     */
    private static boolean teeing;

    private Screen() {
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the app run (main looper, its threads, the server) for a while. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The timeout is set 10 s past the wait, so only an app exit ends it early.
        AppHarness.waitFor("time to pass", () -> System.currentTimeMillis() >= end, ms + 10000);
    }

    /** Taps a view after the app's tap throttle (R.integer.clickable_time, 500 ms) has passed. */
    public static void tap(View v) {
        // 600 ms keeps a margin over the 500 ms throttle.
        sleep(600);
        v.performClick();
        AppHarness.idle();
    }

    // ---- a view tree, in layout order

    /** The first visible view under root that matches, in layout order, or null. */
    public static View find(View root, Predicate<View> p) {
        // The search is pre-order: the root is tested before its children.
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

    /** The first visible TextView under root showing exactly this text, or null. */
    public static TextView text(View root, String text) {
        // This is an exact match: contentEquals compares the characters and ignores spans.
        return (TextView) find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The view itself, or the nearest one holding it that takes taps. */
    public static View clickable(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        // With no clickable ancestor, this returns the topmost view.
        return v;
    }

    /** Waits for a text to show, then taps it (or the nearest clickable view holding it). */
    public static void tap(View root, String text) {
        waitShows(root, text);
        // waitShows and text use the same visibility rule, so text finds the view here.
        tap(clickable(text(root, text)));
    }

    public static boolean shows(View root, String text) {
        return AppHarness.texts(root).contains(text);
    }

    /** Waits until all the texts show under root; on time-out says what shows. */
    public static void waitShows(View root, String... texts) {
        try {
            AppHarness.waitFor(Arrays.toString(texts) + " to show", () -> AppHarness.texts(root).containsAll(Arrays.asList(texts)), 20000);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; shown: " + AppHarness.texts(root));
        }
    }

    /** The topmost shown view with this id under v (a screen may hold several, e.g. pages stacked), or null. */
    public static View shown(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are scanned last to first, so the child drawn on top wins.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View hit = shown(g.getChildAt(i), id);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Switches the phone's network off, or on again over Wi-Fi (Robolectric's default is mobile data). */
    public static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    // ---- the activity and its shown dialogs

    /** The windows a user sees: shown dialogs (newest first), then the activity's. */
    public static List<View> roots(Activity a) {
        List<View> roots = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Each dialog is inserted at the front, so the newest shown dialog comes first.
            // Dismissed dialogs are skipped.
            if (d.isShowing()) roots.add(0, d.getWindow().getDecorView());
        }
        roots.add(a.getWindow().getDecorView());
        return roots;
    }

    /** The shown view with this id: in the topmost dialog first, then the topmost page of the activity. */
    public static View find(Activity a, int id) {
        for (View r : roots(a)) {
            View v = shown(r, id);
            if (v != null) return v;
        }
        return null;
    }

    public static View await(Activity a, int id) {
        AppHarness.waitFor("view " + a.getResources().getResourceEntryName(id), () -> find(a, id) != null, 15000);
        return find(a, id);
    }

    /** Waits for the view, then taps it once the app's tap throttle has passed. */
    public static void tap(Activity a, int id) {
        await(a, id);
        sleep(600);
        // The view is looked up again after the pause, in case it was replaced meanwhile.
        find(a, id).performClick();
        AppHarness.idle();
    }

    /**
     * setText runs the field's TextWatchers. Focus and the keyboard are not involved.
     */
    public static void type(Activity a, int id, String text) {
        ((EditText) await(a, id)).setText(text);
    }

    public static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        for (View r : roots(a)) out.addAll(AppHarness.texts(r));
        return out;
    }

    /** Waits until a shown TextView of the activity or its dialogs holds this text. */
    public static void waitText(Activity a, String text) {
        try {
            AppHarness.waitFor("\"" + text + "\" on screen", () -> texts(a).contains(text), 15000);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; the screen shows " + texts(a), e);
        }
    }

    public static void waitToast(Activity a, int res) {
        String s = a.getString(res);
        // Only the latest toast is compared, so a toast replaced by a newer one before a check is
        // missed.
        AppHarness.waitFor("toast \"" + s + "\"", () -> s.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    /** The next activity started from an activity, of the given class (others are passed over) or of any if c is null. */
    public static Intent nextStarted(Activity from, Class<?> c, long timeoutMs) {
        Intent[] found = new Intent[1];
        AppHarness.waitFor("the start of " + (c == null ? "an activity" : c.getSimpleName()), () -> {
            // Each intent is taken off the queue. Those of other classes are dropped for good, and
            // ones without a component never match a class.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (c == null || i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        return found[0];
    }

    // ---- the server's calls

    /** From now on, records the API names the server answers (it logs "[server] name user=.. -> status ..."). */
    public static synchronized void recordServerCalls() {
        // The list is cleared first, so each call starts a fresh record even when the tee already
        // exists.
        calls.clear();
        if (teeing) return;
        teeing = true;
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            @Override
            public void write(int b) {
                // Every byte still reaches the real output.
                out.write(b);
                if (b != '\n') {
                    // Bytes become chars one by one, which is enough for the ASCII prefix parsed
                    // here.
                    line.append((char) b);
                    return;
                }
                String s = line.toString();
                line.setLength(0);
                if (s.startsWith("[server] ") && s.contains(" user=")) {
                    synchronized (Screen.class) {
                        // This skips "[server] " (9 characters). For example, "[server] login
                        // user=a -> status 200" gives "login".
                        calls.add(s.substring(9, s.indexOf(" user=")));
                    }
                }
            }
        }, true));
    }

    /** The API calls the server answered since recordServerCalls, in order. */
    public static synchronized List<String> calls() {
        // This returns a copy, so the caller can keep it while recording goes on.
        return new ArrayList<>(calls);
    }

    public static synchronized int calls(String api) {
        return Collections.frequency(calls, api);
    }

    // ---- steps through the app's own screens

    /** The store home on the Personal tab. */
    public static Activity personal() {
        Activity home = AppHarness.startApp();
        tap(home, R.id.tv_store_tab_personal);
        await(home, R.id.rl_personal_header);
        return home;
    }

    /** From the Personal tab's header to the account/password page of the login dialog. */
    public static void openAccountLogin(Activity home) {
        tap(home, R.id.rl_personal_header);
        tap(home, R.id.btn_third_login_2); // with QQ offered, the account tile is the second one
        await(home, R.id.et_login_account);
    }

    /**
     * On a code page: asks for a code for the account and returns the one the server sent, once the app has its
     * answer. The tap disables the button; the answer runs the 60 s countdown, which Robolectric plays to its end at
     * once (moving the clock on 60 s), so the button is tappable again before the next step.
     */
    public static String getCode(Activity a, String account) {
        type(a, R.id.et_register_account, account);
        tap(a, R.id.tv_register_get_code);
        // This waits for both the code and the button's return, so the next tap does not land on a
        // disabled button.
        AppHarness.waitFor("the code's answer", () -> AppHarness.server().lastCode(account) != null
                && find(a, R.id.tv_register_get_code).isClickable(), 10000);
        return AppHarness.server().lastCode(account);
    }

    /** From the Personal tab: registers the account through the login dialog with the mailed code, until signed in. */
    public static void register(Activity home, String account, String pwd) {
        openAccountLogin(home);
        tap(home, R.id.btn_login_register);
        // The code typed is the one the server actually sent for this account.
        type(home, R.id.et_register_code, getCode(home, account));
        tap(home, R.id.btn_register_register);
        type(home, R.id.et_register_password, pwd);
        type(home, R.id.et_register_confirm_password, pwd);
        tap(home, R.id.btn_register_register_two);
        // Success shows as a toast, matched against the string resource.
        waitToast(home, R.string.login_success);
    }

    /**
     * From the home screen: taps each name in turn (a book, then maybe a related book; none on a detail page shown
     * already), then the given button of the shown detail page of the last one; returns the loading screen it starts.
     */
    public static Activity openBook(Activity home, int buttonId, String... names) {
        View root = home.getWindow().getDecorView();
        // Each name is waited for until shown before it is tapped.
        for (String name : names) tap(root, name);
        // With no names, any shown detail page will do.
        String name = names.length == 0 ? null : names[names.length - 1];
        try {
            AppHarness.waitFor("the detail page's button", () -> detailButton(root, buttonId, name) != null, 20000);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; shown: " + AppHarness.texts(root));
        }
        tap(detailButton(root, buttonId, name));
        // The loading screen must start within 5 s of the tap.
        return AppHarness.launch(nextStarted(home, ViewerLoadingActivity.class, 5000));
    }

    /** openBook, then the reader of this class that the loading screen opens. */
    public static <T extends Activity> T read(Class<T> c, Activity home, int buttonId, String... names) {
        return reader(c, openBook(home, buttonId, names));
    }

    /**
     * The reader of this class that a loading screen opens. The loading screen, which finishes itself then, ends as the
     * system would end it (Robolectric keeps it, and its receivers would answer the next book's open).
     */
    public static <T extends Activity> T reader(Class<T> c, Activity loading) {
        T reader = c.cast(AppHarness.launch(nextStarted(loading, c, 30000)));
        // The loading screen is paused, then destroyed, in the order the system uses.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(loading);
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(loading);
        return reader;
    }

    /** The starts of activities of this class since the started activities were last taken (takes them all). */
    public static int starts(Class<?> c) {
        int n = 0;
        // This reads the application's queue, so starts from any activity count. Every intent is
        // taken.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            n += c.getName().equals(i.getComponent().getClassName()) ? 1 : 0;
        }
        return n;
    }

    /** The open-book statistics recorded since the started services were last taken (takes them all). */
    public static int bookOpens() {
        int n = 0;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Only intents carrying both extras with the checked values count. All started
            // services are taken.
            n += i.getIntExtra("KEY_FLAG", -1) == 6 && i.getBooleanExtra("KEY_IS_OPEN", false) ? 1 : 0;
        }
        return n;
    }

    /** The button on the shown detail page of the named book, or of any if name is null (detail pages opened earlier stay underneath). */
    private static View detailButton(View root, int id, String name) {
        View button = shown(root, id);
        if (button == null) return null;
        // This climbs to the nearest ancestor holding a book-name title, which is the detail page
        // the button belongs to.
        for (View v = button; v.getParent() instanceof View; v = (View) v.getParent()) {
            TextView title = v.findViewById(R.id.tv_book_detail_book_name);
            if (title != null) {
                if (name == null || name.contentEquals(title.getText())) return button;
                // A page whose parent cannot hold children ends the search.
                if (!(v.getParent() instanceof ViewGroup)) return null;
                ViewGroup parent = (ViewGroup) v.getParent();
                // On the wrong page, its siblings (the other stacked detail pages) are searched
                // for the named one.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View b = parent.getChildAt(i) == v ? null : detailButton(parent.getChildAt(i), id, name);
                    if (b != null) return b;
                }
                return null;
            }
        }
        return null;
    }
}
