/*
 * Tests the download of book 101 through the app: resuming a page slice from a partial temp file,
 * and the mobile-data prompt. The first test writes the head of the served PDF, up to and
 * including the first Helvetica, into the slice's .temp file, with that word upper-cased as a
 * marker. It then opens the reader and checks that the merged page file starts with exactly those
 * marked bytes, followed by the served bytes through %%EOF, and that the temp file is gone. The
 * second test reports mobile data and checks that exactly one prompt shows, that nothing loads or
 * starts before the answer, and that the reader starts after Yes. Both wait for the whole download
 * to finish and then open the book again: the first test checks reader starts and the open
 * statistic, and the second test checks the prompt shows once more.
 */
package com.bravano.vvportal.pdf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.activity.BookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The book download of "The Garden Walk" and its resume. */
@RunWith(RobolectricTestRunner.class)
public class PdfDownloadTest {
    /**
     * Book id passed to the FileTool path helpers; it must be the id of the book opened by its
     * title.
     */
    private static final int BOOK = 101;

    @Test
    public void aPageSliceLeftHalfLoadedIsResumedFromItsTempFileByRange() throws Exception {
        Activity home = AppHarness.startApp();
        // an earlier download stopped inside page 1's slice of the big PDF: its .temp holds the first bytes.
        // They are marked, so the finished page shows whether those bytes were kept and only the rest fetched.
        String company = AppHarness.server().webRoot().toPath().resolve("files").toFile().list()[0];
        String bigPdf = "files/" + company + "/pdf/pdf101/book.pdf";
        byte[] served = Files.readAllBytes(new File(AppHarness.server().webRoot(), bigPdf).toPath());
        // ISO-8859-1 maps each byte to one char and back, so string indexes equal byte offsets and
        // the round trip leaves binary bytes unchanged.
        String text = new String(served, StandardCharsets.ISO_8859_1);
        // cut is the offset just past the first Helvetica; if that word starts at 500, cut is 509.
        int cut = text.indexOf("Helvetica") + "Helvetica".length();
        // end is just past %%EOF and one newline; if %%EOF starts at 900, end is 906.
        int end = text.indexOf("%%EOF") + "%%EOF\n".length();
        // Upper-casing keeps the length, so the head is still cut bytes long but differs from the
        // server's copy; a fresh download from byte zero would bring back Helvetica.
        byte[] head = text.substring(0, cut).replace("Helvetica", "HELVETICA").getBytes(StandardCharsets.ISO_8859_1);
        File slice = FileTool.getDownloadPdfSliceFile(BOOK, 1, bigPdf);
        slice.getParentFile().mkdirs();
        // Only the .temp file is written and the slice file is left absent, so the app finds a
        // partial slice.
        Files.write(new File(slice.getPath() + FileTool.TEMP_FILE_SUFFIX).toPath(), head);

        BookActivity reader = PdfSteps.openReader(home, R.id.btn_book_detail_free, "The Garden Walk");
        assertEquals("1/4", PdfSteps.pageNumber(reader));
        Screen.settle(1000);
        assertEquals("one reader start", 0, Screen.starts(BookActivity.class));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(head);
        // Expected bytes are the marked head, then the served bytes from cut up to end.
        expected.write(served, cut, end - cut);
        File merged = FileTool.getMergePdfFile(BOOK, 1, bigPdf);
        byte[] got = Files.readAllBytes(merged.toPath());
        // Only the first expected.size() bytes are compared; if the merged file is shorter, copyOf
        // pads it with zeros and the assert fails.
        assertArrayEquals("kept bytes + the rest of page 1", expected.toByteArray(), Arrays.copyOf(got, expected.size()));
        // startsWith with an offset checks that AUTH follows straight after page 1's bytes, so
        // nothing else sits in between.
        assertTrue("only page 1, then its auth header", new String(got, StandardCharsets.ISO_8859_1).startsWith("AUTH ", expected.size()));
        assertFalse(new File(slice.getPath() + FileTool.TEMP_FILE_SUFFIX).exists());

        // reopened from its detail with the book on the phone: one reader start, one open statistic
        AppHarness.waitFor("the whole download", () -> DownloadManager.getInstance().getThreadDownloadInfo() == null, 30000);
        // The result of this call is dropped; the check after the reopen expects 1.
        Screen.bookOpens();
        Screen.read(BookActivity.class, home, R.id.btn_book_detail_free);
        Screen.settle(1000);
        assertEquals("one reader start", 0, Screen.starts(BookActivity.class));
        assertEquals("one open statistic", 1, Screen.bookOpens());
    }

    @Test
    public void onMobileDataTheBookWaitsForOnePromptAndOpensOnceAfterYes() throws Exception {
        Activity home = AppHarness.startApp();
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected mobile network as the active one, so the loading screen must ask
        // before it downloads.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Activity load = Screen.openBook(home, R.id.btn_book_detail_free, "The Garden Walk");
        String title = load.getString(R.string.not_wifi_title);
        AppHarness.waitFor("the mobile-data prompt", () -> prompts(title) > 0, 20000);
        Screen.settle(2000);
        assertEquals("one prompt", 1, prompts(title));
        // Progress stays at 10% while the prompt waits.
        assertEquals("10%", ((TextView) load.findViewById(R.id.tv_progress)).getText().toString());
        // The HD image of page 1 must not exist before Yes.
        assertFalse("no page loaded before the answer", FileTool.getJpgFilePathHD(BOOK, 1).exists());
        assertEquals("no reader before the answer", 0, Screen.starts(BookActivity.class));

        Screen.tap(Screen.find(load, R.id.alert_dialog_btn_pos));
        Screen.nextStarted(load, BookActivity.class, 30000);
        Screen.settle(1000);
        assertEquals("one reader start", 0, Screen.starts(BookActivity.class));

        // A new launch with the whole book on the device: no download asks, so the loading screen does, once.
        AppHarness.waitFor("the whole download", () -> DownloadManager.getInstance().getThreadDownloadInfo() == null, 30000);
        // Clears the app-wide flag so the new loading screen asks again.
        MyApplication.instance.mobileDownloadChecked = false;
        // the first loading screen finished itself: it ends as the system would end it
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(load);
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(load);
        Activity again = Screen.openBook(home, R.id.btn_book_detail_free);
        AppHarness.waitFor("the mobile-data prompt", () -> prompts(title) > 0, 20000);
        Screen.settle(1000);
        assertEquals("one prompt", 1, prompts(title));
        Screen.tap(Screen.find(again, R.id.alert_dialog_btn_pos));
        Screen.nextStarted(again, BookActivity.class, 10000);
    }

    /** The shown dialogs with this title. */
    private static long prompts(String title) {
        // Counts only dialogs still showing whose decor view shows the title, so a dismissed
        // prompt is not counted.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing)
                .filter(d -> Screen.shows(d.getWindow().getDecorView(), title)).count();
    }
}
