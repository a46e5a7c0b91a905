/*
 * Holds recently used bitmaps in an in-memory LruCache, with its budget and entry sizes both
 * measured in kilobytes and every access synchronized on the cache. Removal hashes raw names
 * itself; lookups and inserts expect an already hashed key.
 */
package com.bravano.vvportal.tools.image;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.bravano.vvportal.tools.VVPMD5;

import java.util.ArrayList;

public class ImageMemoryCache {
    private static final int CACHE_SIZE = 8;
    private final LruCache<String, Bitmap> mLruCache;

    public ImageMemoryCache() {
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // The budget is one eighth of the heap limit: a 256 MB heap gives 262,144 KB / 8 = 32,768
        // KB.
        mLruCache = new LruCache<String, Bitmap>(maxMemory / CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return (value.getByteCount() / 1024);
            }
        };

    }

    /**
     * 同步获取bitmap
     */
    public Bitmap getBitmapFromCache(String url) {
        Bitmap bm;
        synchronized (mLruCache) {
            bm = mLruCache.get(url);
        }
        return bm;
    }

    /**
     * 删除对应的缓存
     *
     * @param fileNameList 文件名称
     */
    public void removeBitmapFromCache(ArrayList<String> fileNameList) {
        synchronized (mLruCache) {
            for (String s : fileNameList) {
                s = VVPMD5.md5(s);
                mLruCache.remove(s);
            }
        }
    }

    /**
     * 添加bitmap到缓存中去
     */
    public void addToLruCache(String key, Bitmap bitmap) {
        // An existing entry is kept and the new bitmap dropped, so the first bitmap stored under a
        // key wins.
        if (getBitmapFromCache(key) == null) {
            synchronized (mLruCache) {
                mLruCache.put(key, bitmap);
            }
        }
    }
}
