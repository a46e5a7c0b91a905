/*
 * Serves Volley's image cache by layering the in-memory cache over the disk cache, both held by
 * the application object. A lookup strips any prefix before the URL, hashes it, checks memory and
 * then disk, and copies a disk hit into memory. A store writes to memory at once and queues the
 * disk write.
 */
package com.bravano.vvportal.tools.image;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.VVPMD5;

/**
 * Volley 用于缓存图片
 */
public class ImageVolleyCache implements ImageLoader.ImageCache {

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        if (bitmap != null)
            put(url, bitmap);
    }

    private Bitmap get(String url) {
        url = getRealUrl(url);
        String key = VVPMD5.md5(url);

        //获取内存缓存
        Bitmap bm = MyApplication.instance.mMemoryCache.getBitmapFromCache(key);
        // On a memory miss the disk read and decode run synchronously on the calling thread.
        if (bm == null) {
            //获取文件缓存
            bm = MyApplication.instance.mDiskCache.getImageSync(key);
            if (bm != null) {
                addToCache(bm, key);
            }
        }

        return bm;
    }

    /**
     * 添加到内存缓存中去
     */
    private void addToCache(Bitmap bitmap, String key) {
        MyApplication.instance.mMemoryCache.addToLruCache(key, bitmap);
    }

    private void put(String url, Bitmap bm) {
        if (bm == null) return;
        try {
            url = getRealUrl(url);
            String filename = VVPMD5.md5(url);
            MyApplication.instance.mMemoryCache.addToLruCache(filename, bm);
            MyApplication.instance.mDiskCache.putBitmap(filename, bm);
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    private String getRealUrl(String url) {
        if(url.startsWith("http")) return url;

        int count = url.indexOf("http");
        return url.substring(count);
    }
}
