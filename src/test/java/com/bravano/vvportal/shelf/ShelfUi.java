package com.bravano.vvportal.shelf;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;

import java.util.List;

/** The bookshelf's own steps beyond the shared ones of Screen. */
final class ShelfUi {
    private ShelfUi() {
    }

    /** Long-presses the list row (the RecyclerView's child) that shows a text. */
    static void longPress(View list, String text) {
        View v = Screen.text(list, text);
        while (v.getParent() != list) v = (View) v.getParent();
        Screen.sleep(600);
        v.performLongClick();
        AppHarness.idle();
    }

    /** The window of a dialog fragment the activity shows under a tag, or null. */
    static View dialog(Activity a, String tag) {
        DialogFragment d = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        // Null both before the fragment is added and before its dialog exists, so callers can poll
        // until it shows.
        return d == null || d.getDialog() == null ? null : d.getDialog().getWindow().getDecorView();
    }

    /** The store's bookshelf tab, and what its list shows. */
    static List<String> toShelf(View root) {
        Screen.tap(root.findViewById(R.id.tv_store_tab_bs));
        // Gives the shelf's list time to load before its texts are read.
        Screen.settle(1500);
        return AppHarness.texts(root.findViewById(R.id.rv_book_shelf));
    }
}
