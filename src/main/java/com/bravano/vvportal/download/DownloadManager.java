/*
 * Keeps one process-wide queue of DownloadInfo records for books, series and courses, and drives a
 * single DownloadThread worker that fetches the entry at the queue's tail. A book enters through
 * addBook or addBookListBySeries, then passes through checkWhetherUpdate and
 * DownloadRequestManager. The flow continues through the public needUpdate, doNotNeedUpdate and
 * requestFinish, and startDownload starts a worker only for the tail entry. When a worker ends,
 * finishDownloadBook checks the book in the database, drops it from the queue and downloadNext
 * moves on to the new tail. Every status change is written through ViewerDAO and announced with a
 * local broadcast. Synchronized methods and the Runnables sent to the executor all lock the
 * singleton itself, so queue, worker and restoreQueue change under one monitor.
 */
package com.bravano.vvportal.download;

import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.download.api.DownloadRequestManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.pdf.entity.download.BookInfo;
import com.bravano.vvportal.viewer.pdf.entity.download.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.entity.download.FileInfo;
import com.bravano.vvportal.worker.network.RequestWorker;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The tail of downloadQueue is the book to fetch next, and downloadThread refers only to the most
 * recently started worker, because both startThread and stopAndRestartThread stop the previous one
 * first.
 */
public class DownloadManager {

    /**
     * volatile is what makes the double-checked locking in getInstance work: without it another
     * thread could see a reference to a half-built manager.
     */
    private static volatile DownloadManager instance;
    /**
     * Null whenever no worker has been started or stopDownloadThread has run; set only by
     * startThread and stopAndRestartThread.
     */
    private DownloadThread downloadThread;
    /**
     * Order carries meaning: addBookToQueue puts urgent entries at the tail and low-priority ones
     * at the head, and getLastBookFromQueue and isLastItem read the tail as the current target.
     */
    private Vector<DownloadInfo> downloadQueue;
    public final Object deleteLock;

    private DownloadManager() {
        downloadQueue = new Vector<>();
        deleteLock = new Object();
    }

    /**
     * The outer null check skips locking once the instance exists; the inner check stops two
     * threads that both saw null from each building a manager.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null)
                    instance = new DownloadManager();
            }
        }
        return instance;
    }

    /**
     * Splits the series' comma-separated id list and compares each entry, as text, with the bookId
     * of every queued DownloadInfo; for "12,15" with book 15 queued the result is true.
     */
    public boolean seriesIsInQueue(Series item) {
        String[] bookIdArray = item.bookIdStr.split(",");

        boolean flag = false;

        // split drops trailing empty strings, so a length of zero happens only when bookIdStr
        // holds nothing but commas, such as ",,"; an empty string still yields one empty entry,
        // which matches no id.
        if (bookIdArray.length == 0) {
            flag = false;
        }
        else {
            // Both loops stop at the first match, so the result only says whether any book of the
            // series is queued, not how many.
            for (DownloadInfo downloadInfo : downloadQueue) {
                for (String bookIdStr : bookIdArray) {
                    if (bookIdStr.equals(String.valueOf(downloadInfo.bookId))) {
                        flag = true;
                        break;
                    }
                }

                if (flag) {
                    break;
                }
            }
        }

        return flag;
    }

    /**
     * openFlag works as a one-shot: clearing it before the broadcast means a second call for the
     * same DownloadInfo sends nothing more.
     */
    public void checkWhetherCouldOpenBook(DownloadInfo downloadInfo) {

        if (downloadInfo.openFlag) {
            downloadInfo.openFlag = false;
            BroadcastTool.finishLoadingCheckWhetherOpenBook(downloadInfo);
        }

    }

    /**
     * For a single book (type 1) the ids are compared as numbers. Any other type casts goods to
     * Series and tests whether the id is one whole entry of its comma-separated bookIdStr.
     */
    public boolean itemIsInQueue(ShelfItem item) {
        boolean flag = false;
        for (DownloadInfo downloadInfo : downloadQueue) {
            // The cast in the else branch throws ClassCastException when an item of another type
            // does not hold a Series in goods.
            if (item.type == 1) {
                if (downloadInfo.bookId == item.goods.id) {
                    flag = true;
                    break;
                }
            }
            else {
                String bookIdArrayStr = ((Series) item.goods).bookIdStr;
                if (TextTool.idStrContainsId(bookIdArrayStr, downloadInfo.bookId)) {
                    flag = true;
                    break;
                }
            }
        }

        return flag;
    }

    /*---------------------------------------------------操作书籍区 START------------------------------------------------------------------*/


    public synchronized void addBook(int bookId, int bookType, int userId, boolean isOffLine, boolean openFlag) {


        // The connection opened here is closed in the finally block, so it is balanced on success
        // and on every exception.
        DatabaseConnectionTool.getInstance().openDatabaseConnectionSync();

        try {

            // The flags passed here travel with the record: isOffline marks a download that
            // continues after the viewer closes (see stopDownloadWhileExitViewer), and openFlag
            // asks for a broadcast once the book can be opened.
            DownloadInfo bookDownloadInfo = ViewerDAO.getInstance().getDownloadInfoWithNullCheck(bookId, bookType, isOffLine, openFlag);

            DownloadInfo threadDownloadInfo = getThreadDownloadInfo();

            // When the worker is already on this book, no new queue entry is made; only the
            // offline and open flags are merged into the worker's record, and the open broadcast
            // may fire at once.
            if (threadDownloadInfo != null) {
                if (threadDownloadInfo.bookId == bookId) {
                    setThreadDownloadInfo(bookDownloadInfo, threadDownloadInfo);
                    checkWhetherCouldOpenBook(threadDownloadInfo);
                }
                else {
                    // A different book is moved or appended to the tail, so it becomes the next
                    // target and the running worker will be stopped once its request finishes.
                    addBookToQueueAndUpdate(bookDownloadInfo);
                }
            }
            else {
                addBookToQueueAndUpdate(bookDownloadInfo);
            }


        }
        catch (Exception e) {
            // Any failure, including unchecked ones, sends the not-open broadcast so the UI stops
            // waiting, and then resets the book's status and queue entry.
            LogTool.error(e);

            // 如果意外中断  状态归位
            BroadcastTool.finishLoadingNotOpenBook(bookId);
            stopDownloadBookById(bookId, userId);
        }
        finally {
            DatabaseConnectionTool.getInstance().closeDatabaseConnectionSync();
        }

    }

