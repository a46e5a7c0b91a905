package com.bravano.vvportal;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;

import com.bravano.vvportal.activity.WelcomeActivity;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.DownloadThread;
import com.bravano.vvportal.worker.MultiMediaPrefsWorker;
import com.bravano.vvportal.worker.PrefsWorker;
import com.bravano.vvportal.worker.uiworker.EpubPrefsWorker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.MockServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a phone would, under Robolectric: the replacement server on this machine (ports 80/443, the
 * build's hosts file and trust store point the app's host names at it), storage mounted, the permissions a user
 * grants, then the launcher activity and the app's own start-up flow.
 */
public final class AppHarness {
    /**
     * There is one server per JVM, shared by all tests and started lazily by server().
     */
    private static MockServer server;
    /**
     * This is written by whichever thread the app calls System.exit on and read by the test thread
     * in waitFor, hence volatile.
     */
    private static volatile String exitCall;
    /**
     * This is the default crash handler from before the first app of this JVM. It is put back
     * whenever an app's process ends.
     */
    private static Thread.UncaughtExceptionHandler jvmCrashHandler;
    /**
     * These are activities created and not yet destroyed, whose windows endProcess tears down.
     */
    private static final List<Activity> activities = new ArrayList<>();
    /**
     * This is the app the ActivityTracker is registered on, so that the tracker is registered only
     * once per app.
     */
    private static Application tracked;

    private AppHarness() {
    }

    /** The build's folder (target/ unless -Dbuild.dir gives another). */
    public static File buildDir() {
        // A relative path is resolved against the working directory.
        return new File(System.getProperty("build.dir", "target"));
    }

    /** The replacement server, started once per run. */
    public static synchronized MockServer server() {
        if (server == null) {
            try {
                server = MockServer.start(new File(buildDir(), "server-data"), 80, 443, buildDir() + "/server.p12");
            } catch (Exception e) {
                throw new AssertionError("replacement server did not start: " + e, e);
            }
        }
        return server;
    }

    /** After a test's server().stop(): the server listens again on the ports and certificate it started with. */
    public static void listenAgain() throws Exception {
        // Calling server() first starts the server if no test has started it yet.
        server().listen(80, 443, buildDir() + "/server.p12");
    }

    /**
     * A phone on Wi-Fi with storage mounted and the permissions granted; the app's System.exit becomes a failure.
     * MyApplication is created here, after the storage is mounted (robolectric.properties: lazyApplication=ON).
     */
    public static Application device() {
        return device(Environment.MEDIA_MOUNTED);
    }

    public static Application device(String storageState) {
        // Order matters here: the server and the exit trap come before the app exists. A stale
        // exitCall from an earlier test is then dropped.
        server();
        trapExit();
        exitCall = null;
        // With lazyApplication, this test's app does not exist yet, so the earlier test's app must
        // end before this one is made.
        if (RuntimeEnvironment.application == null) {
            newProcess(); // this test's app is not made yet
        } else if (tracked != null && tracked != RuntimeEnvironment.application) {
            fail("this test made its app before AppHarness.device(), so the earlier test's process did not end");
        }
        // This is set before getApplication creates MyApplication, so the app's start-up sees this
        // storage state.
        ShadowEnvironment.setExternalStorageState(storageState);
        Application app = RuntimeEnvironment.getApplication();
        // Registering again on the same app would add every activity twice.
        if (tracked != app) {
            tracked = app;
            app.registerActivityLifecycleCallbacks(new ActivityTracker());
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA);
        Screen.online(true); // Robolectric's default is mobile data, where the app asks before it downloads
        return app;
    }

