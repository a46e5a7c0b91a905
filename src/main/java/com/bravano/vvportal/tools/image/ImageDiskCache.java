/*
 * Keeps decoded bitmaps as JPEG files in the image cache directory, one file per key, and trims
 * that directory when its total size grows too large. Writes, key-list removals and the start-up
 * trim run on the application's executor, while the two read methods run on the caller's thread. A
 * successful read stamps the file's modification time with the current time, and the trim sorts by
 * that time, so files read or written recently are the last to be deleted. Callers name files by
 * an MD5 key; only removeCacheByKey hashes raw names itself.
 */
package com.bravano.vvportal.tools.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.VVPMD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ImageDiskCache {
    /**
     * Trim threshold in megabytes: combined with MB, the limit is 50 * 1,048,576 = 52,428,800
     * bytes of total file length.
     */
    private static final int CACHE_SIZE = 50;
    private static final int MB = 1024 * 1024;

    /**
     * Each construction schedules one trim pass on the executor; putBitmap never trims, so the
     * directory is only checked when an instance is created.
     */
    public ImageDiskCache() {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    removeCache(FileTool.getImgCacheDir());
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Entries are raw names that are hashed here before deletion, so they match the MD5 file names
     * that ImageVolleyCache passes to putBitmap and getImageSync.
     */
    public void removeCacheByKey(final ArrayList<String> fileNameList) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (String s : fileNameList) {
                        s = VVPMD5.md5(s);
                        removeBitmap(s);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void removeBitmap(String key) {
        boolean status = FileTool.sdCardIsMounted();

        if (status) {
            String path = FileTool.getImgCacheDir().getAbsolutePath();
            if (TextUtils.isEmpty(path)) {
                return;
            }

            synchronized (this) {
                File file = new File(path, key);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Same lookup as getImageSync, but it does not take the instance lock that getImageSync and
     * removeBitmap hold.
     */
    public Bitmap getImageAsync(String key) {
        Bitmap bm = null;

        boolean status = FileTool.sdCardIsMounted();

        if (status) {
            String path = FileTool.getImgCacheDir().getAbsolutePath();
            if (TextUtils.isEmpty(path)) {
                return null;
            }

            File file = new File(path, key);
            if (file.exists()) {
                String path1 = file.getAbsolutePath();
                if (!TextUtils.isEmpty(path1)) {
                    bm = BitmapFactory.decodeFile(path1);
                }
            }

            // A missing or undecodable file yields null and is deleted, so a corrupt entry is not
            // decoded again on every lookup.
            if (bm == null) {
                file.delete();
            } else {
                //这里用更新文件访问时间来代替 LinkedHashMap access-order的功能
                updateFileTime(file.getAbsolutePath());
            }
        }

        return bm;
    }

    public Bitmap getImageSync(String key) {
        Bitmap bm = null;

        boolean status = FileTool.sdCardIsMounted();

        if (status) {
            String path = FileTool.getImgCacheDir().getAbsolutePath();
            if (TextUtils.isEmpty(path)) {
                return null;
            }

            // Holding the instance lock keeps this read from interleaving with removeBitmap, which
            // locks the same object.
            synchronized (this) {
                File file = new File(path, key);
                if (file.exists()) {
                    String path1 = file.getAbsolutePath();
                    if (!TextUtils.isEmpty(path1)) {
                        bm = BitmapFactory.decodeFile(path1);
                    }
                }

                if (bm == null) {
                    file.delete();
                } else {
                    //这里用更新文件访问时间来代替 LinkedHashMap access-order的功能
                    updateFileTime(file.getAbsolutePath());
                }
            }
        }
        return bm;
    }

    public void putBitmap(final String fileName, final Bitmap bm) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                // A null bitmap is dropped silently, before any file is opened.
                if (bm == null) {
                    return;
                }
                boolean status = FileTool.sdCardIsMounted();

                if (status) {
                    String path = FileTool.getImgCacheDir().getAbsolutePath();

                    if (TextUtils.isEmpty(path)) {
                        return;
                    }

                    FileOutputStream fos = null;
                    synchronized (this) {
                        File file = new File(path, fileName);

                        try {
                            fos = new FileOutputStream(file.getAbsolutePath());
                            // Stored as JPEG at quality 80 whatever the source format, so
                            // transparency is lost and every later read returns the recompressed
                            // image.
                            bm.compress(Bitmap.CompressFormat.JPEG, 80,
                                    fos);
                            fos.flush();
                        } catch (IOException e) {
                            LogTool.error(e);
                        } finally {
                            if (fos != null)
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    LogTool.error(e);
                                }
                        }
                    }
                }
            }
        });
    }

    private void updateFileTime(String filePath) {
        File file = new File(filePath);
        long newModifiedTime = System.currentTimeMillis();
        file.setLastModified(newModifiedTime);
    }

    /**
     * 删除缓存
     */
    private boolean removeCache(File path) {
        // A directory that cannot be listed counts as nothing to trim and returns true; an
        // unmounted card returns false.
        File[] files = path.listFiles();
        if (files == null) {
            return true;
        }

        boolean status = FileTool.sdCardIsMounted();

        if (!status) {
            return false;
        }

        int dirSize = 0;
        for (File file : files) {
            dirSize += file.length();
        }
        if (dirSize > CACHE_SIZE * MB) {
            // Removes the oldest 40 percent plus one: with 10 files, (int)(0.4 * 10 + 1) = 5 are
            // deleted; with 1 file, (int)(1.4) = 1.
            int removeFactor = (int) ((0.4 * files.length) + 1);

            // Ascending modification time puts the least recently read or written file at index 0,
            // so the loop deletes from the oldest end.
            Arrays.sort(files, new FileSort());
            for (int i = 0; i < removeFactor; i++) {
                files[i].delete();
            }
        }

        return true;
    }

    /**
     * 文件修改时间排序
     */
    private class FileSort implements Comparator<File> {

        @Override
        public int compare(File arg0, File arg1) {
            // Compares the long timestamps instead of subtracting them, so the int result cannot
            // be distorted by overflow.
            return arg0.lastModified() > arg1.lastModified() ? 1 : (arg0
                    .lastModified() == arg1.lastModified() ? 0 : -1);
        }
    }
}
