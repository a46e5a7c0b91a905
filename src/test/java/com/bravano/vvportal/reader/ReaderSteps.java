package com.bravano.vvportal.reader;

import android.app.Application;
import android.content.ComponentName;

import com.bravano.vvportal.viewer.course.LessonAudioPlayService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/** What the system does for the course readers (shared by the tests of this package). */
final class ReaderSteps {
    private ReaderSteps() {
    }

    /**
     * What the system does for bindService(BIND_AUTO_CREATE): the lesson audio service is created and its binder is
     * handed to whoever binds (Robolectric hands a null binder otherwise). Media files play through ShadowMediaPlayer
     * as 4-second clips.
     */
    static LessonAudioPlayService bindableAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        LessonAudioPlayService service = Robolectric.buildService(LessonAudioPlayService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LessonAudioPlayService.class), service.onBind(null));
        return service;
    }
}
