/*
 * Follows series 201 from the store's banner through its detail page, collecting it, and, after
 * the fake server records a purchase for the current member, reopening it to read. Reading leads
 * to the store's shelf page with the series dialog open, and a book tapped there closes the dialog
 * and starts the viewer's loading activity. banner finds the banner view by the Series object
 * tagged on it and returns null until one shows; tapBanner polls for up to 20 seconds before
 * tapping.
 */
package com.bravano.vvportal.shelf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.entity.Series;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Series detail from the store's banner: its books, collecting it, and after a recorded purchase the way to the shelf. */
@RunWith(RobolectricTestRunner.class)
public class SeriesDetailTest {

    /**
     * Waits for the banner to appear before tapping it, because the banner loads after the store
     * opens.
     */
    private static void tapBanner(View root, int seriesId) {
        AppHarness.waitFor("the banner of series " + seriesId, () -> banner(root, seriesId) != null, 20000);
        Screen.tap(banner(root, seriesId));
    }

    /**
     * Matches on the tagged Series' id instead of on text, so two banners with the same title
     * cannot be confused.
     */
    private static View banner(View root, int seriesId) {
        return Screen.find(root, v -> v.getTag(R.id.book_set_goods_obj) instanceof Series
                && ((Series) v.getTag(R.id.book_set_goods_obj)).id == seriesId);
    }

    @Test
    public void seriesListsItsBooksIsCollectedAndOnceBoughtOpensOnTheShelf() {
        Activity home = AppHarness.startApp();
        View root = home.getWindow().getDecorView();
        tapBanner(root, 201);
        Screen.waitShows(root, "Picture books and poems to start with.");
        List<String> shown = AppHarness.texts(root);
        assertTrue(shown.toString(), shown.contains("¥19.9") && shown.contains("购买") && shown.contains("加入书架")
                && shown.contains("The Garden Walk"));
        RecyclerView list = (RecyclerView) root.findViewById(R.id.rv_series_detail);
        assertEquals("header and the series' 4 books", 5, list.getAdapter().getItemCount());

        Screen.tap(root, "加入书架");
        Screen.waitShows(root, "已加入书架");

        // The purchase is recorded after the series is collected. The page is then closed and
        // opened again so the detail loads afresh and offers "阅读".
        AppHarness.server().recordSeriesPurchase(MyApplication.instance.member.id, 201);
        Screen.tap(root.findViewById(R.id.btn_return_series_detail_title));
        AppHarness.waitFor("the series page to close", () -> root.findViewById(R.id.btn_return_series_detail_title) == null, 10000);
        tapBanner(root, 201);
        Screen.waitShows(root, "阅读");
        Screen.tap(root, "阅读");

        // travelPageToBookshelfAndAddColl: the shelf page with the series dialog open
        AppHarness.waitFor("the series dialog", () -> ShelfUi.dialog(home, "frag_tag_series_dialog") != null, 10000);
        View dialog = ShelfUi.dialog(home, "frag_tag_series_dialog");
        Screen.waitShows(dialog, "Members Almanac");
        assertTrue(Screen.shows(root.findViewById(R.id.rv_book_shelf), "Starter Shelf"));
        // The store pager is on item 2, the page that holds the shelf list checked on the line
        // above.
        assertEquals(2, ((android.support.v4.view.ViewPager) root.findViewById(R.id.vp_store_primary)).getCurrentItem());

        // a book opened from the dialog closes it (close_series_dialog) and starts the viewer
        Screen.tap(dialog, "River Tales");
        AppHarness.waitFor("the dialog to close", () -> home.getFragmentManager().findFragmentByTag("frag_tag_series_dialog") == null, 10000);
        // Tapping a book starts the viewer's loading activity, not a reader activity directly.
        assertEquals("com.bravano.vvportal.viewer.activity.ViewerLoadingActivity",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
