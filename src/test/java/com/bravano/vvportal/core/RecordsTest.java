/*
 * Drives the app through its statistics and crash-log paths and checks what reaches the upload
 * hosts. The statistics test counts one event for each statistic-service start that
 * runStatisticService runs. It adds views of book 102 until the first upload appears, then unzips
 * the upload and checks its rows. The crash test throws on a fresh thread and checks the log file.
 * It then reinstalls the crash handler as a new process would and waits for the log upload.
 */
package com.bravano.vvportal.core;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.StatisticDAO;
import com.bravano.vvportal.logs.CrashHandler;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.FileTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What the app records about itself and sends home: usage statistics and crash logs. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /**
     * Each test gets a fresh device and ends its process afterwards, so tokens, queued services
     * and uploads do not carry into the next test.
     */
    @Before
    public void setUp() {
        AppHarness.device();
    }

    @After
    public void tearDown() {
        AppHarness.endProcess();
    }

    @Test
    public void statisticsAreStoredAndSentZippedAtTheNinetyNinthEvent() throws Exception {
        Activity home = AppHarness.startApp();
        View root = home.getWindow().getDecorView();
        Screen.tap(root, "The Garden Walk"); // the book's detail page counts a view of book 101
        Screen.waitShows(root, "Ann Lee");
        // The count is how many statistic-service starts were run; a first start adds none of its
        // own, so the single one is the detail view.
        int events = Core.runStatisticService();
        assertEquals("a first start counts no wake-up, the detail view one event", 1, events);
        assertEquals(1, StatisticDAO.getInstance().getBrowseDetail().size());
        // Each pass adds one view and runs its service; the assert stops the loop with a failure
        // once 99 events have gone by without an upload.
        while (Core.uploads("stat.portal.example").isEmpty()) {
            assertTrue("nothing sent after " + events + " events", events < 99);
            StatisticWorker.viewDetail(102, 1, 1);
            events += Core.runStatisticService();
        }
        // Starting from the detail view's 1, the 98 added views of book 102 bring the count to 99
        // when the upload first appears.
        assertEquals("the batch goes out with the 99th event", 99, events);
        String sent = Core.unzipUploaded(Core.uploads("stat.portal.example"));
        assertTrue(sent, sent.contains("viewDetail_and") && sent.contains("\"TI\":101") && sent.contains("\"TI\":102"));
        // every row carries the session the store's start opened
        assertTrue(sent, sent.contains("\"OI\":\"" + MyApplication.instance.appInfo.appToken + "_"));
        assertTrue("sent rows leave the database", StatisticDAO.getInstance().getBrowseDetail().isEmpty());
    }

    @Test
    public void aCrashIsLoggedAndItsLogSentAtTheNextStart() throws Exception {
        AppHarness.startApp();
        // Thrown on its own thread, the exception reaches the default uncaught-exception handler
        // rather than failing the test itself.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("w1 test crash");
        });
        t.start();
        t.join();
        File[] logs = FileTool.getErrorLogDir().listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().endsWith(".slog"));
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8).contains("w1 test crash"));

        nextProcessInstallsItsCrashHandler();
        // At least two files are awaited because unzipUploaded needs each zip together with its
        // .pwd file holding the password.
        AppHarness.waitFor("the crash log upload", () -> Core.uploads("log.portal.example").size() >= 2, 20000);
        String sent = Core.unzipUploaded(Core.uploads("log.portal.example"));
        assertTrue(sent, sent.contains("w1 test crash"));
        assertEquals("sent logs are removed", 0, FileTool.getErrorLogDir().listFiles().length);
    }

    /** As MyApplication.onCreate does in a new process (the JVM keeps the first handler of all tests). */
    private static void nextProcessInstallsItsCrashHandler() throws Exception {
        // Reflection reaches the private singleton and the handler it wrapped, because one JVM
        // runs every test and keeps the first handler.
        Field instance = CrashHandler.class.getDeclaredField("instance");
        Field previous = CrashHandler.class.getDeclaredField("defaultHandler");
        instance.setAccessible(true);
        previous.setAccessible(true);
        Object old = instance.get(null);
        // The wrapped handler is restored first, so the new handler wraps the original default
        // handler rather than the earlier crash handler.
        if (old != null) Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) previous.get(old));
        // Clearing the singleton lets getInstanceAndInit set the handler up again, as a new
        // process's start would.
        instance.set(null, null);
        CrashHandler.getInstanceAndInit();
    }
}
