/*
 * Robolectric test of book 102's trial reading and its purchase. The book is opened through the
 * detail's trial button, and the test checks that only the trial pages are reachable, fetched,
 * bookmarkable and searchable. It also checks that the covered last page opens the pay dialog. It
 * then records a purchase on the test server, quits, and reopens through the read button to read
 * past the trial.
 */
package com.bravano.vvportal.pdf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.activity.BookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The paid PDF book "River Tales" (5 pages, book_charge 3, book_trial 2). */
@RunWith(RobolectricTestRunner.class)
public class PdfTrialTest {
    private static final int BOOK = 102;

    /**
     * Path of page n's HD image; the checked exception becomes an AssertionError so the call fits
     * inside waitFor lambdas.
     */
    private static File page(int n) {
        try {
            return FileTool.getJpgFilePathHD(BOOK, n);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void unboughtBookOpensOnlyItsTrialPagesAndTheLastAsksToBuyUntilBought() {
        Activity home = AppHarness.startApp();
        BookActivity reader = PdfSteps.openReader(home, R.id.btn_book_detail_shidu, "River Tales"); // its trial button: BookDetailTest
        // The total reads 2, the trial length, not the book's 5 pages.
        assertEquals("1/2", PdfSteps.pageNumber(reader));
        PdfSteps.touchPage(reader, 0.95f, 0.5f);
        PdfSteps.waitForPage(reader, "2/2");
        assertTrue("the last trial page is covered", PdfSteps.pageView(reader).findViewById(R.id.rl_trial_view).isShown());
        PdfSteps.touchPage(reader, 0.95f, 0.5f);
        // Read at once without waitForPage, because no turn is expected; touchPage has already let
        // 700 ms pass.
        assertEquals("no page past the trial", "2/2", PdfSteps.pageNumber(reader));
        // only the trial pages were fetched
        AppHarness.waitFor("the trial pages", () -> page(1).exists() && page(2).exists(), 10000);
        // Two more seconds let any further page download show up before page 3's file is checked
        // as absent.
        PdfSteps.settle(reader, 2000);
        assertFalse(page(3).exists());
        // the covered page takes no bookmark, and search leaves it out ("Tale" is on pages 1 and 2)
        Screen.tap(reader.findViewById(R.id.btn_book_mark));
        PdfSteps.settle(reader, 500);
        assertTrue(reader.bookState.bookmarks.isEmpty());
        Screen.tap(reader.findViewById(R.id.btn_search));
        EditText field = reader.findViewById(R.id.search_text_field);
        field.setText("Tale");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView list = reader.findViewById(R.id.search_list_view);
        AppHarness.waitFor("a search result", () -> list.getAdapter().getCount() > 0, 10000);
        // The extra second gives a late second result time to arrive before the count is checked.
        PdfSteps.settle(reader, 1000);
        assertEquals(1, list.getAdapter().getCount());
        Screen.tap(reader.findViewById(R.id.popup_search_back));
        // the overlay's button asks to buy
        Screen.tap(PdfSteps.pageView(reader).findViewById(R.id.btn_trial_view_confirm));
        assertNotNull("the pay dialog", reader.getFragmentManager().findFragmentByTag("frag_tag_pay"));

        // bought (on the server); back in the store the detail offers to read the whole book
        AppHarness.server().recordPurchase(MyApplication.instance.member.id, BOOK);
        Screen.tap(reader.findViewById(R.id.btn_quit));
        AppHarness.waitFor("the read button", () -> Screen.find(home, R.id.btn_book_detail_shidu) == null, 10000);
        // No title is passed, so the read button is tapped on the detail screen that is still
        // shown.
        BookActivity full = PdfSteps.openReader(home, R.id.btn_book_detail_free);
        // at the page last read, now without the overlay, and on past the trial
        assertEquals("2/5", PdfSteps.pageNumber(full));
        assertFalse(PdfSteps.pageView(full).findViewById(R.id.rl_trial_view).isShown());
        AppHarness.waitFor("all pages", () -> page(5).exists(), 20000);
        PdfSteps.touchPage(full, 0.95f, 0.5f);
        PdfSteps.waitForPage(full, "3/5");
        AppHarness.waitFor("page 3 shown", () -> PdfSteps.pageBitmap(full) != null && PdfSteps.hasText(PdfSteps.pageBitmap(full)), 5000);
    }
}