    /**
     * The stop status is written before the queue is checked, so even an unqueued book is marked
     * stopped unless it is already complete.
     */
    public synchronized void stopDownloadBookById(int bookId, int userId) {
        try {
            changeStatusSendBroadStop(bookId, userId);

            DownloadInfo removeItem = removeDownloadQueueById(bookId);

            // Only a book that was actually queued touches the worker: if the worker is on that
            // book, or there is no worker, the next tail is started; a worker busy with another
            // book keeps running. With queue [A, B] and the worker on B, stopping A only removes
            // A.
            if (removeItem != null) {
                DownloadInfo item = getThreadDownloadInfo();
                if (item != null) {
                    boolean bookIsDownloading = (item.bookId == bookId);
                    if (bookIsDownloading) {
                        stopThreadAndNext();
                    }
                }
                else {
                    stopThreadAndNext();
                }
            }
        }
        catch (SQLException e) {
            LogTool.error(e);
        }
    }

    /**
     * Each book is loaded as an offline download that does not ask to be opened, and is appended
     * to the tail in list order, so the last book of the list becomes the next target.
     */
    public synchronized void addBookListBySeries(ArrayList<Book> list, int userId) throws SQLException {

        DatabaseConnectionTool.getInstance().openDatabaseConnectionSync();

        try {

            StringBuilder sb = new StringBuilder();

            for (Book book : list) {
                DownloadInfo bookDownloadInfo =  ViewerDAO.getInstance().getDownloadInfoWithNullCheck(book.id, book.type, true, false);

                // A book whose dStatus is 3, the value changeStatusSendBroadOK writes for a
                // finished download, is not queued again; its id still goes into sb.
                if (book.dStatus != 3) {
                    initProgress(bookDownloadInfo);
                    changeStatusSendBroadWait(bookDownloadInfo.pdfStatus, bookDownloadInfo.bookId, bookDownloadInfo.memberId);
                    addBookToQueue(bookDownloadInfo, true);
                }

                // The id list ends with a trailing comma, for example "12,15,", and is only used
                // below to ask whether the worker is already on one of these books.
                sb.append(book.id).append(",");
            }


            DownloadInfo item = getThreadDownloadInfo();

            boolean bookIsDownloading = false;

            if (item == null) {
                bookIsDownloading = false;
            }
            else {
                String idStr = sb.toString();
                bookIsDownloading = TextTool.idStrContainsId(idStr, item.bookId);
            }

            // When the worker already handles a book of this series, nothing is started here;
            // otherwise the update check begins for the tail entry.
            if (!bookIsDownloading) {
                DownloadInfo lastBookDownloadInfo = getLastBookFromQueue();
                checkWhetherUpdate(lastBookDownloadInfo);
            }

        }
        catch (Exception e) {
            LogTool.error(e);
        }
        finally {
            DatabaseConnectionTool.getInstance().closeDatabaseConnectionSync();
        }


    }

    /**
     * Removes every book of the series from the queue first, then deals with the worker, and only
     * after that schedules the status broadcasts.
     */
    public synchronized void stopBookListBySeries(ArrayList<Book> mBooks, int memberId) {

        DatabaseConnectionTool.getInstance().openDatabaseConnectionSync();

        try {
            // 下载队列 移除 记录下移除的ID列表
            StringBuilder sb = new StringBuilder();
            for (Book book : mBooks) {
                removeDownloadQueueById(book.id);
                sb.append(book.id).append(",");
            }

            DownloadInfo item = getThreadDownloadInfo();

            // With no worker, stopThreadAndNext still runs, so downloadNext can restore paused
            // tasks and start whatever is left at the tail.
            if (item != null) {
                String idStr = sb.toString();
                boolean bookIsDownloading = TextTool.idStrContainsId(idStr, item.bookId);
                if (bookIsDownloading) {
                    stopThreadAndNext();
                }
            }
            else {
                stopThreadAndNext();
            }

            doStatusBroadWhileStopSeries(mBooks, memberId);

        }
        catch (Exception e) {
            LogTool.error(e);
        }
        finally {
            DatabaseConnectionTool.getInstance().closeDatabaseConnectionSync();
        }

    }

    /**
     * The broadcasts run on the shared executor after a 500 ms pause and without holding the
     * manager's lock; the statuses tested are the dStatus values held in the Book objects passed
     * in, not fresh database values.
     */
    private void doStatusBroadWhileStopSeries(final ArrayList<Book> mBooks,final int memberId) {
        // 移动广播状态至另一个线程
        MyApplication.instance.executorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException e) {
                    LogTool.error(e);
                }

