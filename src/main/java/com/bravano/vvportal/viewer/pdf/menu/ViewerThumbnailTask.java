/*
 * Decodes one page thumbnail on a worker thread. It reads the image at imgPath through FileUtil
 * with the given key and requested size, adds any non-null result to the shared memory cache, and
 * passes it with its cache key and target view to the CallBack.
 */
package com.bravano.vvportal.viewer.pdf.menu;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;

public class ViewerThumbnailTask implements Runnable {

    private String imgPath;
    private int pageNo;
    private CallBack mCallBack;
    private ImageView mThumbnailView;
    private int mReqWidth, mReqHeight;
    private String mKey;
    /**
     * Passed back unchanged so the receiver can compare it with the view's current tag.
     */
    private final String imageCacheKey;

    public ViewerThumbnailTask(CallBack callBack, String imgPath, int pageNo, ImageView thumbnailView, int reqWidth, int reqHeight, String key, String imageCacheKey) {
        this.imgPath = imgPath;
        this.pageNo = pageNo;
        this.mCallBack = callBack;
        this.mThumbnailView = thumbnailView;
        this.mReqWidth = reqWidth;
        this.mReqHeight = reqHeight;
        this.mKey = key;
        this.imageCacheKey = imageCacheKey;
    }

    @Override
    public void run() {
        try {

            Bitmap bitmap = FileUtil.getLocalAESEncryptImage(imgPath, mKey, mReqWidth, mReqHeight);
            if (bitmap != null) {
                MyApplication.instance.mMemoryCache.addToLruCache(imageCacheKey, bitmap);
            }

            // The callback runs even for a null bitmap, but is skipped once the thread is
            // interrupted, as happens after shutdownNow.
            if (!Thread.currentThread().isInterrupted() && mCallBack != null)
                mCallBack.onGetImageBitmap(imageCacheKey, bitmap, mThumbnailView);
        } catch (Exception e) {
            // A failure is only logged and no callback is made, so the view keeps its current
            // image.
            LogTool.error(e);
        }
    }

    public interface CallBack {
        void onGetImageBitmap(String cacheKey, Bitmap bitmap, ImageView view);
    }
}
