package com.bravano.vvportal.reader;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.activity.EpubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EpubReadTest {

    @Test
    public void readsTheFreeEpubFromTheStore() throws Exception {
        Activity reader = ReaderSteps.openFromStore("Little Poems", R.id.btn_book_detail_free);
        assertTrue("opened " + reader.getClass(), reader instanceof EpubActivity);
        View root = reader.getWindow().getDecorView();
        AppHarness.waitFor("x", () -> false, 5000);
    }
}