                try {
                    for (Book book : mBooks) {
                        // Only books at 1 (started) or 4 (waiting), the codes written by
                        // changeStatusSendBroadStart and changeStatusSendBroadWait, are switched
                        // to stopped; finished or already stopped books keep their state.
                        if (book.dStatus == 1 || book.dStatus == 4) {
                            changeStatusSendBroadStop(book.id, memberId);
                        }
                    }
                }
                catch (SQLException e) {
                    LogTool.error(e);
                }
            }
        });

    }

    /*---------------------------------------------------操作书籍区 END------------------------------------------------------------------*/

    /*---------------------------------------------------DownloadQuest结果区 START------------------------------------------------------------------*/

    public synchronized void needUpdate(DownloadInfo downloadInfo) throws SQLException {

        // A result is acted on only while this record still counts as queued by
        // DownloadInfo.equals, so late answers for books removed in the meantime are dropped.
        if (bookIsInQueue(downloadInfo)) {

            updateBook(downloadInfo);
        }
    }

    /**
     * Writes updateStatus 1 and bookInfoStatus 0 both to the database and to the cached record, so
     * later calls see that the book's info must be fetched again, and then sends that request.
     */
    private void updateBook(DownloadInfo downloadInfo) throws SQLException {
        ViewerDAO.getInstance().changeUpdateStatus(downloadInfo.bookId, 1, 0);
        downloadInfo.updateStatus = 1;
        downloadInfo.bookInfoStatus = 0;

        sendDownloadRequest(downloadInfo);
    }

    public synchronized void doNotNeedUpdate(DownloadInfo downloadInfo) throws SQLException {

        if (bookIsInQueue(downloadInfo)) {

            // pdfStatus 3 is the finished value set by setBookOkOrStopByCompletedFlag: a finished
            // PDF (type 0) leaves the queue once its analysis is done and is handed to the worker
            // again if not; other finished types stay queued and only get the open check.
            if (downloadInfo.pdfStatus == 3) {
                if (downloadInfo.bookType == 0) {
                    boolean analysisPdfFinish = ViewerDAO.getInstance().checkAnalysisFinish(downloadInfo.bookId);
                    if (analysisPdfFinish) {
                        removeDownloadQueueById(downloadInfo.bookId);
                    }
                    else {
                        startDownload(downloadInfo);
                    }
                }

                checkWhetherCouldOpenBook(downloadInfo);
            }
            else {
                // bookInfoStatus 0 means the book's view info has not been stored yet
                // (requestFinish sets it to 1), so that request is sent first and the download
                // starts from requestFinish.
                if (downloadInfo.bookInfoStatus == 0) {
                    sendDownloadRequest(downloadInfo);
                }
                else {
                    if (downloadInfo.bookType == 0) {
                        // Progress 10 is the same value requestFinish shows once the book info is
                        // stored, so the loading bar continues from the same place.
                        updatePdfLoadingProgress(downloadInfo.bookId, 10);
                    }

                    try {
                        initProgress(downloadInfo);
                        changeStatusSendBroadWait(downloadInfo.pdfStatus, downloadInfo.bookId, downloadInfo.memberId);
                        // Types 2 and 3 have per-lesson file states and type 0 has per-video
                        // states; those are reset before the worker starts so it sees which items
                        // to fetch.
                        if (downloadInfo.bookType == 2 || downloadInfo.bookType == 3) {
                            resetLessonDownloadStatus(downloadInfo);
                        }
                        else if (downloadInfo.bookType == 0) {
                            resetPDFVideoDownloadStatus(downloadInfo);
                        }
                    }
                    catch (SQLException e) {
                        e.printStackTrace();
                    }

                    startDownload(downloadInfo);
                }
            }
        }

    }

    /*---------------------------------------------------DownloadQuest结果区 END------------------------------------------------------------------*/

    /*---------------------------------------------------下载判断区 START------------------------------------------------------------------*/

    private synchronized void checkWhetherUpdate(DownloadInfo downloadInfo) throws SQLException {

        // An updateStatus of 0 first asks the server whether the book changed; any other value
        // means an update is already known and goes straight to updateBook.
        if (downloadInfo.updateStatus == 0) {
            DownloadRequestManager.getInstance().getUpdateInfo(downloadInfo);

        }
        else {
            updateBook(downloadInfo);
        }

    }

    /**
     * isOffline can only be raised to true here, never cleared. When the new request wants the
     * book opened, every queued entry keeps openFlag only if it is the worker's book, so just that
     * one book will trigger the open broadcast.
     */
    private synchronized void setThreadDownloadInfo(DownloadInfo bookDownloadInfo, DownloadInfo threadDownloadInfo) {
        if (bookDownloadInfo.isOffline) {
            threadDownloadInfo.isOffline = true;
        }

        if (bookDownloadInfo.openFlag) {
            for (DownloadInfo downloadInfo: downloadQueue) {
                downloadInfo.openFlag = downloadInfo.bookId == threadDownloadInfo.bookId;
            }
            threadDownloadInfo.openFlag = true;
        }
    }

    // 获取工作线程的属性
    public synchronized DownloadInfo getThreadDownloadInfo() {
        DownloadInfo item = null;

        if (downloadThread != null) {
            item = downloadThread.getDownloadInfo();
        }

        return item;
    }

    // 上书结果 添加书进入下载队列
    private synchronized void addBookToQueueAndUpdate(DownloadInfo bookDownloadInfo) throws SQLException {

        // A book that asks to be opened takes the open request away from every other queued book,
        // so only the most recently requested book opens.
        if (bookDownloadInfo.openFlag) {
            for (DownloadInfo downloadInfo : downloadQueue) {
                downloadInfo.openFlag = false;
            }
        }

        addBookToQueue(bookDownloadInfo, true);

        checkWhetherUpdate(bookDownloadInfo);
    }

    // 根据参数 将新书加入队列头或尾,若本书已存在，从队列中移除并加到参数所示位置
    private synchronized void addBookToQueue(DownloadInfo bookDownloadInfo, boolean isToTail) {
        // contains and remove use DownloadInfo.equals, so a matching entry is removed before the
        // argument is inserted; the result is a move-or-insert that leaves no duplicate by equals.
        if (downloadQueue.contains(bookDownloadInfo)) { // 存在

            downloadQueue.remove(bookDownloadInfo);

            if (isToTail) {
                downloadQueue.add(bookDownloadInfo);
            }
            else {
                downloadQueue.add(0, bookDownloadInfo);
            }

        }
        else {
            if (isToTail) {
                downloadQueue.add(bookDownloadInfo);
            }
            else {
                downloadQueue.add(0, bookDownloadInfo);
            }
        }
    }

    // 获取队列里的最后一本书
    private synchronized DownloadInfo getLastBookFromQueue() {
        DownloadInfo item = null;

        int size = downloadQueue.size();

        int lastItemIndex = size - 1;

        if (lastItemIndex >= 0) {
            item = downloadQueue.get(lastItemIndex);
        }

        return item;
    }

    // 根据书id在下载队列中移除并返回这本书
    private synchronized DownloadInfo removeDownloadQueueById(int bookId) {
        DownloadInfo downloadInfo = null;
        int size = downloadQueue.size();

        for (int i = 0; i < size; i++) {
            if (downloadQueue.get(i).bookId == bookId) {
                downloadInfo = downloadQueue.remove(i);
                break;
            }
        }
        return downloadInfo;
    }

    // 停止工作线程 而后从队尾取出下一本书
    private synchronized void stopThreadAndNext() {
        // The worker is stopped before downloadNext runs, so downloadNext never finds the old
        // worker still set.
        stopDownloadThread();
        downloadNext();
    }

    // 下载线程存在且 isStop() 为 true 时返回 true
    public boolean isDownloading() {
        return downloadThread != null && downloadThread.isStop();
    }

    // 除了中断下载线程外 对课程将课时状态还原
    public synchronized void stopDownloadThread() {
        if (downloadThread != null) {
            downloadThread.stopDownload();
            DownloadInfo downloadInfo = downloadThread.getDownloadInfo();
            if (downloadInfo != null && (downloadInfo.bookType == 2 || downloadInfo.bookType == 3)) {
                try {
                    if (downloadInfo.isOffline && downloadInfo.bookType == 3) {
                        ViewerDAO.getInstance().changeLessonStatusLoadingWaitToStop(downloadInfo.bookId);
                    }
                    else {
                        ViewerDAO.getInstance().changeLessonFileStatusByStatus(4, downloadInfo.bookId, 1);
                    }
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        downloadThread = null;
    }

    // 先恢复被暂停的任务 再从队尾取下一本书下载
    public synchronized void downloadNext() {
        // Paused tasks are put back into the queue before the tail is read, so a restored book
        // with openFlag set, which goes to the tail, is the one picked.
        restoreCourseLoad();

        DownloadInfo lastItem = getLastBookFromQueue();

        if (lastItem != null) {
            // 只改缓存类

            try {
                // Only the status fields of the cached record are refreshed from the database; its
                // isOffline and openFlag are passed in and kept, so flags merged while it waited
                // survive.
                DownloadInfo temp = ViewerDAO.getInstance().getDownloadInfoWithNullCheck(lastItem.bookId, lastItem.bookType, lastItem.isOffline, lastItem.openFlag);
                lastItem.bookInfoStatus = temp.bookInfoStatus;
                lastItem.updateStatus = temp.updateStatus;
                lastItem.pdfStatus = temp.pdfStatus;
                lastItem.pdfProgress = temp.pdfProgress;
                lastItem.downloadTime = temp.downloadTime;

                checkWhetherUpdate(lastItem);
            }
            catch (SQLException e) {
                LogTool.error(e);

                // On failure the book is marked stopped and removed; since no worker is set at
                // this point, stopDownloadBookById calls stopThreadAndNext and so moves on to the
                // next tail.
                stopDownloadBookById(lastItem.bookId, lastItem.memberId);
            }

        }
    }

    /**
     * Keyed by bookId, so saving the same book twice keeps one entry; filled by
     * stopAllDownloadBook(true) and emptied by restoreCourseLoad.
     */
    private SparseArray<DownloadInfo> restoreQueue = new SparseArray<>(); // 记录被暂停的任务

    // 恢复被暂停的任务
    private synchronized void restoreCourseLoad() {
        if (restoreQueue.size() > 0) {
            boolean crtOpenFlag = false;
            int i;
            for (i = 0; i < downloadQueue.size(); i++) {
                DownloadInfo loadItem = downloadQueue.get(i);
                if (loadItem.openFlag) {
                    crtOpenFlag = true;
                    break;
                }
            }

            // 合并需求下载队列和自动下载队列下载属性
            for (i = 0; i < downloadQueue.size(); i++) {
                DownloadInfo loadItem = downloadQueue.get(i);

                for (int j = 0; j < restoreQueue.size(); j++) {
                    DownloadInfo restoreItem = restoreQueue.valueAt(j);
                    // Once any queued book wants to open, every saved task loses its own open
                    // request; a saved task that matches a queued book then takes that book's
                    // openFlag and keeps isOffline if either side was offline. With an empty queue
                    // this loop does nothing and saved flags stay as they were.
                    if (crtOpenFlag) {
                        restoreItem.openFlag = false;
                    }

                    if (loadItem.bookId == restoreItem.bookId) {
                        restoreItem.isOffline = loadItem.isOffline | restoreItem.isOffline;
                        restoreItem.openFlag = loadItem.openFlag;
                    }
                }
            }


            for (i = 0; i < restoreQueue.size(); i++) {

                DownloadInfo info = restoreQueue.valueAt(i);

                try {
                    initProgress(info);

                    // A task that should open goes to the tail and becomes the next target; all
                    // others go to the head and wait behind the current queue.
                    if (info.openFlag) {
                        addBookToQueue(info, true);
                    }
                    else {
                        addBookToQueue(info, false);
                    }

                    changeStatusSendBroadWait(info.pdfStatus, info.bookId, info.memberId);
                }
                catch (Exception e) {
                    LogTool.error(e);
                }
            }

            // Clearing after the loop means a task whose reinsertion threw is dropped rather than
            // retried later.
            restoreQueue.clear();

        }

    }

    // 测试下载队列中是否存在这本书
    private boolean bookIsInQueue(DownloadInfo downloadInfo) {
        return downloadQueue.contains(downloadInfo);
    }

    // 测试下载队列中是否存在bookID对应的书
    private boolean bookIsInQueueById(int bookId) {
        for (DownloadInfo downloadInfo: downloadQueue) {
            if (downloadInfo.bookId == bookId) {
                return true;
            }
        }
        return false;
    }

    // 判断 bookDownloadInfo 是不是在队尾
    public synchronized boolean isLastItem(DownloadInfo bookDownloadInfo) {
        boolean flag = false;

        int lastItemIndex = downloadQueue.size() - 1;

        if (lastItemIndex >= 0) {
            DownloadInfo item = downloadQueue.get(lastItemIndex);
            if (item.bookId == bookDownloadInfo.bookId) {
                flag = true;
            }
        }

        return flag;
    }

    // 提取下载队列中 有bookId的那个bookDownloadInfo
    public DownloadInfo getBookDownloadInfoById(int bookId){
        DownloadInfo item = null;

        int size = downloadQueue.size();

        for (int i = 0; i < size; i++) {
            if (downloadQueue.get(i).bookId == bookId) {
                item = downloadQueue.get(i);
                break;
            }
        }

        return item;
    }

    // 停止所有下载
    public void stopAllDownloadBook(final boolean needRestore) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (DownloadManager.getInstance()) {
                        if (needRestore) {
                            // Each queued book is marked stopped and saved for restoreCourseLoad;
                            // the worker's record is saved too, since it may no longer be in the
                            // queue. Without needRestore nothing is saved and no stop status is
                            // written.
                            for (DownloadInfo item : downloadQueue) {
                                changeStatusSendBroadStop(item.bookId, item.memberId);
                                restoreQueue.append(item.bookId, item);
                            }

                            if (downloadThread != null) {
                                DownloadInfo info = downloadThread.getDownloadInfo();
                                if (info != null) {
                                    restoreQueue.append(info.bookId, info);
                                }
                            }
                        }

                        downloadQueue.clear();
                        stopDownloadThread();
                    }
                }
                catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    // 在退出阅读器时 如果不是离线下载 停止这本书的下载
    public void stopDownloadWhileExitViewer(final int bookId) {
        // A bookId of -1 skips the work.
        if (bookId != -1) {
            MyApplication.instance.executorService.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        DownloadInfo info = getBookDownloadInfoById(bookId);
                        if (info != null) {
                            // Offline downloads are left running when the viewer closes; only
                            // other downloads of this book are stopped.
                            if (!info.isOffline) {
                                stopDownloadBookById(bookId, info.memberId);
                            }
                        }
                    }
                    catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        }

    }

    // 发送课件下载获取信息请求
    private void sendDownloadRequest(final DownloadInfo downloadInfo) {
        try {
            initProgress(downloadInfo);

            if (downloadInfo.bookType == 0) {
                updatePdfLoadingProgress(downloadInfo.bookId, 0);
            }

            changeStatusSendBroadWait(downloadInfo.pdfStatus, downloadInfo.bookId, downloadInfo.memberId);

            DownloadRequestManager.getInstance().getBookViewInfo(downloadInfo);
        }
        catch (SQLException e) {
                // A database failure here ends the book's download the same way as in addBook: the
                // UI is told not to open it and its status and queue entry are reset.
                LogTool.error(e);

                // 如果意外中断  状态归位
                BroadcastTool.finishLoadingNotOpenBook(downloadInfo.bookId);
                stopDownloadBookById(downloadInfo.bookId, downloadInfo.memberId);
            }
    }

    // 课件下载获取信息请求结果 添入本地数据库
    public synchronized void requestFinish(DownloadInfo downloadInfo) {
        if (bookIsInQueue(downloadInfo)) {

            try {
                // Types 0 and 1 are stored as book info with the book's update time; every other
                // type is stored as course info with the course's update time.
                if (downloadInfo.bookType == 0 || downloadInfo.bookType == 1) {
                    BookInfo bookInfo = ViewerDAO.getInstance().getBookInfoById(downloadInfo.bookId);
                    ViewerDAO.getInstance().insertDownloadQuest(downloadInfo, bookInfo);
                    downloadInfo.downloadTime = bookInfo.bookUpdateTime;
                    if (downloadInfo.bookType == 0) {
                        updatePdfLoadingProgress(downloadInfo.bookId, 10); // 解刨过程进度显示10
                    }
                }
                else {
                    Course course = ViewerDAO.getInstance().getCourseInfoById(downloadInfo.bookId);
                    ViewerDAO.getInstance().insertCourseDownloadQuest(downloadInfo.bookId, course);
                    downloadInfo.downloadTime = course.courseUpdateTime;
                }

                downloadInfo.updateStatus = 0;
                downloadInfo.bookInfoStatus = 1;

                ViewerDAO.getInstance().setBookDownloadTime(downloadInfo.bookId, downloadInfo.downloadTime);

                if (downloadInfo.bookType == 2 || downloadInfo.bookType == 3) {
                    resetLessonDownloadStatus(downloadInfo);
                }
                else if (downloadInfo.bookType == 0) {
                    resetPDFVideoDownloadStatus(downloadInfo);
                }



                // startDownload only starts the worker if this book is still the tail; otherwise
                // the stored info waits until the book reaches the tail.
                startDownload(downloadInfo);
            }
            catch (Exception e) {
                LogTool.error(e);

                // 如果意外中断  状态归位
                stopDownloadBookById(downloadInfo.bookId, downloadInfo.memberId);
            }

        }
    }

    // 启动下载
    private void startDownload(DownloadInfo bookDownloadInfo) {
        // Only the tail is started. With queue [A, B], a finished request for A leaves A queued
        // and B untouched; A starts later once it is the tail and doNotNeedUpdate finds its info
        // present.
        if (isLastItem(bookDownloadInfo)) {
            // The current worker is dealt with first so its book goes back to waiting before the
            // new worker starts.
            stopCurrentDownload(bookDownloadInfo.bookId);
            try {
                startThread(bookDownloadInfo);

                checkWhetherCouldOpenBook(bookDownloadInfo);
            }
            catch (SQLException e) {
                LogTool.error(e);
                stopDownloadBookById(bookDownloadInfo.bookId, bookDownloadInfo.memberId);
            }
        }
    }

    // 重置视频下载状态
    private void resetPDFVideoDownloadStatus(DownloadInfo downloadInfo) {
        try {
            if (downloadInfo.isOffline) {
                ViewerDAO.getInstance().changeMediaVideoStatusToWaitExceptCompleted(downloadInfo.bookId);
            }
            else {
                ViewerDAO.getInstance().changeMediaVideoStatusToStopExceptCompleted(downloadInfo.bookId);
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 2 courses and offline type 3 courses have every unfinished lesson set to waiting; an
     * online type 3 course instead goes through the same status-by-status change used in
     * stopDownloadThread.
     */
    private void resetLessonDownloadStatus(DownloadInfo downloadInfo) {
        try {
            if (downloadInfo.isOffline || downloadInfo.bookType == 2) {
                ViewerDAO.getInstance().changeLessonStatusToWaitExceptCompleted(downloadInfo.bookId);
            }
            else {
                ViewerDAO.getInstance().changeLessonFileStatusByStatus(4, downloadInfo.bookId, 1);
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // 启动下载前切断当前线程
    private void stopCurrentDownload(int bookId) {
        DownloadInfo downloadThreadItem = getThreadDownloadInfo();

        if (downloadThreadItem != null) {
            if (downloadThreadItem.bookId != bookId) {
                stopDownloadThread();
            }
            try {
                initProgress(downloadThreadItem);
                changeStatusSendBroadWait(downloadThreadItem.pdfStatus, downloadThreadItem.bookId, downloadThreadItem.memberId);
            }
            catch (SQLException e) {
                LogTool.error(e);
            }
        }
    }

    /**
     * The previous worker is always stopped first, so even a worker on the same book is replaced
     * with a new thread.
     */
    private void startThread(DownloadInfo bookDownloadInfo) throws SQLException {
        stopDownloadThread();
        downloadThread = new DownloadThread(bookDownloadInfo);
        downloadThread.start();

    }



    /*---------------------------------------------------下载判断区 END------------------------------------------------------------------*/

    /*---------------------------------------------------下载情况和检查区 START------------------------------------------------------------------*/

    // 下载完成后 检测课件
    public synchronized void finishDownloadBook(DownloadInfo downloadInfo) throws SQLException {

        // 无网络时停止所有下载并保留队列
        if (!RequestWorker.networkIsAvailable()) {
            // Without a network the book is not checked or removed; the queue and the worker's
            // book are saved to restoreQueue by the task stopAllDownloadBook schedules.
            stopAllDownloadBook(true);
        }
        else {
            // 检查本书
            checkBookIsOk(downloadInfo, true);

            // 移除此书
            removeDownloadQueueById(downloadInfo.bookId);

            // 检查下一本书
            stopThreadAndNext();
        }

    }

    // 检测书籍下载情况
    public synchronized void checkBookIsOk(DownloadInfo downloadInfo, boolean stopDownloadFlag) throws SQLException {

        boolean completed = ViewerDAO.getInstance().checkBookDownloadCompleted(downloadInfo.bookId);

        setBookOkOrStopByCompletedFlag(downloadInfo, stopDownloadFlag, completed);

    }

    // 根据下载情况进行下载成功和停下载的情况分类
    private void setBookOkOrStopByCompletedFlag(DownloadInfo downloadInfo, boolean stopDownloadFlag, boolean completed) throws SQLException {
        // The cached record is updated too, so code that tests pdfStatus 3 on it, such as
        // doNotNeedUpdate, treats the book as finished. With stopDownloadFlag false an incomplete
        // book is left unchanged.
        if (completed) {
            downloadInfo.pdfStatus = 3;
            downloadInfo.pdfProgress = 100;
            changeStatusSendBroadOK(downloadInfo.bookId, downloadInfo.memberId);
        }
        else if (stopDownloadFlag){
            changeStatusSendBroadStop(downloadInfo.bookId, downloadInfo.memberId);
        }
    }

    // 当解析过程进行到搜索标记跳转课件页码和mediaText此过程结束后候发送广播 主要是报告阅读器可以继续使用搜索
    public void sendPdfJumpFinish(FileInfo fileInfo, int whichJump, int bookType) {

        Intent i = new Intent();

        if (bookType == 0) {
            if (whichJump == 1) {
                if (fileInfo.fileType != 5 && fileInfo.fileType != 4 && fileInfo.fileType != 6) { // 普通pdf跳转
                    i.setAction("com.bravano.vvportal.viewer.download.pdf.jump.over");
                    i.putExtra("jumpPageNo", fileInfo.filePageNo);
                }
                else { // mediaText跳转
                    i.setAction("com.bravano.vvportal.viewer.download.img.jump.over");
                    i.putExtra("jumpPageNo", fileInfo.filePageNo);
                    i.putExtra("jumpMediaId", fileInfo.fileMediaId);
                }
            }
            else if (whichJump == 2) {

                if (fileInfo.fileType != 8) {
                    i.setAction("com.bravano.vvportal.viewer.download.media.jump.over");
                    i.putExtra("jumpLinkId", fileInfo.linkId);
                    i.putExtra("jumpEventType", fileInfo.linkEventType);
                }

            }
        }

        BroadcastTool.sendLocalBroadcast(i);
    }

    // pdf跳转解析
    public void pdfJump(final int bookId, final int bookType, final boolean isOffline, final ArrayList<Integer> crtNeedLoadList, final ArrayList<Integer> nextNeedLoadList, final ArrayList<Integer> prevNeedLoadList,
                        final ArrayList<FileInfo> jumpTextImgFileList) {
        // Jump requests run on the executor under the manager's lock: a live worker on this book
        // just receives the new page lists; otherwise the worker is replaced by one for this book,
        // which is also appended to the tail.
        MyApplication.instance.executorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    synchronized (DownloadManager.getInstance()) {
                        if (downloadThread != null && downloadThread.getState() != Thread.State.TERMINATED) {
                            DownloadInfo downloadInfo = downloadThread.getDownloadInfo();
                            // 当前线程正在下载本书时 直接修改
                            if (downloadInfo != null && downloadInfo.bookId == bookId) {
                                try {
                                    downloadThread.pdfFileJump(bookId, crtNeedLoadList, nextNeedLoadList, prevNeedLoadList, jumpTextImgFileList);
                                }
                                catch (SQLException e) {
                                    LogTool.error(e);
                                }
                            }
                            else {
                                stopAndRestartThread(bookId, bookType, isOffline);
                                // An exception from forwarding after a restart is not caught
                                // inside this branch; the outer catch logs it.
                                downloadThread.pdfFileJump(bookId, crtNeedLoadList, nextNeedLoadList, prevNeedLoadList, jumpTextImgFileList);
                            }
                        }
                        else {
                            stopAndRestartThread(bookId, bookType, isOffline);
                            downloadThread.pdfFileJump(bookId, crtNeedLoadList, nextNeedLoadList, prevNeedLoadList, jumpTextImgFileList);
                        }
                    }
                }
                catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    // mediaText跳转解析
    public void mediaJump(final int bookId, final int bookType, final boolean isOffline, final int linkId, final int whichJump, final int mediaId) {
        // Same dispatch as pdfJump: forward to a live worker on this book, otherwise restart the
        // worker on this book first.
        MyApplication.instance.executorService.execute(new Runnable() {

            @Override
            public void run() {

                try {
                    synchronized (DownloadManager.getInstance()) {
                        if (downloadThread != null && downloadThread.getState() != Thread.State.TERMINATED) {
                            DownloadInfo downloadInfo = downloadThread.getDownloadInfo();
                            if (downloadInfo != null && downloadInfo.bookId == bookId) {
                                try {
                                    downloadThread.mediaFileJump(bookId, linkId, whichJump, mediaId);
                                }
                                catch (SQLException e) {
                                    LogTool.error(e);
                                }
                            }
                            else {
                                stopAndRestartThread(bookId, bookType, isOffline);
                                downloadThread.mediaFileJump(bookId, linkId, whichJump, mediaId);
                            }
                        }
                        else {
                            stopAndRestartThread(bookId, bookType, isOffline);
                            downloadThread.mediaFileJump(bookId, linkId, whichJump, mediaId);
                        }
                    }
                }
                catch (Exception e) {
                    LogTool.error(e);
                }

            }
        });
    }

    public void singleVideoJump(final int bookId,final boolean isOffline,final int mediaId) {
        MyApplication.instance.executorService.execute(new Runnable() {

            @Override
            public void run() {

                try {
                    synchronized (DownloadManager.getInstance()) {
                        // The video is marked waiting (state 4) before the worker is reached, and
                        // a restart always uses bookType 0, so single videos are handled as part
                        // of a PDF book.
                        changeSingleVideoStatusSendBroad(4, bookId, mediaId);
                        if (downloadThread != null && downloadThread.getState() != Thread.State.TERMINATED) {
                            DownloadInfo downloadInfo = downloadThread.getDownloadInfo();
                            if (downloadInfo != null && downloadInfo.bookId == bookId) {
                                try {
                                    downloadThread.singleVideoJump(bookId, mediaId);
                                }
                                catch (SQLException e) {
                                    LogTool.error(e);
                                }
                            }
                            else {
                                stopAndRestartThread(bookId, 0, isOffline);
                                downloadThread.singleVideoJump(bookId, mediaId);
                            }
                        }
                        else {
                            stopAndRestartThread(bookId, 0, isOffline);
                            downloadThread.singleVideoJump(bookId, mediaId);
                        }
                    }
                }
                catch (Exception e) {
                    LogTool.error(e);
                }

            }
        });
    }

    public void courseLessonJump(final int bookId, final int bookType, final boolean isOffline, final int lessonNo) {
        MyApplication.instance.executorService.execute(new Runnable() {

            @Override
            public void run() {

                try {
                    synchronized (DownloadManager.getInstance()) {
                        // For type 3 courses the requested lesson is marked waiting before it is
                        // handed to the worker.
                        if (bookType == 3) {
                            changeLessonStatusSendBroadWait(bookId, lessonNo);
                        }
                        if (downloadThread != null && downloadThread.getState() != Thread.State.TERMINATED) {
                            DownloadInfo downloadInfo = downloadThread.getDownloadInfo();
                            if (downloadInfo != null && downloadInfo.bookId == bookId) {
                                try {
                                    downloadThread.courseLessonFileJump(bookId, bookType, lessonNo);
                                }
                                catch (SQLException e) {
                                    LogTool.error(e);
                                }
                            }
                            else {
                                stopAndRestartThread(bookId, bookType, isOffline);
                                downloadThread.courseLessonFileJump(bookId, bookType, lessonNo);
                            }
                        }
                        else {
                            stopAndRestartThread(bookId, bookType, isOffline);
                            downloadThread.courseLessonFileJump(bookId, bookType, lessonNo);
                        }
                    }
                }
                catch (Exception e) {
                    LogTool.error(e);
                }

            }
        });
    }

    public void refreshCourseDownloadRange(final int bookId, final int bookType, final boolean isOffline) {
        MyApplication.instance.executorService.execute(new Runnable() {

            @Override
            public void run() {

                try {
                    synchronized (DownloadManager.getInstance()) {
                        // Lesson counts are read before the worker is checked, and only the first
                        // two entries of the array are passed on.
                        int[] infoArray = ViewerDAO.getInstance().getLessonCountInfoById(bookId);
                        if (downloadThread != null && downloadThread.getState() != Thread.State.TERMINATED) {
                            DownloadInfo downloadInfo = downloadThread.getDownloadInfo();
                            if (downloadInfo != null && downloadInfo.bookId == bookId) {
                                try {
                                    downloadThread.refreshCourseFileDownloadRange(infoArray[0], infoArray[1]);
                                }
                                catch (SQLException e) {
                                    LogTool.error(e);
                                }
                            }
                            else {
                                stopAndRestartThread(bookId, bookType, isOffline);
                                downloadThread.refreshCourseFileDownloadRange(infoArray[0], infoArray[1]);
                            }
                        }
                        else {
                            stopAndRestartThread(bookId, bookType, isOffline);
                            downloadThread.refreshCourseFileDownloadRange(infoArray[0], infoArray[1]);
                        }
                    }
                }
                catch (Exception e) {
                    LogTool.error(e);
                }

            }
        });
    }

    public void courseLessonPause(final int bookId, final int lessonNo) {
        MyApplication.instance.executorService.execute(new Runnable() {

            @Override
            public void run() {

                // The lesson is marked stopped even if no worker runs; unlike the jump methods, no
                // worker is started when the current one is on another book or missing.
                try {
                    synchronized (DownloadManager.getInstance()) {
                        changeLessonStatusSendBroadStop(bookId, lessonNo);
                        if (downloadThread != null && downloadThread.getState() != Thread.State.TERMINATED) {
                            DownloadInfo downloadInfo = downloadThread.getDownloadInfo();
                            if (downloadInfo != null && downloadInfo.bookId == bookId) {
                                try {
                                    downloadThread.courseLessonFileStop(bookId, lessonNo);
                                }
                                catch (SQLException e) {
                                    LogTool.error(e);
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    LogTool.error(e);
                }

            }
        });
    }

    public void singleVideoStop(final int bookId,final int mediaId) {
        MyApplication.instance.executorService.execute(new Runnable() {

            @Override
            public void run() {

                try {
                    synchronized (DownloadManager.getInstance()) {
                        // The video is marked stopped (state 2) first; the worker is told only
                        // when it is alive and on this book.
                        changeSingleVideoStatusSendBroad(2, bookId, mediaId);
                        if (downloadThread != null && downloadThread.getState() != Thread.State.TERMINATED) {
                            DownloadInfo downloadInfo = downloadThread.getDownloadInfo();
                            if (downloadInfo != null && downloadInfo.bookId == bookId) {
                                try {
                                    downloadThread.singleVideoFileStop(bookId, mediaId);
                                }
                                catch (SQLException e) {
                                    LogTool.error(e);
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    LogTool.error(e);
                }

            }
        });
    }

    /**
     * Always replaces the worker, even when it is already on this book, so the new worker starts
     * from the current database state.
     */
    public void refreshDownloadRange(final int bookId, final int bookType, final boolean isOffline) {

        // 开启新线程 刷新下载范围
        MyApplication.instance.executorService.execute(new Runnable() {

            @Override
            public void run() {

                try {
                    // 若工作线程正在执行与本方法相关的动作
                    synchronized (DownloadManager.getInstance()) {
                        // 无论如何要结束工作线程
                        stopAndRestartThread(bookId, bookType, isOffline);
                    }

                }
                catch (Exception e) {
                    LogTool.error(e);
                }

            }
        });

    }

    // 停止工作线程后直接以这本书重新启动
    private void stopAndRestartThread(int bookId, int bookType, boolean isOffline) {

        // The new worker is built before the book is appended to the tail and started only
        // afterwards, so the book is already queued when it runs; the status helpers skip books
        // that are not queued. On a database error no worker is created and downloadThread stays
        // null.
        stopDownloadThread();
        try {
            DownloadInfo bookDownloadInfo = ViewerDAO.getInstance().getDownloadInfoWithNullCheck(bookId, bookType, isOffline, false);
            downloadThread = new DownloadThread(bookDownloadInfo);
            addBookToQueue(bookDownloadInfo, true);
            downloadThread.start();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /*---------------------------------------------------下载情况和检查区 END------------------------------------------------------------------*/

    /*---------------------------------------------------数据库状态操作区 START------------------------------------------------------------------*/


    private void sendBookshelfBroadcast(String action, int bookId, int progress) {
        Intent intent = new Intent(action);
        intent.putExtra("key_download_id", bookId);
        intent.putExtra("key_download_progress", progress);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /**
     * Only broadcasts the error; no database status is written.
     */
    public void SendBroadError(int bookId) {
        sendBookshelfBroadcast("download_error", bookId, 0);
    }

    /**
     * A book whose download is complete in the database is left alone, so a finished book is never
     * shown as stopped; otherwise status 2 is written along with the offline status change.
     */
    private void changeStatusSendBroadStop(int bookId, int memberId) throws SQLException {
        boolean completed = ViewerDAO.getInstance().checkBookDownloadCompleted(bookId);

        if (!completed) {
            ViewerDAO.getInstance().changeBookDownloadStatus(bookId, memberId, 2);
            ViewerDAO.getInstance().changeBookOfflineStatus(bookId, memberId);

            sendBookshelfBroadcast("download_stop", bookId, 0);
        }

    }

    /**
     * Writes status 4 only while the book is queued by id and was not already finished (3).
     */
    private void changeStatusSendBroadWait(int oldStatus, int bookId, int memberId) throws SQLException {
        if (bookIsInQueueById(bookId)) {
            if (oldStatus != 3) {
                ViewerDAO.getInstance().changeBookDownloadStatus(bookId, memberId, 4);
                sendBookshelfBroadcast("download_wait", bookId, 0);
            }
        }
    }

    /**
     * Same guard as changeStatusSendBroadWait, but writes status 1.
     */
    public void changeStatusSendBroadStart(int oldStatus, int bookId, int memberId) throws SQLException {
        if (bookIsInQueueById(bookId)) {
            if (oldStatus != 3) {
                ViewerDAO.getInstance().changeBookDownloadStatus(bookId, memberId, 1);
                sendBookshelfBroadcast("download_start", bookId, 0);
            }
        }
    }

    /**
     * Writes status 3 and progress 100 without any queue check; the broadcast itself carries
     * progress 0.
     */
    private void changeStatusSendBroadOK(int bookId, int memberId) throws SQLException {
        ViewerDAO.getInstance().changeBookDownloadStatus(bookId, memberId, 3);
        ViewerDAO.getInstance().changeBookDownloadProgress(bookId, memberId, 100);
        sendBookshelfBroadcast("download_ok", bookId, 0);
    }

    /**
     * Progress of a finished book (old status 3) is neither stored nor broadcast.
     */
    public void updateProgress(int oldStatus, int bookId, int memberId, int progress) throws SQLException {
        if (oldStatus != 3) {
            ViewerDAO.getInstance().changeBookDownloadProgress(bookId, memberId, progress);
            sendBookshelfBroadcast("download_update_progress", bookId, progress);
        }
    }

    /**
     * Values above 100 are capped, so 150 is sent as 100; lower values pass unchanged.
     */
    public void updatePdfLoadingProgress(int bookId, int progress) {
        sendBookshelfBroadcast("download_pdf_loading_update_progress", bookId, progress > 100 ? 100 : progress);
    }

    /**
     * A progress of 0 becomes 3 in memory and in the database, so a queued book shows a small
     * start on the shelf; any other value is left as it is. Failures are only printed.
     */
    public void initProgress(DownloadInfo downloadInfo) {
        try {
            if (downloadInfo.pdfProgress == 0) {
                downloadInfo.pdfProgress = 3;
                ViewerDAO.getInstance().changeBookDownloadProgress(downloadInfo.bookId, downloadInfo.memberId, 3);
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void sendSingleVideoProgress(FileInfo fileInfo, float loadProgress) {
        Intent i = new Intent("lesson_download_update_progress");
        i.putExtra("KEY_BOOK_ID", fileInfo.fileBookId);
        i.putExtra("KEY_MEDIA_ID", fileInfo.fileMediaId);
        i.putExtra("KEY_SINGLE_VIDEO_PROGRESS", loadProgress);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * The database state is written for any value, but a broadcast is sent only for states 1 to 5;
     * for state 7 the row changes and no intent goes out.
     */
    public void changeSingleVideoStatusSendBroad(int state, int bookId, int mediaId)
            throws SQLException {
        ViewerDAO.getInstance().changeMediaVideoStatusByMediaId(state, bookId, mediaId);
        String intentAction = "";
        switch (state) {
        case 1:
            intentAction = "lesson_download_start";
            break;
        case 2:
            intentAction = "lesson_download_stop";
            break;
        case 3:
            intentAction = "lesson_download_ok";
            break;
        case 4:
            intentAction = "lesson_download_wait";
            break;
        case 5:
            intentAction = "lesson_download_error";
            break;
        default: break;
        }

        if (!TextUtils.isEmpty(intentAction)) {
            Intent i = new Intent(intentAction);
            i.putExtra("KEY_BOOK_ID", bookId);
            i.putExtra("KEY_MEDIA_ID", mediaId);
            BroadcastTool.sendLocalBroadcast(i);
        }
    }

    /**
     * Lesson broadcasts use the KEY_PARAM_* extras, while single-video broadcasts on the same
     * action use KEY_BOOK_ID and KEY_MEDIA_ID.
     */
    public void sendSingleLessonProgress(int bookId,int lessonNo, int progress)
            throws SQLException {
        ViewerDAO.getInstance().changeLessonFileProgressByLessonNo(bookId, lessonNo, progress);
        Intent intent = new Intent("lesson_download_update_progress");
        intent.putExtra("KEY_PARAM_COURSE_ID", bookId);
        intent.putExtra("KEY_PARAM_LESSON_NO", lessonNo);
        intent.putExtra("KEY_PARAM_LESSON_PROGRESS", progress);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /**
     * The lesson helpers write the same status codes as changeSingleVideoStatusSendBroad maps: 1
     * start, 2 stop, 3 ok, 4 wait, 5 error.
     */
    public void changeLessonStatusSendBroadLoading(int bookId,int lessonNo)
            throws SQLException {
        ViewerDAO.getInstance().changeLessonFileStatusByLessonNo(1, bookId, lessonNo);
        Intent intent = new Intent("lesson_download_start");
        intent.putExtra("KEY_PARAM_COURSE_ID", bookId);
        intent.putExtra("KEY_PARAM_LESSON_NO", lessonNo);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    public void changeLessonStatusSendBroadWait(int bookId,int lessonNo)
            throws SQLException {
        ViewerDAO.getInstance().changeLessonFileStatusByLessonNo(4, bookId, lessonNo);
        Intent intent = new Intent("lesson_download_wait");
        intent.putExtra("KEY_PARAM_COURSE_ID", bookId);
        intent.putExtra("KEY_PARAM_LESSON_NO", lessonNo);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    public void changeLessonStatusSendBroadStop(int bookId,int lessonNo)
            throws SQLException {
        ViewerDAO.getInstance().changeLessonFileStatusByLessonNo(2, bookId, lessonNo);
        Intent intent = new Intent("lesson_download_stop");
        intent.putExtra("KEY_PARAM_COURSE_ID", bookId);
        intent.putExtra("KEY_PARAM_LESSON_NO", lessonNo);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    public void changeLessonStatusSendBroadError(int bookId,int lessonNo)
            throws SQLException {
        ViewerDAO.getInstance().changeLessonFileStatusByLessonNo(5, bookId, lessonNo);
        Intent intent = new Intent("lesson_download_error");
        intent.putExtra("KEY_PARAM_COURSE_ID", bookId);
        intent.putExtra("KEY_PARAM_LESSON_NO", lessonNo);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /**
     * Besides status 3, progress 100 is stored, so a finished lesson never shows a partial bar.
     */
    public void changeLessonStatusSendBroadOK(int bookId,int lessonNo)
            throws SQLException {
        ViewerDAO.getInstance().changeLessonFileStatusByLessonNo(3, bookId, lessonNo);
        ViewerDAO.getInstance().changeLessonFileProgressByLessonNo(bookId, lessonNo, 100);
        Intent intent = new Intent("lesson_download_ok");
        intent.putExtra("KEY_PARAM_COURSE_ID", bookId);
        intent.putExtra("KEY_PARAM_LESSON_NO", lessonNo);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /*---------------------------------------------------数据库状态操作区 END------------------------------------------------------------------*/
}