    /** The app's singletons of this JVM's earlier tests, which a new process would not have. */
    private static final String[] SINGLETONS = {"database.dao.BookshelfDAO", "database.dao.StatisticDAO",
            "database.dao.PayDAO", "database.dao.ViewerDAO", "database.dao.UserTokenDAO", "database.dao.BookStoreAndSetDAO",
            "database.tool.DatabaseConnectionTool", "database.tool.ViewerDatabase", "database.tool.StatisticDatabase",
            "database.tool.BookshelfDatabase", "viewer.pdf.mediacontroll.model.MediaPlayerModel",
            "viewer.pdf.mediacontroll.controller.MediaManager", "viewer.epub.parserepub.EpubParserManager",
            "worker.uiworker.RecommendWorker", "worker.uiworker.BookViewerWorker", "logs.CrashHandler",
            "download.api.DownloadRequestManager", "download.api.DownloadRequestModel", "download.DownloadManager"};

    /**
     * Each test is a new process of the app: the earlier test's app stops its requests and threads, its singletons
     * and local receivers go, and the prefs the workers bound at class load follow the app of the moment.
     */
    @SuppressWarnings("deprecation")
    private static void newProcess() {
        MyApplication old = MyApplication.instance;
        // For the first app of the JVM there is no earlier process to end. The only job is to
        // remember the untouched crash handler.
        if (old == null) {
            jvmCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
            return;
        }
        endProcess();
    }

