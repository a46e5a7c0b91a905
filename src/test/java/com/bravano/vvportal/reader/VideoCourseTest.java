/*
 * Checks ContentVideoActivity on the free video course 106. The first test opens lesson 1 and
 * checks its title, SRT subtitle and video URI. It reads play and pause states through
 * ShadowVideoView and toggles the subtitle bar's visibility. It then switches to lesson 2 from the
 * playlist. The second test calls the private parseSRT reflectively on a string, so no file or
 * download is involved.
 */
package com.bravano.vvportal.reader;

import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.viewer.activity.ContentVideoActivity;
import com.bravano.vvportal.viewer.video.ParseSubtitleTask;
import com.bravano.vvportal.viewer.video.VVPSubtitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The free video course 106 (2 lessons, each with an SRT subtitle), opened from the store. */
@RunWith(RobolectricTestRunner.class)
public class VideoCourseTest {

    @Test
    public void playsLessonOneWithItsSubtitleTogglesSubtitlesAndSwitchesLessonFromThePlaylist() throws Exception {
        ContentVideoActivity act = Screen.read(ContentVideoActivity.class, AppHarness.startApp(), R.id.btn_book_detail_free, "Drawing Basics");
        View root = act.getWindow().getDecorView();
        TextView subtitle = (TextView) act.findViewById(R.id.tv_video_subtitle);
        ShadowVideoView video = shadowOf((VideoView) act.findViewById(R.id.vv_content_video));
        AppHarness.waitFor("lesson 1's title", () -> "Lines".contentEquals(((TextView) act.findViewById(R.id.tv_content_video_title)).getText()), 10000);
        // The subtitle comes from parsing the lesson's SRT, so it may arrive after the title.
        AppHarness.waitFor("lesson 1's subtitle from its SRT", () -> "Draw a straight line.".contentEquals(subtitle.getText()), 10000);
        assertTrue(video.getVideoURIString(), video.getVideoURIString().endsWith("/video106/l1.mp4"));

        // Playback starts on window focus, so the call must come before reading the state.
        act.onWindowFocusChanged(true); // the system gives the shown window focus (Robolectric does not)
        assertEquals("plays on opening", ShadowVideoView.START, video.getCurrentVideoState());
        Screen.tap(act.findViewById(R.id.btn_content_video_play));
        // One tap on the play button pauses the video and a second resumes it, each with no wait.
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        Screen.tap(act.findViewById(R.id.btn_content_video_play));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        Screen.tap(act.findViewById(R.id.btn_content_video_subtitle));
        // Hiding uses INVISIBLE, not GONE, so the subtitle bar keeps its space.
        assertEquals(View.INVISIBLE, act.findViewById(R.id.rl_video_subtitle).getVisibility());
        Screen.tap(act.findViewById(R.id.btn_content_video_subtitle));
        assertEquals(View.VISIBLE, act.findViewById(R.id.rl_video_subtitle).getVisibility());

        Screen.tap(act.findViewById(R.id.btn_content_video_playlist));
        // Rows are found by their text inside the playlist container.
        Screen.tap(act.findViewById(R.id.container_video_playlist), "Shapes");
        AppHarness.waitFor("lesson 2's subtitle", () -> "A circle.".contentEquals(subtitle.getText()), 10000);
        assertEquals("Shapes", ((TextView) act.findViewById(R.id.tv_content_video_title)).getText().toString());
        assertTrue(video.getVideoURIString(), video.getVideoURIString().endsWith("/video106/l2.mp4"));
        // The new lesson starts playing without another tap.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    /** The last cue of an SRT file that does not end in a blank line is still shown. */
    @Test
    public void anSrtLastCueWithoutATrailingBlankLineIsKept() {
        // The last cue ends in a single newline, not a blank line, so the parser must keep it at
        // end of input.
        String srt = "1\n00:00:01,000 --> 00:00:02,000\nA circle.\n\n2\n00:00:03,000 --> 00:00:04,500\nA square.\n";
        // parseSRT is private, so it is called by reflection on a new task given a reader over the
        // string.
        ArrayList<VVPSubtitle> cues = ReflectionHelpers.callInstanceMethod(new ParseSubtitleTask(106, "", null), "parseSRT",
                ReflectionHelpers.ClassParameter.from(BufferedReader.class, new BufferedReader(new StringReader(srt))));
        assertEquals(2, cues.size());
        assertEquals("A square.", cues.get(1).text);
        // "00:00:03,000" becomes 3000 ms and "00:00:04,500" becomes 4500 ms, counting the comma
        // part as milliseconds.
        assertEquals(3000, cues.get(1).start);
        assertEquals(4500, cues.get(1).end);
    }
}
