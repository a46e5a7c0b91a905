package com.bravano.vvportal.shelf;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.activity.EpubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store's bookshelf: what collecting adds, long-click delete, and the read records of opened books. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {

    /**
     * Opens a book's detail, waits for its author, adds it to the shelf, waits for the
     * confirmation, then returns to the store.
     */
    private static void collectBook(View root, String name, String author) {
        Screen.tap(root, name);
        Screen.waitShows(root, author);
        Screen.tap(root.findViewById(R.id.btn_book_detail_add_collection));
        Screen.waitShows(root, "已加入书架");
        Screen.tap(root.findViewById(R.id.btn_return_book_detail));
    }

    /**
     * Banner views carry their Series as a tag; waits for any banner, collects series 201, and
     * waits until its page has closed.
     */
    private static void collectSeries(View root) {
        AppHarness.waitFor("the banner", () -> Screen.find(root, v -> v.getTag(R.id.book_set_goods_obj) instanceof Series) != null, 20000);
        Screen.tap(Screen.find(root, v -> v.getTag(R.id.book_set_goods_obj) instanceof Series
                && ((Series) v.getTag(R.id.book_set_goods_obj)).id == 201));
        Screen.tap(root, "加入书架");
        Screen.waitShows(root, "已加入书架");
        Screen.tap(root.findViewById(R.id.btn_return_series_detail_title));
        AppHarness.waitFor("the series page to close", () -> root.findViewById(R.id.btn_return_series_detail_title) == null, 10000);
    }

    /** Deleting a series also takes the shelf's single books of that series; a single book goes alone. */
    @Test
    public void collectedItemsShowOnTheShelfAndLongClickDeletesThem() {
        Activity home = AppHarness.startApp();
        View root = home.getWindow().getDecorView();
        collectBook(root, "The Garden Walk", "Ann Lee");
        collectBook(root, "Star Atlas", "Dan Fox");
        collectSeries(root);

        List<String> shelf = ShelfUi.toShelf(root);
        View list = root.findViewById(R.id.rv_book_shelf);
        assertTrue(shelf.toString(), shelf.containsAll(Arrays.asList("Starter Shelf", "Star Atlas", "The Garden Walk")));

        ShelfUi.longPress(list, "Starter Shelf");
        CountDownLatch held = new CountDownLatch(1); // the queued deletes wait: a shelf reload must wait for them
        // SERIAL_EXECUTOR runs one task at a time, so this blocked task holds every AsyncTask
        // queued after it, the deletes among them, until countDown.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { held.await(); } catch (InterruptedException e) { } });
        tapDelete(list);
        AppHarness.waitFor("the series to leave the shelf", () -> !Screen.shows(list, "Starter Shelf"), 10000);
        assertEquals("已移出书架", ShadowToast.getTextOfLatestToast());
        Screen.settle(2000);
        // While the deletes are held the database still has the series' book, so a shelf reload
        // run now would bring it back.
        assertFalse("a reload read before the deletes: " + AppHarness.texts(list), Screen.shows(list, "The Garden Walk"));
        // Releases the held executor; the deletes and the reloads they send now run in order.
        held.countDown();
        Screen.settle(2000); // the queued deletes and the shelf reloads they send have run
        assertFalse("the series' own book stays: " + AppHarness.texts(list), Screen.shows(list, "The Garden Walk"));
        // Star Atlas is not in the series, so it stays on the shelf.
        assertTrue(Screen.shows(list, "Star Atlas"));

        ShelfUi.longPress(list, "Star Atlas");
        tapDelete(list);
        AppHarness.waitFor("the book to leave the shelf", () -> !Screen.shows(list, "Star Atlas"), 10000);
        // the shelf read from the database again is empty too
        Screen.tap(root.findViewById(R.id.tv_store_tab_rec));
        shelf = ShelfUi.toShelf(root);
        assertFalse(shelf.toString(), shelf.contains("Star Atlas") || shelf.contains("The Garden Walk"));
    }

    /** A bought series downloaded from the shelf: once every book is downloaded its bar shows done (hidden). */
    @Test
    public void boughtSeriesDownloadedFromTheShelfShowsDone() {
        Activity home = AppHarness.startApp();
        View root = home.getWindow().getDecorView();
        // The purchase is recorded before collecting, so the series' shelf row offers download.
        AppHarness.server().recordSeriesPurchase(MyApplication.instance.member.id, 201);
        collectSeries(root);
        ShelfUi.toShelf(root);
        View list = root.findViewById(R.id.rv_book_shelf);
        // The row counts the series' four books.
        Screen.waitShows(list, "共4本");
        ShelfUi.longPress(list, "Starter Shelf");
        Screen.waitShows(list, "下载");
        Screen.tap(Screen.find(list, v -> v.getId() == R.id.bs_bottom_bg));
        // The row's progress bar is removed once every book is downloaded; 60 s cover all four
        // downloads.
        AppHarness.waitFor("the series bar to show done", () -> Screen.find(list, v -> v.getId() == R.id.bs_pb) == null, 60000);
    }

    /**
     * A book opened from the shelf and closed again shows as the shelf's read record. Each opening from the shelf, also
     * of a book already on the phone, starts one reader, and a PDF's records one open.
     */
    @Test
    public void openedBookBecomesTheShelfsReadRecord() {
        Activity home = AppHarness.startApp();
        View root = home.getWindow().getDecorView();
        collectBook(root, "The Garden Walk", "Ann Lee");
        collectBook(root, "Star Atlas", "Dan Fox");
        View list = root.findViewById(R.id.rv_book_shelf);
        // Before any book is opened the shelf shows its no-record text.
        assertTrue(ShelfUi.toShelf(root).contains("暂无阅读记录"));

        Screen.tap(list, "The Garden Walk");
        Activity book = Screen.reader(BookActivity.class, AppHarness.launch(shadowOf(home).getNextStartedActivity()));
        Screen.settle(1000);
        book.onBackPressed();
        Screen.settle(1500);
        AppHarness.waitFor("the read record", () -> !Screen.shows(list, "暂无阅读记录")
                && root.findViewById(R.id.rl_read_record1).getVisibility() == View.VISIBLE, 10000);

        // The Garden Walk opens in BookActivity, Star Atlas in EpubActivity; Star Atlas twice, so
        // the second opening is of a book already on the phone.
        for (String name : new String[]{"The Garden Walk", "Star Atlas", "Star Atlas"}) {
            Class<? extends Activity> c = name.equals("Star Atlas") ? EpubActivity.class : BookActivity.class;
            Screen.bookOpens();
            Screen.tap(list, name);
            Screen.reader(c, AppHarness.launch(shadowOf(home).getNextStartedActivity())).onBackPressed();
            Screen.settle(1000);
            assertEquals(name + ": one reader start", 0, Screen.starts(c));
            // Only BookActivity, the PDF reader, records an open; the EPUB reader records none.
            assertEquals(name + ": open statistics", c == BookActivity.class ? 1 : 0, Screen.bookOpens());
        }
    }

    /** The long-pressed row's delete button, once it shows. */
    private static void tapDelete(View list) {
        // The delete button appears only after the long press has taken effect.
        AppHarness.waitFor("the delete button", () -> Screen.find(list, v -> v.getId() == R.id.btn_bs_delete) != null, 10000);
        Screen.tap(Screen.find(list, v -> v.getId() == R.id.btn_bs_delete));
    }
}
