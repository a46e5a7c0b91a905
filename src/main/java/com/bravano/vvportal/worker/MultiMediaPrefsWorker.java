/*
 * Persists multimedia playback settings (two subtitle switches and an audio repeat mode) in a
 * private SharedPreferences file opened once through the application instance. Setters use
 * apply(), so a getter called right afterwards sees the new in-memory value while the disk write
 * may still be pending. Getters fall back to fixed defaults when a key was never written.
 */
package com.bravano.vvportal.worker;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;

public final class MultiMediaPrefsWorker {

    /* 多媒体是否开启字幕 */
    private static final String SUBTITLE_ENABLE = "subtitle_enable";

    /* 阅读器内多媒体是否开启字幕 */
    private static final String PDF_SUBTITLE_ENABLE = "pdf_subtitle_enable";

    /* 音频重复相关 */
    private static final String AUDIO_REPEAT_MODE = "audio_repeat_mode";

    private static final String AUDIO_AUTO_PLAY_MODE = "audio_auto_play_mode";

    /**
     * Opened when the class is first touched, so MyApplication.instance must already be set; its
     * file name differs from PrefsWorker's, which keeps these keys apart.
     */
    private static SharedPreferences prefs = MyApplication.instance.getSharedPreferences("com.bravano.vvportal.multimedia", Context.MODE_PRIVATE);

    /**
     * 设置多媒体字幕开关
     */
    public static void setSubtitleEnable(boolean subtitleEnable) {
        prefs.edit().putBoolean(SUBTITLE_ENABLE, subtitleEnable).apply();
    }

    /**
     * 获取多媒体字幕开关
     */
    public static boolean getSubtitleEnable() {
        // Subtitles read as on until false has been stored.
        return prefs.getBoolean(SUBTITLE_ENABLE, true);
    }

    /**
     * 设置阅读器内部多媒体字幕开关
     */
    public static void setPdfSubtitleEnable(boolean pdfSubtitleEnable) {
        prefs.edit().putBoolean(PDF_SUBTITLE_ENABLE, pdfSubtitleEnable).apply();
    }

    /**
     * 获取阅读器内部多媒体字幕开关
     */
    public static boolean getPdfSubtitleEnable() {
        return prefs.getBoolean(PDF_SUBTITLE_ENABLE, true);
    }

    public static int getAudioRepeatMode() {
        // Reads as mode 1 when nothing was stored.
        return prefs.getInt(AUDIO_REPEAT_MODE, 1);
    }

    public static void setAudioRepeatMode(int repeatMode) {
        prefs.edit().putInt(AUDIO_REPEAT_MODE, repeatMode).apply();
    }
}
