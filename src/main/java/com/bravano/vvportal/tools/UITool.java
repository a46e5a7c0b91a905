/*
 * UI helpers for activities and views: a debounce check for taps, screen orientation settings,
 * hiding the soft keyboard, and showing or hiding the system bars. The debounce keeps its last
 * accepted tap time in a static field and saves it through PrefsWorker, so the window survives a
 * process restart. The login/buy orientation helpers come in a set/reset pair that callers are
 * expected to use together.
 */
package com.bravano.vvportal.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewer.activity.ContentAudioActivity;
import com.bravano.vvportal.viewer.activity.ContentVideoActivity;
import com.bravano.vvportal.worker.PrefsWorker;

public class UITool {
    /**
     * Shared by every caller; 0 means it has not yet been loaded from preferences.
     */
    public static long lastClickTime;
    /**
     * Returns true when a tap is too soon after the last accepted one. Only accepted taps move the
     * time, so with clickAbleTime 500 and last 1000, a tap at 1300 returns true and one at 1600
     * returns false and stores 1600. If the clock went backwards, the time is reset to now and the
     * interval becomes 0.
     */
    public static boolean quickClick() {
        if (lastClickTime == 0) {
            lastClickTime = PrefsWorker.getLastClickTime();
        }
        long curTime = System.currentTimeMillis();
        if (curTime < lastClickTime) {
            lastClickTime = curTime;
        }
        long timeInterval = curTime - lastClickTime;
        if (timeInterval < MyApplication.instance.clickAbleTime) {
            return true;
        } else {
            lastClickTime = curTime;
            PrefsWorker.putLastClickTime(curTime);
            return false;
        }
    }

    public static void setScreenPort(Activity act) {
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void setScreenSensorLandscape(Activity act) {
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * Tablets keep whatever orientation they already had.
     */
    public static void setScreenPortAtPhone(Activity act) {
        if (!DimensionTool.isPad()) {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Pairs with resetScreenWhenLoginBuy: video is forced to portrait and later back to sensor
     * landscape, audio is left alone, and other screens change only on tablets, from portrait back
     * to unspecified.
     */
    public static void setScreenWhenLoginBuy(Activity act) {
        if (act instanceof ContentVideoActivity) {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (act instanceof ContentAudioActivity) {

        } else {
            if (DimensionTool.isPad()) {
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    public static void resetScreenWhenLoginBuy(Activity act) {
        if (act instanceof ContentVideoActivity) {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (act instanceof ContentAudioActivity) {

        } else {
            if (DimensionTool.isPad()) {
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }


    /**
     * Uses the focused view's window token; with nothing focused this does nothing.
     */
    public static void hideInput(Activity act) {
        if (act != null) {
            View view = act.getCurrentFocus();
            hideInput(view);
        }
    }

    /**
     * The dialog's own focus is used because a dialog has its own window, separate from the
     * activity's.
     */
    public static void hideInput(Activity act, Dialog dialog) {
        if (dialog != null) {
            View view = dialog.getCurrentFocus();
            hideInput(view);
        }
    }

    /**
     * HIDE_NOT_ALWAYS leaves a keyboard that was forced open shown; a null view or a view not yet
     * attached to a window is skipped.
     */
    private static void hideInput(View view) {
        if (view != null) {
            IBinder ib = view.getWindowToken();
            if (ib != null) {
                InputMethodManager imm = (InputMethodManager) MyApplication.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ib,
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Below API 19 IMMERSIVE_STICKY is not available, so there the bars come back on the next
     * touch and stay. On 19 and later, bars revealed by a swipe hide again by themselves. The call
     * replaces all earlier flags rather than adding to them.
     */
    @SuppressLint("NewApi")
    public static void hideSystemUI(View decorView) {
        // Hide the nav bar and status bar
        int uiOptions;
        if (Build.VERSION.SDK_INT >= 19) {
            uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Keeps the same three layout flags as hideSystemUI, so the content's layout size does not
     * change when the bars are toggled.
     */
    @SuppressLint("NewApi")
    public static void showSystemUI(View decorView) {
        // This snippet shows the system bars. It does this by removing all the flags
        // except for the ones that make the content appear under the system bars.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }
}
