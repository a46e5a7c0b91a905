/*
 * Resolves where the app keeps its files and creates those folders on demand, using
 * Android/data/<package>/files on external storage when it is mounted and the app's internal cache
 * directory when it is not. Each directory getter checks the mount state, builds its subfolder
 * under getAppFile(), runs mkdirs() and returns it. Per-book getters place files under the book
 * directory in a folder named by the book id. They create only the parent folder, never the file.
 * Download files are named by VVPMD5.md5 of the URL plus a suffix. The class also saves bitmaps,
 * deletes folder trees and reads a market tag from the APK, and it relies on
 * MyApplication.instance being set before any call.
 */
package com.bravano.vvportal.tools;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileTool {

    /**
     * Root for per-book content; every book gets a subfolder named by its numeric id inside this
     * folder.
     */
    private static final String APP_BOOK_DIR = "book";

    public static final String APP_BASE_FONT_DIR = "basefont";

    public static final String APP_EPUB_BASE_FONT_DIR = "epubBook";

    private static final String APP_ERROR_ZIP_DIR = "logtmp/zip";

    private static final String APP_ERROR_LOG_DIR = "logtmp/log";

    private static final String APP_IMG_CACHE_DIR = "imgcache";

    private static final String APP_HEAD_IMG_DIR = "headimg";

    private static final String APP_STATISTIC_DIR = "statistic";

    /**
     * The leading slash is needed because this constant is appended to the book id string rather
     * than passed as a separate child name; the same holds for SEARCH_XML_DIR, PAINT_DIR and
     * JPG_NAME_PREFIX.
     */
    private static final String MEDIA_CACHE_DIR = "/mediaCache";

    private static final String APP_TEMP = "temp";

    private static final String SEARCH_XML_DIR = "/searchXml/";

    private static final String PAINT_DIR = "/paint/";

    private static final String PAINT_SUFFIX = ".lim";

    private static final String JPG_SD_SUFFIX = ".cdh";

    private static final String JPG_HD_SUFFIX = ".cdhh";

    private static final String JPG_NAME_PREFIX = "/g_";

    /**
     * Path pattern with one %d slot for a page number; getJpgFilePathFormatSD returns it with the
     * book folder already in front.
     */
    private static final String JPG_SD_NAME_FORMAT = JPG_NAME_PREFIX + "%d" + JPG_HD_SUFFIX;

    private static final String XML_SUFFIX = ".xml";

    public static final String TEMP_FILE_SUFFIX = ".temp";

    public static final String ZIP_FILE_SUFFIX = ".zip";

    public static final String SERVER_ZIP_SUFFIX = ".keya";

    private static final String TEMP_QR_IMG_NAME = "qr_temp_img";

    private static final String TEMP_HEAD_IMG_NAME = "temp_head_img";

    private static final String HEAD_IMG_NAME = "head_img";

    private static final String CROP_HEAD_IMG_NAME = "crop_head_img";

    private static final String ANDROID_PATH = "/Android/data/";

    /*设备id*/
    private static final String DEVICE_TOKEN_FILE_PATH = "/Android/system";

    /*appid*/
    private static final String APP_TOKEN_FILE_PATH = "/system";

    /*文件名*/
    private static final String TOKEN_FILE_NAME = "systeminfo";

    /**
     * Only MEDIA_MOUNTED counts, so read-only media is treated as unmounted; every false result
     * also logs an error, and each directory getter calls this.
     */
    public static boolean sdCardIsMounted() {
        boolean status = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if(!status) {
            LogTool.error(new IllegalStateException("device sd card is not mounted"));
        }
        return status;
    }

    /**
     * Always writes JPEG at quality 80, whatever the file's extension. IO errors, including a
     * missing parent folder, are logged rather than thrown, and the stream is closed in finally on
     * every path.
     */
    public static void saveBitmap(Bitmap bm, File file) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file.getAbsolutePath());
            bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
        } catch (IOException e) {
            LogTool.error(e);
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogTool.error(e);
                }
            }
        }
    }

    /**
     * Builds <external storage>/Android/data/<package>/files and creates it with mkdirs(). It does
     * not check mount state itself, so callers check first.
     */
    public static File getAppFile() {
        String input = MyApplication.instance.appInfo.packageName + "/files";
        File app = new File(Environment.getExternalStorageDirectory() + ANDROID_PATH + input);
        if (!app.exists()) {
            app.mkdirs();
        }
        return app;
    }

    /**
     * Getters like this one share a pattern: with the card mounted they return a created subfolder
     * of getAppFile(); otherwise f stays null and the shared internal cache directory is returned,
     * so all kinds of data land in one folder in that case.
     */
    public static File getStatisticHomeDir() throws SdCardNotMountException {
        File f = null;
        if (sdCardIsMounted()) {
            f = new File(getAppFile(), APP_STATISTIC_DIR);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
        if (f == null) {
            f = MyApplication.instance.getCacheDir();
        }
        return f;
    }

    public static File getImgCacheDir() {
        File f = null;
        if (sdCardIsMounted()) {
            f = new File(getAppFile(), APP_IMG_CACHE_DIR);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
        if (f == null) {
            f = MyApplication.instance.getCacheDir();
        }
        return f;
    }


    /**
     * mkdirs() creates both levels of the nested "logtmp/zip" path in one call.
     */
    public static File getErrorZipDir() {
        File f = null;
        if (sdCardIsMounted()) {
            f = new File(getAppFile(), APP_ERROR_ZIP_DIR);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
        if (f == null) {
            f = MyApplication.instance.getCacheDir();
        }
        return f;
    }

    public static File getErrorLogDir() {
        File f = null;
        if (sdCardIsMounted()) {
            f = new File(getAppFile(), APP_ERROR_LOG_DIR);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
        if (f == null) {
            f = MyApplication.instance.getCacheDir();
        }
        return f;
    }

    /**
     * When unmounted this returns the cache directory, so book files built on it go under
     * <cache>/<bookId>/ instead.
     */
    public static File getBookDir() throws SdCardNotMountException {
        File f = null;
        if (sdCardIsMounted()) {
            f = new File(getAppFile(), APP_BOOK_DIR);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
        if (f == null) {
            f = MyApplication.instance.getCacheDir();
        }
        return f;
    }

    /**
     * Nested inside the book folder, giving .../files/book/basefont rather than a sibling of book.
     */
    public static File getBaseFontDir() throws SdCardNotMountException {
        File f = null;
        if (sdCardIsMounted()) {
            f = new File(getBookDir(), APP_BASE_FONT_DIR);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
        if (f == null) {
            f = MyApplication.instance.getCacheDir();
        }
        return f;
    }

    public static File getHeadImgDir() {
        File f = null;
        if (sdCardIsMounted()) {
            f = new File(getAppFile(), APP_HEAD_IMG_DIR);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
        if (f == null) {
            f = MyApplication.instance.getCacheDir();
        }
        return f;
    }

    public static File getTempDir() {
        File f = null;
        if (sdCardIsMounted()) {
            f = new File(getAppFile(), APP_TEMP);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
        if (f == null) {
            f = MyApplication.instance.getCacheDir();
        }
        return f;
    }

    /**
     * Makes a new folder on each call named appToken + "_and" + epoch seconds. For example, token
     * t1 at 1234567 ms gives "t1_and1234", so two calls within the same second share one folder.
     */
    public static File getStatisticFileDir() throws SdCardNotMountException {
        File statisticDir = getStatisticHomeDir();
        File f = new File(statisticDir, MyApplication.instance.appInfo.appToken + "_and" + System.currentTimeMillis() / 1000L);
        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }

    /**
     * With no logged-in member the id stays -1, giving "head_img-1"; member 42 gives "head_img42".
     */
    public static File getHeadImgFileByMember() {
        File dir = getHeadImgDir();
        int memberId = -1;
        if (MyApplication.instance.member != null) {
            memberId = MyApplication.instance.member.id;
        }
        File f = new File(dir, HEAD_IMG_NAME + memberId);
        return f;
    }

    /**
     * Fixed name, so each crop overwrites the last one; only the folder exists, not the file.
     */
    public static File getCropHeadImgFile() {
        File dir = getHeadImgDir();
        File f = new File(dir, CROP_HEAD_IMG_NAME);
        return f;
    }

    public static File getTempHeadImgFile() {
        File dir = getHeadImgDir();
        File f = new File(dir, TEMP_HEAD_IMG_NAME);
        return f;
    }

    public static File getTempQRImgFile() {
        File dir = getTempDir();
        File f = new File(dir, TEMP_QR_IMG_NAME);
        return f;
    }

    /**
     * Unlike the directory getters, this throws when storage is unmounted instead of falling back
     * to the cache. It creates <appFile>/system and returns systeminfo inside it without creating
     * the file.
     */
    public static File getAppTokenFile() throws SdCardNotMountException {
        if (sdCardIsMounted()) {
            File dir = new File(getAppFile().getAbsolutePath() + APP_TOKEN_FILE_PATH);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File f = new File(dir, TOKEN_FILE_NAME);
            return f;
        } else
            throw new SdCardNotMountException();
    }

    /**
     * Also throws when unmounted. The file sits at <external root>/Android/system/systeminfo,
     * outside the package folder.
     */
    public static File getDeviceTokenFile() throws SdCardNotMountException {
        if (sdCardIsMounted()) {
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + DEVICE_TOKEN_FILE_PATH);
            if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, TOKEN_FILE_NAME);
            return f;
        } else
            throw new SdCardNotMountException();
    }

    /**
     * Renames first so the original path is free at once, then deletes the renamed tree. Returns 1
     * for success or a missing path and 0 when deletion fails.
     */
    public static int renameAndDeleteDir(File file) {
        if (file.exists()) {
            File f = new File(file + "_rename_" + System.currentTimeMillis());
            file.renameTo(f);
            return deleteDir(f);
        } else
            return 1;
    }

    /**
     * Deletes depth first and stops at the first child that fails, leaving later siblings in
     * place. Each entry is renamed to its path plus the current millis before deletion, e.g.
     * "/x/a" at 1234 ms becomes "/x/a1234", and 1 is returned only if both rename and delete
     * succeed.
     */
    public static int deleteDir(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                String[] children = file.list();
                for (String aChildren : children) {
                    int result = deleteDir(new File(file, aChildren));
                    if (result == 0) {
                        return 0;
                    }
                }
            }
            File f = new File(file.getAbsolutePath() + System.currentTimeMillis());
            boolean flag = file.renameTo(f);
            return flag && f.delete() ? 1 : 0;
        } else
            return 1;
    }

    /**
     * Creates the folder part of a file path by cutting at the last "/". For example,
     * "/s/book/7/g_3.x" gives "/s/book/7". Callers pass absolute paths, so a "/" is always
     * present.
     */
    private static File createDirByFilePath(String path) {
        int pos = path.lastIndexOf("/");
        String dirStr = path.substring(0, pos);
        File dir = new File(dirStr);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Gives book/<bookId>/mediaCache, e.g. book/7/mediaCache. If getBookDir throws, the cache
     * directory itself, not a subfolder, is used.
     */
    public static File getMediaCacheDir(int bookId) {
        File f;
        try {
            f = new File(getBookDir(), bookId + MEDIA_CACHE_DIR);
        } catch (SdCardNotMountException e) {
            f = MyApplication.instance.getCacheDir();
        }
        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }

    /**
     * Book 7, page 3 gives book/7/searchXml/3.xml; only book/7/searchXml is created.
     */
    public static File getSearchXmlFile(int bookId, int pageNo) throws SdCardNotMountException {
        File f = new File(getBookDir(), bookId + SEARCH_XML_DIR + pageNo + XML_SUFFIX);
        if (!f.exists()) {
            createDirByFilePath(f.getAbsolutePath());
        }
        return f;
    }

    /**
     * fileName may contain slashes; every folder up to the last one is created.
     */
    public static File getBookDirFileByFileName(int bookId, String fileName) throws SdCardNotMountException {
        File f = new File(getBookDir(), bookId + "/" + fileName);
        if (!f.exists()) {
            createDirByFilePath(f.getAbsolutePath());
        }
        return f;
    }

    /**
     * Book 7, page 3 gives book/7/g_3 followed by the HD suffix.
     */
    public static File getJpgFilePathHD(int bookId, int pageNo) throws SdCardNotMountException {
        File f = new File(getBookDir(), bookId + JPG_NAME_PREFIX + pageNo + JPG_HD_SUFFIX);
        if (!f.exists()) {
            createDirByFilePath(f.getAbsolutePath());
        }
        return f;
    }

    public static File getJpgFilePathSD(int bookId, int pageNo) throws SdCardNotMountException {
        File f = new File(getBookDir(), bookId + JPG_NAME_PREFIX + pageNo + JPG_SD_SUFFIX);
        if (!f.exists()) {
            createDirByFilePath(f.getAbsolutePath());
        }
        return f;
    }

    /**
     * Same layout under book/<id>/paint/, returned as a path string instead of a File.
     */
    public static String getPaintFilePath(int bookId, int pageNo) throws SdCardNotMountException {
        File f = new File(getBookDir(), bookId + PAINT_DIR + pageNo + PAINT_SUFFIX);
        if (!f.exists()) {
            createDirByFilePath(f.getAbsolutePath());
        }
        return f.getAbsolutePath();
    }

    /**
     * The path keeps its %d slot, and only book/<id> is created.
     */
    public static String getJpgFilePathFormatSD(int bookId) throws SdCardNotMountException {
        File f = new File(getBookDir(), bookId + JPG_SD_NAME_FORMAT);
        if (!f.exists()) {
            createDirByFilePath(f.getAbsolutePath());
        }
        return f.getAbsolutePath();
    }

    /**
     * 获取下载的PDF的某个实际页
     *
     * @param bookId       所属书id
     * @param page         本地页码
     * @param downloadPath 下载地址
     * @throws SdCardNotMountException
     */
    public static File getDownloadPdfSliceFile(int bookId, int page, String downloadPath) throws SdCardNotMountException {
        // The page number goes into the hashed input, so each slice of one download URL gets its
        // own name.
        return getBookDirFileByFileName(bookId, getDownloadFileName(downloadPath + "_" + page));
    }

    /**
     * 获取合并的pdf文件
     *
     * @param bookId       所属书id
     * @param page         本地页码
     * @param downloadPath 下载地址
     * @throws SdCardNotMountException
     */
    public static File getMergePdfFile(int bookId, int page, String downloadPath) throws SdCardNotMountException {
        // The "_merge" suffix keeps the merged file's name apart from the slice name for the same
        // URL and page.
        return getBookDirFileByFileName(bookId, getDownloadFileName(downloadPath + "_" + page + "_merge"));
    }

    public static File getMergeEpubFile(int bookId, String downloadPath) throws SdCardNotMountException {
        // The "_epub_merge" suffix keeps this name apart from the plain download of the same URL.
        return getBookDirFileByFileName(bookId, getDownloadFileName(downloadPath + "_epub_merge"));
    }

    /**
     * 获取字幕文件
     *
     * @throws SdCardNotMountException
     */
    public static File getSubtitleFile(int bookId, String subtitleUrl) throws SdCardNotMountException {
        // The extension is taken from the last dot in the whole URL, dot included, and appended to
        // the hashed name; e.g. ".../a.srt" gives "<hash>.srt". Without a dot past index 0 the
        // result is null.
        int index = subtitleUrl.lastIndexOf(".");
        File file = null;
        if (index > 0) {
            String subffix = subtitleUrl.substring(index);
            File sui = getLocalFileByUrl(bookId, subtitleUrl);
            file = new File(sui.getAbsolutePath() + subffix);
        }
        return file;
    }

    public static File getLocalFileByUrl(int bookId, String downloadPath) throws SdCardNotMountException {
        return getBookDirFileByFileName(bookId, getDownloadFileName(downloadPath));
    }

    /**
     * ZIP_FILE_SUFFIX is appended after hashing, so the name is the hash of the URL plus ".zip".
     */
    public static File getLocalFileAddZipByUrl(int bookId, String downloadPath) throws SdCardNotMountException {
        return getBookDirFileByFileName(bookId, getDownloadFileName(downloadPath) + ZIP_FILE_SUFFIX);
    }

    /**
     * The local name is whatever VVPMD5.md5 returns for the string, so callers add page or merge
     * suffixes to the input to get distinct files.
     */
    public static String getDownloadFileName(String path) {
        return VVPMD5.md5(path);
    }

    /**
     * Scans the installed APK as a zip for the first entry whose name starts with META-INF/market.
     * It returns the second "_"-separated part of that name, the whole name if it has no "_", and
     * "" if there is no such entry or reading fails; e.g. "META-INF/market_a_b" gives "a".
     */
    public static String readMarketFlagFromApk() {
        String tag = "";
        ApplicationInfo appinfo = MyApplication.instance.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String entryName = entry.getName();
                if (entryName.startsWith("META-INF/market")) {
                    tag = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally, so the APK handle is released even when reading the entries
            // fails.
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!TextUtils.isEmpty(tag)) {
            String marketFlagStrs[] = tag.split("_");
            if (marketFlagStrs.length >= 2) {
                return marketFlagStrs[1];
            }
        }
        return tag;
    }
}
