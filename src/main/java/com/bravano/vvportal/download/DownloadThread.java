/*
 * Downloads all files of one book on its own thread. bookType selects PDF, EPUB or course
 * handling. The PDF and course paths fill a plan queue from the database and drain it together
 * with a jump queue that reader requests fill, taking jumps first. Progress for the bookshelf, for
 * single files and for the loading screen goes out through DownloadManager. When the work ends,
 * with or without an error, the manager finishes the book unless this thread was stopped. Stopping
 * relies on volatile flags checked between files and between buffer reads, and a cut-off download
 * keeps its partial file so the next run resumes it.
 */
package com.bravano.vvportal.download;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.pdf.PdfParser;
import com.bravano.vvportal.viewer.pdf.entity.download.BigFileMap;
import com.bravano.vvportal.viewer.pdf.entity.download.BookInfo;
import com.bravano.vvportal.viewer.pdf.entity.download.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.entity.download.FileInfo;
import com.bravano.vvportal.viewer.pdf.entity.download.PdfAuthFileInfo;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;
import com.bravano.vvportal.viewer.pdf.util.PdfUtil;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Download thread: fetches the files of one book (PDF, EPUB, audio/video course) by ViewerDAO's
 * file_info plan.
 * PDF pages are cut from the big PDF by byte range (map files in the "keya" zip), merged with their
 * auth range and parsed by PdfParser into the page JPG and search XML. Requests from the reader
 * (jump/stop) are queued here and served before the plan. Every download resumes from its
 * ".temp" file with an HTTP Range request.
 */
public class DownloadThread extends Thread {

    /**
     * The stop flags are checked once per read, so a stop takes effect within about one 8 KiB
     * buffer.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    /** 跳转类型：0 计划内文件，1 pdf/图文跳转，2 媒体跳转 */
    private static class Task {
        /**
         * whichJump tells handleFile whether a failed download may be swallowed and which kind of
         * jump-finished notice to send.
         */
        final FileInfo fileInfo;
        final int whichJump;

        Task(FileInfo fileInfo, int whichJump) {
            this.fileInfo = fileInfo;
            this.whichJump = whichJump;
        }
    }

    private final DownloadInfo downloadInfo;
    private volatile boolean isStop;

    /**
     * The jumpQueue monitor guards nextTask, addJumps and removeTasks, together with the
     * currentFile and abortCurrent pair. A stop request can therefore drop waiting files and flag
     * the running one in one step.
     */
    private final LinkedList<Task> jumpQueue = new LinkedList<>();
    private final LinkedList<Task> planQueue = new LinkedList<>();
    /**
     * runQueue sets this under the lock before each file and clears it after, so removeTasks can
     * tell whether the file it names is the one being downloaded.
     */
    private volatile FileInfo currentFile;
    /**
     * When set, download() returns false at its next read. runQueue clears it before every new
     * file.
     */
    private volatile boolean abortCurrent;
    /** 课程的下载上限（课件号），-1 表示按数据库计算 */
    private volatile int courseLimit = -1;

    // pdf
    private BookInfo bookInfo;
    /**
     * The last page the reader may have. During a trial it is bookFreePage capped at bookPage,
     * otherwise bookPage. Plan files for later pages are skipped.
     */
    private int limitPageNo;
    /**
     * Plan entries kept so the big zip and the big PDF can be marked downloaded once their work is
     * done.
     */
    private FileInfo bigZipFileInfo;
    private FileInfo bigPdfFileInfo;
    private File authFile;
    /**
     * One entry per page, at index page - 1, with the page's byte range in the big PDF and its
     * slice path. A non-null value also marks preparePdf as done and adds the big-zip share to
     * both progress values.
     */
    private ArrayList<PdfAuthFileInfo> pdfSliceList;
    private ArrayList<PdfAuthFileInfo> pdfAuthList;
    /**
     * Cached deepest font directory. It is non-null once the font is ready, which adds the font
     * share to bookshelf progress.
     */
    private String fontDir;
    private final PdfParser pdfParser = new PdfParser();
    /**
     * Pages within limitPageNo whose HD JPG exists. They are counted from disk at start, raised by
     * each new parse, and drive the page share of bookshelf progress.
     */
    private int parsedPages;
    /**
     * How many first pages the loading screen needs before the book can open:
     * PDF_LOADING_PAGE_COUNT, capped at limitPageNo.
     */
    private int openCheckPages;

