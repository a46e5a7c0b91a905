/*
 * Static helpers for the reader's views, bitmaps, search keywords and sizes, each tolerating a
 * null argument.
 */
package com.bravano.vvportal.viewer.pdf.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 阅读器通用工具
 */
public class CommonUtil {

    /** 清空ImageView的图片（只解除引用，图片可能来自资源或缓存，不在此回收） */
    public static void clearImageView(ImageView imageView) {
        if (imageView != null) {
            imageView.setImageDrawable(null);
        }
    }

    /** 回收Bitmap */
    public static void recyleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /** 转换搜索关键字：合并连续空白，全角空格视为空白 */
    public static String convertKeywordMark(String keyword) {
        if (keyword == null) {
            return "";
        }
        // Full-width spaces become ASCII spaces first, so the whitespace collapse also merges them
        // with any adjacent whitespace.
        return keyword.replace('\u3000', ' ').replaceAll("\\s+", " ").trim();
    }

    /** 按屏幕密度把字号(pt)换算为像素 */
    public static int pt2px(int pt, float density) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 11 pt at density 1.5 is 16.5,
        // plus 0.5 gives 17.
        return (int) (pt * density + 0.5f);
    }
}
