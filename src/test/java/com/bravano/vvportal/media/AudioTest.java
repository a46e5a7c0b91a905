package com.bravano.vvportal.media;

import android.content.Intent;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaPlayerModel;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Page audio links and page/book background music, played by the app's MediaPlayerService. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * One service instance serves every start intent for the whole test.
     */
    private ServiceController<MediaPlayerService> service;
    private int startId;

    /** Hands the app's startService calls for the media service to the service, as the system would. */
    private void runService(BookActivity reader) {
        Intent i;
        while ((i = shadowOf(reader.getApplication()).getNextStartedService()) != null) {
            // Start intents for other services are taken off the queue and dropped.
            if (!i.getComponent().getClassName().equals(MediaPlayerService.class.getName())) continue;
            // The first media intent builds and creates the service. Later intents reuse it.
            if (service == null) service = Robolectric.buildService(MediaPlayerService.class, i).create();
            // Each command gets a fresh, rising start id, as the system gives.
            service.withIntent(i).startCommand(0, ++startId);
        }
    }

    private void waitPlaying(BookActivity reader, String what, boolean playing) {
        AppHarness.waitFor(what, () -> {
            // The queue is drained on every poll, because the app may start the service at any
            // point during the wait.
            runService(reader);
            return MediaPlayerModel.getInstance().getAudioPlaying() == playing;
        }, 15000);
    }

    @Test
    public void audioLinkAndBackgroundMusicPlayThroughTheMediaService() throws Exception {
        // Every source reports a 4000 ms length with no preparation delay, so the shadow player
        // can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        BookActivity reader = Screen.read(BookActivity.class, AppHarness.startApp(), R.id.btn_book_detail_free, "The Garden Walk");
        Reader.toPage(reader, 1, 1);
        MediaPlayerModel model = MediaPlayerModel.getInstance();

        // page 1 has no page music: the book's music plays from the opening on
        waitPlaying(reader, "the book's music", true);
        // 8 is the event type of the book's music here. 356 checks 9 for page music.
        assertEquals(8, model.mediaModelObj.eventType);
        byte[] served = Files.readAllBytes(new File(AppHarness.buildDir(), "server-data/www/files/democo/pdf/pdf101/media/m1.wav").toPath());
        // The cached copy must match the served file byte for byte.
        assertArrayEquals(served, Files.readAllBytes(new File(model.lastAudioCachePath).toPath()));

        // the music button stops it
        Screen.tap(reader.findViewById(R.id.btn_page_bgm));
        waitPlaying(reader, "the music to stop", false);

        // the audio link plays its clip
        Reader.tapLink(reader, 1);
        waitPlaying(reader, "the link's audio", true);
        assertEquals(1, model.mediaModelObj.objId);

        // a page turn ends a link's audio; on page 2 the music button plays the page's own music
        Reader.toPage(reader, 2, 4);
        waitPlaying(reader, "the link's audio to stop", false);
        Screen.tap(reader.findViewById(R.id.btn_page_bgm));
        waitPlaying(reader, "page 2's music", true);
        assertEquals(9, model.mediaModelObj.eventType);
        assertEquals(2, model.mediaModelObj.pageNo);
    }
}
