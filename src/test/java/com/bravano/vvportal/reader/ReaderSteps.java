package com.bravano.vvportal.reader;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.Screen;

import com.bravano.vvportal.viewer.course.LessonAudioPlayService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** Steps a user takes from the store to a reader (shared by the tests of this package). */
final class ReaderSteps {
    private ReaderSteps() {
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
        Screen.online(true); // on Wi-Fi (Robolectric's default is mobile data, where the app asks before downloading)
        return home;
    }

    /** From the home screen: taps each name in turn (a book, then maybe a related book), then the detail page's button. */
    static Activity open(Activity home, int buttonId, String... names) {
        Activity load = Screen.openBook(home, buttonId, names);
        Intent next = Screen.nextStarted(load, null, 15000);
        if (next.getComponent().getClassName().endsWith("ContentAudioActivity")) {
            audioService = bindableAudioService();
        }
        return AppHarness.launch(next);
    }
}
