/*
 * Robolectric tests that drive the reader for book 101 through PdfSteps. Each test starts the app,
 * opens the book's free reading and waits for the first page image. It then sends synthetic taps,
 * swipes, double taps or pinches to the gesture view. The checks cover the current/total page
 * label, the zoom state, the menu lists, the stored bookmarks, the sent statistics and the search
 * results.
 */
package com.bravano.vvportal.pdf;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.core.Core;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.turning.ViewerBookPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The free PDF book "The Garden Walk" (4 pages) in the reader. */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {
    /**
     * Id of the book the tests open by title; the DAO and file lookups below use it, so they check
     * the opened book only while the two agree.
     */
    private static final int BOOK = 101;

    /**
     * Starts the app afresh for each test and opens the book's free reading by title; openReader
     * returns once the current page holds a bitmap, waiting up to ten seconds.
     */
    private BookActivity openGardenWalk() {
        return PdfSteps.openReader(AppHarness.startApp(), R.id.btn_book_detail_free, "The Garden Walk");
    }

    @Test
    public void tapsAtThePageEdgesAndSwipesTurnPages() {
        BookActivity reader = openGardenWalk();
        // Waits up to twenty seconds until the media-link layer has children, so the swipe below
        // starts on a link that is already laid out and must still turn the page.
        AppHarness.waitFor("page 1's media links", () -> ((ViewGroup) reader.findViewById(R.id.rl_media)).getChildCount() > 0, 20000);
        // Drags right to left, from 80% to 10% of the width, in ten moves over 110 ms, which turns
        // one page forward.
        PdfSteps.swipePage(reader, 0.8f, 0.1f); // it begins on one of them
        PdfSteps.waitForPage(reader, "2/4");
        // A tap at the left edge (5% of the width) turns back one page, and one at the right edge
        // (95%) turns forward.
        PdfSteps.touchPage(reader, 0.05f, 0.5f);
        PdfSteps.waitForPage(reader, "1/4");
        Bitmap first = PdfSteps.pageBitmap(reader);
        PdfSteps.touchPage(reader, 0.95f, 0.5f);
        PdfSteps.waitForPage(reader, "2/4");
        // The label can read 2/4 before page 2's image is set, so this waits up to five seconds
        // for a Bitmap object other than page 1's, compared by reference.
        AppHarness.waitFor("page 2's image", () -> PdfSteps.pageBitmap(reader) != null && PdfSteps.pageBitmap(reader) != first, 5000);
        PdfSteps.swipePage(reader, 0.8f, 0.1f);
        PdfSteps.waitForPage(reader, "3/4");
        PdfSteps.touchPage(reader, 0.05f, 0.5f);
        PdfSteps.waitForPage(reader, "2/4");
        // a tap in the middle only shows or hides the tool bar
        PdfSteps.touchPage(reader, 0.5f, 0.5f);
        assertEquals("2/4", PdfSteps.pageNumber(reader));
        assertEquals(2, reader.bookState.lastReadPage);
    }

    @Test
    public void doubleTapZoomsInStepsAndBackToNormal() {
        BookActivity reader = openGardenWalk();
        ViewerBookPager pager = reader.findViewById(R.id.vp_viewer_book);
        // Each double tap at the centre steps the zoom: from 1 to 2 here, then to 4, then back to
        // 1.
        PdfSteps.doubleTapPage(reader);
        assertTrue(reader.bookState.isZoomState);
        assertEquals(2f, reader.bookState.zoomScale, 0.01f);
        assertTrue("zoom layer shown", reader.findViewById(R.id.rl_viewer_page_zoom).findViewById(R.id.iv_zoom_image) .isShown());
        assertFalse("pager locked while zoomed", pager.isEnabled());
        PdfSteps.doubleTapPage(reader);
        assertEquals(4f, reader.bookState.zoomScale, 0.01f);
        // The third double tap leaves the zoom state, enables the pager again and keeps the reader
        // on page 1.
        PdfSteps.doubleTapPage(reader);
        assertFalse(reader.bookState.isZoomState);
        assertEquals(1f, reader.bookState.zoomScale, 0.01f);
        assertTrue(pager.isEnabled());
        assertEquals("1/4", PdfSteps.pageNumber(reader));
    }

    @Test
    public void pinchZoomsByTheFingersSpread() {
        BookActivity reader = openGardenWalk();
        // The fingers spread from a 200 px to a 300 px span, so the expected scale is the span
        // ratio, 300 / 200 = 1.5.
        PdfSteps.pinchPage(reader, 200, 300);
        assertTrue(reader.bookState.isZoomState);
        assertEquals(1.5f, reader.bookState.zoomScale, 0.01f);
    }

    @Test
    public void menuShowsContentsAndThumbnailsAndTurnsToTheChosenPage() {
        BookActivity reader = openGardenWalk();
        Screen.tap(reader.findViewById(R.id.btn_footer_menu));
        // The menu fragment's view is looked up once and reused for every tab tap below, until the
        // fragment is removed at the end.
        View menu = reader.getFragmentManager().findFragmentByTag("tag_frag_viewer_menu").getView();
        PdfSteps.settle(reader, 500);
        // contents: one entry per page of the book's menu.txt
        Screen.tap(menu.findViewById(R.id.btn_menu_menu));
        PdfSteps.settle(reader, 800);
        List<String> shown = AppHarness.texts(menu.findViewById(R.id.rv_menu_menu));
        // Trimmed because level-1 entries carry leading spaces, which would make the exact matches
        // below fail.
        shown.replaceAll(String::trim);
        assertTrue("contents " + shown, shown.containsAll(java.util.Arrays.asList("The Garden Walk", "Page two: roses by the path.",
                "Page three: a bird sings.", "Page four: home again. The end.")));
        // thumbnails: the page images, labelled by page number
        Screen.tap(menu.findViewById(R.id.btn_menu_thumbnail));
        PdfSteps.settle(reader, 800);
        View thumbs = menu.findViewById(R.id.rv_menu_thumbnail);
        AppHarness.waitFor("thumbnails", () -> AppHarness.texts(thumbs).containsAll(java.util.Arrays.asList("1", "2")), 5000);
        // back to the contents; an entry turns to its page and closes the menu
        Screen.tap(menu.findViewById(R.id.btn_menu_menu));
        PdfSteps.settle(reader, 800);
        // This tap matches the text as displayed, leading spaces included, unlike the trimmed list
        // above.
        Screen.tap(menu.findViewById(R.id.rv_menu_menu), "  Page three: a bird sings."); // a level-1 entry, indented
        PdfSteps.waitForPage(reader, "3/4");
        AppHarness.waitFor("the menu closed", () -> reader.getFragmentManager().findFragmentByTag("tag_frag_viewer_menu") == null, 5000);
    }

    @Test
    public void bookmarkButtonAddsAndRemovesTheCurrentPagesBookmark() throws Exception {
        BookActivity reader = openGardenWalk();
        int member = MyApplication.instance.member.id;
        PdfSteps.touchPage(reader, 0.95f, 0.5f);
        PdfSteps.waitForPage(reader, "2/4");
        Screen.tap(reader.findViewById(R.id.btn_book_mark));
        // Exactly one stored bookmark, for page 2, is expected: the list must equal [2].
        AppHarness.waitFor("the bookmark stored", () -> bookmarks(member).equals(Collections.singletonList(2)), 5000);
        assertTrue("page mark shown", PdfSteps.pageView(reader).findViewById(R.id.ic_left_bookmark).isShown());
        // listed in the menu
        Screen.tap(reader.findViewById(R.id.btn_footer_menu));
        View menu = reader.getFragmentManager().findFragmentByTag("tag_frag_viewer_menu").getView();
        Screen.tap(menu.findViewById(R.id.btn_menu_bookmark));
        PdfSteps.settle(reader, 800);
        List<String> marks = AppHarness.texts(menu.findViewById(R.id.rv_menu_bookmark));
        assertTrue("bookmarks " + marks, marks.contains("Page two: roses by the path."));
        Screen.tap(menu.findViewById(R.id.btn_menu_return));
        PdfSteps.settle(reader, 500);
        Screen.tap(reader.findViewById(R.id.btn_book_mark));
        AppHarness.waitFor("the bookmark removed", () -> bookmarks(member).isEmpty(), 5000);
        assertFalse(PdfSteps.pageView(reader).findViewById(R.id.ic_left_bookmark).isShown());
        // both go up with this reading's serial: the add as action 1, the removal as 2
        String sent = Core.sendStatistics();
        // Builds the prefix shared by both records; with serialNo 7 the check looks for
        // "BV":7,"AP":2,"AS":1 and for the same text ending in 2.
        String mark = "\"BV\":" + reader.bookState.serialNo + ",\"AP\":2,\"AS\":";
        assertTrue(sent, sent.contains(mark + 1) && sent.contains(mark + 2));
    }

    /**
     * Wraps the DAO's checked exception in an AssertionError, so the lookup can run inside a
     * waitFor lambda and fail the test directly.
     */
    private static List<Integer> bookmarks(int member) {
        try {
            return ViewerDAO.getInstance().getMemberBookmarksByBookId(BOOK, member);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void readButtonDownloadsTheBookAndSearchFindsAWordOnALaterPageAndTurnsToIt() {
        BookActivity reader = openGardenWalk();
        // hasText samples every second pixel in each direction and returns true at the first pixel
        // whose lowest byte, its blue channel, is under 0x60.
        assertTrue("page 1 shows its text", PdfSteps.hasText(PdfSteps.pageBitmap(reader)));
        // the download goes on behind the reader until every page is parsed
        AppHarness.waitFor("all pages parsed", () -> {
            try {
                // Page 4 is the book's last page, so the search waits until both its HD image and
                // its search file exist.
                return FileTool.getJpgFilePathHD(BOOK, 4).exists() && FileTool.getSearchXmlFile(BOOK, 4).exists();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 20000);
        Screen.tap(reader.findViewById(R.id.btn_search));
        EditText field = reader.findViewById(R.id.search_text_field);
        field.setText("bird");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView list = reader.findViewById(R.id.search_list_view);
        AppHarness.waitFor("a search result", () -> list.getAdapter().getCount() == 1, 10000);
        PdfSteps.settle(reader, 300);
        assertTrue("result " + AppHarness.texts(list), String.join(" ", AppHarness.texts(list)).contains("bird"));
        // Clicks the first row as a tap on the list would, which must turn the reader to page 3.
        list.performItemClick(list.getChildAt(0), 0, 0);
        PdfSteps.waitForPage(reader, "3/4");
        assertTrue("the word is highlighted", reader.findViewById(R.id.iv_search_left).isShown());
    }
}
