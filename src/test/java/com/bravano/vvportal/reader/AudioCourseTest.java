/*
 * Drives ContentAudioActivity on audio course 105, opened from the store. Each test waits until
 * the loading screen starts the reader and takes a bindable LessonAudioPlayService from
 * ReaderSteps. Only then does it launch the activity, because binding must find the service. The
 * trial test plays lesson 1, pauses and resumes it, seeks within it, and checks that the end of
 * the free lesson asks to buy. That test also checks lesson 2 is never downloaded. The bought test
 * deletes lessons 2 and 3 and checks the reader downloads them again when they are chosen by next
 * or from the playlist.
 */
package com.bravano.vvportal.reader;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.activity.ContentAudioActivity;
import com.bravano.vvportal.viewer.course.LessonAudioPlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The audio course 105 (3 lessons of 4 s with LRC lyrics; lesson 1 free), opened from the store. */
@RunWith(RobolectricTestRunner.class)
public class AudioCourseTest {
    /**
     * Adding a lesson number and ".wav" gives a lesson's URL under the course, for example LESSON
     * + "2.wav" for lesson 2. FileTool maps that URL to the local file for book 105.
     */
    private static final String LESSON = "files/democo/audio/audio105/l";

    @Test
    public void trialPlaysLessonOneWithLyricsPausesSeeksAndStopsThereAskingToBuy() throws Exception {
        // The detail's trial button opens the course after passing through the two named store
        // entries.
        Activity load = Screen.openBook(AppHarness.startApp(), R.id.btn_book_detail_shidu, "Drawing Basics", "Listen and Learn");
        // The long wait covers the loading screen downloading lessons before it starts the reader.
        Intent next = Screen.nextStarted(load, ContentAudioActivity.class, 30000);
        LessonAudioPlayService service = ReaderSteps.bindableAudioService(); // not before: its receivers would find no course
        ContentAudioActivity act = (ContentAudioActivity) AppHarness.launch(next);
        View root = act.getWindow().getDecorView();
        // Playback starts by itself once the activity has the course, so the test only polls the
        // service.
        AppHarness.waitFor("lesson 1 playing", service::isPlayAudio, 20000);
        assertTrue(AppHarness.texts(root).contains("Hello and welcome."));

        Screen.tap(act.findViewById(R.id.btn_audio_play));
        // Pausing is checked without a wait, so it must take effect within the tap.
        assertFalse("paused", service.isPlayAudio());
        Screen.tap(act.findViewById(R.id.btn_audio_play));
        AppHarness.waitFor("playing again", service::isPlayAudio, 5000);

        // Dragging the bar to 3/4 (3 s) plays from there and highlights the second lyric line (at 2 s).
        SeekBar bar = (SeekBar) act.findViewById(R.id.sb_content_audio);
        // The activity's own SeekBar callbacks are called around setProgress, as a real drag would
        // call them. With the 4-second clips, three quarters of the bar's maximum is 3 s. For
        // example, a maximum of 100 gives progress 75.
        act.onStartTrackingTouch(bar);
        bar.setProgress(bar.getMax() * 3 / 4);
        act.onStopTrackingTouch(bar);
        // Only the line in effect at the current time is blue; the first line goes back to black.
        int blue = act.getResources().getColor(R.color.blue);
        AppHarness.waitFor("the second line highlighted", () -> Screen.text(root, "Today we say hello.").getCurrentTextColor() == blue, 5000);
        assertTrue(act.getResources().getColor(R.color.black) == Screen.text(root, "Hello and welcome.").getCurrentTextColor());

        // At the end of the free lesson playback stops and the purchase dialog opens; lesson 2 was never fetched.
        AppHarness.waitFor("the pay dialog", () -> act.getFragmentManager().findFragmentByTag("frag_tag_pay") != null, 10000);
        // Reaching the pay dialog also stops the service's playback.
        assertFalse(service.isPlayAudio());
        assertTrue(FileTool.getLocalFileByUrl(105, LESSON + "1.wav").exists());
        // Lesson 2 is absent, which shows the trial fetched nothing beyond the free lesson.
        assertFalse(FileTool.getLocalFileByUrl(105, LESSON + "2.wav").exists());
    }

    @Test
    public void boughtCourseDownloadsAndPlaysTheNextLessonsFromNextAndThePlaylist() throws Exception {
        Activity home = AppHarness.startApp();
        // The purchase is recorded before the book opens, so the detail shows the full read button
        // instead of the trial.
        AppHarness.server().recordPurchase(MyApplication.instance.member.id, 105);
        Intent next = Screen.nextStarted(Screen.openBook(home, R.id.btn_book_detail_free, "Drawing Basics", "Listen and Learn"), ContentAudioActivity.class, 30000);
        LessonAudioPlayService service = ReaderSteps.bindableAudioService();
        ContentAudioActivity act = (ContentAudioActivity) AppHarness.launch(next);
        View root = act.getWindow().getDecorView();
        AppHarness.waitFor("lesson 1 playing", service::isPlayAudio, 20000);
        // The loading screen fetched every lesson of the bought course; lessons 2 and 3 go, so the reader fetches them.
        for (int lesson = 2; lesson <= 3; lesson++) {
            // delete returns true only if the file existed, which proves the loading screen
            // fetched every lesson of a bought course.
            assertTrue(FileTool.getLocalFileByUrl(105, LESSON + lesson + ".wav").delete());
        }

        Screen.tap(act.findViewById(R.id.btn_audio_next));
        // The lyric line appears only after the reader has downloaded lesson 2 again and loaded
        // its LRC.
        AppHarness.waitFor("lesson 2 with its lyrics", () -> AppHarness.texts(root).contains("One, two, three."), 20000);
        AppHarness.waitFor("lesson 2 playing", service::isPlayAudio, 10000);

        Screen.tap(act.findViewById(R.id.btn_audio_playlist));
        // The playlist is a DialogFragment, so its rows live in the dialog's window, not in the
        // activity's view tree.
        View list = ((android.app.DialogFragment) act.getFragmentManager().findFragmentByTag("frag_audio_playlist")).getDialog().getWindow().getDecorView();
        Screen.tap(list, "Colours");
        AppHarness.waitFor("lesson 3 with its lyrics", () -> AppHarness.texts(root).contains("Red and blue."), 20000);
        AppHarness.waitFor("lesson 3 playing", service::isPlayAudio, 10000);
        // Lesson 3 is back on disk, downloaded by the reader itself.
        assertTrue(FileTool.getLocalFileByUrl(105, LESSON + "3.wav").exists());
    }
}
