package com.bravano.vvportal.store;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.bravano.vvportal.Screen.shows;
import static com.bravano.vvportal.Screen.tap;
import static com.bravano.vvportal.Screen.waitShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Search from the store's title bar: hot keywords, results from searchByKeyWord, history, the search/cancel button. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void keywordsAndTypedWordsFindTheMatchingBooksAreKeptAsHistoryAndCancelReturnsToTheStore() {
        Activity home = AppHarness.startApp();
        View root = home.getWindow().getDecorView();
        waitShows(root.findViewById(R.id.ptr_recommend), "Editors' Picks");
        tap(root.findViewById(R.id.btn_rec_search));
        View search = root.findViewById(R.id.frag_container_rec);
        TextView button = (TextView) search.findViewById(R.id.btn_search_search);
        EditText box = (EditText) search.findViewById(R.id.et_search_search);
        // the server's hot keywords
        waitShows(search, "story", "course", "stars", "poem");

        // nothing typed: a message, no search
        assertEquals("搜索", button.getText().toString());
        tap(button);
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        // No search ran: the result list was never built.
        assertTrue(search.findViewById(R.id.rv_search_result) == null);

        // a keyword searches the catalog: "story" is in two books' labels
        tap(search, "story");
        // "共2条结果" is the result count line.
        waitShows(search, "共2条结果", "The Garden Walk", "River Tales");
        assertFalse(shows(search, "Star Atlas"));
        // Tapping a keyword puts it in the box and turns the button into cancel.
        assertEquals("story", box.getText().toString());
        assertEquals("取消", button.getText().toString());

        // a word no book has
        box.requestFocus();
        // The word is padded with spaces; changing the text turns the button back into search.
        box.setText("  zebra ");
        assertEquals("搜索", button.getText().toString());
        tap(button);
        waitShows(search, "共0条结果");
        assertEquals("取消", button.getText().toString());

        // editing the word on the results turns the button back into "search"; the new word's results replace the old
        box.requestFocus();
        box.setText("Atlas");
        assertEquals("搜索", button.getText().toString());
        tap(button);
        waitShows(search, "共1条结果", "Star Atlas");

        // emptying the box shows the keywords again, with both typed words as history
        tap(search.findViewById(R.id.btn_search_delete));
        // Both typed words show as history once the box is emptied.
        AppHarness.waitFor("the history", () -> shows(search, "zebra") && shows(search, "Atlas"), 10000);
        // The results are gone along with the emptied box.
        assertFalse(shows(search, "Star Atlas"));
        // a history word searches again
        tap(search, "zebra");
        waitShows(search, "共0条结果");

        // cancel closes search; the store pages can be swiped again
        tap(button);
        AppHarness.waitFor("search to close", () -> ((ViewGroup) search).getChildCount() == 0, 5000);
        ViewPager main = (ViewPager) root.findViewById(R.id.vp_store_primary);
        // A leftward swipe at y=24 from 90% to 10% of the width, which moves the store pager to
        // page 1.
        StoreUi.swipe(main, main.getWidth() * 0.9f, 24, main.getWidth() * 0.1f, 24);
        AppHarness.waitFor("the swipe to show Discover", () -> main.getCurrentItem() == 1, 5000);
    }
}
