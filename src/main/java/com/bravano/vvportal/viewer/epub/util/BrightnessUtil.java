/*
 * Static helpers for screen brightness at two levels. One is the system-wide mode and level stored
 * in Settings.System on a 0–255 scale; the other is the per-window override in
 * WindowManager.LayoutParams, converted to and from the same 0–255 scale. Read failures fall back
 * to defaults and write failures are printed, so no caller sees an exception.
 */
package com.bravano.vvportal.viewer.epub.util;

import android.content.ContentResolver;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

public class BrightnessUtil {

    public static int getScreenMode(ContentResolver cr) {
        // 0 is the platform's value for manual mode, and it is returned when the setting can't be
        // read.
        int screenMode = 0;
        try {
            screenMode = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception ignored) {
        }
        return screenMode;
    }

    public static void setScreenMode(ContentResolver cr, int screenMode) {
        try {
            // Writing system settings needs the WRITE_SETTINGS permission; without it the
            // exception is printed and the setting stays unchanged.
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, screenMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getSystemScreenBrightness(ContentResolver cr) {
        int nowBrightnessValue = 255;
        try {
            nowBrightnessValue = android.provider.Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception ignored) {
        }
        return nowBrightnessValue;
    }

    public static void saveSystemScreenBrightness(ContentResolver cr, int value) {
        try {
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getScreenBrightness(Window window) {
        WindowManager.LayoutParams lp = window.getAttributes();
        float tmpFloat = lp.screenBrightness;
        // The cast truncates, so 0.5 gives 127; the window default of -1, meaning no override,
        // comes back as -255.
        return (int) (tmpFloat * 255);
    }

    public static void setScreenBrightness(Window window, int value) {
        // Maps 0–255 onto the 0.0–1.0 range the window uses, so 128 gives about 0.502; the change
        // only takes effect once setAttributes is called.
        float tmpFloat = value / 255.0f;
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = tmpFloat;
        window.setAttributes(lp);
    }
}
