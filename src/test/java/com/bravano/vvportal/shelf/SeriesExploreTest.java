package com.bravano.vvportal.shelf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Series;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SeriesExploreTest {
    static void settle() {
        for (int i = 0; i < 20; i++) AppHarness.waitFor("x", () -> true, 100);
    }
    @Test
    public void explore() throws Exception {
        Activity home = AppHarness.startApp();
        View root = home.getWindow().getDecorView();
        AppHarness.waitFor("banner", () -> ShelfUi.find(root, v -> v.getTag(R.id.book_set_goods_obj) instanceof Series
                && ((Series) v.getTag(R.id.book_set_goods_obj)).id == 201) != null, 20000);
        ShelfUi.tap(ShelfUi.find(root, v -> v.getTag(R.id.book_set_goods_obj) instanceof Series
                && ((Series) v.getTag(R.id.book_set_goods_obj)).id == 201));
        AppHarness.waitFor("series", () -> ShelfUi.shows(root, "Members Almanac"), 20000);
        settle();
        System.out.println("SERIES: " + AppHarness.texts(root));
        ShelfUi.tap(root, "加入书架");
        settle();
        System.out.println("SERIES2: " + AppHarness.texts(root));
        int uid = MyApplication.instance.member.id;
        AppHarness.server().recordSeriesPurchase(uid, 201);
        ShelfUi.tap(root.findViewById(R.id.btn_return_series_detail_title));
        ShelfUi.tap(ShelfUi.find(root, v -> v.getTag(R.id.book_set_goods_obj) instanceof Series
                && ((Series) v.getTag(R.id.book_set_goods_obj)).id == 201));
        AppHarness.waitFor("series", () -> ShelfUi.shows(root, "Members Almanac"), 20000);
        settle();
        System.out.println("SERIES3: " + AppHarness.texts(root));
    }
}
