/*
 * Checks the Discover page of the store. The first test collects every category row, switches
 * between the category and rank tabs, opens a parent's count into a list of its books, and opens a
 * rank book's detail. The second test records server calls and checks that returning to the tab
 * sends no new getCategory request but a pull to refresh sends exactly one. The list helper
 * unwraps a PullRefreshRecyclerView into its inner RecyclerView, and MoreTest uses it as well.
 */
package com.bravano.vvportal.store;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.Set;

import static com.bravano.vvportal.Screen.tap;
import static com.bravano.vvportal.Screen.waitShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The Discover page: categories with their children, the rank tab, and a parent category's count. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    @Test
    public void showsCategoriesWithChildrenSwitchesTabsAndOpensACountsBooks() {
        Activity home = AppHarness.startApp();
        View root = home.getWindow().getDecorView();
        tap(root.findViewById(R.id.tv_store_tab_dis));
        // The fragment container's parent is the Discover page itself; the container is where
        // sub-pages such as a count's book list or a book detail appear.
        View dis = (View) root.findViewById(R.id.frag_container_dis).getParent();
        RecyclerView categories = list(dis, R.id.discover_category_ptr);
        waitShows(categories, "Learning", "Courses", "E-books");

        // every category with open books, its children with their counts; a parent counts its own books only
        // (Learning one, Books none: no count); "Coming Soon" has none and is left out
        Set<String> seen = new LinkedHashSet<>();
        // Each position is scrolled to in turn because a RecyclerView lays out only its visible
        // rows; the LinkedHashSet drops texts seen more than once.
        for (int p = 0; p < categories.getAdapter().getItemCount(); p++) {
            categories.scrollToPosition(p);
            Screen.settle(300);
            seen.addAll(AppHarness.texts(categories));
        }
        assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList("Learning", "1", "Books", "Tales", "Picture Books", "2")));
        // Rows for 3 or 4 books must not appear; since a parent counts only its own books, no
        // count can rise that high.
        assertFalse(seen.toString(), seen.contains("3") || seen.contains("4"));
        assertFalse(seen.toString(), seen.contains("Coming Soon") || seen.contains("Comics"));

        // the rank tab and back
        ViewPager pager = (ViewPager) dis.findViewById(R.id.pager_discover_fragment);
        TextView cateTab = (TextView) dis.findViewById(R.id.dis_title_category), popTab = (TextView) dis.findViewById(R.id.dis_title_pop);
        tap(popTab);
        AppHarness.waitFor("the rank page", () -> pager.getCurrentItem() == 1, 5000);
        // The selected tab's text is not white and the other tab's is white; this is checked in
        // both directions.
        assertEquals(Color.WHITE, cateTab.getCurrentTextColor());
        assertNotEquals(Color.WHITE, popTab.getCurrentTextColor());
        waitShows(list(dis, R.id.ptr_discover_pop), "Top Rated", "New", "Star Atlas");
        tap(cateTab);
        AppHarness.waitFor("the category page", () -> pager.getCurrentItem() == 0, 5000);
        assertEquals(Color.WHITE, popTab.getCurrentTextColor());

        // a parent's count lists as many books as it says
        categories.scrollToPosition(0);
        Screen.settle(300);
        View container = dis.findViewById(R.id.frag_container_dis);
        // The count is looked up in the same row as "Learning", through the parent of that label,
        // because other rows have a count view with the same id.
        TextView count = (TextView) ((View) Screen.text(categories, "Learning").getParent()).findViewById(R.id.tv_discover_category_count);
        assertEquals("1", count.getText().toString());
        tap(count);
        waitShows(container, "Learning", "Study Planner");
        // The list opened from the count holds one book, matching the "1" the count shows.
        assertEquals(1, ((RecyclerView) container.findViewById(R.id.rv_more)).getAdapter().getItemCount());
        tap(container.findViewById(R.id.btn_return_more_title));
        // Closing the list leaves the container with no children, which is what the wait checks.
        AppHarness.waitFor("the list to close", () -> ((android.view.ViewGroup) container).getChildCount() == 0, 5000);

        // a book of a rank channel opens its detail
        tap(popTab);
        AppHarness.waitFor("the rank page", () -> pager.getCurrentItem() == 1, 5000);
        tap(list(dis, R.id.ptr_discover_pop), "River Tales");
        waitShows(container, "Bo Chen");
    }

    @Test
    public void categoriesAreAskedForOnceAnHourOnTabSwitchesButAPullAsksAgain() {
        Screen.recordServerCalls();
        Activity home = AppHarness.startApp();
        View root = home.getWindow().getDecorView();
        tap(root.findViewById(R.id.tv_store_tab_dis));
        View dis = (View) root.findViewById(R.id.frag_container_dis).getParent();
        PullRefreshRecyclerView ptr = (PullRefreshRecyclerView) dis.findViewById(R.id.discover_category_ptr);
        waitShows(ptr, "Learning");
        Screen.settle(1000);
        // The baseline is taken after a one-second settle, so any late startup request is already
        // counted.
        int asked = Screen.calls("getCategory");
        assertTrue(asked >= 1);
        tap(root.findViewById(R.id.tv_store_tab_rec));
        tap(root.findViewById(R.id.tv_store_tab_dis));
        Screen.settle(1000);
        // Leaving the tab and coming straight back must not send another getCategory request.
        assertEquals(asked, Screen.calls("getCategory"));

        // Dragging down from y 20 to y 420 pulls the list to refresh. The test waits for exactly
        // one more request, then for the refresh view's translation to return to 0.
        StoreUi.drag(ptr, 20, 420);
        AppHarness.waitFor("the pull to ask again", () -> Screen.calls("getCategory") == asked + 1, 10000);
        AppHarness.waitFor("the refresh to end", () -> ptr.getRefreshView().getTranslationY() == 0, 10000);
        waitShows(ptr, "Learning");
    }

    /**
     * Casts the inner refresh view to RecyclerView, so it only works for pull-refresh views that
     * wrap a RecyclerView.
     */
    static RecyclerView list(View page, int ptrId) {
        return (RecyclerView) ((PullRefreshRecyclerView) page.findViewById(ptrId)).getRefreshView();
    }
}
