/*
 * Looks up cached cover thumbnails and reports which third-party login providers have a configured
 * id.
 */
package com.bravano.vvportal.worker.uiworker;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.VVPMD5;

public class ThirdPartyWorker {

    public final static String KEY_COVER = "KEY_COVER";

    public final static String KEY_INTRO = "KEY_INTRO";

    public static Bitmap getThumbBitmap(String cover) {

        Bitmap bitmap, bm = null;
        // The cache key is the MD5 of the cover string; the memory cache is checked first, then
        // the disk cache synchronously. A hit is scaled to 80x100 with filtering, and a miss
        // returns null.
        String key = VVPMD5.md5(cover);
        bm = MyApplication.instance.mMemoryCache.getBitmapFromCache(key);
        if (bm == null) {
            bm = MyApplication.instance.mDiskCache.getImageSync(key);
        }
        if (bm != null) {
            bitmap = Bitmap.createScaledBitmap(bm, 80, 100, true);
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    // "-1" marks a login provider that is not configured
    public static boolean getWXExist() {
        // Each check is true only when its id is non-empty and not "-1"; the Weibo check needs two
        // such values.
        return !TextUtils.isEmpty("-1") && !"-1".equals("-1");
    }

    public static boolean getQQExist() {
        return !TextUtils.isEmpty("YOUR_QQ_APP_ID") && !"YOUR_QQ_APP_ID".equals("-1");
    }

    public static boolean getWeiboExist() {
        return !TextUtils.isEmpty("-1") && !"-1".equals("-1")
                && !TextUtils.isEmpty("-1") && !"-1".equals("-1");
    }
}
