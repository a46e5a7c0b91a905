package com.bravano.vvportal.core;

import android.app.Activity;
import android.content.Intent;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.statistic.StatisticIntentService;
import com.bravano.vvportal.statistic.StatisticWorker;

import com.bravano.vvportal.worker.PrefsWorker;

import net.lingala.zip4j.core.ZipFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the core-job tests (and the readers' tests of what they record): a second start, the uploads, the started services. */
public final class Core {
    private Core() {
    }

    /**
     * A new process of the same install: the app's memory of its tokens and member is gone (files, database
     * and prefs stay) and so are the receivers of the earlier screens, then the launcher opens the app again. Returns the home activity it routes to.
     */
    static Activity restart() {
        // Receivers go first, so the earlier screens cannot react to the new launch.
        AppHarness.dropReceivers();
        MyApplication app = MyApplication.instance;
        // Tokens and member are cleared only in memory, so the new start must reload them from the
        // database and prefs as a new process would.
        app.appInfo.deviceToken = null;
        app.appInfo.appToken = null;
        app.member = null;
        return AppHarness.launcher();
    }

    /** The files the app uploaded to this host, as the server stored them. */
    static List<File> uploads(String host) {
        List<File> out = new ArrayList<>();
        // Matches the "/host/" directory in the stored path, so another host with the same prefix
        // is not picked up.
        for (File f : AppHarness.server().uploads()) if (f.getPath().contains("/" + host + "/")) out.add(f);
        return out;
    }

    /** The texts of the password-protected zips uploaded (each with its name.pwd holding the password). */
    static String unzipUploaded(List<File> files) throws Exception {
        StringBuilder out = new StringBuilder();
        for (File zip : files) {
            // Only zips are read. Each zip's password sits beside it under the same base name, for
            // example s1.zip and s1.pwd.
            if (!zip.getName().endsWith(".zip")) continue;
            File pwd = new File(zip.getParentFile(), zip.getName().replace(".zip", ".pwd"));
            ZipFile z = new ZipFile(zip);
            // The trim drops a trailing newline from the password file.
            z.setPassword(new String(Files.readAllBytes(pwd.toPath()), StandardCharsets.UTF_8).trim());
            // A fresh directory for each zip keeps one zip's entries out of another's listing.
            File dir = Files.createTempDirectory("w1zip").toFile();
            z.extractAll(dir.getPath());
            for (File f : dir.listFiles()) {
                out.append(f.getName()).append(": ").append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).append('\n');
            }
        }
        return out.toString();
    }

    /** Runs the statistic service for each event the app started it with, as the system would. */
    static int runStatisticService() {
        int n = 0;
        for (Intent i : startedServices()) {
            // Skipped intents are not counted, so the result is the number of statistic events
            // handled.
            if (!StatisticIntentService.class.getName().equals(i.getComponent().getClassName())) continue; // a reader's media service
            Robolectric.buildIntentService(StatisticIntentService.class, i).create().handleIntent().destroy();
            n++;
        }
        return n;
    }

    /** Stores the events recorded so far, then one more that completes the batch; returns the texts of all statistics sent. */
    public static String sendStatistics() throws Exception {
        runStatisticService();
        // The count goes one short of Const.STATISTIC_INTERVAL_COUNT, so the event below completes
        // the batch. The run above stores the earlier events first, so they go out with it.
        PrefsWorker.putStatisticSendCount(Const.STATISTIC_INTERVAL_COUNT - 1);
        StatisticWorker.viewDetail(102, 1, 1);
        runStatisticService();
        return unzipUploaded(uploads("stat.portal.example"));
    }

    /** Services the app started, in order (the system would run each). */
    static List<Intent> startedServices() {
        List<Intent> out = new ArrayList<>();
        // Each call takes an intent off the queue, so a later call returns only services started
        // since.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) out.add(i);
        return out;
    }
}
