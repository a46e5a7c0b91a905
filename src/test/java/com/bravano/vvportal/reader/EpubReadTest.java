/*
 * Drives EpubActivity, opened from the store, on book 104, and on book 103 for bookmarks. The
 * tests cover trial limits, page turns, menu jumps, font size, device-token binding and bookmarks.
 * Shared helpers read the state through the views. waitPage polls the page-number label. tapAt
 * sends a down/up pair to the gesture view and waits out the tap spacing. showToolbar taps the
 * middle of the page until the menu button shows, and openMenu builds on it to return the menu
 * dialog's views for tapping rows by text. currentPage and pageImage reach the ViewPager's current
 * fragment and its page bitmap.
 */
package com.bravano.vvportal.reader;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.worker.uiworker.EpubPrefsWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The EPUB reader, opened from the store as a user does, on the server's book 104 (3 sections, section 1 free). */
@RunWith(RobolectricTestRunner.class)
public class EpubReadTest {

    @Test
    public void trialOfThePaidEpubShowsOnlyTheFreeSectionAndAsksToBuy() throws Exception {
        EpubActivity reader = Screen.read(EpubActivity.class, AppHarness.startApp(), R.id.btn_book_detail_shidu, "Star Atlas");
        View root = reader.getWindow().getDecorView();
        // In the trial only the free section counts, so the label reads one page of one.
        waitPage(reader, "1/1");
        Screen.settle(1000);
        assertEquals("one reader start", 0, Screen.starts(EpubActivity.class));
        View buy = Screen.shown(root, R.id.btn_trial_view_confirm);
        assertNotNull("the trial-end overlay on the last free page", buy);
        // The label is compared literally against the layout's text.
        assertEquals("购买", ((TextView) buy).getText().toString());

        // The menu lists every section, but the ones past the trial do not open: the menu stays, a free one closes it.
        View menu = openMenu(reader);
        // Planets lies past the trial, so the section stays 1 and the menu fragment stays
        // attached.
        Screen.tap(menu, "Planets");
        assertEquals(1, reader.epubState.readSection);
        assertTrue(reader.getFragmentManager().findFragmentByTag("tag_frag_epub_menu") != null);
        // North is the free section, so choosing it closes the menu and stays on page 1.
        Screen.tap(menu, "North");
        AppHarness.waitFor("the menu to close", () -> reader.getFragmentManager().findFragmentByTag("tag_frag_epub_menu") == null, 5000);
        waitPage(reader, "1/1");

        Screen.tap(Screen.shown(root, R.id.btn_trial_view_confirm));
        AppHarness.waitFor("the pay dialog", () -> reader.getFragmentManager().findFragmentByTag("frag_tag_pay") != null, 5000);
    }

    @Test
    public void boughtEpubTurnsPagesJumpsByTheMenuAndResizesText() throws Exception {
        Activity home = AppHarness.startApp();
        AppHarness.server().recordPurchase(MyApplication.instance.member.id, 104);
        EpubActivity reader = Screen.read(EpubActivity.class, home, R.id.btn_book_detail_free, "Star Atlas");
        View root = reader.getWindow().getDecorView();
        // Bought, the book counts all three sections as pages.
        waitPage(reader, "1/3");
        assertFalse(Screen.shown(root, R.id.btn_trial_view_confirm) != null);

        View gesture = root.findViewById(R.id.rl_viewer_gesture_view);
        // 95% of the width lies in the right fifth, which turns forward. For example, on a 480 px
        // view x = 456 is past 384, where the right fifth begins.
        tapAt(gesture, gesture.getWidth() * 0.95f);
        waitPage(reader, "2/3");
        // In this book one page is one section, so page 2 is section 2.
        assertEquals(2, reader.epubState.readSection);

        Screen.tap(openMenu(reader), "Planets");
        // Jumping by the menu lands on Planets, the third section.
        waitPage(reader, "3/3");

        // A bigger font lays the page out again.
        Bitmap before = pageImage(reader);
        int size = EpubPrefsWorker.getEpubLocalFontSize();
        showToolbar(reader);
        Screen.tap(root.findViewById(R.id.btn_footer_font_setting));
        // One zoom-in raises the stored font size by 2.
        Screen.tap(root.findViewById(R.id.font_zoom_in));
        // pageImage can be null while the page is redrawn, so the check guards it before sameAs
        // compares pixels.
        AppHarness.waitFor("the page drawn again", () -> pageImage(reader) != null && !pageImage(reader).sameAs(before), 10000);
        assertEquals(size + 2, EpubPrefsWorker.getEpubLocalFontSize());
        // A new size changes the pagination, so the total is counted again after the redraw.
        AppHarness.waitFor("the pages counted again", reader::isTotalCalculated, 20000);
    }

    @Test
    public void epubMergedOnThisDeviceDoesNotOpenUnderAnotherDeviceToken() throws Exception {
        Activity home = AppHarness.startApp();
        EpubActivity reader = Screen.read(EpubActivity.class, home, R.id.btn_book_detail_shidu, "Star Atlas");
        waitPage(reader, "1/1");
        reader.onBackPressed();
        // Reopening the same trial book must reuse the merged files and not start a second reader.
        Screen.read(EpubActivity.class, home, R.id.btn_book_detail_shidu).onBackPressed(); // reopened: one reader
        Screen.settle(1000);
        assertEquals("one reader start", 0, Screen.starts(EpubActivity.class));

        // The same files where the app holds another device token (what its start-up sets from the stored tokens).
        MyApplication.instance.setAppToken("another-device", MyApplication.instance.appInfo.appToken);
        EpubActivity again = Screen.read(EpubActivity.class, home, R.id.btn_book_detail_shidu, "Star Atlas");
        // The reader closes itself instead of showing the book, and its parser is marked as not
        // started.
        AppHarness.waitFor("the reader to give the book up", again::isFinishing, 20000);
        assertFalse(again.initParserSuccess);
    }

