package com.bravano.vvportal.shelf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {
    static void settle() {
        for (int i = 0; i < 20; i++) AppHarness.waitFor("x", () -> true, 100);
    }
    @Test
    public void explore() throws Exception {
        Activity home = AppHarness.startApp();
        View root = home.getWindow().getDecorView();
        ShelfUi.tap(root, "The Garden Walk");
        AppHarness.waitFor("detail", () -> ShelfUi.shows(root, "Ann Lee"), 20000);
        settle();
        System.out.println("DETAIL: " + AppHarness.texts(root));
        ShelfUi.tap(root.findViewById(R.id.btn_book_detail_add_collection));
        settle();
        System.out.println("DETAIL2: " + AppHarness.texts(root));
        ShelfUi.tap(root.findViewById(R.id.btn_return_book_detail));
        ShelfUi.tap(root.findViewById(R.id.tv_store_tab_bs));
        settle();
        System.out.println("SHELF: " + AppHarness.texts(root.findViewById(R.id.rv_book_shelf)));
        ShelfUi.tap(root.findViewById(R.id.rv_book_shelf), "The Garden Walk");
        Intent next = shadowOf(home).getNextStartedActivity();
        System.out.println("NEXT: " + next);
        Activity viewer = AppHarness.launch(next);
        settle();
        System.out.println("NEXT2: " + viewer + " " + shadowOf(viewer).getNextStartedActivity());
        viewer.finish();
        settle();
        System.out.println("SHELF2: " + AppHarness.texts(root.findViewById(R.id.rv_book_shelf)));
    }
}
