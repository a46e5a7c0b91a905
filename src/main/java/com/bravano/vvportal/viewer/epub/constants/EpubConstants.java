/*
 * Holds the EPUB viewer's fixed settings as constants: numeric limits, colors as hex strings in
 * #RRGGBB form, font file names and lettered size tables. EPUB_BOOKMARK_RATE equals the 100000
 * scale by which the bookmark list divides a stored bookmark percent.
 */
package com.bravano.vvportal.viewer.epub.constants;

public class EpubConstants {
    /**
     * 默认亮度
     */
    public static final int EPUB_DEFAULT_BRIGHTNESS = 125;
    /**
     * 页面缓存页面范围
     */
    public static final int EPUB_CACHE_PAGE_LIMIT = 1;
    /**
     * 翻页范围
     */
    public static final int EPUB_TURN_PAGE_RANGE = 3;
    /**
     * 标注速率
     */
    public static final int EPUB_BOOKMARK_RATE = 100000;
    /**
     * Paired with LIGHT_OFF_FONT_COLOR; PageColor.LIGHT_OFF repeats this same value.
     */
    public static final String LIGHT_OFF_BACKGROUND_COLOR = "#000000";
    public static final String LIGHT_OFF_FONT_COLOR = "#666666";
    public static final String LIGHT_ON_FONT_COLOR = "#333333";

    /**
     * 背景色
     */
    public abstract static class PageColor {
        public static final String LIGHT_OFF = "#000000";
        public static final String A = "#f6f5f1";
        public static final String B = "#f1ece1";
        public static final String C = "#f0e2cd";
        public static final String D = "#c6dfc8";
        public static final String E = "#cadeef";
        public static final String F = "#a4a4a4";
        public static final String LIGHT_ON = "#ffffff";
    }

    /**
     * 各字体名
     */
    public abstract static class FontName {
        public static final String SONG = "kt.TTF";
        public static final String KAI = "ks.TTF";
        public static final String HEI = "dqh.otf";
        public static final String SYSTEM = "DroidSansFallback.ttf";
    }

    /**
     * 字体大小
     */
    public abstract static class FontSize {
        /**
         * Sizes step down by 2, from 30 at A to 18 at G.
         */
        public static final int A = 30;
        public static final int B = 28;
        public static final int C = 26;
        public static final int D = 24;
        public static final int E = 22;
        public static final int F = 20;
        public static final int G = 18;
    }

    /**
     * 行距
     */
    public abstract static class LineSpace {
        /**
         * Uses the same letters A to G as FontSize, but C and D share 14 and F and G share 10, so
         * two size steps can give one spacing.
         */
        public static final int A = 20;
        public static final int B = 16;
        public static final int C = 14;
        public static final int D = 14;
        public static final int E = 12;
        public static final int F = 10;
        public static final int G = 10;
    }

    /**
     * 段间距
     */
    public abstract static class ParagraphSpace {
        /**
         * Values fall by 10 every two letters, from 60 at A and B to 30 at G alone.
         */
        public static final int A = 60;
        public static final int B = 60;
        public static final int C = 50;
        public static final int D = 50;
        public static final int E = 40;
        public static final int F = 40;
        public static final int G = 30;
    }
}
