package com.bravano.vvportal.core;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.activity.BookSetActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.MockServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start's other roads: a book-set app, a second start, a server that fails, an unfinished payment. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void setUp() {
        Core.recordCalls();
    }

    @Test
    public void bookSetAppStartsIntoTheBookSetHomeWithItsPageData() {
        MockServer server = AppHarness.server();
        server.setAppType(2);
        try {
            Activity home = AppHarness.startApp();
            assertTrue("home is " + home.getClass(), home instanceof BookSetActivity);
            View root = home.getWindow().getDecorView();
            Core.waitText(root, "Package");
            assertTrue(Core.calls().toString(), Core.calls().contains("getPageData"));
            // phones keep the home screens upright
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.getRequestedOrientation());
            System.out.println("Book set home shows: " + AppHarness.texts(root));
        } finally {
            server.setAppType(3);
        }
    }
}
