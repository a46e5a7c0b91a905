/*
 * Collects static helpers for downloading: ranged HTTP GET connections, resume offsets and seeked
 * temp files, resource release, parsing a large file's JSON page map, unzipping, planning per-page
 * PDF file paths and byte ranges, and building server addresses from the application's speedUrl. A
 * resumable download combines getFileStartPosition, getHttpURLConnection with that same offset,
 * and getRandomAccessFile seeked to it, finishing with releaseResource.
 */
package com.bravano.vvportal.download;

import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.pdf.entity.download.BigFileMap;
import com.bravano.vvportal.viewer.pdf.entity.download.BigFilePage;
import com.bravano.vvportal.viewer.pdf.entity.download.PdfAuthFileInfo;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;
import com.bravano.vvportal.worker.FileWorker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载工具类
 */
public class DownloadTool {

    private final static int CONNECT_TIMEOUT = 30000;
    private final static int READ_TIMEOUT = 60000;

    /** 返回用于断点续传下载的HttpURLConnection */

    public static HttpURLConnection getHttpURLConnection(URL mUrl, long start, long end, long startFilePosition) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
        long mStartPosition = startFilePosition;
        // start is a segment's offset in the remote file and startFilePosition is how much of it
        // is already on disk; -1 means no segment offset. Example: start 1000, startFilePosition
        // 200 and end 4999 give "bytes=1200-4999"; start -1, end -1 and startFilePosition 512 give
        // "bytes=512-".
        if (start != -1) {
            mStartPosition = start + startFilePosition;
        }
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("GET");
        conn.setAllowUserInteraction(true);
        // An end of -1 leaves the range open to the end of the resource; otherwise end is sent as
        // given, which HTTP treats as the inclusive last byte.
        if (end == -1) {
            conn.setRequestProperty("Range", "bytes=" + mStartPosition + "-");
        } else {
            conn.setRequestProperty("Range", "bytes=" + mStartPosition + "-" + end);
        }
        conn.connect();
        return conn;
    }

    /** 返回用于下载的HttpURLConnection */

    public static HttpURLConnection getHttpURLConnection(URL mUrl) throws IOException {

        // A plain GET with the same timeouts but no Range header, so the server is asked for the
        // whole resource.
        HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();

        conn.setConnectTimeout(60000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("GET");
        conn.setAllowUserInteraction(true);
        conn.connect();
        return conn;
    }

    /** 返回文件的开始位置 */

    public static long getFileStartPosition(File tempFile) {
        // A missing temp file means starting at byte 0; an existing one resumes right after its
        // last written byte.
        long startFilePosition = 0;
        if (tempFile.exists()) {
            startFilePosition = tempFile.length();
        }
        return startFilePosition;
    }

    /** 返回可随机访问的文件 */

    public static RandomAccessFile getRandomAccessFile(File tempFile, long startFilePosition) throws IOException {

        // "rws" mode writes each change to content and metadata on storage synchronously; seeking
        // to the existing length puts new bytes after the ones already kept.
        RandomAccessFile raf = new RandomAccessFile(tempFile, "rws");
        raf.seek(startFilePosition);
        return raf;
    }

    public static void releaseResource(InputStream is, RandomAccessFile raf, HttpURLConnection conn) throws IOException {

        // Each argument is skipped when null, so the method can run from a finally block after a
        // setup that stopped part way.
        if (conn != null) {
            conn.disconnect();
        }

        if (raf != null) {
            raf.close();
        }

        if (is != null) {
            is.close();
        }
    }

    /** 解析大文件的map配置JSON */

    public static BigFileMap parseBigFileMap(String bigFileMap, int pages) throws JSONException {
        BigFileMap result = null;
        // A malformed string throws JSONException here; valid JSON without a "pages" array returns
        // null.
        JSONObject jsonObject = new JSONObject(bigFileMap);
        JSONArray pagesArray = jsonObject.optJSONArray("pages");
        if (pagesArray != null) {
            String md5 = jsonObject.optString("md5");
            long filesize = jsonObject.optLong("filesize");
            int pagenumber = jsonObject.optInt("pagenumber");
            // The declared page count is capped at the caller's pages. Example: pagenumber 120
            // with pages 100 yields 100.
            if (pagenumber > pages)
                pagenumber = pages;
            SparseArray<BigFilePage> map = new SparseArray<>();
            for (int i = 0, len = pagesArray.length(); i < len; i++) {
                JSONObject json = pagesArray.optJSONObject(i);
                // Non-object entries are skipped, and the loop stops at the first entry whose page
                // exceeds pages, so later entries are ignored even if their pages are in range. A
                // repeated page number overwrites the earlier entry in the SparseArray.
                if (json != null) {
                    int pageNo = json.optInt("page");
                    if (pageNo > pages) {
                        break;
                    }
                    long start = json.optLong("start");
                    long end = json.optLong("end");
                    String fileMd5 = json.optString("md5");
                    map.put(pageNo, new BigFilePage(pageNo, start, end, fileMd5));
                }
            }
            result = new BigFileMap(map, pagenumber, filesize, md5);
        }
        return result;
    }

    /** 解压文件到指定目录中，返回解压后的路径 */

    public static String unzipFile(File file, File dir) throws ZipException {
        // Only an existing regular file is unzipped and then deleted, so a call made after the
        // archive is gone just looks up the extracted path in dir.
        if (file.exists() && file.isFile()) {
            FileWorker.unzip(file, dir, "");
            file.delete();
        }
        return FileUtil.findZipDeepPath(dir);
    }

    /** 获得存放解密文件信息的列表 */

    public static ArrayList<PdfAuthFileInfo> getPdfAuthSaveFileMap(int pages, int bookId, String fileUrl, boolean useOneFileLoadProgressMode, File pdfFileOld, BigFileMap bigAuthMap, BigFileMap bigPdfMap) throws IOException {
        String parentDirPath = "";
        String filePath = "";
        // In one-file mode every entry shares the path of pdfFileOld and takes its byte ranges
        // from bigAuthMap; otherwise each page gets its own file in the book directory and its
        // ranges come from bigPdfMap.
        if (useOneFileLoadProgressMode) {
            filePath = pdfFileOld.getAbsolutePath();
        } else {
            parentDirPath = FileTool.getBookDirFileByFileName(bookId, "").getAbsolutePath();
        }
        ArrayList<PdfAuthFileInfo> pdfFileMap = new ArrayList<>();
        // Builds exactly one entry per page in order from 1 to pages; zero or negative pages
        // yields an empty list, and any page missing from the chosen map aborts the whole list
        // with an IOException.
        for (int i = 0; i < pages; i++) {
            int pageNo = i + 1;
            BigFilePage pdfFilePage;
            if (useOneFileLoadProgressMode) {
                pdfFilePage = bigAuthMap.pages.get(pageNo);
            } else {
                pdfFilePage = bigPdfMap.pages.get(pageNo);
            }

            if (pdfFilePage != null) {
                if (!useOneFileLoadProgressMode) {
                    // Example: fileUrl "books/7.pdf" and page 3 give "books/7.pdf_3", which
                    // FileTool.getDownloadFileName turns into the name joined to the book
                    // directory.
                    String name = fileUrl + "_" + pageNo;
                    filePath = parentDirPath + "/" + FileTool.getDownloadFileName(name);
                }
                PdfAuthFileInfo pdfAuthFileInfo = new PdfAuthFileInfo(filePath, pageNo, pdfFilePage.start, pdfFilePage.end);
                pdfFileMap.add(pdfAuthFileInfo);
            } else {
                throw new IOException("big pdf map has null");
            }
        }
        return pdfFileMap;
    }

    public static String getServerUrl(String fileDownloadUrl, int type) {
        String fileUrl = MyApplication.instance.appInfo.speedUrl + "/" + fileDownloadUrl;
        // Only the image, text and audio types get the ".crypt" suffix. Example: FILE_TYPE_AUDIO
        // with "a/b.mp3" gives speedUrl + "/a/b.mp3.crypt", while the video types are left
        // unchanged.
        if (type == DownloadConst.FILE_TYPE_IMAGE || type == DownloadConst.FILE_TYPE_TEXT || type == DownloadConst.FILE_TYPE_AUDIO) {
            fileUrl += DownloadConst.MEDIA_CRYPT_SUFFIX;
        }
        return fileUrl;
    }

    /**
     * The same address with no suffix; DownloadSingleFileTask builds its download address this
     * way.
     */
    public static String getServerUrl(String fileDownloadUrl) {
        return MyApplication.instance.appInfo.speedUrl + "/" + fileDownloadUrl;
    }
}
