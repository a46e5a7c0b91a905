package com.bravano.vvportal.uidimension;

import android.util.DisplayMetrics;
import android.util.Log;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;

import java.lang.reflect.Field;

public class DimensionTool {
    /**
     * get the stat bar height
     *
     * @return the stat bar height
     */
    public static int getStatusBarHeight() {
        // Fallback in pixels used when the reflective lookup fails.
        int result = 75;
        try {
            // Reads the framework's private status_bar_height resource id by reflection; any
            // failure returns the fallback.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            // The field holds a resource id, resolved to pixels by the current density.
            int x = Integer.parseInt(field.get(obj).toString());
            result = MyApplication.instance.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            Log.d("1", "get status bar height fail");
            e1.printStackTrace();
        }
        return result;
    }

    /**
     * get the screen height, with PX
     *
     * @return
     */
    public static int getHeightPX() {
        return getDisplayMetrics().heightPixels;
    }

    /**
     * get the screen width, with PX
     *
     * @return
     */
    public static int getWidthPX() {
        return getDisplayMetrics().widthPixels;
    }

    /**
     * get the screen height subtract status bar height, with PX
     *
     * @return
     */
    public static int getHeightPxSubStatusBar() {
        return getDisplayMetrics().heightPixels - getStatusBarHeight();
    }

    /**
     * get the screen width subtract status bar width, with PX
     *
     * @return
     */
    public static int getWidthPxSubStatusBar() {
        // Subtracts the status bar height, not a width, from the screen width.
        return getDisplayMetrics().widthPixels - getStatusBarHeight();
    }

    /**
     * is the device a pad or not
     *
     * @return
     */
    public static boolean isPad() {
        // Both flags come from resource qualifiers, so they follow the configuration the resources
        // were loaded for.
        return MyApplication.instance.getResources().getBoolean(R.bool.isPad);
    }

    /**
     * is the screen rotate to landscape or not
     *
     * @return
     */
    public static boolean isLandscape() {
        return MyApplication.instance.getResources().getBoolean(R.bool.isLand);
    }

    /**
     * get current device DisplayMetrics
     *
     * @return
     */
    public static DisplayMetrics getDisplayMetrics() {
        return MyApplication.instance.getResources().getDisplayMetrics();
    }

    /**
     * get the current screen size in inch
     *
     * @return
     */
    public static double getScreenSize() {
        DisplayMetrics dm = getDisplayMetrics();
        // Pixels divided by dpi gives inches per axis; the diagonal follows Pythagoras, e.g. 3 by
        // 4 inches gives 5.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        return screenInches;
    }
}
