/*
 * Builds cover image URLs by appending a files path to the app's speedUrl, loads images into
 * Volley NetworkImageViews through the app's shared loader, and blurs bitmaps. doBlur shrinks the
 * image, then runs boxBlur twice along each axis. boxBlur keeps a running sum for each channel
 * over a sliding window. clamp repeats the edge pixel for positions that fall outside the row or
 * column.
 */
package com.bravano.vvportal.tools.image;

import android.graphics.Bitmap;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;

/**
 * 图片地址和图片处理. 封面地址(相对speedUrl, 见IMAGE-URLS):
 * 图书  files/{公司}/{pdf|epub|audio|video}/{图书}/{cover}/t{1手机|2平板|3大图}.jpg
 * 系列  files/{公司}/series/{系列}/{cover}/t1.jpg
 * 频道  files/{公司}/channel/{频道}/{系列}/{cover}/t1.jpg
 * 头像  Const.USER_LOGO_URL + member.logoUrl
 */
public final class ImageTool {

    private static final String[] BOOK_TYPE_DIR = {"pdf", "epub", "audio", "video"};

    public static String getBookCoverUrl(int bookType, String companyIdentifier, String identifier, String cover, int sizeFlag) {
        // An out-of-range book type falls back to the first directory instead of throwing; for
        // example, type 9 gives "pdf".
        String typeDir = bookType >= 0 && bookType < BOOK_TYPE_DIR.length ? BOOK_TYPE_DIR[bookType] : BOOK_TYPE_DIR[0];
        return getFilesUrl(companyIdentifier + "/" + typeDir + "/" + identifier + "/" + cover + "/t" + sizeFlag + ".jpg");
    }

    public static String getSeriesCoverUrl(String companyIdentifier, String identifier, String cover) {
        return getFilesUrl(companyIdentifier + "/series/" + identifier + "/" + cover + "/t1.jpg");
    }

    public static String getChannelCoverUrl(String companyIdentifier, String channelIdentifier, String seriesIdentifier, String channelCover) {
        return getFilesUrl(companyIdentifier + "/channel/" + channelIdentifier + "/" + seriesIdentifier + "/" + channelCover + "/t1.jpg");
    }

    private static String getFilesUrl(String path) {
        return MyApplication.instance.appInfo.speedUrl + "/files/" + path;
    }

    public static String getUserHeadUrl() {
        return Const.USER_LOGO_URL + MyApplication.instance.member.logoUrl;
    }

    /**
     * 通过app的ImageLoader(内存+磁盘缓存)加载; 占位图由调用者设置
     *
     * @param isCover 是否为图书/系列封面
     * @param type    图书类型, -1: 非图书
     */
    public static void setImageUrl(NetworkImageView iv, String url, boolean isCover, int type) {
        iv.setImageUrl(url, MyApplication.instance.mImageLoader);
    }

    /**
     * 模糊: 先按sampleSize缩小, 再做两遍半径为radius的横竖方框模糊; 不回收原图
     */
    public static Bitmap doBlur(Bitmap src, int radius, int sampleSize) {
        // Taking the maximum with 1 keeps each side at least one pixel. For example, 300x200 with
        // sampleSize 4 gives 75x50, and a 3-pixel-wide image gives width 1.
        int w = Math.max(1, src.getWidth() / sampleSize);
        int h = Math.max(1, src.getHeight() / sampleSize);
        // The copy is mutable so that setPixels can write to it. ARGB_8888 lets each int pixel
        // unpack into alpha, red, green and blue bytes.
        Bitmap bmp = Bitmap.createScaledBitmap(src, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pix = new int[w * h];
        int[] tmp = new int[w * h];
        bmp.getPixels(pix, 0, w, 0, 0, w, h);
        // Running the box blur twice along both axes gives a smoother, tent-shaped falloff than a
        // single pass.
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pix, tmp, w, h, radius, true);
            boxBlur(tmp, pix, w, h, radius, false);
        }
        bmp.setPixels(pix, 0, w, 0, 0, w, h);
        return bmp;
    }

    /** 一维方框模糊(滑动窗口, 边缘取边界像素) */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int len = horizontal ? w : h;
        int lines = horizontal ? h : w;
        int step = horizontal ? 1 : w;
        // The window holds 2r+1 pixels; for example, r=2 averages 5 pixels.
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            long a = 0, rr = 0, g = 0, b = 0;
            // This fills the window for output index 0 with positions -r to r, with negative
            // positions clamped to the first pixel. With r=2, the first pixel is therefore counted
            // three times.
            for (int k = -r; k <= r; k++) {
                int p = in[start + clamp(k, len) * step];
                // Alpha uses >>> so the sign bit of the packed int does not spread into the sum.
                a += p >>> 24; rr += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                // Each step writes the current average, then slides the window by dropping pixel
                // i-r and adding pixel i+r+1. Each output pixel therefore costs the same work
                // whatever the radius.
                out[start + i * step] = (int) (a / div) << 24 | (int) (rr / div) << 16 | (int) (g / div) << 8 | (int) (b / div);
                int pOut = in[start + clamp(i - r, len) * step];
                int pIn = in[start + clamp(i + r + 1, len) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                rr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
