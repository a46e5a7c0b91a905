/*
 * Checks the home screens the app opens for server app types 2, 4 and 1: a book-set page with a
 * side menu, a package cover that opens into paged books, and a single book. Each test sets the
 * fake server's app type before starting the app and sets it back to 3 in a finally block, whether
 * the test passes or fails. The menu helper opens the side-menu dialog fragment, taps one entry
 * and waits until the fragment is gone, so the steps after it act on the page behind. hasImage
 * serves as a wait condition for covers that load after the screen shows.
 */
package com.bravano.vvportal.shelf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.worker.PrefsWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The book-set home (app types 2, 4 and 1): page data, the side menu to Personal and back, the package switch, the single book. */
@RunWith(RobolectricTestRunner.class)
public class BookSetTest {

    /**
     * Opens the side menu, taps the entry with the given view id inside the dialog's window, and
     * returns only once the fragment under "frag_book_set_menu" is removed.
     */
    private static void menu(Activity home, int entry) {
        View root = home.getWindow().getDecorView();
        Screen.tap(root.findViewById(R.id.btn_book_set_menu));
        AppHarness.waitFor("the side menu", () -> ShelfUi.dialog(home, "frag_book_set_menu") != null, 5000);
        View menu = ShelfUi.dialog(home, "frag_book_set_menu");
        // Both entries are checked first, so a wrong or half-built dialog fails here instead of at
        // a null view lookup.
        assertTrue(Screen.shows(menu, "首页") && Screen.shows(menu, "个人中心"));
        Screen.tap(menu.findViewById(entry));
        AppHarness.waitFor("the menu to close", () -> home.getFragmentManager().findFragmentByTag("frag_book_set_menu") == null, 5000);
    }

    @Test
    public void bookSetHomeShowsItsPageAndTheMenuSwitchesToPersonalAndBack() {
        // The app type has to be set before startApp, because the checks below depend on which
        // home activity and page it opens.
        AppHarness.server().setAppType(2);
        try {
            Activity home = AppHarness.startApp();
            assertTrue("home is " + home, home instanceof BookSetActivity);
            // phones keep the home screens upright
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.getRequestedOrientation());
            View root = home.getWindow().getDecorView();
            Screen.waitShows(root, "Listen and Learn");
            List<String> shown = AppHarness.texts(root);
            assertTrue(shown.toString(), shown.contains("Courses") && shown.contains("¥15.0") && shown.contains("Drawing Basics"));

            menu(home, R.id.btn_book_set_menu_personal);
            Screen.waitShows(root, "已购");
            // The personal page replaces the primary page's content instead of covering it, so the
            // primary title must no longer show.
            assertTrue(!Screen.shows(root, "Listen and Learn"));

            menu(home, R.id.btn_book_set_menu_primary);
            Screen.waitShows(root, "Listen and Learn");
            assertTrue(!Screen.shows(root, "已购"));

            // Back on the personal page returns home instead of leaving
            menu(home, R.id.btn_book_set_menu_personal);
            Screen.waitShows(root, "已购");
            // Back from the personal page must bring the primary page back, and the activity must
            // not be finishing.
            home.onBackPressed();
            AppHarness.idle();
            Screen.waitShows(root, "Listen and Learn");
            assertTrue(!home.isFinishing());
        } finally {
            AppHarness.server().setAppType(3);
        }
    }

    @Test
    public void packageHomeShowsItsCoverThenItsBooksOnPagesAndBackReturnsToTheCover() {
        AppHarness.server().setAppType(4);
        try {
            Activity home = AppHarness.startApp();
            View root = home.getWindow().getDecorView();
            AppHarness.waitFor("the package cover's image", () -> hasImage(root.findViewById(R.id.iv_book_package_cover)), 20000);
            // Before the tap the pager is absent; the cover and the pager are checked never to be
            // on screen together.
            assertNull(root.findViewById(R.id.vp_book_package));
            Screen.tap(root.findViewById(R.id.iv_book_package_cover));
            AppHarness.waitFor("the package content", () -> root.findViewById(R.id.vp_book_package) != null, 10000);
            ViewPager pages = (ViewPager) root.findViewById(R.id.vp_book_package);
            Screen.waitShows(pages, "Star Atlas", "River Tales");
            assertEquals(2, pages.getAdapter().getCount()); // the package's five books, four a page
            assertNull(root.findViewById(R.id.iv_book_package_cover));
            // Once the content opens, the activity's page field and the page stored in prefs both
            // read 1; after Back the stored page reads 0 again.
            assertEquals(1, ((BookSetActivity) home).bookPackagePage);
            assertEquals(1, PrefsWorker.getPackagePage());

            home.onBackPressed();
            AppHarness.waitFor("the package cover again", () -> hasImage(root.findViewById(R.id.iv_book_package_cover)), 10000);
            assertNull(root.findViewById(R.id.vp_book_package));
            assertEquals(0, PrefsWorker.getPackagePage());
            assertFalse(home.isFinishing());
        } finally {
            AppHarness.server().setAppType(3);
        }
    }

    @Test
    public void singleBookHomeShowsItsBook() {
        AppHarness.server().setAppType(1);
        try {
            Activity home = AppHarness.startApp();
            View root = home.getWindow().getDecorView();
            AppHarness.waitFor("the book's cover", () -> hasImage(root.findViewById(R.id.iv_big_cover)), 20000);
            // The cover view carries its Book as a tag, so the check reads the id from that tag
            // rather than from any shown text.
            assertEquals(101, ((Book) root.findViewById(R.id.iv_big_cover).getTag(R.id.book_set_goods_obj)).id);
        } finally {
            AppHarness.server().setAppType(3);
        }
    }

    /**
     * Returns false for a null view, since instanceof fails on null, so it can be polled before
     * the cover view has been inflated.
     */
    private static boolean hasImage(View v) {
        return v instanceof ImageView && ((ImageView) v).getDrawable() != null;
    }
}