    /**
     * A bookmark on a page inside a section (book 103's "Noon" spans several pages) shows its mark, is listed with the
     * page's text and opens that page again from the first page.
     */
    @Test
    public void aBookmarkInsideASectionOpensItsOwnPage() throws Exception {
        EpubActivity reader = Screen.read(EpubActivity.class, AppHarness.startApp(), R.id.btn_book_detail_free, "Star Atlas", "Little Poems");
        View root = reader.getWindow().getDecorView();
        View gesture = root.findViewById(R.id.rl_viewer_gesture_view);
        // Taps are ignored until the gesture view has its listener, so the test waits for the
        // field to be set by reflection.
        AppHarness.waitFor("the reader's taps", () -> ReflectionHelpers.getField(gesture, "viewerEpubGestureListener") != null, 20000);
        tapAt(gesture, gesture.getWidth() * 0.95f);
        tapAt(gesture, gesture.getWidth() * 0.95f);
        // Two forward taps reach page 3 of a section that spans several pages.
        AppHarness.waitFor("page 3", () -> ((TextView) reader.findViewById(R.id.pageNumber)).getText().toString().startsWith("3/"), 20000);
        // The full label, such as "3/7", is kept to return to this page later.
        String page = ((TextView) reader.findViewById(R.id.pageNumber)).getText().toString();
        Screen.tap(root.findViewById(R.id.btn_book_mark));
        AppHarness.waitFor("the page's bookmark mark", () -> currentPage(reader).findViewById(R.id.ic_left_bookmark).getVisibility() == View.VISIBLE, 5000);
        Screen.tap(openMenu(reader), "Morning");
        // substring(2) drops "3/", leaving the total; for example "3/7" gives "1/7". This relies
        // on a single-digit page number.
        waitPage(reader, "1/" + page.substring(2));
        View menu = openMenu(reader);
        Screen.tap(menu.findViewById(R.id.btn_menu_bookmark));
        AppHarness.waitFor("the bookmark row", () -> Screen.shown(menu, R.id.tv_viewer_bookmark_text) != null, 5000);
        TextView text = (TextView) Screen.shown(menu, R.id.tv_viewer_bookmark_text);
        assertTrue(text.getText().toString(), text.getText().toString().contains("Shadows hide")); // the page's own text
        // The row is the bookmark text's parent, so tapping it opens the marked page.
        Screen.tap((View) text.getParent());
        waitPage(reader, page);
    }

    private static void waitPage(EpubActivity reader, String number) {
        try {
            // The label may not exist yet, and contentEquals compares its CharSequence without
            // converting it.
            AppHarness.waitFor("page " + number, () -> reader.findViewById(R.id.pageNumber) != null
                    && number.contentEquals(((TextView) reader.findViewById(R.id.pageNumber)).getText()), 20000);
        } catch (AssertionError e) {
            // On time-out the message lists every text on screen to show where the reader stopped.
            throw new AssertionError(e.getMessage() + "; shown: " + AppHarness.texts(reader.getWindow().getDecorView()));
        }
    }

    private static View currentPage(EpubActivity reader) {
        ViewPager pager = (ViewPager) reader.findViewById(R.id.vp_viewer_epub);
        // This asks the adapter for the item at the current position and takes that fragment's
        // view.
        return ((android.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private static Bitmap pageImage(EpubActivity reader) {
        ImageView iv = (ImageView) currentPage(reader).findViewById(R.id.iv_page_image_left);
        // Returns null while the page shows no BitmapDrawable, for example during a redraw.
        return iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap() : null;
    }

    /** A tap on the reading area at x (the middle fifth toggles the toolbar, the outer fifths turn pages). */
    private static void tapAt(View v, float x) throws Exception {
        // The pause spaces taps apart, as the reader throttles taps that come too close.
        Thread.sleep(600);
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up follows 50 ms after the down at the same point, mid-height, so it reads as a tap,
        // not a drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // This holds until 600 ms of uptime have passed since the down, so the next tap is not
        // treated as a second tap.
        AppHarness.waitFor("the tap to settle", () -> SystemClock.uptimeMillis() > t + 600, 5000);
    }

    /** Middle taps until the toolbar's menu button shows (a tap toggles the toolbar; the settings bar may hide it). */
    private static void showToolbar(EpubActivity reader) throws Exception {
        View gesture = reader.findViewById(R.id.rl_viewer_gesture_view);
        // Three tries at most, since each middle tap toggles the toolbar and a settings bar may
        // cover it.
        for (int i = 0; i < 3 && !reader.findViewById(R.id.btn_footer_menu).isShown(); i++) {
            tapAt(gesture, gesture.getWidth() / 2f);
        }
        assertTrue("the toolbar", reader.findViewById(R.id.btn_footer_menu).isShown());
    }

    /** Toolbar → menu button; returns the menu dialog's views. */
    private static View openMenu(EpubActivity reader) throws Exception {
        showToolbar(reader);
        Screen.tap(reader.findViewById(R.id.btn_footer_menu));
        // The one-element array lets the lambda store the fragment it finds.
        DialogFragment[] menu = new DialogFragment[1];
        AppHarness.waitFor("the menu", () -> (menu[0] = (DialogFragment) reader.getFragmentManager().findFragmentByTag("tag_frag_epub_menu")) != null
                && menu[0].getDialog() != null && menu[0].getDialog().isShowing(), 5000);
        return menu[0].getDialog().getWindow().getDecorView();
    }
}
