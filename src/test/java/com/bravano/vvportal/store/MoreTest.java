package com.bravano.vvportal.store;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bravano.vvportal.Screen.calls;
import static com.bravano.vvportal.Screen.tap;
import static com.bravano.vvportal.Screen.waitShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** The More list: pages of a channel's series or a category's books, until the server sends an empty page. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    @Test
    public void aChannelsMorePagesThroughTheSeriesUntilAnEmptyPage() {
        Screen.recordServerCalls();
        Activity home = AppHarness.startApp();
        View root = home.getWindow().getDecorView();
        View rec = root.findViewById(R.id.ptr_recommend);
        waitShows(rec, "Editors' Picks");
        // The baseline: the home page may already have asked for series books.
        int before = calls("getSeriesBook");
        // "more" of the Editors' Picks slider (series "Reading List", 5 books; the server sends 3 a page)
        tap(rec.findViewById(R.id.btn_slider_more));
        View container = root.findViewById(R.id.frag_container_rec);
        waitShows(container, "Editors' Picks", "Star Atlas");
        RecyclerView rv = (RecyclerView) container.findViewById(R.id.rv_more);
        // The server sends three books a page.
        AppHarness.waitFor("the first page", () -> rv.getAdapter().getItemCount() == 3, 10000);

        // the second page fails once; the next pull asks for it again
        AppHarness.server().failOnce("getSeriesBook");
        pullUp(rv);
        // Two calls so far: the first page and the failed second.
        AppHarness.waitFor("the failed page", () -> calls("getSeriesBook") == before + 2, 10000);
        Screen.settle(500);
        pullUp(rv);
        // The retried second page, call three, brings the list to 3 + 2 = 5 books.
        AppHarness.waitFor("the second page", () -> rv.getAdapter().getItemCount() == 5, 10000);
        pullUp(rv);
        // Call four brings the empty page that ends the list.
        AppHarness.waitFor("the empty third page", () -> calls("getSeriesBook") == before + 4, 10000);
        Screen.settle(500);
        // the list has ended: no more requests
        pullUp(rv);
        Screen.settle(1000);
        // No fifth request is sent after the empty page.
        assertEquals(before + 4, calls("getSeriesBook"));
        assertEquals(5, rv.getAdapter().getItemCount());

        // return closes the list and the store pages swipe again
        tap(container.findViewById(R.id.btn_return_more_title));
        AppHarness.waitFor("the list to close", () -> ((ViewGroup) container).getChildCount() == 0, 5000);
        ViewPager main = (ViewPager) root.findViewById(R.id.vp_store_primary);
        // A swipe from 90% to 10% of the width at y 24 moves to page 1, Discover; a list left over
        // the store pages would block it.
        StoreUi.swipe(main, main.getWidth() * 0.9f, 24, main.getWidth() * 0.1f, 24);
        AppHarness.waitFor("the swipe to show Discover", () -> main.getCurrentItem() == 1, 5000);
    }

    @Test
    public void anEndedParentCategoryListRefreshesTheCategoriesAndAChildListDoesNot() {
        Screen.recordServerCalls();
        Activity home = AppHarness.startApp();
        View root = home.getWindow().getDecorView();
        tap(root.findViewById(R.id.tv_store_tab_dis));
        View dis = (View) root.findViewById(R.id.frag_container_dis).getParent();
        View container = dis.findViewById(R.id.frag_container_dis);
        RecyclerView categories = DiscoverTest.list(dis, R.id.discover_category_ptr);
        waitShows(categories, "Learning", "Courses");
        Screen.settle(1000);
        int cats = calls("getCategory");

        // a child: its two books, then an empty page; the categories are not asked for again
        tap(categories, "Courses");
        waitShows(container, "Listen and Learn", "Drawing Basics");
        // A child's list holds its own books only.
        assertFalse(Screen.shows(container, "Star Atlas")); // another child's book
        RecyclerView rv = (RecyclerView) container.findViewById(R.id.rv_more);
        int books = calls("getCategoryBook");
        pullUp(rv);
        // The child's two books fit on one page, so the next call is the empty page.
        AppHarness.waitFor("the empty page", () -> calls("getCategoryBook") == books + 1, 10000);
        Screen.settle(1000);
        assertEquals(cats, calls("getCategory"));
        tap(container.findViewById(R.id.btn_return_more_title));
        AppHarness.waitFor("the list to close", () -> ((ViewGroup) container).getChildCount() == 0, 5000);

        // the parent's title: the books of the category and its children; at its end the categories are asked for again
        tap(categories, "Learning");
        waitShows(container, "Learning", "Little Poems");
        RecyclerView rv2 = (RecyclerView) container.findViewById(R.id.rv_more);
        // The parent's list holds five books, 3 + 2 over two pages.
        AppHarness.waitFor("the first page", () -> rv2.getAdapter().getItemCount() == 3, 10000);
        pullUp(rv2);
        AppHarness.waitFor("the second page", () -> rv2.getAdapter().getItemCount() == 5, 10000);
        pullUp(rv2);
        // The third, empty page ends the parent's list and asks for the categories again.
        AppHarness.waitFor("the categories asked for again", () -> calls("getCategory") == cats + 1, 10000);
        // to the top, the end and back: every cover shown has its bitmap
        for (int p : new int[]{0, 4, 0}) {
            rv2.scrollToPosition(p);
            Screen.settle(500);
            for (int i = 0; i < rv2.getChildCount(); i++) {
                assertNotNull(((BitmapDrawable) ((ImageView) rv2.getChildAt(i).findViewById(R.id.item_book_cover)).getDrawable()).getBitmap());
            }
        }
    }

    @Test
    public void offlineTheListShowsItsEmptyStateWhichRetriesWhenTapped() {
        Activity home = AppHarness.startApp();
        View root = home.getWindow().getDecorView();
        View rec = root.findViewById(R.id.ptr_recommend);
        waitShows(rec, "Editors' Picks");
        // Going offline only after the home page has loaded makes only the More request fail.
        Screen.online(false);
        tap(rec.findViewById(R.id.btn_slider_more));
        View container = root.findViewById(R.id.frag_container_rec);
        waitShows(container, "Editors' Picks");
        View cry = container.findViewById(R.id.rl_book_detail_cry);
        AppHarness.waitFor("the empty state", () -> cry.getVisibility() == View.VISIBLE, 5000);
        RecyclerView rv = (RecyclerView) container.findViewById(R.id.rv_more);
        // Nothing loaded, so the list is empty behind the empty state.
        assertEquals(0, rv.getAdapter().getItemCount());

        Screen.online(true);
        tap(cry);
        AppHarness.waitFor("the first page", () -> rv.getAdapter().getItemCount() == 3, 10000);
        // A successful retry hides the empty state again.
        assertEquals(View.GONE, cry.getVisibility());
        waitShows(container, "Star Atlas");
    }

    /** A finger drag up the list, as a user scrolls on at its end. */
    private static void pullUp(RecyclerView rv) {
        // A drag from 80% to 20% of the list's height, then a pause for the load it starts.
        StoreUi.drag(rv, rv.getHeight() * 0.8f, rv.getHeight() * 0.2f);
        Screen.settle(300);
    }
}
