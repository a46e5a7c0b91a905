/*
 * Inflates every layout in R.layout under the app theme into a throwaway parent. It collects each
 * failure instead of stopping at the first, so one run lists all broken layouts.
 */
package com.bravano.vvportal;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** Every layout inflates with the manifest's theme: each view class it names exists and takes its attributes. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyLayoutInflatesUnderTheAppTheme() throws Exception {
        // The app is created here, after storage is mounted, before any activity exists.
        AppHarness.device();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failed = new ArrayList<>();
        for (Field f : R.layout.class.getFields()) {
            try {
                // With attachToRoot false, the parent only supplies layout params, and a fresh
                // parent for each layout keeps the inflations independent.
                inflater.inflate(f.getInt(null), new FrameLayout(activity), false);
            } catch (RuntimeException e) {
                failed.add(f.getName() + ": " + e.getCause());
            }
        }
        assertTrue("layouts that do not inflate: " + failed, failed.isEmpty());
    }
}
