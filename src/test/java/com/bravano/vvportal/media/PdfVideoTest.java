package com.bravano.vvportal.media;

import android.app.Activity;
import android.content.Intent;
import android.widget.VideoView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.activity.PDFVideoActivity;
import com.bravano.vvportal.viewer.pdf.mediacontroll.ui.PageLinkVideoBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Page 2's videos: the full-screen video link and the embedded video's zoom, both on the PDF+video screen. */
@RunWith(RobolectricTestRunner.class)
public class PdfVideoTest {

    @Test
    public void videoLinksPlayOnThePdfVideoScreenWithSubtitles() {
        BookActivity reader = Screen.read(BookActivity.class, AppHarness.startApp(), R.id.btn_book_detail_free, "The Garden Walk");
        Reader.toPage(reader, 2, 4);
        String video = AppHarness.server().speedUrl() + "/files/democo/pdf/pdf101/media/m2.mp4";

        // the full-screen video link: the clip from the server (not downloaded yet), no subtitles for a plain link
        Reader.tapLink(reader, 4);
        // Waits up to 10 s for the reader to start PDFVideoActivity.
        Intent link = Screen.nextStarted(reader, PDFVideoActivity.class, 10000);
        // The default of -1 tells a missing extra apart from 0.
        assertEquals(0, link.getIntExtra("KEY_HAS_SUBTITLE", -1));
        // The captured intent is launched by hand; nothing in the test starts it otherwise.
        Activity screen = AppHarness.launch(link);
        ShadowVideoView player = shadowOf((VideoView) MyApplication.instance.videoview);
        assertEquals(video, player.getVideoURIString());
        screen.onWindowFocusChanged(true); // the window manager gives the shown screen focus
        AppHarness.idle();
        // Playback starts only after focus and an idle pass.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        screen.onBackPressed();
        AppHarness.idle();

        // the embedded video's zoom button: the same clip, with its subtitles
        PageLinkVideoBox box = (PageLinkVideoBox) Reader.link(reader, 3).getChildAt(2);
        Screen.tap(box.findViewById(R.id.iv_video_zoom_button));
        Intent zoom = Screen.nextStarted(reader, PDFVideoActivity.class, 10000);
        assertEquals(1, zoom.getIntExtra("KEY_HAS_SUBTITLE", -1));
        Activity zoomed = AppHarness.launch(zoom);
        // Subtitles show on the zoomed screen, as its KEY_HAS_SUBTITLE of 1 says.
        AppHarness.waitFor("the first subtitle", () -> AppHarness.texts(zoomed.getWindow().getDecorView()).contains("The clip starts."), 10000);
    }
}
