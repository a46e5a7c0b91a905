package com.bravano.vvportal.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.WelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the core-job tests: the server's call log, a second start, the started services. */
final class Core {
    private static final List<String> calls = new ArrayList<>();
    private static boolean teeing;

    private Core() {
    }

    /** From now on, records the API names the server answers (it logs "[server] name user=.. -> status ..."). */
    static synchronized void recordCalls() {
        calls.clear();
        if (teeing) return;
        teeing = true;
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            @Override
            public void write(int b) {
                out.write(b);
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                String s = line.toString();
                line.setLength(0);
                if (s.startsWith("[server] ") && s.contains(" user=")) {
                    synchronized (Core.class) {
                        calls.add(s.substring(9, s.indexOf(" user=")));
                    }
                }
            }
        }, true));
    }

    static synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /**
     * A new process of the same install: the app's memory of its tokens and member is gone (files, database
     * and prefs stay), then the launcher opens the app again. Returns the home activity it routes to.
     */
    static Activity restart() {
        MyApplication app = MyApplication.instance;
        app.appInfo.deviceToken = null;
        app.appInfo.appToken = null;
        app.member = null;
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        final Intent[] next = new Intent[1];
        AppHarness.waitFor("the second start to open the home screen", () -> {
            next[0] = shadowOf(welcome).getNextStartedActivity();
            return next[0] != null;
        }, 30000);
        return AppHarness.launch(next[0]);
    }

    static void waitText(View root, String text) {
        try {
            AppHarness.waitFor("\"" + text + "\" on screen", () -> AppHarness.texts(root).contains(text), 20000);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; shown: " + AppHarness.texts(root));
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Services the app started, in order (the system would run each). */
    static List<Intent> startedServices() {
        List<Intent> out = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) out.add(i);
        return out;
    }
}