    public DownloadThread(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    public boolean isStop() {
        return isStop;
    }

    public void stopDownload() {
        isStop = true;
    }

    @Override
    public void run() {
        DownloadManager manager = DownloadManager.getInstance();
        int bookId = downloadInfo.bookId;
        try {
            // On mobile data without the user's consent, ask and download nothing until it is allowed
            if (RequestWorker.whetherSendNoWifiNotify()) {
                // Waits in 200 ms steps while getSendNoWifiFlag returns true. A stop during the
                // wait ends the thread before any status is changed.
                while (!isStop && RequestWorker.getSendNoWifiFlag()) {
                    Thread.sleep(200);
                }
                if (isStop) {
                    return;
                }
            }
            manager.changeStatusSendBroadStart(downloadInfo.pdfStatus, bookId, downloadInfo.memberId);
            // 0 is a PDF book and 1 an EPUB. Any other type goes to the course path, which
            // runQueue treats as types 2 and 3.
            if (downloadInfo.bookType == 0) {
                downloadPdfBook();
            } else if (downloadInfo.bookType == 1) {
                downloadEpubBook();
            } else {
                downloadCourse();
            }
            // The force flag makes a waiting loading screen check once more, whatever state the
            // book ended in.
            sendOpenCheck(true);
            // The lock is the manager's own, the same one sendOpenCheck takes. A stopped thread
            // neither finishes the book nor reports an error.
            synchronized (manager) {
                if (!isStop) {
                    manager.finishDownloadBook(downloadInfo);
                }
            }
        } catch (Exception e) {
            LogTool.error(e);
            sendOpenCheck(true);
            synchronized (manager) {
                if (!isStop) {
                    try {
                        manager.finishDownloadBook(downloadInfo);
                    } catch (SQLException e1) {
                        LogTool.error(e1);
                    }
                    manager.SendBroadError(bookId);
                }
            }
        }
    }

    /**
     * Only while the loading screen waits for this book (it set openFlag when it could not open it yet): once the
     * book can open (or the download has ended), asks it to check again, once. The manager that starts this thread
     * clears the opener's openFlag and announces that open itself, under its lock; the flag is read under that lock
     * too, so that open is not announced a second time.
     */
    private void sendOpenCheck(boolean force) {
        synchronized (DownloadManager.getInstance()) {
            if (downloadInfo.openFlag && !isStop
                    && (force || BookViewerWorker.getInstance().checkOpenBook(downloadInfo.bookId, downloadInfo.bookType))) {
                downloadInfo.openFlag = false;
                BroadcastTool.finishLoadingCheckWhetherOpenBook();
            }
        }
    }

    // ------------------------------------------------ 队列 ------------------------------------------------

    private Task nextTask() {
        // Jump tasks always come before plan tasks. null means both queues are empty, which ends
        // runQueue.
        synchronized (jumpQueue) {
            if (!jumpQueue.isEmpty()) {
                return jumpQueue.removeFirst();
            }
            return planQueue.isEmpty() ? null : planQueue.removeFirst();
        }
    }

    /**
     * With toFront the batch goes in at indexes 0, 1, 2 and so on, so it keeps its own order ahead
     * of older jumps. Example: queue [A] and files [x, y] give [x, y, A]. Without toFront the
     * files are appended behind the waiting jumps.
     */
    private void addJumps(ArrayList<FileInfo> files, int whichJump, boolean toFront) {
        synchronized (jumpQueue) {
            int index = 0;
            for (FileInfo fileInfo : files) {
                if (toFront) {
                    jumpQueue.add(index++, new Task(fileInfo, whichJump));
                } else {
                    jumpQueue.add(new Task(fileInfo, whichJump));
                }
            }
        }
    }

    /** 移除等待中的文件，正在下载的同一文件中止 */
    private void removeTasks(int pageNo, int mediaId, int... types) {
        // Waiting matches leave both queues. If the running file matches, only abortCurrent is
        // set, and download() stops at its next read.
        synchronized (jumpQueue) {
            removeFrom(jumpQueue, pageNo, mediaId, types);
            removeFrom(planQueue, pageNo, mediaId, types);
            FileInfo crt = currentFile;
            if (crt != null && matches(crt, pageNo, mediaId, types)) {
                abortCurrent = true;
            }
        }
    }

    private static void removeFrom(LinkedList<Task> queue, int pageNo, int mediaId, int... types) {
        Iterator<Task> it = queue.iterator();
        while (it.hasNext()) {
            if (matches(it.next().fileInfo, pageNo, mediaId, types)) {
                it.remove();
            }
        }
    }

    private static boolean matches(FileInfo fileInfo, int pageNo, int mediaId, int... types) {
        // -1 means any page or any media id. The file must also have one of the given types, so no
        // types means no match. Example: removeTasks(-1, 7, VIDEO, VIDEO_SUBTITLE) matches both
        // video files of media 7 on any page.
        if ((pageNo != -1 && fileInfo.filePageNo != pageNo) || (mediaId != -1 && fileInfo.fileMediaId != mediaId)) {
            return false;
        }
        for (int type : types) {
            if (fileInfo.fileType == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queued ahead of all waiting jumps, in this order: the current pages, their text and image
     * files, then the next pages, then the previous pages.
     */
    public void pdfFileJump(int bookId, ArrayList<Integer> crtNeedLoadList, ArrayList<Integer> nextNeedLoadList, ArrayList<Integer> prevNeedLoadList, ArrayList<FileInfo> jumpTextImgFileList) throws SQLException {
        ArrayList<FileInfo> files = new ArrayList<>();
        files.addAll(ViewerDAO.getInstance().getPdfJumpPdfFileInfo(bookId, crtNeedLoadList));
        files.addAll(jumpTextImgFileList);
        files.addAll(ViewerDAO.getInstance().getPdfJumpPdfFileInfo(bookId, nextNeedLoadList));
        files.addAll(ViewerDAO.getInstance().getPdfJumpPdfFileInfo(bookId, prevNeedLoadList));
        addJumps(files, DownloadConst.JUMP_TYPE_PDF, true);
    }

    /**
     * Each file carries the link id and event type that asked for it before it is queued at the
     * front as a media jump.
     */
    public void mediaFileJump(int bookId, int linkId, int eventType, int mediaId) throws SQLException {
        ArrayList<FileInfo> files = ViewerDAO.getInstance().getMediaJumpFileInfo(bookId, mediaId);
        for (FileInfo fileInfo : files) {
            fileInfo.linkId = linkId;
            fileInfo.linkEventType = eventType;
        }
        addJumps(files, DownloadConst.JUMP_TYPE_MEDIA, true);
    }

    /**
     * Keeps only the video and its subtitle files and appends them behind waiting jumps as
     * plan-kind tasks.
     */
    public void singleVideoJump(int bookId, int mediaId) throws SQLException {
        ArrayList<FileInfo> videos = new ArrayList<>();
        for (FileInfo fileInfo : ViewerDAO.getInstance().getMediaJumpFileInfo(bookId, mediaId)) {
            if (fileInfo.fileType == DownloadConst.FILE_TYPE_VIDEO || fileInfo.fileType == DownloadConst.FILE_TYPE_VIDEO_SUBTITLE) {
                videos.add(fileInfo);
            }
        }
        addJumps(videos, DownloadConst.JUMP_TYPE_NONE, false);
    }

    public void singleVideoFileStop(int bookId, int mediaId) throws SQLException {
        removeTasks(-1, mediaId, DownloadConst.FILE_TYPE_VIDEO, DownloadConst.FILE_TYPE_VIDEO_SUBTITLE);
    }

    public void courseLessonFileJump(int bookId, int bookType, int lessonNo) throws SQLException {
        addJumps(ViewerDAO.getInstance().getLessonJumpFileInfo(bookId, bookType, lessonNo), DownloadConst.JUMP_TYPE_NONE, false);
    }

    /**
     * Lesson files keep their lesson number in filePageNo, so the lesson number is passed as the
     * page to match.
     */
    public void courseLessonFileStop(int bookId, int lessonNo) throws SQLException {
        removeTasks(lessonNo, -1, DownloadConst.FILE_TYPE_LESSON_COVER, DownloadConst.FILE_TYPE_LESSON_SUBTITLE,
                DownloadConst.FILE_TYPE_LESSON_AUDIO_FILE, DownloadConst.FILE_TYPE_LESSON_VIDEO_FILE);
    }

    /** 课程下载范围（购买后扩大）：课件总数和试读数 */
    public void refreshCourseFileDownloadRange(int lessonCount, int trialCount) throws SQLException {
        // A trial reader gets trialCount lessons, others get lessonCount. runQueue reads this
        // volatile limit for every file, so a purchase during the download widens the range for
        // files still queued.
        courseLimit = isShidu() ? trialCount : lessonCount;
    }

    // ------------------------------------------------ 试读 ------------------------------------------------

    /** 与阅读器相同的试读规则：未购买，且收费(3)或会员专享(2)而当前会员类型为2 */
    private boolean isShidu() throws SQLException {
        Book book = BookStoreAndSetDAO.getInstance().getMyBookForViewer(downloadInfo.bookId);
        // payed == 2 counts as bought. A missing book record also means no trial.
        if (book == null || book.payed == 2) {
            return false;
        }
        return book.charge == 3 || (book.charge == 2 && MyApplication.instance.member != null && MyApplication.instance.member.type == 2);
    }

    // ------------------------------------------------ PDF ------------------------------------------------

    private void downloadPdfBook() throws Exception {
        int bookId = downloadInfo.bookId;
        bookInfo = ViewerDAO.getInstance().getBookInfoById(bookId);
        if (bookInfo == null) {
            throw new IOException("no book info  bookId=" + bookId);
        }
        // Example: a 120-page book with 10 free pages, still in trial, gives limitPageNo 10.
        // openCheckPages is then PDF_LOADING_PAGE_COUNT, capped at 10.
        limitPageNo = isShidu() ? Math.min(bookInfo.bookFreePage, bookInfo.bookPage) : bookInfo.bookPage;
        openCheckPages = Math.min(DownloadConst.PDF_LOADING_PAGE_COUNT, limitPageNo);
        // Pages parsed by an earlier run are counted, so bookshelf progress resumes instead of
        // starting from zero.
        for (int page = 1; page <= limitPageNo; page++) {
            if (FileTool.getJpgFilePathHD(bookId, page).exists()) {
                parsedPages++;
            }
        }

        ArrayList<FileInfo> files = ViewerDAO.getInstance().getPdfFileInfo(bookId, limitPageNo, downloadInfo.isOffline);
        for (FileInfo fileInfo : files) {
            if (fileInfo.fileType == DownloadConst.FILE_TYPE_BIG_ZIP) {
                bigZipFileInfo = fileInfo;
            } else if (fileInfo.fileType == DownloadConst.FILE_TYPE_BIG_PDF) {
                bigPdfFileInfo = fileInfo;
            }
            // Every plan file is queued, the big zip and big PDF entries included; handleFile
            // treats those specially.
            planQueue.add(new Task(fileInfo, DownloadConst.JUMP_TYPE_NONE));
        }
        // 先准备前几页，加载界面才能打开书
        preparePdf();
        // The first pages are parsed directly, before the queue runs, so the loading screen can
        // open the book as early as possible. Their parse entries in the plan later find the files
        // present and only mark them again.
        for (int page = 1; page <= openCheckPages && !isStop; page++) {
            parsePage(new FileInfo(bookId, DownloadConst.FILE_TYPE_BIG_PDF_PARSE, page, 0, 0, bookInfo.bookBigPdfUrl, 0), DownloadConst.JUMP_TYPE_NONE);
        }

        runQueue();

        // The big PDF is marked done only if the thread was not stopped and checkAnalysisFinish
        // reports the book's analysis as finished.
        if (!isStop && bigPdfFileInfo != null && ViewerDAO.getInstance().checkAnalysisFinish(bookId)) {
            ViewerDAO.getInstance().changeFileDownloadStatusOk(bigPdfFileInfo);
        }
    }

    /** 下载并解压"keya"大zip，读取其中的pdf/auth映射文件 */
    private void preparePdf() throws Exception {
        // After a first success the slice list exists, so later calls return at once.
        if (pdfSliceList != null) {
            return;
        }
        int bookId = downloadInfo.bookId;
        File zipDir = FileTool.getLocalFileByUrl(bookId, bookInfo.bookBigZipUrl);
        // The zip is fetched again when the unzipped directory is missing, when the plan holds no
        // zip entry, or when that entry is not marked downloaded.
        if (!zipDir.exists() || bigZipFileInfo == null || bigZipFileInfo.downloadStatus != DownloadConst.FILE_DOWNLOAD_OK) {
            File zipFile = FileTool.getLocalFileAddZipByUrl(bookId, bookInfo.bookBigZipUrl);
            // The whole file is fetched (-1, -1). A stop or abort becomes an exception here, which
            // run() reports as an error unless the thread was stopped.
            if (!download(DownloadTool.getServerUrl(bookInfo.bookBigZipUrl, DownloadConst.FILE_TYPE_BIG_ZIP), zipFile, -1, -1, null)) {
                throw new IOException("big zip not loaded");
            }
            DownloadTool.unzipFile(zipFile, zipDir);
            if (bigZipFileInfo != null) {
                ViewerDAO.getInstance().changeFileDownloadStatusOk(bigZipFileInfo);
                bigZipFileInfo.downloadStatus = DownloadConst.FILE_DOWNLOAD_OK;
            }
            BroadcastTool.sendLocalBroadcast(new Intent("com.bravano.vvportal.viewer.download.big.zip.over"));
        }
        String deepDir = FileUtil.findZipDeepPath(zipDir);
        // Map paths are relative to the deepest unzipped directory. Both maps are built for
        // bookPage pages, and parsePage indexes the lists by page - 1.
        BigFileMap pdfMap = DownloadTool.parseBigFileMap(FileUtil.readJsonFile(new File(deepDir + bookInfo.bookBigPdfMapUrl)), bookInfo.bookPage);
        BigFileMap authMap = DownloadTool.parseBigFileMap(FileUtil.readJsonFile(new File(deepDir + bookInfo.bookBigAuthMapUrl)), bookInfo.bookPage);
        if (pdfMap == null || authMap == null) {
            throw new IOException("big file map has no pages  bookId=" + bookId);
        }
        authFile = new File(deepDir + bookInfo.bookBigAuthUrl);
        pdfSliceList = DownloadTool.getPdfAuthSaveFileMap(bookInfo.bookPage, bookId, bookInfo.bookBigPdfUrl, false, null, authMap, pdfMap);
        pdfAuthList = DownloadTool.getPdfAuthSaveFileMap(bookInfo.bookPage, bookId, bookInfo.bookBigPdfUrl, true, authFile, authMap, pdfMap);
        // pdfSliceList is now set, so the loading progress gains the big-zip share.
        updatePdfLoading();
    }

    /** 下载并解压字体zip，返回最深目录 */
    private String prepareFont() throws Exception {
        // The directory is cached after the first success. A stopped font download returns null
        // instead of throwing, and callers then skip their work.
        if (fontDir == null) {
            File dir = FileTool.getLocalFileByUrl(downloadInfo.bookId, bookInfo.bookFontUrl);
            if (!dir.exists()) {
                File zipFile = FileTool.getLocalFileAddZipByUrl(downloadInfo.bookId, bookInfo.bookFontUrl);
                if (!download(DownloadTool.getServerUrl(bookInfo.bookFontUrl, DownloadConst.FILE_TYPE_FONT), zipFile, -1, -1, null)) {
                    return null;
                }
                DownloadTool.unzipFile(zipFile, dir);
            }
            fontDir = FileUtil.findZipDeepPath(dir);
        }
        return fontDir;
    }

    /** 下载一页的切片，与auth范围合并并解析出页面图片和搜索XML */
    private void parsePage(FileInfo fileInfo, int whichJump) throws Exception {
        int page = fileInfo.filePageNo;
        // Pages outside 1..bookPage are ignored without notice.
        if (page < 1 || page > bookInfo.bookPage) {
            return;
        }
        int bookId = downloadInfo.bookId;
        File mergeFile = FileTool.getMergePdfFile(bookId, page, bookInfo.bookBigPdfUrl);
        File jpgFile = FileTool.getJpgFilePathHD(bookId, page);
        // Both the merged PDF and the JPG must exist to skip parsing. If either is missing, the
        // page is parsed again.
        if (!mergeFile.exists() || !jpgFile.exists()) {
            preparePdf();
            String font = prepareFont();
            PdfAuthFileInfo slice = pdfSliceList.get(page - 1);
            File sliceFile = new File(slice.sliceFilePath);
            // The slice is fetched as the inclusive byte range fileStart..fileEnd of the big PDF,
            // unless it or the merged file already exists. Without a font, or when that download
            // stops, the page is left unmarked.
            if (font == null || (!mergeFile.exists() && !sliceFile.exists()
                    && !download(DownloadTool.getServerUrl(bookInfo.bookBigPdfUrl, DownloadConst.FILE_TYPE_BIG_PDF), sliceFile, slice.fileStart, slice.fileEnd, null))) {
                return;
            }
            PdfAuthFileInfo auth = pdfAuthList.get(page - 1);
            // A parse failure throws, which ends the whole download through run().
            if (!pdfParser.parsePdf(bookId, page, authFile, (int) auth.fileStart, (int) auth.fileEnd, sliceFile, mergeFile, jpgFile, font)) {
                throw new IOException("fail to parse pdf  bookId=" + bookId + "  pageNo=" + page);
            }
            // Only pages within the limit count, the same rule as the count made at start.
            if (page <= limitPageNo) {
                parsedPages++;
            }
        }
        // The page is marked parsed and reported as a finished PDF jump, whatever queued it.
        ViewerDAO.getInstance().changeFileDownloadStatusOk(new FileInfo(bookId, DownloadConst.FILE_TYPE_BIG_PDF_PARSE, page, 0, 0, bookInfo.bookBigPdfUrl, 0));
        DownloadManager.getInstance().sendPdfJumpFinish(fileInfo, DownloadConst.JUMP_TYPE_PDF, 0);
        // Only the first openCheckPages pages update the loading screen and may let it open the
        // book.
        if (page <= openCheckPages) {
            updatePdfLoading();
            sendOpenCheck(false);
        }
        updateBookProgress();
    }

    /** 加载界面进度：接口10 + 大zip10 + 前三页80 */
    private void updatePdfLoading() {
        // The sum is the API share, plus the zip share once prepared, plus the view-page share
        // times done / openCheckPages. With shares of 10, 10 and 80 and two of three pages ready,
        // that is 10 + 10 + 53 = 73.
        float progress = DownloadConst.PDF_LOADING_API_PROGRESS;
        if (pdfSliceList != null) {
            progress += DownloadConst.PDF_LOADING_BIG_ZIP_PROGRESS;
        }
        if (openCheckPages > 0) {
            int done = 0;
            for (int page = 1; page <= openCheckPages; page++) {
                if (PdfUtil.imageExists(downloadInfo.bookId, page)) {
                    done++;
                }
            }
            progress += DownloadConst.PDF_LOADING_VIEW_PAGE_PROGRESS * done / openCheckPages;
        } else {
            // With no pages to wait for, the view-page share counts as complete.
            progress += DownloadConst.PDF_LOADING_VIEW_PAGE_PROGRESS;
        }
        DownloadManager.getInstance().updatePdfLoadingProgress(downloadInfo.bookId, (int) progress);
    }

    // ------------------------------------------------ EPUB ------------------------------------------------

    private void downloadEpubBook() throws Exception {
        int bookId = downloadInfo.bookId;
        BookInfo info = ViewerDAO.getInstance().getBookInfoById(bookId);
        if (info == null) {
            throw new IOException("no book info  bookId=" + bookId);
        }
        File mergeFile = FileTool.getMergeEpubFile(bookId, info.bookBigPdfUrl);
        ArrayList<FileInfo> files = ViewerDAO.getInstance().getEpubFileInfo(bookId);
        // An existing merged file skips all downloads; the files are still marked downloaded
        // below.
        if (!mergeFile.exists()) {
            long total = 0;
            for (FileInfo fileInfo : files) {
                total += fileInfo.fileSize;
            }
            // Progress is (bytes of finished files + bytes loaded of the current one) *
            // EPUB_PROGRESS_DIVIDE / total declared size. Example: files of 400 and 600 bytes, the
            // first done and 300 bytes of the second loaded, give 700 * EPUB_PROGRESS_DIVIDE /
            // 1000. If the declared sizes sum to 0, the current file's length is used instead.
            final long totalSize = total;
            long done = 0;
            for (FileInfo fileInfo : files) {
                final long base = done;
                File saveFile = FileTool.getLocalFileByUrl(bookId, fileInfo.fileDownloadUrl);
                // A file already on disk is taken as done without a request or progress report.
                boolean ok = saveFile.exists() || download(DownloadTool.getServerUrl(fileInfo.fileDownloadUrl, fileInfo.fileType), saveFile, -1, -1, new ProgressListener() {
                    @Override
                    public void onProgress(long loaded, long length) {
                        long all = totalSize > 0 ? totalSize : length;
                        if (all > 0) {
                            updateProgressSafe((int) ((base + loaded) * DownloadConst.EPUB_PROGRESS_DIVIDE / all));
                        }
                    }
                });
                if (!ok) {
                    // A stopped download returns without merging or marking anything.
                    return;
                }
                done += saveFile.length();
            }
            File authFile = FileTool.getLocalFileByUrl(bookId, info.bookBigZipUrl);
            File epubFile = FileTool.getLocalFileByUrl(bookId, info.bookBigPdfUrl);
            // The merge combines the book file with the auth file, which is stored at the big-zip
            // url's local path.
            pdfParser.mergeEpub(epubFile, authFile, mergeFile);
        }
        for (FileInfo fileInfo : files) {
            ViewerDAO.getInstance().changeFileDownloadStatusOk(fileInfo);
        }
        sendOpenCheck(false);
    }

    // ------------------------------------------------ 课程 ------------------------------------------------

    private void downloadCourse() throws Exception {
        int bookId = downloadInfo.bookId;
        // -1 means no limit has been set yet. infoArray holds the lesson count and the trial
        // count, in the order refreshCourseFileDownloadRange takes them.
        if (courseLimit == -1) {
            int[] infoArray = ViewerDAO.getInstance().getLessonCountInfoById(bookId);
            refreshCourseFileDownloadRange(infoArray[0], infoArray[1]);
        }
        // The plan is built once, with the limit as it stands now.
        for (FileInfo fileInfo : ViewerDAO.getInstance().getLessonFileInfo(bookId, downloadInfo.isOffline, courseLimit)) {
            planQueue.add(new Task(fileInfo, DownloadConst.JUMP_TYPE_NONE));
        }
        runQueue();
    }

    // ------------------------------------------------ 文件 ------------------------------------------------

    private void runQueue() throws Exception {
        Task task;
        while (!isStop && (task = nextTask()) != null) {
            FileInfo fileInfo = task.fileInfo;
            // Courses (types 2 and 3) skip lessons past courseLimit but always keep the course
            // cover. Other books skip pages past limitPageNo.
            if (downloadInfo.bookType == 2 || downloadInfo.bookType == 3) {
                if (fileInfo.filePageNo > courseLimit && fileInfo.fileType != DownloadConst.FILE_TYPE_COURSE_COVER) {
                    continue;
                }
            } else if (fileInfo.filePageNo > limitPageNo) {
                continue;
            }
            // Setting both under the lock means removeTasks sees either the old file or the new
            // one, never the new file paired with a stale abort flag.
            synchronized (jumpQueue) {
                currentFile = fileInfo;
                abortCurrent = false;
            }
            try {
                handleFile(task);
            } finally {
                // Cleared in finally, so a later stop request cannot match a file that has already
                // ended.
                currentFile = null;
            }
        }
    }

    private void handleFile(Task task) throws Exception {
        final FileInfo fileInfo = task.fileInfo;
        final int bookId = downloadInfo.bookId;
        final DownloadManager manager = DownloadManager.getInstance();
        // The big zip, font and page entries have their own handlers. The big PDF entry has
        // nothing to fetch itself, because pages come from it by byte range.
        switch (fileInfo.fileType) {
            case DownloadConst.FILE_TYPE_BIG_ZIP:
                preparePdf();
                return;
            case DownloadConst.FILE_TYPE_BIG_PDF:
                return;
            case DownloadConst.FILE_TYPE_FONT:
                if (prepareFont() != null) {
                    ViewerDAO.getInstance().changeFileDownloadStatusOk(fileInfo);
                    updateBookProgress();
                }
                return;
            case DownloadConst.FILE_TYPE_BIG_PDF_PARSE:
            case DownloadConst.FILE_TYPE_SINGLE_PDF:
                parsePage(fileInfo, task.whichJump);
                return;
            default:
                break;
        }

        // Subtitles are saved to their own path and requested with type 0.
        boolean isSubtitle = fileInfo.fileType == DownloadConst.FILE_TYPE_VIDEO_SUBTITLE || fileInfo.fileType == DownloadConst.FILE_TYPE_LESSON_SUBTITLE;
        File saveFile = isSubtitle ? FileTool.getSubtitleFile(bookId, fileInfo.fileDownloadUrl) : FileTool.getLocalFileByUrl(bookId, fileInfo.fileDownloadUrl);
        if (saveFile == null) {
            return;
        }
        boolean isVideo = fileInfo.fileType == DownloadConst.FILE_TYPE_VIDEO;
        boolean isLesson = fileInfo.fileType == DownloadConst.FILE_TYPE_LESSON_AUDIO_FILE || fileInfo.fileType == DownloadConst.FILE_TYPE_LESSON_VIDEO_FILE;
        // A file already on disk skips the request and is only marked downloaded.
        if (!saveFile.exists()) {
            if (isVideo) {
                manager.changeSingleVideoStatusSendBroad(1, bookId, fileInfo.fileMediaId);
            } else if (isLesson) {
                manager.changeLessonStatusSendBroadLoading(bookId, fileInfo.filePageNo);
            }
            ProgressListener listener = null;
            if (isVideo || isLesson) {
                listener = new ProgressListener() {
                    private int lastPercent = -1;

                    @Override
                    public void onProgress(long loaded, long length) throws SQLException {
                        long all = fileInfo.fileSize > 0 ? fileInfo.fileSize : length;
                        // The percent is recomputed on every buffer but sent only when it changes.
                        // Example: 2,500,000 of 10,000,000 bytes gives SINGLE_FILE_PROGRESS_DIVIDE
                        // / 4.
                        int percent = all > 0 ? (int) (loaded * DownloadConst.SINGLE_FILE_PROGRESS_DIVIDE / all) : 0;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            if (fileInfo.fileType == DownloadConst.FILE_TYPE_VIDEO) {
                                manager.sendSingleVideoProgress(fileInfo, percent);
                            } else {
                                manager.sendSingleLessonProgress(bookId, fileInfo.filePageNo, percent);
                            }
                        }
                    }
                };
            }
            boolean ok;
            try {
                ok = download(DownloadTool.getServerUrl(fileInfo.fileDownloadUrl, isSubtitle ? 0 : fileInfo.fileType), saveFile, -1, -1, listener);
            } catch (IOException e) {
                LogTool.error(e);
                if (isVideo) {
                    manager.changeSingleVideoStatusSendBroad(5, bookId, fileInfo.fileMediaId);
                } else if (isLesson) {
                    manager.changeLessonStatusSendBroadError(bookId, fileInfo.filePageNo);
                }
                if (task.whichJump != DownloadConst.JUMP_TYPE_NONE || isVideo || isLesson) {
                    return;
                }
                throw e;
            }
            // false means stopped or aborted; nothing is marked.
            if (!ok) {
                return;
            }
        }
        ViewerDAO.getInstance().changeFileDownloadStatusOk(fileInfo);
        if (isVideo) {
            manager.changeSingleVideoStatusSendBroad(3, bookId, fileInfo.fileMediaId);
        } else if (isLesson) {
            manager.changeLessonStatusSendBroadOK(bookId, fileInfo.filePageNo);
        } else if (fileInfo.fileType == DownloadConst.FILE_TYPE_COURSE_COVER) {
            sendOpenCheck(false);
        }
        // For PDF books, media-jump files other than the video itself, and image, video image and
        // text files, send a jump-finished notice. It is a media notice if a media jump queued the
        // file, otherwise a PDF notice.
        if (downloadInfo.bookType == 0) {
            int which = task.whichJump == DownloadConst.JUMP_TYPE_MEDIA ? DownloadConst.JUMP_TYPE_MEDIA : DownloadConst.JUMP_TYPE_PDF;
            if ((which == DownloadConst.JUMP_TYPE_MEDIA && !isVideo) || fileInfo.fileType == DownloadConst.FILE_TYPE_IMAGE
                    || fileInfo.fileType == DownloadConst.FILE_TYPE_VIDEO_IMAGE || fileInfo.fileType == DownloadConst.FILE_TYPE_TEXT) {
                manager.sendPdfJumpFinish(fileInfo, which, 0);
            }
        }
        updateBookProgress();
    }

    /** 书架进度：PDF = 3 + 字体5 + 大zip6 + 页面36 + 媒体50；课程按媒体字节 */
    private void updateBookProgress() throws SQLException {
        // The PDF sum is the default share, plus the font share once the font is ready, plus the
        // zip share once prepared, plus the page share times parsedPages / bookPage, plus the
        // media share times finished / total media bytes. With shares of 3, 5, 6, 36 and 50, 60 of
        // 120 pages and half the media: 3 + 5 + 6 + 18 + 25 = 57. EPUB progress comes only from
        // its download listener.
        int bookId = downloadInfo.bookId;
        int progress;
        if (downloadInfo.bookType == 0) {
            long mediaSize = ViewerDAO.getInstance().getMediaSize(bookId);
            float media = mediaSize > 0 ? DownloadConst.MEDIA_PROGRESS * ViewerDAO.getInstance().getMediaFinishSize(bookId) / mediaSize : DownloadConst.MEDIA_PROGRESS;
            float pages = bookInfo.bookPage > 0 ? DownloadConst.PDF_PROGRESS * parsedPages / (float) bookInfo.bookPage : DownloadConst.PDF_PROGRESS;
            progress = (int) (DownloadConst.DEFAULT_PROGRESS
                    + (fontDir != null ? DownloadConst.FONT_PROGRESS : 0)
                    + (pdfSliceList != null ? DownloadConst.BIG_ZIP_PROGRESS : 0)
                    + pages + media);
        } else if (downloadInfo.bookType == 1) {
            return;
        } else {
            long mediaSize = ViewerDAO.getInstance().getCourseMediaSize(bookId);
            progress = mediaSize > 0 ? (int) (DownloadConst.COURSE_PROGRESS_DIVIDE * ViewerDAO.getInstance().getCourseMediaFinishSize(bookId) / mediaSize) : 0;
        }
        updateProgressSafe(progress);
    }

    private void updateProgressSafe(int progress) {
        // The value is clamped to DEFAULT_PROGRESS..99, so this path never reports 100. It is sent
        // only when it changes, which skips repeated database writes.
        progress = Math.max(DownloadConst.DEFAULT_PROGRESS, Math.min(progress, 99));
        if (progress != downloadInfo.pdfProgress) {
            try {
                downloadInfo.pdfProgress = progress;
                DownloadManager.getInstance().updateProgress(downloadInfo.pdfStatus, downloadInfo.bookId, downloadInfo.memberId, progress);
            } catch (SQLException e) {
                LogTool.error(e);
            }
        }
    }

    private interface ProgressListener {
        void onProgress(long loaded, long length) throws SQLException;
    }

    /**
     * 断点续传下载到 saveFile：已下载部分在 saveFile + ".temp"，start/end 为服务器文件中的字节范围
     * （含两端，-1 表示整个文件）。停止或中断时返回false，临时文件保留。
     */
    private boolean download(String url, File saveFile, long start, long end, ProgressListener listener) throws IOException, SQLException {
        // Partial data lives in the temp file, which is renamed to saveFile only once it is
        // complete.
        File tempFile = new File(saveFile.getAbsolutePath() + FileTool.TEMP_FILE_SUFFIX);
        long position = DownloadTool.getFileStartPosition(tempFile);
        // The range is inclusive, so bytes 100..199 give a length of 100. -1 means the length is
        // not known yet.
        long length = end >= 0 ? end - start + 1 : -1;
        HttpURLConnection conn = null;
        InputStream is = null;
        RandomAccessFile raf = null;
        try {
            // A ranged temp file that already holds the whole range skips the request and goes
            // straight to the rename.
            if (length < 0 || position < length) {
                conn = DownloadTool.getHttpURLConnection(new URL(url), start, end, position);
                int code = conn.getResponseCode();
                // A 200 reply to a resumed or ranged request means the server ignored Range. For a
                // byte range that is an error. For a whole file the download restarts at 0, and
                // setLength below empties the temp file.
                if (code == HttpURLConnection.HTTP_OK && (position > 0 || end >= 0)) {
                    if (end >= 0) {
                        throw new IOException("range not supported  url=" + url);
                    }
                    position = 0;   // 服务器忽略了Range，从头下载
                } else if (code == 416 && position > 0 && length < 0) {
                    conn.disconnect();
                    conn = null;    // 已经完整
                } else if (code >= 400) {
                    throw new IOException("http " + code + "  url=" + url);
                }
                if (conn != null) {
                    // For a whole file of unknown length, length is the resume point plus the
                    // bytes still sent. Example: resuming at 4000 with a Content-Length of 6000
                    // gives 10000.
                    if (length < 0 && conn.getContentLength() > 0) {
                        length = position + conn.getContentLength();
                    }
                    raf = DownloadTool.getRandomAccessFile(tempFile, position);
                    // Bytes past the resume point are cut off, so the new data joins the kept part
                    // with no stale tail after it.
                    raf.setLength(position);
                    is = conn.getInputStream();
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        // On stop or abort the temp file is left as it is for the next resume, and
                        // the finally block still releases the stream, file and connection.
                        if (isStop || abortCurrent) {
                            return false;
                        }
                        raf.write(buffer, 0, len);
                        position += len;
                        if (listener != null) {
                            listener.onProgress(position, length);
                        }
                    }
                }
            }
        } finally {
            DownloadTool.releaseResource(is, raf, conn);
        }
        // A stream that ends short of the known length throws. The temp file stays for the next
        // attempt.
        if (length >= 0 && position < length) {
            throw new IOException("incomplete file  url=" + url);
        }
        if (!tempFile.renameTo(saveFile)) {
            throw new IOException("fail rename file  saveFile=" + saveFile.getAbsolutePath());
        }
        return true;
    }
}
