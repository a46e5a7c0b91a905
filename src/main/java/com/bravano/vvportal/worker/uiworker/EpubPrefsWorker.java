/*
 * Persists the EPUB reader's brightness, font size and page colour in a private SharedPreferences
 * file named "epubSetting". The file is opened once in a static initializer. Getters fall back to
 * fixed defaults (125, 24 and "#ffffff") when nothing is stored. Setters write with apply(), which
 * updates memory at once and the disk asynchronously.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;

public class EpubPrefsWorker {
    private static SharedPreferences prefs;
    private static final String KEY_EPUB_BRIGHTNESS = "kEpubBrightness";
    private static final String KEY_EPUB_FONT_SIZE = "kEpubFontSize";
    private static final String KEY_EPUB_PAGE_COLOR = "kEpubPageColor";

    static {
        // This runs on the first use of the class, so MyApplication.instance must already be set.
        // Otherwise class initialisation fails and every later use of the class fails too.
        prefs = MyApplication.instance.getSharedPreferences("epubSetting", Context.MODE_PRIVATE);
    }

    public static int getEpubLocalBrightness() {
        return prefs.getInt(KEY_EPUB_BRIGHTNESS, 125);
    }

    public static void setEpubLocalBrightness(int brightness) {
        prefs.edit().putInt(KEY_EPUB_BRIGHTNESS, brightness).apply();
    }

    public static int getEpubLocalFontSize() {
        return prefs.getInt(KEY_EPUB_FONT_SIZE, 24);
    }

    public static void setEpubLocalFontSize(int fontSize) {
        prefs.edit().putInt(KEY_EPUB_FONT_SIZE, fontSize).apply();
    }

    public static String getEpubLocalPageColor() {
        return prefs.getString(KEY_EPUB_PAGE_COLOR, "#ffffff");
    }

    public static void setEpubLocalPageColor(String pageColor) {
        prefs.edit().putString(KEY_EPUB_PAGE_COLOR, pageColor).apply();
    }
}
