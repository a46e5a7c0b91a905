/*
 * A lazily created singleton that UI code calls to start, stop and check book downloads, delete
 * book files and download records, open the loading screen, and save bookmarks and reading
 * records. Most operations are posted to the application's shared executorService and handed to
 * DownloadManager, ViewerDAO, BookStoreAndSetDAO or FileWorker, with failures logged rather than
 * returned. Download and stop actions do nothing when no member is signed in. A ShelfItem of type
 * 1 is a single book with id goods.id; any other type is cast to Series, and each of its mBooks is
 * processed.
 */
package com.bravano.vvportal.worker.uiworker;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookDownloadInfo;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.bravano.vvportal.viewer.epub.entity.EpubBookmarkData;
import com.bravano.vvportal.viewer.epub.entity.EpubPageData;
import com.bravano.vvportal.viewer.epub.parserepub.EpubParserManager;
import com.bravano.vvportal.viewer.pdf.entity.download.BookInfo;
import com.bravano.vvportal.viewer.pdf.entity.download.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.util.PdfUtil;
import com.bravano.vvportal.worker.FileWorker;
import com.bravano.vvportal.worker.network.RequestWorker;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;

public class BookViewerWorker {
    /**
     * The field is volatile so that the double-checked lock in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile BookViewerWorker instance;

    public static BookViewerWorker getInstance() {
        if (instance == null) {
            synchronized (BookViewerWorker.class) {
                if (instance == null)
                    instance = new BookViewerWorker();
            }
        }
        return instance;
    }

    /**
     * Returns null when no member is signed in. Otherwise it returns the stored pdf status,
     * progress and time, or a status 0 / progress 0 record stamped with the current time when
     * nothing is stored for this book and member.
     */
    public BookDownloadInfo getBookDownloadInfo(int bookId) throws SQLException {
        BookDownloadInfo info = null;
        if (MyApplication.instance.member != null) {
            DownloadInfo downloadInfo = ViewerDAO.getInstance().getDownloadInfo(bookId, MyApplication.instance.member.id);
            if (downloadInfo != null) {
                info = new BookDownloadInfo(downloadInfo.pdfStatus, downloadInfo.pdfProgress, downloadInfo.downloadTime);
            } else {
                info = new BookDownloadInfo(0, 0, System.currentTimeMillis());
            }
        }
        return info;
    }

    /**
     * 按照书架元素删除文件
     *
     * @param whetherInQueue 是否加入线程队列
     */
    public void deleteFileByItem(ShelfItem sItem, boolean whetherInQueue) {
        // When queued, the whole deletion holds DownloadManager's deleteLock, so it cannot
        // interleave with other code holding that lock.
        if (whetherInQueue) {
            synchronized (DownloadManager.getInstance().deleteLock) {
                deleteFileByItem(sItem);
            }
        } else {
            deleteFileByItem(sItem);
        }
    }

    private void deleteFileByItem(ShelfItem sItem) {
        try {
            if (sItem.type == 1) {
                FileWorker.deleteBookById(sItem.goods.id);
            } else {
                // Any exception is caught outside the loop, so a failure on one book is logged and
                // the remaining books of the series are left undeleted.
                ArrayList<Book> mBooks = ((Series) sItem.goods).mBooks;
                for (int i = 0; i < mBooks.size(); i++) {
                    FileWorker.deleteBookById(mBooks.get(i).id);
                }
            }
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    /**
     * 清除下载数据
     */
    public void clearDownloadInfoByItem(ShelfItem sItem) {
        if (sItem.type == 1) {
            try {
                ViewerDAO.getInstance().removeBookDataById(sItem.goods.id);
            } catch (Exception e) {
                LogTool.error(e);
            }
        } else {
            // Rows are removed book by book; one failure is logged and skips the rest of the
            // series.
            try {
                for (Book mBook : ((Series) sItem.goods).mBooks) {
                    ViewerDAO.getInstance().removeBookDataById(mBook.id);
                }
            } catch (Exception e) {
                LogTool.error(e);
            }
        }
    }

    /**
     * 停止下载按照书架元素
     */
    public void stopDownloadByItem(final ShelfItem sItem) {
        // Runs on the executor and synchronizes on the DownloadManager object itself, not on
        // deleteLock, so stop requests are serialized with other code that locks that object.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (DownloadManager.getInstance()) {
                    try {
                        if (sItem.type == 1) {
                            stopDownloadByBookId(sItem.goods.id);
                        } else {
                            stopDownloadBySeries(((Series) sItem.goods).mBooks);
                        }
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            }
        });
    }

    /**
     * Both stop helpers are no-ops when no member is signed in.
     */
    private void stopDownloadBySeries(ArrayList<Book> mBooks) {
        if (MyApplication.instance.member != null) {
            DownloadManager downLoadManager = DownloadManager.getInstance();
            downLoadManager.stopBookListBySeries(mBooks, MyApplication.instance.member.id);
        }
    }

    public void stopDownloadByBookId(int bookId) {
        if (MyApplication.instance.member != null) {
            DownloadManager.getInstance().stopDownloadBookById(bookId, MyApplication.instance.member.id);
        }
    }

