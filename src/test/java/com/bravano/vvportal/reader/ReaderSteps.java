package com.bravano.vvportal.reader;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;

import com.bravano.vvportal.viewer.course.LessonAudioPlayService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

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
        tapText(activity.getWindow().getDecorView(), text);
    }

    static void tapText(View root, String text) {
        AppHarness.waitFor("\"" + text + "\" on screen", () -> findText(root, text) != null, 20000);
        View v = findText(root, text);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        tap(v);
    }

    /** The button on the shown detail page of the named book (detail pages opened earlier stay underneath). */
    static View detailButton(View root, int id, String name) {
        View button = shown(root, id);
        if (button == null) {
            return null;
        }
        for (View v = button; v.getParent() instanceof View; v = (View) v.getParent()) {
            TextView title = (TextView) v.findViewById(R.id.tv_book_detail_book_name);
            if (title != null) {
                return name.contentEquals(title.getText()) ? button : (v.getParent() instanceof ViewGroup
                        ? detailButtonAfter((ViewGroup) v.getParent(), v, id, name) : null);
            }
        }
        return null;
    }

    private static View detailButtonAfter(ViewGroup parent, View skip, int id, String name) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View c = parent.getChildAt(i);
            if (c != skip) {
                View b = detailButton(c, id, name);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** The topmost shown view with this id (a screen may hold several, e.g. detail pages stacked). */
    static View shown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = ((ViewGroup) root).getChildCount() - 1; i >= 0; i--) {
                View v = shown(((ViewGroup) root).getChildAt(i), id);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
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

    /** The phone is on Wi-Fi (Robolectric's default is mobile data, where the app asks before downloading). */
    static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * What the system does for bindService(BIND_AUTO_CREATE): the lesson audio service is created and its binder is
     * handed to whoever binds (Robolectric hands a null binder otherwise). Media files play through ShadowMediaPlayer
     * as 4-second clips.
     */
    static LessonAudioPlayService audioService;

    static LessonAudioPlayService bindableAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        LessonAudioPlayService service = Robolectric.buildService(LessonAudioPlayService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LessonAudioPlayService.class), service.onBind(null));
        return service;
    }

    /** Home → the book's detail page → its read (or trial) button → loading screen → the reader the app opens. */
    static Activity openFromStore(int buttonId, String... names) {
        return open(start(), buttonId, names);
    }

    /**
     * The app started to its home screen, on Wi-Fi. Support-v4's LocalBroadcastManager is a static singleton that
     * outlives a Robolectric test, with the receivers of the earlier tests' activities (never destroyed) still in
     * it; it is dropped first, so each test's app starts as on a fresh process.
     */
    static Activity start() {
        try {
            Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Activity home = AppHarness.startApp();
        onWifi();
        return home;
    }

    /** From the home screen: taps each name in turn (a book, then maybe a related book), then the detail page's button. */
    static Activity open(Activity home, int buttonId, String... names) {
        for (String name : names) {
            tapText(home, name);
        }
        String name = names[names.length - 1];
        View root = home.getWindow().getDecorView();
        try {
            AppHarness.waitFor("the detail page's button", () -> detailButton(root, buttonId, name) != null, 20000);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; shown: " + AppHarness.texts(root));
        }
        tap(detailButton(root, buttonId, name));
        Intent li = shadowOf(home).getNextStartedActivity();
        Activity load = AppHarness.launch(li);
        Intent[] next = new Intent[1];
        AppHarness.waitFor("the loading screen to open the book", () -> (next[0] = shadowOf(load).getNextStartedActivity()) != null, 15000);
        if (next[0].getComponent().getClassName().endsWith("ContentAudioActivity")) {
            audioService = bindableAudioService();
        }
        return AppHarness.launch(next[0]);
    }
}
