/*
 * Blurs a bitmap off the UI thread and hands the result, with the list position and url given at
 * construction, to a callback. The callback reference is dropped after delivery or cancellation,
 * so a task reports at most once.
 */
package com.bravano.vvportal.worker.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.bravano.vvportal.tools.image.ImageTool;

public class BlurBitmapTask extends AsyncTask<Object, Void, Bitmap> {
    private BlurBitmapTaskCallback callback;
    private final int realPosition;
    private String url;

    public BlurBitmapTask(int position, String url, BlurBitmapTaskCallback callback) {
        this.callback = callback;
        realPosition = position;
        this.url = url;
    }

    @Override
    protected Bitmap doInBackground(Object... objects) {
        Bitmap bmp = null;
        // execute() must pass radius, sample size and source bitmap in that order; a null source
        // or an already cancelled task yields a null result.
        int radius = (int) objects[0];
        int sampleSize = (int) objects[1];
        Bitmap oldBmp = (Bitmap) objects[2];
        if (oldBmp != null && !isCancelled()) {
            bmp = ImageTool.doBlur(oldBmp, radius, sampleSize);
        }
        return bmp;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        callback = null;
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        super.onCancelled(bitmap);
        callback = null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // A cancelled task skips delivery, and the callback is cleared either way.
        if (!isCancelled()) {
            callback.onBlurFinish(realPosition, url, bitmap);
        }
        callback = null;
    }

    public interface BlurBitmapTaskCallback {
        void onBlurFinish(int position, String url, Bitmap bmp);
    }
}