    public void stopDownloadAll() {
        DownloadManager.getInstance().stopAllDownloadBook(false);
    }

    /**
     * Only the book id and type are passed to ViewerLoadingActivity. The company and identifier
     * arguments are used only for the optional asynchronous DatabaseWorker.addCollAsync call.
     * Nothing happens when no member is signed in.
     */
    public void openBookLoadingAct(Activity act, int bookId, boolean whetherAddCollection, int bookCompanyId, String bookCompanyIdentifier, String bookIdentifier, int bookType) {
        if (MyApplication.instance.member != null) {
            Intent intent = new Intent(act, ViewerLoadingActivity.class);
            intent.putExtra("KEY_BOOK_ID", bookId);
            intent.putExtra("KEY_BOOK_TYPE", bookType);
            act.startActivity(intent);
            if (whetherAddCollection) {
                DatabaseWorker.addCollAsync(MyApplication.instance.member.id, bookId, 1,
                        bookCompanyId, bookCompanyIdentifier, bookIdentifier, null);
            }
        }
    }

    /**
     * This differs from downloadBook only in the two flags given to addBook: false, true here
     * versus true, false in downloadBook and downloadByPurchase.
     */
    public void openBook(final int bookId, final int bookType) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (MyApplication.instance.member != null) {
                    DownloadManager.getInstance().addBook(bookId, bookType, MyApplication.instance.member.id, false, true);
                }
            }
        });
    }

    public void downloadByPurchase(final int id, final int type, final int bookType) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (MyApplication.instance.member != null) {
                    if (type == 1) {
                        DownloadManager.getInstance().addBook(id, bookType, MyApplication.instance.member.id, true, false);
                    } else {
                        try {
                            // A purchased series is looked up locally by id, and its books are
                            // queued through downloadSeries; if the lookup yields null, the
                            // resulting exception is only logged.
                            Series series = BookStoreAndSetDAO.getInstance().getSeriesById(id, 1, false, "", true, -1);
                            downloadSeries(series.mBooks);
                        } catch (Exception e) {
                            LogTool.error(e);
                        }
                    }
                }
            }
        });
    }

    public void downloadByShelfItem(ShelfItem sItem) {
        // Connectivity is checked before anything is queued. Without a network, a short error
        // toast is shown instead, and Toast.makeText needs a thread with a Looper, such as the UI
        // thread.
        if (RequestWorker.networkIsAvailable()) {
            try {
                if (sItem.type == 1)
                    downloadBook(sItem.goods.id, ((Book) sItem.goods).type);
                else
                    downloadSeries(((Series) sItem.goods).mBooks);
            } catch (Exception e) {
                // Both download paths only post a job, so failures caught here come from the casts
                // or from posting; they are printed and not reported.
                e.printStackTrace();
            }
        } else {
            Toast.makeText(MyApplication.instance, R.string.error_text_net_error, Toast.LENGTH_SHORT).show();
        }
    }


    public void downloadSeries(final ArrayList<Book> mBooks) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (MyApplication.instance.member != null) {
                    DownloadManager instance = DownloadManager.getInstance();
                    try {
                        instance.addBookListBySeries(mBooks, MyApplication.instance.member.id);
                    } catch (Exception e) {
                        LogTool.error(e);
                        // If adding the series fails, the same book list is passed to
                        // stopBookListBySeries, so books queued before the failure are stopped
                        // again.
                        instance.stopBookListBySeries(mBooks, MyApplication.instance.member.id);
                    }
                }
            }
        });
    }

    public void downloadBook(final int bookId, final int bookType) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (MyApplication.instance.member != null) {
                    DownloadManager.getInstance().addBook(bookId, bookType, MyApplication.instance.member.id, true, false);
                }
            }
        });
    }

    public void insertMemberBookmark(final int nowPageNo, final int bookId, final int memberId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewerDAO.getInstance().insertMemberBookmark(bookId, nowPageNo, memberId);
                } catch (SQLException e) {
                    LogTool.error(e);
                }
            }
        });
    }

    public void deleteMemberBookmarkByBookId(final int nowPageNo, final int bookId, final int memberId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewerDAO.getInstance().deleteMemberBookmarkByBookId(bookId, nowPageNo, memberId);
                } catch (SQLException e) {
                    LogTool.error(e);
                }
            }
        });
    }

    public void addMemberEpubBookmark(final ArrayList<EpubBookmarkData> epubBookmarks, final int bookMarkIndex, final int pageNo, final EpubParserManager parserManager, final int bookId, final int memberId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EpubBookmarkData data = epubBookmarks.get(bookMarkIndex);
                    // A null entry at that index is skipped. Otherwise its text is filled from the
                    // parser's page string before the insert.
                    if (data != null) {
                        data.text = parserManager.getEpubPageStringByPageNo(pageNo);
                        ViewerDAO.getInstance().insertMemberEpubBookmark(bookId, data, memberId);
                    }
                } catch (SQLException e) {
                    LogTool.error(e);
                }
            }
        });
    }

    public void deleteMemberEpubBookmarkByBookId(final EpubPageData data, final int bookId, final int memberId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewerDAO.getInstance().deleteMemberEpubBookmarkByBookId(bookId, data, memberId);
                } catch (SQLException e) {
                    LogTool.error(e);
                }
            }
        });
    }

    public void insertEpubReadRecord(final int bookId, final int memberId, final int sectionNo, final float percent, final long lastReadTime) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Deleting before inserting replaces any earlier record for this book and
                    // member; if the insert then fails, the old record is already gone.
                    ViewerDAO.getInstance().deleteEpubReadRecordByBookId(bookId, memberId);
                    ViewerDAO.getInstance().insertEpubReadRecord(bookId, memberId, sectionNo, percent, lastReadTime);
                } catch (SQLException e) {
                    LogTool.error(e);
                }
            }
        });
    }

    public void insertCourseReadRecord(final int courseId, final int memberId, final int lessonNo, final int position, final long lastReadTime) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The delete is keyed by lessonNo as well, so each lesson of a course keeps
                    // its own position record.
                    ViewerDAO.getInstance().deleteCourseReadRecord(courseId, memberId, lessonNo);
                    ViewerDAO.getInstance().insertCourseReadRecord(courseId, memberId, lessonNo, position, lastReadTime);
                } catch (SQLException e) {
                    LogTool.error(e);
                }
            }
        });
    }

    public void deleteCacheDirByPath(final String dirPath) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = new File(dirPath);
                    FileTool.deleteDir(dir);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Kind 0 goes to the pdf check, 1 to epub and 2 to audio, and 3 is always openable. Any other
     * kind, and any SQL or SD-card failure, gives false.
     */
    public boolean checkOpenBook(int bId, int kind) {
        boolean isOpen = false;
        if (kind == 0) {
            try {
                isOpen = checkOpenPdf(bId);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (SdCardNotMountException e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (kind == 1) {
                    isOpen = checkOpenEpub(bId);
                } else if (kind == 2) {
                    isOpen = checkOpenAudio(bId);
                } else if (kind == 3) {
                    isOpen = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (SdCardNotMountException e) {
                e.printStackTrace();
            }
        }
        return isOpen;
    }

    //是否可以打开pdf文件
    private boolean checkOpenPdf(int bId) throws SQLException, SdCardNotMountException {
        boolean result = false;
        boolean firImg = PdfUtil.imageExists(bId, 1);

        BookInfo bookInfo = ViewerDAO.getInstance().getBookInfoById(bId);
        Book book = BookStoreAndSetDAO.getInstance().getMyBookForViewer(bId);
        int lmtPageNo = 0;

        if (bookInfo != null && book != null) {
            // Books read as a trial (payed 1 = not bought: charge 3, or charge 2 for a type-2 member)
            // check free pages, as DownloadThread fetches only those; everything else checks total pages.
            if (((book.charge == 2) &&
                    (MyApplication.instance.member != null) &&
                    (MyApplication.instance.member.type == 2) &&
                    (book.payed == 1)) ||
                    ((book.charge == 3) && (book.payed == 1))) {
                // At most the first three pages are checked. For example, bookFreePage 5 gives 3
                // and bookFreePage 2 gives 2; with 0 pages the loop is empty, so the first image
                // alone decides.
                if (bookInfo.bookFreePage > 3) {
                    lmtPageNo = 3;
                } else {
                    lmtPageNo = bookInfo.bookFreePage;
                }
            } else {
                if (bookInfo.bookPage > 3) {
                    lmtPageNo = 3;
                } else {
                    lmtPageNo = bookInfo.bookPage;
                }
            }

            // Every checked page must have its merged pdf file on disk; the first missing page
            // ends the search.
            boolean pdf = true;
            for (int i = 1; i <= lmtPageNo; i++) {
                File mergePdfFile = FileTool.getMergePdfFile(bookInfo.bookId, i, bookInfo.bookBigPdfUrl);
                if (!mergePdfFile.exists()) {
                    pdf = false;
                    break;
                }
            }
            // Both the first page image and all checked pdf pages are required. A missing BookInfo
            // or Book row leaves the result false.
            result = firImg && pdf;
        }
        return result;
    }

    //是否可以打开epub文件
    private boolean checkOpenEpub(int bId) throws SQLException, SdCardNotMountException {
        String epubFileUrl = ViewerDAO.getInstance().getEpubFileUrlById(bId);
        // The book is openable only when the merged epub file exists; a null File from FileTool
        // counts as not openable.
        File file = FileTool.getMergeEpubFile(bId, epubFileUrl);
        if (file != null) {
            return file.exists();
        }
        return false;
    }

    //是否可以打开音频
    private boolean checkOpenAudio(int bId) throws SQLException, SdCardNotMountException {
        String url = ViewerDAO.getInstance().getCourseCoverUrlById(bId);
        // An empty url means no local file is required, so the audio opens. Otherwise the file
        // FileTool derives from the url must exist.
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        File f = FileTool.getLocalFileByUrl(bId, url);
        if (f != null) {
            return f.exists();
        }
        return false;
    }
}
