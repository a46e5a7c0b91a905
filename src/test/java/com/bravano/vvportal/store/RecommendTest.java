/*
 * Drives the store's Recommend page inside the app that AppHarness starts, waiting on visible
 * texts rather than fixed delays wherever it can. Each test finds the pull-refresh list by id and
 * waits for "Editors' Picks", which shows that the server's page data has arrived. It then acts
 * through Screen and StoreUi taps, scrolls and drags. Detail and series pages open inside
 * frag_container_rec, so that container's children show what a tap opened and when it closed. The
 * refresh test counts getPageData calls through Screen's recorder and switches Screen.online to
 * compare an offline pull with an online one.
 */
package com.bravano.vvportal.store;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.bravano.vvportal.Screen.shows;
import static com.bravano.vvportal.Screen.tap;
import static com.bravano.vvportal.Screen.waitShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store's Recommend page: the server's channels by type, and what a tap on them opens. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {

    @Test
    public void showsEachChannelTypeAndOpensABookFromThem() {
        Activity home = AppHarness.startApp();
        View root = home.getWindow().getDecorView();
        View rec = root.findViewById(R.id.ptr_recommend);
        waitShows(rec, "Editors' Picks");
        // The pull-refresh view wraps the list; scrolling has to go to the inner RecyclerView that
        // getRefreshView returns, not to the wrapper.
        RecyclerView rv = (RecyclerView) ((PullRefreshRecyclerView) rec).getRefreshView();
        // type 1 big banner (images only), type 4 slider with its books
        assertTrue(((ViewGroup) rec.findViewById(R.id.vp_book_set_big_banner)).getChildCount() > 0);
        // The message is the whole list of texts on screen, so a failure shows what was there
        // instead of the two titles.
        assertTrue(AppHarness.texts(rec).toString(), AppHarness.texts(rec).containsAll(Arrays.asList("Star Atlas", "River Tales")));
        // further down: type 2 normal banner, type 5 big cover, types 8 and 7 big lists
        for (String channel : Arrays.asList("Collections", "Courses", "Starter Shelf", "More to Read")) {
            // Each scrollTo starts again from position 0 and moves one row at a time until the
            // title shows, then waits for it, so a channel that never appears fails the test here.
            StoreUi.scrollTo(rv, channel);
        }

        // a slider book opens the book's detail; its return button goes back to the list
        rv.scrollToPosition(0);
        // Gives the list time to lay out the slider row again after the jump; tapping by text
        // needs that row to be on screen.
        Screen.settle(300);
        tap(rec, "Star Atlas");
        View container = root.findViewById(R.id.frag_container_rec);
        // The detail page opens inside the container, so waiting there for its text proves the tap
        // opened it in place.
        waitShows(container, "Dan Fox");
        tap(container.findViewById(R.id.btn_return_book_detail));
        // An empty container means the detail fragment was removed, not just hidden.
        AppHarness.waitFor("the detail to close", () -> ((ViewGroup) container).getChildCount() == 0, 5000);
    }

    @Test
    public void aNormalBannerOpensAUrlSeriesInTheBrowserAndAnotherInTheSeriesPage() {
        Activity home = AppHarness.startApp();
        View root = home.getWindow().getDecorView();
        View rec = root.findViewById(R.id.ptr_recommend);
        waitShows(rec, "Editors' Picks");
        StoreUi.scrollTo((RecyclerView) ((PullRefreshRecyclerView) rec).getRefreshView(), "Collections");
        ViewPager pager = (ViewPager) rec.findViewById(R.id.vp_normal_banner);
        // The pager builds its pages asynchronously; both must exist before getChildAt(0) and
        // getChildAt(1) are used.
        AppHarness.waitFor("both banner pages", () -> pager.getChildCount() == 2, 5000);
        // page 0 is "About the Store" (a URL series), page 1 "Starter Shelf"; with no browser on the phone: a message
        View about = pager.getChildAt(0).findViewById(R.id.iv_normal_banner);
        tap(about);
        // No activity resolves the VIEW intent yet, so the app shows this toast instead of
        // starting one.
        assertEquals("无法打开链接", ShadowToast.getTextOfLatestToast());
        // Registers an activity with a VIEW/DEFAULT filter for the http scheme, so the next tap
        // finds a browser to resolve to.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        ShadowPackageManager pm = shadowOf(home.getPackageManager());
        pm.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        pm.addIntentFilterForActivity(browser, filter);
        tap(about);
        Intent web = shadowOf(home).getNextStartedActivity();
        while (web != null && !Intent.ACTION_VIEW.equals(web.getAction())) web = shadowOf(home).getNextStartedActivity();
        assertNotNull("the browser was started", web);
        // The series URL gets the signed-in member's id appended as the userId query parameter.
        assertEquals("http://api.portal-service.example/share/about.html?userId=" + MyApplication.instance.member.id, web.getDataString());
        View container = root.findViewById(R.id.frag_container_rec);
        // A URL series leaves the app's own page stack untouched.
        assertEquals(0, ((ViewGroup) container).getChildCount());

        tap(pager.getChildAt(1).findViewById(R.id.iv_normal_banner));
        // The series page has its own title bar view, so its appearance marks that the page has
        // opened.
        AppHarness.waitFor("the series page", () -> container.findViewById(R.id.tv_titlebar_series_detail_title) != null, 5000);
        assertEquals("Starter Shelf", ((TextView) container.findViewById(R.id.tv_titlebar_series_detail_title)).getText().toString());
    }

    @Test
    public void pullToRefreshAsksTheServerAgainAndEndsTheRefresh() {
        // Recording starts before the app so that the first page load is counted too.
        Screen.recordServerCalls();
        Activity home = AppHarness.startApp();
        View root = home.getWindow().getDecorView();
        PullRefreshRecyclerView ptr = (PullRefreshRecyclerView) root.findViewById(R.id.ptr_recommend);
        waitShows(ptr, "Editors' Picks");
        // Lets any late startup calls finish, so that they land in before rather than in the delta
        // checked below.
        Screen.settle(1000);
        int before = Screen.calls("getPageData");
        // offline: a message, and the refresh ends
        Screen.online(false);
        // Pulls 400 px down the middle of the list in ten steps, far enough to start a refresh.
        StoreUi.drag(ptr, 20, 420);
        // The refresh counts as ended only when the header text has returned and the list has slid
        // back to translation 0.
        AppHarness.waitFor("the refresh to end", () -> shows(ptr, "下拉刷新") && ptr.getRefreshView().getTranslationY() == 0, 20000);
        assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
        // Offline, the app makes no page request at all.
        assertEquals(before, Screen.calls("getPageData"));
        Screen.online(true);
        StoreUi.drag(ptr, 20, 420);
        // Checked straight after the drag, while the request is still pending.
        assertTrue(AppHarness.texts(ptr).toString(), shows(ptr, "正在刷新..."));
        AppHarness.waitFor("the refresh to end", () -> shows(ptr, "下拉刷新") && ptr.getRefreshView().getTranslationY() == 0, 20000);
        // Exactly one new page request per refresh.
        assertEquals(before + 1, Screen.calls("getPageData"));
        assertTrue(shows(ptr, "Editors' Picks"));
    }
}