    /** Ends the process of the app of the moment: what it still does afterwards reaches nothing. */
    public static void endProcess() {
        MyApplication old = MyApplication.instance;
        // The handler is restored first so that the old app's handler does not outlive its
        // process.
        Thread.setDefaultUncaughtExceptionHandler(jvmCrashHandler);
        // the earlier test's windows are still attached here and would be laid out again with the new app
        for (Activity activity : activities) {
            ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
            if (root != null) {
                try {
                    // its scheduled traversal belongs to the earlier test's message queue, which is gone
                    Field scheduled = ViewRootImpl.class.getDeclaredField("mTraversalScheduled");
                    scheduled.setAccessible(true);
                    scheduled.set(root, false);
                    // die(true) tears the root down at once instead of posting a message.
                    Method die = ViewRootImpl.class.getDeclaredMethod("die", boolean.class);
                    die.setAccessible(true);
                    die.invoke(root, true);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        activities.clear();
        old.mRequestQueue.cancelAll(request -> true); // a cancelled request's answer is not delivered
        old.mRequestQueue.stop();
        // This interrupts the app's tasks and gives them up to 5 s to finish before the singletons
        // are cleared.
        old.executorService.shutdownNow();
        try {
            old.executorService.awaitTermination(5, TimeUnit.SECONDS);
            Field thread = DownloadManager.class.getDeclaredField("downloadThread"); // its download thread stops
            thread.setAccessible(true);
            DownloadThread t = (DownloadThread) thread.get(DownloadManager.getInstance());
            if (t != null) {
                // The download thread is stopped and joined for up to 5 s, also before the
                // singletons go.
                t.stopDownload();
                t.join(5000);
            }
            // Each named class must have a static field called instance, or this throws and the
            // test fails.
            for (String name : SINGLETONS) {
                setStatic(Class.forName("com.bravano.vvportal." + name), "instance", null);
            }
            dropReceivers();
            // These proxies read the current app's prefs file of the same name on every call.
            setStatic(PrefsWorker.class, "prefs", livePrefs("com.bravano.vvportal"));
            setStatic(MultiMediaPrefsWorker.class, "prefs", livePrefs("com.bravano.vvportal.multimedia"));
            setStatic(EpubPrefsWorker.class, "prefs", livePrefs("epubSetting"));
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The local receivers of the app's screens so far, which a new process would not have. */
    public static void dropReceivers() {
        try {
            Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
            lbm.setAccessible(true);
            Object oldBroadcasts = lbm.get(null);
            // The maps are emptied as well as dropped, because the old app's code may still hold
            // this instance.
            if (oldBroadcasts != null) { // what the old app still sends reaches none of its receivers
                for (String map : new String[]{"mReceivers", "mActions"}) {
                    Field f = LocalBroadcastManager.class.getDeclaredField(map);
                    f.setAccessible(true);
                    ((java.util.Map<?, ?>) f.get(oldBroadcasts)).clear();
                }
                Field pending = LocalBroadcastManager.class.getDeclaredField("mPendingBroadcasts");
                pending.setAccessible(true);
                ((List<?>) pending.get(oldBroadcasts)).clear();
            }
            // The next getInstance then builds a fresh manager for the new app.
            lbm.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> c, String field, Object value) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static SharedPreferences livePrefs(String name) {
        // MyApplication.instance must be set whenever a method is called on the proxy.
        return (SharedPreferences) Proxy.newProxyInstance(SharedPreferences.class.getClassLoader(),
                new Class<?>[]{SharedPreferences.class}, (proxy, method, args) -> {
                    try {
                        return method.invoke(MyApplication.instance.getSharedPreferences(name, Context.MODE_PRIVATE), args);
                    } catch (InvocationTargetException e) {
                        // The exception is unwrapped so callers see what the real prefs threw.
                        throw e.getCause();
                    }
                });
    }

    /** Launches WelcomeActivity and lets the start-up flow run until it starts the app's home activity. */
    public static Activity startApp() {
        device();
        return launcher();
    }

    /** The launcher's tap: WelcomeActivity and the app's start-up flow, to the home activity it opens (resumed). */
    public static Activity launcher() {
        // setup() runs create, start and resume.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        final Intent[] next = new Intent[1];
        waitFor("the start-up flow to open the home screen", () -> {
            // Each call takes the next started intent off the queue, so any intent is seen only
            // once.
            next[0] = shadowOf(welcome).getNextStartedActivity();
            return next[0] != null;
        }, 30000);
        return launch(next[0]);
    }

    /** Starts the activity an intent names, as the system would, and returns it resumed. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            // The intent must name a component, since the class is loaded from that name.
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity a = Robolectric.buildActivity(c, intent).setup().get();
            // This runs what the activity posted during setup.
            idle();
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper and waits for the app's threads until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The exit check comes before the timeout, so an app exit is reported as an exit. It
            // is cleared so the next wait does not report it again.
            if (exitCall != null) {
                String call = exitCall;
                exitCall = null;
                fail(call + " while waiting for " + what);
            }
            // The timeout uses wall-clock time. Each round moves the looper's clock 50 ms but
            // sleeps only 20 ms, so app timers run up to 2.5 times faster than real time.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The sleep gives the app's threads and the server real time to run.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        // This runs only what is due now, and the looper's clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An invisible or gone view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out. Subclasses such as Button and EditText count.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Lays the activity out at the display's size and writes what it shows to a PNG. */
    public static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        // The view is measured and laid out explicitly, since the window may not have been laid
        // out at the display's size.
        root.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, display.widthPixels, display.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // png must have a parent folder.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG ignores the quality value.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
            activities.add(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }
    }

    /** The app quits with System.exit after an error; here that ends the test with a message instead of the JVM. */
    @SuppressWarnings("removal")
    private static void trapExit() {
        // The trap is installed only once per JVM.
        if (System.getSecurityManager() instanceof ExitTrap) {
            return;
        }
        // This needs a JVM that still allows setting a security manager at run time.
        System.setSecurityManager(new ExitTrap());
    }

    @SuppressWarnings("removal")
    private static final class ExitTrap extends SecurityManager {
        /**
         * All other permissions are allowed, so only exits are checked.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // The first frame in the app's package decides. The AppHarness prefix also passes over
            // this class's own checkExit frame. Exits from other code go ahead.
            for (StackTraceElement e : new Throwable().getStackTrace()) {
                if (e.getClassName().startsWith("com.bravano.vvportal.") && !e.getClassName().startsWith(AppHarness.class.getName())) {
                    // The call is recorded before the throw, which stops the exit in the app's
                    // thread. waitFor then fails the test with this message.
                    exitCall = "the app called System.exit(" + status + ") from " + e;
                    throw new SecurityException(exitCall);
                }
            }
        }
    }
}
