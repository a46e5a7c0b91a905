package com.bravano.vvportal.reader;

import android.app.Application;
import android.content.ComponentName;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.viewer.course.LessonAudioPlayService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** What the system does for the course readers (shared by the tests of this package). */
final class ReaderSteps {
    private ReaderSteps() {
    }

    /**
     * What the system does for bindService(BIND_AUTO_CREATE): the lesson audio service is created and its binder is
     * handed to whoever binds (Robolectric hands a null binder otherwise). Media files play through ShadowMediaPlayer
     * as 4-second clips. The service comes once the loading screen's lesson downloads have ended: created earlier than
     * the system would, its receivers could get a lesson's download before the reader has handed it the course.
     */
    static LessonAudioPlayService bindableAudioService() {
        // The download thread is private and read by reflection. Null means no download was
        // started.
        Thread downloads = ReflectionHelpers.getField(DownloadManager.getInstance(), "downloadThread");
        AppHarness.waitFor("the lesson downloads to end", () -> downloads == null || !downloads.isAlive(), 30000);
        // Runs what the ended downloads posted to the main thread before the service exists.
        AppHarness.idle();
        Application app = RuntimeEnvironment.getApplication();
        // Every source plays as a 4000 ms clip with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        LessonAudioPlayService service = Robolectric.buildService(LessonAudioPlayService.class).create().get();
        // The same binder is handed to every bind of this component name.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LessonAudioPlayService.class), service.onBind(null));
        return service;
    }
}
