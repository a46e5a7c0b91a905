/*
 * Keeps the viewer's local SQLite data for books and courses, reached through ViewerDatabase:
 * server metadata (book info, link areas, link styles, menus, page music, media lists, courses and
 * lessons), download tasks, reading state, and bookmarks. Server data is stored with
 * delete-then-insert pairs. insertDownloadQuest and insertCourseDownloadQuest then rebuild the
 * file_info task rows for one id. They read book_link, book_page_bgm, media_list or lesson_info,
 * so those tables must be filled first. The getters turn file_info rows into ordered FileInfo
 * lists for a downloader, and the change and check methods track status and progress. The
 * page-rendering getters build MediaBaseEntity objects from links joined with media paths, and the
 * remove and clear methods delete per id or wipe everything.
 */
package com.bravano.vvportal.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.tool.ViewerDatabase;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.viewer.epub.entity.EpubBookmarkData;
import com.bravano.vvportal.viewer.epub.entity.EpubPageData;
import com.bravano.vvportal.viewer.pdf.entity.BookMenu;
import com.bravano.vvportal.viewer.pdf.entity.download.BookInfo;
import com.bravano.vvportal.viewer.pdf.entity.download.BookLink;
import com.bravano.vvportal.viewer.pdf.entity.download.BookMedia;
import com.bravano.vvportal.viewer.pdf.entity.download.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.entity.download.FileInfo;
import com.bravano.vvportal.viewer.pdf.entity.download.PageBGM;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.LinkSetting;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaBaseEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A stateless singleton: the only static state is the instance and a constant, so every call
 * reaches the data through ViewerDatabase.getInstance(). Most single-statement reads and writes go
 * through ViewerDatabase helpers. Multi-row writes open the SQLiteDatabase and wrap their work in
 * a transaction that endTransaction commits or rolls back. Read methods close their cursor and
 * then call closeDatabase in a finally block. Any failure inside a wrapped block is rethrown as
 * java.sql.SQLException carrying the cause.
 */
public class ViewerDAO {
    /**
     * volatile is what makes the double-checked locking in getInstance sound: it stops another
     * thread from seeing a non-null reference to an object whose construction it cannot yet see.
     */
    private volatile static ViewerDAO instance = null;

    // 媒体文件解密密码
    private static final String MEDIA_DECRYPT_KEY = "YOUR_MEDIA_DECRYPT_KEY";

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private ViewerDAO() {
    }

    /*在阅读器上点击列表时的判断*/

    public static ViewerDAO getInstance() {
        // The first check skips the lock on every call after creation. The second check, inside
        // the lock, stops two threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (ViewerDAO.class) {
                if (instance == null) {
                    instance = new ViewerDAO();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the stored download row for the book and the logged-in member, or inserts and
     * returns a fresh zeroed row when none exists. The caller's isOffLine and openFlag are merged
     * only into the returned object and are never written back here. The book's identifiers come
     * from BookStoreAndSetDAO and are copied into the result, so the book must be findable there.
     * Any failure while reading the cursor surfaces as SQLException, after closeDatabase has run.
     */
    public DownloadInfo getDownloadInfoWithNullCheck(int bookId, int bookType, boolean isOffLine, boolean openFlag) throws SQLException {
        DownloadInfo mDownloadInfo = null;

        String selection = "download_book_id=? AND download_member_id=?";
        // Reads MyApplication.instance.member.id directly, so a member must be logged in when this
        // is called.
        String[] selectionArgs = {String.valueOf(bookId), String.valueOf(MyApplication.instance.member.id)};
        String[] columns = getDownloadInfoColumns();

        // The book is fetched before the query because its identifier, company identifier and
        // company id go into whichever DownloadInfo is built below, found or new.
        Book book = BookStoreAndSetDAO.getInstance().getMyBookForDownload(bookId);

        Cursor mCursor = ViewerDatabase.getInstance().query("download_info", columns, selection, selectionArgs, null, null, null);

        try {
            if (mCursor != null) {
                // If more than one row matches, each pass overwrites mDownloadInfo, so the last
                // row wins. bookType comes from the argument, not from the row.
                while (mCursor.moveToNext()) {
                    mDownloadInfo = createBookDownloadInfoFromCursor(mCursor, book.identifier, book.companyIdentifier, book.companyId, bookType);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get download info with default check", e);
        } finally {
            // The finally block closes the database before the insert below runs.
            // insertNewDownloadInfo goes through the ViewerDatabase wrapper on its own and is
            // outside this try.
            ViewerDatabase.getInstance().closeDatabase();
        }

        // null here means no download row existed for this book and member.
        if (mDownloadInfo == null) {
            mDownloadInfo = insertNewDownloadInfo(bookId, bookType, isOffLine, openFlag, book.identifier, book.companyIdentifier, book.companyId);
        } else {
            // The offline flag only turns on. Stored true with argument false stays true; stored
            // false with argument true becomes true; both false stays false. openFlag is always
            // replaced by the argument.
            if (!mDownloadInfo.isOffline) {
                mDownloadInfo.isOffline = isOffLine;
            }
            mDownloadInfo.openFlag = openFlag;
        }

        return mDownloadInfo;
    }

    private DownloadInfo insertNewDownloadInfo(int bookId, int bookType, boolean isOffLine, boolean openFlag, String bookIdentifier, String bookCompanyIdentifier, int bookCompanyId) throws SQLException {
        // Progress, status and time fields all start at zero. The member id is read again from
        // MyApplication, so it matches the one used in the lookup above.
        DownloadInfo downloadInfo = new DownloadInfo(bookId, bookType, MyApplication.instance.member.id, 0, 0, 0, 0, 0, 0, 0, isOffLine, openFlag, bookIdentifier, bookCompanyIdentifier, bookCompanyId);
        ContentValues cv = new ContentValues();
        cv.put("download_book_id", downloadInfo.bookId);
        cv.put("download_member_id", downloadInfo.memberId);
        cv.put("download_media_progress", downloadInfo.mediaProgress);
        cv.put("download_pdf_progress", downloadInfo.pdfProgress);
        cv.put("download_media_status", downloadInfo.mediaStatus);
        cv.put("download_pdf_status", downloadInfo.pdfStatus);
        cv.put("download_update_status", downloadInfo.pdfStatus);
        cv.put("download_time", downloadInfo.downloadTime);
        // Offline is encoded as 1 for true and 2 for false, not 0 and 1.
        // createBookDownloadInfoFromCursor treats only 1 as true, and changeBookOfflineStatus
        // writes 2 to clear it.
        cv.put("download_is_offline", downloadInfo.isOffline ? 1 : 2);

        // The row id the insert returns is not used. The method returns the in-memory object it
        // built.
        ViewerDatabase.getInstance().insert("download_info", "download_book_id", cv);

        return downloadInfo;
    }

    /*校验书本完整性时在服务器端获取的数据保存在本地*/

    public void updateBookInfo(BookInfo mBookInfo) throws SQLException {
        // Overwrites only the fields the server check can change: free pages, book music settings,
        // display, menu visibility and update time. Page count, size, URLs and type stay as
        // stored. If no book_info row exists, the update matches nothing and no row is created. A
        // null argument does nothing and opens no database.
        if (mBookInfo != null) {
            SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();
            db.beginTransaction();
            try {
                String where = "book_id=?";
                String[] whereArgs = {String.valueOf(mBookInfo.bookId)};
                ContentValues cv = getUpdateBookInfoCV(mBookInfo);
                db.update("book_info", cv, where, whereArgs);
                // Reached only if update did not throw. On an exception this is skipped, so
                // endTransaction rolls the update back.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("add book info data error", e);
            } finally {
                // endTransaction must come before closeDatabase so the transaction is committed or
                // rolled back on an open handle.
                db.endTransaction();
                ViewerDatabase.getInstance().closeDatabase();
            }
        }
    }

    /**
     * The column subset written by updateBookInfo. book_id is left out because it is the key in
     * the where clause.
     */
    @NonNull
    private ContentValues getUpdateBookInfoCV(BookInfo mBookInfo) {
        ContentValues cv = new ContentValues();
        cv.put("book_free_page", mBookInfo.bookFreePage);
        cv.put("book_bgm", mBookInfo.bookBGM);
        cv.put("book_bgm_start", mBookInfo.bookBgmStart);
        cv.put("book_bgm_end", mBookInfo.bookBgmEnd);
        cv.put("book_bgm_loop", mBookInfo.bookBgmLoop);
        cv.put("book_page_bgm_loop", mBookInfo.pageBgmLoop);
        cv.put("book_display", mBookInfo.bookDisplay);
        cv.put("book_menu_visible", mBookInfo.bookMenuVisible);
        cv.put("book_update_time", mBookInfo.bookUpdateTime);
        return cv;
    }

    /*更新资源时根据服务器端的数据更新*/

    public void resetBookInfo(BookInfo mBookInfo) throws SQLException {
        // Replaces the whole book_info row: delete by id, then insert the full set of columns in
        // one transaction. An exception thrown anywhere before setTransactionSuccessful also rolls
        // back the delete, so the old row stays. Unlike updateBookInfo, this also creates the row
        // when none existed.
        if (mBookInfo != null) {
            SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();
            db.beginTransaction();
            try {
                String where = "book_id=?";
                String[] whereArgs = {String.valueOf(mBookInfo.bookId)};
                db.delete("book_info", where, whereArgs);
                ContentValues cv = getBookInfoCV(mBookInfo);
                db.insert("book_info", "book_id", cv);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("add book info data error", e);
            } finally {
                db.endTransaction();
                ViewerDatabase.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Full column set, including book_id and every URL. getBookInfoById reads these same columns
     * back, so a new BookInfo field needs adding in both places.
     */
    @NonNull
    private ContentValues getBookInfoCV(BookInfo mBookInfo) {
        ContentValues cv = new ContentValues();
        cv.put("book_id", mBookInfo.bookId);
        cv.put("book_page", mBookInfo.bookPage);
        cv.put("book_free_page", mBookInfo.bookFreePage);
        cv.put("book_size", mBookInfo.bookSize);
        cv.put("book_width", mBookInfo.bookWidth);
        cv.put("book_height", mBookInfo.bookHeight);
        cv.put("book_bgm", mBookInfo.bookBGM);
        cv.put("book_bgm_start", mBookInfo.bookBgmStart);
        cv.put("book_bgm_end", mBookInfo.bookBgmEnd);
        cv.put("book_bgm_loop", mBookInfo.bookBgmLoop);
        cv.put("book_page_bgm_loop", mBookInfo.pageBgmLoop);
        cv.put("book_display", mBookInfo.bookDisplay);
        cv.put("book_menu_visible", mBookInfo.bookMenuVisible);
        cv.put("book_file_url", mBookInfo.bookFileUrl);
        cv.put("book_font_url", mBookInfo.bookFontUrl);
        cv.put("book_type", mBookInfo.bookType);
        cv.put("book_update_time", mBookInfo.bookUpdateTime);
        cv.put("book_big_zip_url", mBookInfo.bookBigZipUrl);
        cv.put("book_big_pdf_url", mBookInfo.bookBigPdfUrl);
        cv.put("book_first_pdf_url", mBookInfo.bookFirstPdfUrl);
        cv.put("book_big_pdf_map_url", mBookInfo.bookBigPdfMapUrl);
        cv.put("book_big_auth_url", mBookInfo.bookBigAuthUrl);
        cv.put("book_big_auth_map_url", mBookInfo.bookBigAuthMapUrl);
        return cv;
    }

    /*
     * 删除指定书籍的链接区域设定
     */
    public void deleteLinkSettingById(int bookId) throws SQLException {
        // book_link_setting uses a column named link_book_id, as book_link does, but
        // deleteBookLinkById clears the other table. The two deletes are independent.
        String where = "link_book_id=?";
        String[] whereArgs = {String.valueOf(bookId)};
        ViewerDatabase.getInstance().delete("book_link_setting", where, whereArgs);
    }

    /*
    * 插入书本的链接区域设定
    * */
    public void insertLinkSetting(ArrayList settingArr) throws SQLException {
        // Inserts one book_link_setting row per element inside a single transaction. The raw
        // list's elements are cast to LinkSetting, so a foreign element throws, is rethrown as
        // SQLException, and every row from this call is rolled back. Rows are only added, never
        // replaced, so deleteLinkSettingById must run first to avoid duplicates. A null or empty
        // list returns without opening the database.
        if (settingArr != null && !settingArr.isEmpty()) {
            ContentValues cv = new ContentValues();
            SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();
            db.beginTransaction();
            try {
                for (int i = 0, size = settingArr.size(); i < size; i++) {
                    LinkSetting ls = (LinkSetting) settingArr.get(i);
                    // One ContentValues is shared by all iterations. Clearing it stops a value
                    // from the previous element from leaking into this row.
                    cv.clear();
                    cv.put("link_book_id", ls.getLinkBookId());
                    cv.put("link_type", ls.getLinkType());
                    cv.put("link_display", ls.getLinkDisplay());
                    cv.put("link_border_color", ls.getLinkBorderColor());
                    cv.put("link_fill_color", ls.getLinkFillColor());
                    cv.put("link_border_opacity", ls.getLinkBorderOpacity());
                    cv.put("link_fill_opacity", ls.getLinkFillOpacity());
                    cv.put("link_blink", ls.getLinkBlink());
                    db.insert("book_link_setting", "link_book_id", cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("insert link setting error", e);
            } finally {
                db.endTransaction();
                ViewerDatabase.getInstance().closeDatabase();
            }
        }
    }

    /*
     * 删除指定书籍的目录
     */
    public void deleteBookMenuById(int bookId) throws SQLException {
        String where = "menu_book_id=?";
        String[] whereArgs = {String.valueOf(bookId)};
        ViewerDatabase.getInstance().delete("book_menu", where, whereArgs);
    }

    /*
    * 插入书本的目录
    * */
    public void insertBookMenu(ArrayList menuArr) throws SQLException {
        // Stores menu entries the same way as insertLinkSetting: cast each element to BookMenu,
        // insert, one transaction, all or nothing. getBookMenu later reads them back sorted by
        // menu_order, so the insertion order does not matter.
        if (menuArr != null && !menuArr.isEmpty()) {
            ContentValues cv = new ContentValues();
            SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();
            db.beginTransaction();
            try {
                for (int i = 0, size = menuArr.size(); i < size; i++) {
                    BookMenu menu = (BookMenu) menuArr.get(i);
                    cv.clear();
                    cv.put("menu_book_id", menu.menuBookId);
                    cv.put("menu_level", menu.menuLevel);
                    cv.put("menu_page", menu.menuPage);
                    cv.put("menu_order", menu.menuOrder);
                    cv.put("menu_value", menu.menuValue);
                    db.insert("book_menu", "menu_book_id", cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("insert book menu error", e);
            } finally {
                db.endTransaction();
                ViewerDatabase.getInstance().closeDatabase();
            }
        }
    }

    /**
     * 删除指定书籍的页背景音乐
     */
    public void deletePageBGMById(int bookId) throws SQLException {
        String where = "bgm_book_id=?";
        String[] whereArgs = {String.valueOf(bookId)};
        ViewerDatabase.getInstance().delete("book_page_bgm", where, whereArgs);
    }

    /*
    * 插入指定书籍的页背景音乐
    * */
    public void insertPageBGM(ArrayList pageBgmArr) throws SQLException {
        // Inserts page music rows with their server-assigned bgm_id kept as given.
        // getAudioMediaIdListByPageBgm and getPageBgmByPageNo later read these by book and page,
        // so this must run before insertDownloadQuest for the page-music audio to get download
        // rows.
        if (pageBgmArr != null && !pageBgmArr.isEmpty()) {
            ContentValues cv = new ContentValues();
            SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();
            db.beginTransaction();
            try {
                for (int i = 0, size = pageBgmArr.size(); i < size; i++) {
                    PageBGM pb = (PageBGM) pageBgmArr.get(i);
                    cv.clear();
                    cv.put("bgm_id", pb.getBgmId());
                    cv.put("bgm_book_id", pb.getBgmBookId());
                    cv.put("bgm_book_page", pb.getBgmBookPage());
                    cv.put("bgm_media_id", pb.getBgmMediaId());
                    cv.put("bgm_start", pb.getBgmStart());
                    cv.put("bgm_end", pb.getBgmEnd());
                    db.insert("book_page_bgm", "bgm_book_id", cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("insert page bgm error", e);
            } finally {
                db.endTransaction();
                ViewerDatabase.getInstance().closeDatabase();
            }
        }
    }

    /**
     * 删除指定书籍的多媒体链接
     */
    public void deleteBookLinkById(int bookId) throws SQLException {
        String where = "link_book_id=?";
        String[] whereArgs = {String.valueOf(bookId)};
        ViewerDatabase.getInstance().delete("book_link", where, whereArgs);
    }

    /**
     * 插入指定书籍的多媒体链接
     */
    public void insertBookLink(ArrayList<BookLink> linkArr) throws SQLException {
        // The list is typed as BookLink, so no cast is needed, but otherwise it follows the shared
        // insert pattern. insertDownloadQuest and getBookLinkData both read these rows, so they
        // must be stored before either is used for this book.
        if (linkArr != null && !linkArr.isEmpty()) {
            ContentValues cv = new ContentValues();
            SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();
            db.beginTransaction();
            try {
                for (int i = 0, size = linkArr.size(); i < size; i++) {
                    BookLink bookLink = linkArr.get(i);
                    cv.clear();
                    cv.put("link_id", bookLink.getLinkId());
                    cv.put("link_book_id", bookLink.getLinkBookId());
                    cv.put("link_page", bookLink.getLinkPage());
                    cv.put("link_pos_x", bookLink.getLinkPositionX());
                    cv.put("link_pos_y", bookLink.getLinkPositionY());
                    cv.put("link_pos_w", bookLink.getLinkPositionW());
                    cv.put("link_pos_h", bookLink.getLinkPositionH());
                    cv.put("link_show_type", bookLink.getLinkShowType());
                    cv.put("link_show_value", bookLink.getLinkShowValue());
                    cv.put("link_event_type", bookLink.getLinkEventType());
                    cv.put("link_event_value", bookLink.getLinkEventValue());
                    cv.put("link_show_font_color", bookLink.getLinkShowFontColor());
                    cv.put("link_show_font_size", bookLink.getLinkShowFontSize());
                    cv.put("link_event_font_color", bookLink.getLinkEventFontColor());
                    cv.put("link_event_font_size", bookLink.getLinkEventFontSize());
                    cv.put("link_audio_order", bookLink.getLinkAudioOrder());
                    db.insert("book_link", "link_book_id", cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("insert book link error", e);
            } finally {
                db.endTransaction();
                ViewerDatabase.getInstance().closeDatabase();
            }
        }
    }

    /*
     * 删除指定书籍的媒体list
     */
    public void deleteMediaListById(int bookId) throws SQLException {
        String where = "media_book_id=?";
        String[] whereArgs = {String.valueOf(bookId)};
        ViewerDatabase.getInstance().delete("media_list", where, whereArgs);
    }

    /*
    * 将指定书籍的媒体list从列表中插入到本地数据库中
    * */
    public void insertMediaList(ArrayList mediaArr) throws SQLException {
        // Stores the book's media catalogue. insertFileInfoImgTextType and
        // insertFileInfoAudioVideoType look up type, size and URL here by media id.
        // getMediaPathAndIdByBookId and the video status methods also read or change
        // media_file_state later. A cast failure rolls back every row from this call.
        if (mediaArr != null && !mediaArr.isEmpty()) {
            ContentValues cv = new ContentValues();
            SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();
            db.beginTransaction();
            try {
                for (int i = 0, size = mediaArr.size(); i < size; i++) {
                    BookMedia bm = (BookMedia) mediaArr.get(i);
                    cv.clear();
                    cv.put("media_id", bm.getMediaId());
                    cv.put("media_book_id", bm.getMediaBookId());
                    cv.put("media_type", bm.getMediaType());
                    cv.put("media_file_size", bm.getMediaFileSize());
                    cv.put("media_url", bm.getMediaUrl());
                    cv.put("media_subtitle_url", bm.getMediaSubtitleUrl());
                    cv.put("media_file_state", bm.getMediaFileStatus());
                    db.insert("media_list", "media_id", cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("error", e);
            } finally {
                db.endTransaction();
                ViewerDatabase.getInstance().closeDatabase();
            }
        }
    }

    /**
     * 更新指定书籍的更新列表
     */
    public void setBookDownloadTime(int bookId, long updateTime) throws SQLException {
        // Marks the book as refreshed: it stores the new time, sets the update status to 0 and the
        // book-info status to 1. The where clause names no member, so every member's download row
        // for this book is changed.
        ContentValues cv = new ContentValues();
        cv.put("download_time", updateTime);
        cv.put("download_update_status", 0);
        cv.put("download_book_info_status", 1);
        String where = "download_book_id=?";
        String[] whereArgs = {String.valueOf(bookId)};
        ViewerDatabase.getInstance().update("download_info", cv, where, whereArgs);
    }

    /*下载书籍*/

    /**
     * 获取字体文件下载状态
     */
    private int getPdfFontLoadStatus(int bookId) throws SQLException {
        // Returns the download status of the book's type-1 (font) file row, or 0 when there is
        // none. If several rows match, the last one read wins. insertDownloadQuest calls this
        // before it deletes file_info, so an already-downloaded font keeps its status across a
        // rebuild.
        int fontLoadStatus = 0;
        String[] columns = new String[]{"file_download_status"};
        String selection = "file_book_id=? AND file_type=1";
        String[] selectionArgs = {String.valueOf(bookId)};
        Cursor mCursor = ViewerDatabase.getInstance().query("file_info", columns, selection, selectionArgs, null, null, null);
        try {
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    fontLoadStatus = mCursor.getInt(mCursor.getColumnIndex("file_download_status"));
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get pdf font load status", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return fontLoadStatus;
    }

    /**
     * 删除指定书籍的下载信息
     */
    private void deleteFileInfoById(SQLiteDatabase db, int bookId) throws SQLException {
        // Takes the caller's SQLiteDatabase rather than going through ViewerDatabase, so the
        // delete joins the caller's open transaction and is rolled back with it.
        String where = "file_book_id=?";
        String[] whereArgs = {String.valueOf(bookId)};
        db.delete("file_info", where, whereArgs);
    }

    /**
     * 插入指定书籍的下载信息
     */
    public void insertDownloadQuest(DownloadInfo downloadInfo, BookInfo bookInfo) throws SQLException {
        // 获取pdf字体的下载状态，epub书籍此值不发挥作用
        int pdfFontLoadStatus = 0;
        // Only pdf books (type 0) carry a font. The status is read before openDatabase and
        // beginTransaction because getPdfFontLoadStatus closes the database itself in its finally
        // block.
        if (downloadInfo.bookType == 0) {
            pdfFontLoadStatus = getPdfFontLoadStatus(downloadInfo.bookId);
        }

        // The rebuild below runs as one transaction: delete all file rows for the book, insert the
        // main-file rows for its type, then the media rows. A failure anywhere leaves the old
        // file_info rows in place. The media step queries book_link, book_page_bgm and media_list
        // through this same handle, so those tables must already hold the book's data.
        SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();
        db.beginTransaction();
        try {
            // 删除数据库中指定书籍的文件信息
            deleteFileInfoById(db, downloadInfo.bookId);

            // Type 1 takes the epub path. Every other value, including 0, takes the pdf path.
            if (downloadInfo.bookType == 1) {   // 插入epub文件信息
                insertFileInfoEpub(db, downloadInfo, bookInfo);
            } else {  // 插入pdf文件信息
                insertFileInfoPdf(db, downloadInfo, bookInfo, pdfFontLoadStatus);
            }

            // 插入多媒体文件下载信息
            insertFileInfoMedia(db, downloadInfo.bookId, bookInfo);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("error insert download quest", e);
        } finally {
            db.endTransaction();
            ViewerDatabase.getInstance().closeDatabase();
        }
    }

    /**
     * 插入pdf类型文件下载信息
     */
    private void insertFileInfoPdf(SQLiteDatabase db, DownloadInfo downloadInfo, BookInfo bookInfo, int pdfFontLoadStatus) throws SQLException {
        // 创建contentValues
        ContentValues cv = new ContentValues();
        // 插入字体下载信息
        insertFileInfoByCVWithDb(db, cv, downloadInfo.bookId, 1, 0, 0, 0, bookInfo.bookFontUrl, pdfFontLoadStatus, -5);
        // 插入大zip文件下载信息
        insertFileInfoByCVWithDb(db, cv, downloadInfo.bookId, 15, 0, 0, 0, bookInfo.bookBigZipUrl, 0, -6);
        // 插入第一页Pdf文件下载信息
        insertFileInfoByCVWithDb(db, cv, downloadInfo.bookId, 12, 0, 0, 0, bookInfo.bookBigPdfUrl, 0, -1);
        // 插入所有的解析任务
        insertParseTask(db, downloadInfo.bookId, bookInfo, cv);
    }

    /**
     * 插入epub类型文件下载信息
     */
    private void insertFileInfoEpub(SQLiteDatabase db, DownloadInfo downloadInfo, BookInfo bookInfo) throws SQLException {
        // 创建contentValues
        ContentValues cv = new ContentValues();
        // 插入epub文件下载信息
        insertFileInfoByCVWithDb(db, cv, downloadInfo.bookId, 16, 0, 0, 0, bookInfo.bookBigZipUrl, 0, 4);
        // 插入epub封面下载信息
        insertFileInfoByCVWithDb(db, cv, downloadInfo.bookId, 17, 0, 0, 0, bookInfo.bookBigPdfUrl, 0, 5);
    }

    /**
     * Adds one type-13 parse task per page, 1 through bookPage, all sharing the big pdf URL and
     * the order number bookPage + 3. For a 3-page book that gives pages 1, 2 and 3, each with
     * order 6. A bookPage of 0 or less adds none. With the fixed orders used elsewhere (big zip
     * -6, font -5, page-1 image -4, text -3, video cover -2, first pdf -1, audio bookPage+1, video
     * bookPage+2), sorting by file_order_no puts parse tasks last.
     */
    private void insertParseTask(SQLiteDatabase db, int bookId, BookInfo bookInfo, ContentValues cv) throws SQLException {
        for (int pageNo = 1; pageNo <= bookInfo.bookPage; pageNo++) {
            insertFileInfoByCVWithDb(db, cv, bookId, 13, pageNo, 0, 0, bookInfo.bookBigPdfUrl, 0, bookInfo.bookPage + 3);
        }
    }

    /**
     * 根据contentvalues，向数据库中插入文件下载信息
     */
    private void insertFileInfoByCVWithDb(SQLiteDatabase db, ContentValues cv, int bookId, int type, int pageNo, int mediaId, long size, String url, int downloadStatus, int orderNo) throws SQLException {
        // Clearing first matters because callers pass one ContentValues across many calls. Every
        // column is set on each call, so rows never mix. The nullColumnHack file_book_id is
        // irrelevant here because cv is never empty.
        cv.clear();
        cv.put("file_book_id", bookId);
        // 文件类型
        cv.put("file_type", type);
        // 书籍页码
        cv.put("file_page_no", pageNo);
        // 显示顺序
        cv.put("file_order_no", orderNo);
        // 媒体id
        cv.put("file_media_id", mediaId);
        // 文件大小
        cv.put("file_size", size);
        // 文件地址
        cv.put("file_url", url);
        // 文件下载状态
        cv.put("file_download_status", downloadStatus);
        // 插入数据
        db.insert("file_info", "file_book_id", cv);
    }

    /**
     * 插入多媒体文件下载信息
     */
    private void insertFileInfoMedia(SQLiteDatabase db, int bookId, BookInfo bookInfo) throws SQLException {
        // 1.插入img、text类型文件下载信息
        ArrayList<BookLink> textImgMediaIdList = getTextImgMediaIdList(db, bookId);
        // Text and image links are inserted first, straight from their link rows. Audio and video
        // are gathered next into one mediaId-to-page map. That map is then read twice: once for
        // media_type 1 as file type 7 with order bookPage + 1, and once for media_type 2 as file
        // type 8 with order bookPage + 2. The media_list type filter, not the map, separates audio
        // from video.
        insertFileInfoImgTextType(db, bookId, textImgMediaIdList);
        // 2.获取video、audio类型媒体ID对应的页码数
        SparseArray<Integer> audioVideoMediaIdList = getAudioVideoMediaIdList(db, bookId, bookInfo.bookBGM);
        // 3.插入audio类型文件下载信息
        insertFileInfoAudioVideoType(db, bookId, audioVideoMediaIdList, bookInfo.bookPage + 1, 1, 7);
        // 4.插入video类型文件下载信息
        insertFileInfoAudioVideoType(db, bookId, audioVideoMediaIdList, bookInfo.bookPage + 2, 2, 8);
    }

    /**
     * 获取指定书籍的媒体文件id列表
     */
    private ArrayList<BookLink> getTextImgMediaIdList(SQLiteDatabase db, int bookId) throws SQLException {
        // BookLink(page, value) is used only as a page-and-media-id pair. The show-value pass runs
        // before the event-value pass, and duplicates are kept: a media id used on two pages, or
        // by both a show and an event, gives two entries and later two file rows.
        ArrayList<BookLink> links = new ArrayList<>();
        // 处理"嵌入_视频"、"嵌入_图片轮播"或"嵌入_文字轮播"类型
        getTextImgMediaIdListByShowValue(db, bookId, links);
        // 处理"全屏、矩形_手动播放"事件类型
        getTextImgMediaIdListByEventValue(db, bookId, links);
        return links;
    }

    /**
     * 处理"嵌入_视频"、"嵌入_图片轮播"或"嵌入_文字轮播"类型
     */
    private void getTextImgMediaIdListByShowValue(SQLiteDatabase db, int bookId, ArrayList<BookLink> links) throws SQLException {
        // Show types 4, 5 and 3 are the embedded image, text and video types named in the comment
        // above. Rows whose show value is empty are skipped.
        String[] columns = new String[]{"link_page", "link_show_value"};
        String selection = "(link_show_type=? OR link_show_type=? OR link_show_type=?) AND link_book_id=?";
        String[] selectionArgs = {String.valueOf(4),
                String.valueOf(5),
                String.valueOf(3),
                String.valueOf(bookId)};
        Cursor mCursor = db.query("book_link", columns, selection, selectionArgs, null, null, null);
        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                // 页码
                int page = mCursor.getInt(mCursor.getColumnIndex("link_page"));
                // 显示内容
                String showValue = mCursor.getString(mCursor.getColumnIndex("link_show_value"));
                // 添加进媒体id列表
                if (!TextUtils.isEmpty(showValue)) {
                    BookLink bookLink = new BookLink(page, showValue);
                    links.add(bookLink);
                }
            }
            mCursor.close();
        }
    }

    /**
     * 处理"全屏、矩形_手动播放"事件类型
     */
    private void getTextImgMediaIdListByEventValue(SQLiteDatabase db, int bookId, ArrayList<BookLink> links) throws SQLException {
        String[] columns = new String[]{"link_page", "link_event_value"};
        // Event types 5 and 6 follow the comment above. The event value is stored in the pair's
        // show-value slot, and insertFileInfoImgTextType reads it from there.
        String selection = "(link_event_type=? OR link_event_type=?) AND link_book_id=?";
        String[] selectionArgs = {String.valueOf(5),
                String.valueOf(6),
                String.valueOf(bookId)};
        Cursor mCursor = db.query("book_link", columns, selection, selectionArgs, null, null, null);
        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                // 页码
                int page = mCursor.getInt(mCursor.getColumnIndex("link_page"));
                // 显示内容
                String showValue = mCursor.getString(mCursor.getColumnIndex("link_event_value"));
                // 添加进媒体id列表
                if (!TextUtils.isEmpty(showValue)) {
                    BookLink bookLink = new BookLink(page, showValue);
                    links.add(bookLink);
                }
            }
            mCursor.close();
        }
    }

    /**
     * 获取书籍的video或audio对应的媒体id列表
     */
    private SparseArray<Integer> getAudioVideoMediaIdList(SQLiteDatabase db, int bookId, int bookBGM) throws SQLException {
        // Builds a mediaId-to-first-page map. Steps 1 and 2 keep the smallest page through
        // putMinPageNoToList. Step 3 uses a plain put, so a page-music entry replaces any page
        // stored before it. Step 4 forces the book music to page 0. Example: media 9 embedded on
        // page 6, then used as page music on pages 7 and 4, gives 6, then 7, then 4, and if it is
        // also the book music, 0.
        SparseArray<Integer> mediaIdList = new SparseArray<>();
        // 1. 处理video的媒体资源
        getVideoMediaIdListByShowValue(db, bookId, mediaIdList);
        // 2. 处理audio和video的媒体资源
        getAudioVideoMediaIdListByEventValue(db, bookId, mediaIdList);
        // 3. 处理audio的媒体资源
        getAudioMediaIdListByPageBgm(db, bookId, mediaIdList);
        // 4. 处理书籍背景音乐
        if (bookBGM > 0) {
            mediaIdList.put(bookBGM, 0);
        }
        return mediaIdList;
    }

    /**
     * 处理video的媒体资源
     */
    private void getVideoMediaIdListByShowValue(SQLiteDatabase db, int bookId, SparseArray<Integer> links) throws SQLException {
        // Only show type 3 (embedded video) is collected here. The descending page order does not
        // change the result because putMinPageNoToList compares pages itself.
        String[] columns = new String[]{"link_page", "link_show_value"};
        String selection = "link_show_type=? AND link_book_id=?";
        String[] selectionArgs = {String.valueOf(3), String.valueOf(bookId)};
        // 按页码倒序排列
        String orderBy = "link_page DESC ";
        Cursor mCursor = db.query("book_link", columns, selection, selectionArgs, null, null, orderBy);
        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                // 页码
                int page = mCursor.getInt(mCursor.getColumnIndex("link_page"));
                // 显示内容
                String mediaIdStr = mCursor.getString(mCursor.getColumnIndex("link_show_value"));
                // 添加进媒体id列表
                if (!TextUtils.isEmpty(mediaIdStr)) {
                    // A non-numeric show value throws NumberFormatException. It propagates out of
                    // insertDownloadQuest's try and rolls back the whole rebuild.
                    putMinPageNoToList(links, Integer.parseInt(mediaIdStr), page);
                }
            }
            mCursor.close();
        }
    }

    /**
     * 处理audio和video的媒体资源
     */
    private void getAudioVideoMediaIdListByEventValue(SQLiteDatabase db, int bookId, SparseArray<Integer> links) throws SQLException {
        String[] columns = new String[]{"link_page", "link_event_value", "link_event_type"};
        // Event type 2 holds a list of audio segments; types 3 and 4 hold one media id each. Only
        // type 2 needs the event type, which is why it is selected as a third column.
        String selection = "(link_event_type=? OR link_event_type=? OR link_event_type=?) AND link_book_id=?";
        String[] selectionArgs = {String.valueOf(2),
                String.valueOf(3),
                String.valueOf(4),
                String.valueOf(bookId)};
        // 按页码倒序排列
        String orderBy = "link_page DESC ";
        Cursor mCursor = db.query("book_link", columns, selection, selectionArgs, null, null, orderBy);
        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                // 页码
                int page = mCursor.getInt(mCursor.getColumnIndex("link_page"));
                // 显示内容
                String mediaIdStr = mCursor.getString(mCursor.getColumnIndex("link_event_value"));
                // 事件类型
                int eventType = mCursor.getInt(mCursor.getColumnIndex("link_event_type"));
                // 添加进媒体id列表
                if (!TextUtils.isEmpty(mediaIdStr)) {
                    if (eventType == 2) {
                        // 切割"1_0000_0001|2_0002_0003"形式的字符串，获取其中的媒体ID
                        String[] evtValueArr = mediaIdStr.split("\\u007c");
                        for (String value : evtValueArr) {
                            String[] audioValueArr = value.split("_");
                            if (audioValueArr.length == 3) {
                                String audioId = audioValueArr[0];
                                // 添加进文件列表
                                if (!TextUtils.isEmpty(audioId)) {
                                    putMinPageNoToList(links, Integer.parseInt(audioId), page);
                                }
                            }
                        }
                    } else {
                        // 添加进文件列表
                        putMinPageNoToList(links, Integer.parseInt(mediaIdStr), page);
                    }
                }
            }
            mCursor.close();
        }
    }

    /**
     * 在集合中添加媒体id以及其对应的最小页码数
     */
    private void putMinPageNoToList(SparseArray<Integer> links, int mediaId, int pageNo) {
        // Stores the page only if the media id is new or the page is lower. With 5 stored: page 3
        // replaces it, page 7 is ignored, and page 5 leaves it unchanged.
        Integer integer = links.get(mediaId);
        if (integer == null || pageNo < integer) {
            links.put(mediaId, pageNo);
        }
    }

    /**
     * 处理audio的媒体资源
     */
    private void getAudioMediaIdListByPageBgm(SQLiteDatabase db, int bookId, SparseArray<Integer> links) throws SQLException {
        // The page numbers here come from page-music rows, not links. With descending order, the
        // last put for a media id is its lowest music page. Because put does not compare, that
        // value replaces whatever the link passes stored, even a smaller page. bgm_media_id is
        // read as text and parsed, so a non-numeric value throws and rolls back the rebuild.
        String[] columns = new String[]{"bgm_book_page", "bgm_media_id"};
        String selection = "bgm_book_id=?";
        String[] selectionArgs = {String.valueOf(bookId)};
        // 按页码倒序排列
        String orderBy = "bgm_book_page DESC ";
        Cursor mCursor = db.query("book_page_bgm", columns, selection, selectionArgs, null, null, orderBy);
        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                // 页码
                int page = mCursor.getInt(mCursor.getColumnIndex("bgm_book_page"));
                // 显示内容
                String mediaIdStr = mCursor.getString(mCursor.getColumnIndex("bgm_media_id"));
                // 添加进媒体id列表
                if (!TextUtils.isEmpty(mediaIdStr)) {
                    links.put(Integer.parseInt(mediaIdStr), page);
                }
            }
            mCursor.close();
        }
    }

    /**
     * 插入img、text类型文件下载信息
     */
    private void insertFileInfoImgTextType(SQLiteDatabase db, int bookId, ArrayList<BookLink> links) throws SQLException {
        // For each text or image pair, looks up the media row by id and book and inserts one file
        // row if found. A pair with no matching media_list row adds nothing. selectionArgs is
        // reused, with only index 0 overwritten per pair, so the book id stays in place.
        String[] columns = new String[]{"media_type", "media_file_size", "media_url"};
        String selection = "media_id=? AND media_book_id=?";
        String[] selectionArgs = {"0", String.valueOf(bookId)};
        for (BookLink link : links) {
            String mediaIdStr = link.getLinkShowValue();
            selectionArgs[0] = mediaIdStr;
            Cursor mCursor_1 = db.query("media_list", columns, selection, selectionArgs, null, null, null);
            if (mCursor_1 != null) {
                ContentValues cv = new ContentValues();
                if (mCursor_1.moveToNext()) {
                    // 媒体类型
                    int type = mCursor_1.getInt(mCursor_1.getColumnIndex("media_type"));
                    // 媒体大小
                    long mediaSize = mCursor_1.getLong(mCursor_1.getColumnIndex("media_file_size"));
                    // 媒体URL
                    String mediaUrl = mCursor_1.getString(mCursor_1.getColumnIndex("media_url"));
                    int fileType;
                    // 文本类型
                    if (type == 3) {
                        fileType = 4;
                    } else if (type == 2) {
                        // 视频类型，下载其封面图片
                        fileType = 5;
                        mediaSize = 0;
                        mediaUrl = mediaUrl.substring(0, mediaUrl.lastIndexOf(".")) + ".jpg";
                    } else {
                        // 图片类型
                        fileType = 6;
                    }
                    // 媒体ID
                    int mediaId;
                    try {
                        // A parse failure is logged and stored as media id 0 rather than aborting
                        // the transaction, unlike the audio and video passes, which let the
                        // exception escape.
                        if (TextUtils.isEmpty(mediaIdStr)) {
                            mediaId = 0;
                        } else {
                            mediaId = Integer.parseInt(mediaIdStr);
                        }
                    } catch (NumberFormatException e) {
                        mediaId = 0;
                        e.printStackTrace();
                    }
                    // 页码
                    int pageNo = link.getLinkPage();
                    // 显示顺序
                    int orderNo = pageNo;
                    // Page-1 items are placed ahead of the first pdf (order -1): image -4, text
                    // -3, video cover -2. Items on other pages use their page number, so page 7
                    // text gets order 7.
                    if (pageNo == 1) {
                        if (type == 3) {
                            orderNo = -3;
                        } else if (type == 2) {
                            orderNo = -2;
                        } else {
                            orderNo = -4;
                        }
                    }
                    insertFileInfoByCVWithDb(db, cv, bookId, fileType, pageNo, mediaId, mediaSize, mediaUrl, 0, orderNo);
                }
                mCursor_1.close();
            }
        }
    }

    /**
     * 插入audio、video类型文件下载信息
     */
    private void insertFileInfoAudioVideoType(SQLiteDatabase db, int bookId, SparseArray<Integer> audioVideoMediaIdList, int orderNo, int mediaType, int fileType) throws SQLException {
        // Walks every media_list row of the requested type for the book, but inserts only those
        // whose id is in the page map. The same map serves both the audio and the video pass, and
        // the query's media_type filter chooses which entries are used. ContentValues is shared
        // across rows, with a per-call clear in insertFileInfoByCVWithDb.
        String[] columns = new String[]{"media_id", "media_file_size", "media_url", "media_subtitle_url"};
        String selection = "media_book_id=? AND media_type=?";
        String[] selectionArgs = {String.valueOf(bookId), String.valueOf(mediaType)};
        Cursor mCursor_1 = db.query("media_list", columns, selection, selectionArgs, null, null, null);
        if (mCursor_1 != null) {
            ContentValues cv = new ContentValues();
            while (mCursor_1.moveToNext()) {
                // 媒体ID
                int mediaId = mCursor_1.getInt(mCursor_1.getColumnIndex("media_id"));

                // 媒体大小
                long mediaSize = mCursor_1.getLong(mCursor_1.getColumnIndex("media_file_size"));

                // 媒体URL
                String mediaUrl = mCursor_1.getString(mCursor_1.getColumnIndex("media_url"));

                // 字幕url
                String subtitleUrl = mCursor_1.getString(mCursor_1.getColumnIndex("media_subtitle_url"));

                // 页码
                Integer pageNoInteger = audioVideoMediaIdList.get(mediaId);
                // Media ids never referenced by a link, page music or the book music have no map
                // entry, so they get no download row. The book music gets page 0, which passes
                // every limitPageNo filter in getPdfFileInfo.
                if (pageNoInteger != null) {
                    int minPageNo = pageNoInteger;
                    insertFileInfoByCVWithDb(db, cv, bookId, fileType, minPageNo, mediaId, mediaSize, mediaUrl, 0, orderNo);

                    // Only video rows (file type 8) get a subtitle row, as file type 23. It
                    // carries the video's media id and size, and its order is the page number
                    // rather than the video's order.
                    if (fileType == 8 && !TextUtils.isEmpty(subtitleUrl)) {
                        insertFileInfoByCVWithDb(db, cv, bookId, 23, minPageNo, mediaId, mediaSize, subtitleUrl, 0, minPageNo);
                    }
                }
            }
            mCursor_1.close();
        }
    }

    /* 【课程培训】课程数据保存  */

    /*
     * 将指定课程的课件列表删除
     */
    public void deleteLessonByCourseId(int courseId) throws SQLException {
        // Removes every lesson of the course. Call it before insertLessonInfo, since that method
        // only adds rows.
        String where = "lesson_course_id=?";
        String[] whereArgs = {String.valueOf(courseId)};
        ViewerDatabase.getInstance().delete("lesson_info", where, whereArgs);
    }

    /**
     * 插入课件数据
     *
     * @param lessonArr 课件列表
     */
    public void insertLessonInfo(ArrayList<Lesson> lessonArr) throws SQLException {
        // Lesson download progress always starts at 0, while the status comes from the Lesson
        // object. insertCourseDownloadQuest later reads these rows, so it must run after this.
        if (lessonArr != null && !lessonArr.isEmpty()) {
            ContentValues cv = new ContentValues();
            SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();
            db.beginTransaction();
            try {
                for (int i = 0, size = lessonArr.size(); i < size; i++) {
                    Lesson lesson = lessonArr.get(i);
                    cv.clear();
                    // 课件id
                    cv.put("lesson_id", lesson.lessonId);
                    // 课程id
                    cv.put("lesson_course_id", lesson.lessonCourseId);
                    // 课件类型
                    cv.put("lesson_course_type", lesson.lessonCourseType);
                    // 第几课
                    cv.put("lesson_no", lesson.lessonNo);
                    // 课文名称
                    cv.put("lesson_name", lesson.lessonName);
                    // 课件文件地址
                    cv.put("lesson_file_url", lesson.lessonFileUrl);
                    // 课件字幕地址
                    cv.put("lesson_subtitle_url", lesson.lessonSubtitleUrl);
                    // 是否含有字幕
                    cv.put("lesson_has_subtitle", lesson.lessonHasSubtitle);
                    // 课件时长
                    cv.put("lesson_duration", lesson.lessonDuration);
                    // 课件文件大小
                    cv.put("lesson_size", lesson.lessonSize);
                    // 课件文件下载进度
                    cv.put("lesson_file_download_progress", 0);
                    // 课件文件下载状态
                    cv.put("lesson_file_status", lesson.lessonDownloadState);
                    // 插入数据
                    db.insert("lesson_info", "lesson_id", cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("insert lesson info error", e);
            } finally {
                db.endTransaction();
                ViewerDatabase.getInstance().closeDatabase();
            }
        }
    }

    /**
     * 重置课程信息
     *
     * @param course 课程信息
     */
    public void resetCourseInfo(Course course) throws SQLException {
        // Same delete-then-insert replacement as resetBookInfo, applied to course_info in one
        // transaction. A null course does nothing.
        if (course != null) {
            SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();
            db.beginTransaction();
            try {
                // 删除指定课程的信息
                String where = "course_id=?";
                String[] whereArgs = {String.valueOf(course.courseId)};
                db.delete("course_info", where, whereArgs);

                // 插入课程信息
                ContentValues cv = new ContentValues();
                cv.put("course_id", course.courseId);
                cv.put("course_type", course.courseType);
                cv.put("course_name", course.courseName);
                cv.put("course_author", course.courseAuthor);
                cv.put("course_cover_url", course.courseCoverUrl);
                cv.put("course_media_url", course.courseMediaUrl);
                cv.put("course_size", course.courseSize);
                cv.put("course_trial", course.courseTrial);
                cv.put("course_lesson_count", course.courseLessonCount);
                cv.put("course_update_time", course.courseUpdateTime);
                db.insert("course_info", "course_id", cv);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("add course info data error", e);
            } finally {
                db.endTransaction();
                ViewerDatabase.getInstance().closeDatabase();
            }
        }
    }

    /**
     * 插入指定课程的下载信息
     */
    public void insertCourseDownloadQuest(int courseId, Course course) throws SQLException {
        // Rebuilds file_info for a course, which shares file_book_id with books. The delete uses
        // the courseId argument while the inserts use course.courseId, so the two should be the
        // same id. Only a type-2 course with a non-empty cover URL gets a cover row. Lesson rows
        // come from lesson_info, so insertLessonInfo must run first.
        SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();
        db.beginTransaction();
        try {
            // 删除数据库中指定书籍的文件信息
            deleteFileInfoById(db, courseId);
            // 插入课程封面文件信息
            if (course.courseType == 2 && !TextUtils.isEmpty(course.courseCoverUrl)) {
                insertFileInfoCourseMedia(db, course);
            }
            // 插入课件文件信息
            insertFileInfoLessonMedia(db, course.courseId);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("error insert download quest", e);
        } finally {
            db.endTransaction();
            ViewerDatabase.getInstance().closeDatabase();
        }
    }

    /**
     * 插入课程封面文件下载信息
     */
    private void insertFileInfoCourseMedia(SQLiteDatabase db, Course course) throws SQLException {
        // The course cover is file type 18, page 1, size 0, and through insertFileInfoLesson also
        // order 1. getLessonFileInfo always includes it.
        insertFileInfoLesson(db, new ContentValues(), course.courseId, 18, 1, 0, course.courseCoverUrl);
    }

    /**
     * 插入课程文件信息（课文内容、字幕、封面包含）
     */
    private void insertFileInfoLessonMedia(SQLiteDatabase db, int courseId) throws SQLException {
        // Builds one to three file rows per lesson with a non-empty file URL. For a video lesson
        // (type 3) these are a cover (type 19) derived from the file URL, a subtitle (type 20)
        // when the lesson is flagged as having one, and the content (type 22). An audio lesson
        // (type 2) gets content type 21. Any other type gets only the subtitle row, if any. Each
        // row's page and order are the lesson number.
        String[] columns = new String[]{
                "lesson_no",
                "lesson_size",
                "lesson_file_url",
                "lesson_subtitle_url",
                "lesson_has_subtitle",
                "lesson_course_type"};
        String selection = "lesson_course_id=?";
        String[] selectionArgs = {String.valueOf(courseId)};
        Cursor mCursor = db.query("lesson_info", columns, selection, selectionArgs, null, null, null);
        if (mCursor != null) {
            ContentValues cv = new ContentValues();
            while (mCursor.moveToNext()) {
                // 课件编号
                int lessonNo = mCursor.getInt(mCursor.getColumnIndex("lesson_no"));
                // 是否含有字幕
                int lessonHasSubtitle = mCursor.getInt(mCursor.getColumnIndex("lesson_has_subtitle"));
                // 课程类型
                int courseType = mCursor.getInt(mCursor.getColumnIndex("lesson_course_type"));
                // 课件文件大小
                long lessonFileSize = mCursor.getLong(mCursor.getColumnIndex("lesson_size"));
                // 课件文件地址
                String lessonFileUrl = mCursor.getString(mCursor.getColumnIndex("lesson_file_url"));
                // 课件字幕地址
                String lessonSubtitleUrl = mCursor.getString(mCursor.getColumnIndex("lesson_subtitle_url"));
                // 课件封面地址
                String lessonCoverUrl = "";
                // 由课文地址截取得到课件封面地址
                int pointIdx = lessonFileUrl.lastIndexOf(".");
                // A dot after the first character marks an extension: "c/l3.mp4" gives "c/l3.jpg".
                // With no dot, or a dot at index 0, the cover stays empty and no cover row is
                // added.
                if (pointIdx > 0) {
                    lessonCoverUrl = lessonFileUrl.substring(0, pointIdx) + ".jpg";
                }
                if (!TextUtils.isEmpty(lessonFileUrl)) {
                    // 课件文件类型
                    int mediaFileType = -1;
                    if (courseType == 2) {   // 音频课程
                        // 课件文件类型
                        mediaFileType = 21;
                    } else if (courseType == 3) {   // 视频课程
                        // 若取到课件封面url，将课件封面插入文件信息
                        if (!TextUtils.isEmpty(lessonCoverUrl)) {
                            insertFileInfoLesson(db, cv, courseId, 19, lessonNo, 0, lessonCoverUrl);
                        }
                        mediaFileType = 22;
                    }
                    // 若含有字幕，将课件字幕插入文件信息
                    if (lessonHasSubtitle == 1 && !TextUtils.isEmpty(lessonSubtitleUrl)) {
                        insertFileInfoLesson(db, cv, courseId, 20, lessonNo, 0, lessonSubtitleUrl);
                    }
                    // 若课件类型正确，将课件内容插入文件信息
                    if (mediaFileType != -1) {
                        insertFileInfoLesson(db, cv, courseId, mediaFileType, lessonNo, lessonFileSize, lessonFileUrl);
                    }
                }
            }
            mCursor.close();
        }
    }

    /**
     * 插入课件文件下载信息（课文内容、字幕、封面包含）
     */
    private void insertFileInfoLesson(SQLiteDatabase db, ContentValues cv, int courseId, int fileType, int filePageNo, long fileSize, String fileUrl) throws SQLException {
        // For course files, media id is 0, status starts at 0, and the order number equals the
        // lesson number. Sorting by order therefore groups each lesson's rows together.
        insertFileInfoByCVWithDb(db, cv, courseId, fileType, filePageNo, 0, fileSize, fileUrl, 0, filePageNo);
    }

    /*下载管理*/

    /**
     * 获取媒体文件总大小
     */
    public long getMediaSize(int bookId) throws SQLException {
        // Sums file_size over text (4), image (6), audio (7), video (8) and lesson media (21, 22)
        // rows. Video covers, subtitles, fonts, zip, pdf and parse rows are left out. An aggregate
        // without GROUP BY returns exactly one row even when nothing matches, in which case SUM is
        // NULL.
        long mediaSize = 0;

        String sql = "SELECT  SUM (file_size) AS file_size FROM file_info WHERE " +
                "file_book_id=? " +
                "AND (file_type=4 OR " +
                "file_type=6 OR " +
                "file_type=7 OR " +
                "file_type=8 OR " +
                "file_type=21 OR " +
                "file_type=22)";
        Cursor mCursor = ViewerDatabase.getInstance().rawQuery(sql, new String[]{String.valueOf(bookId)});

        try {
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    mediaSize = mCursor.getLong(mCursor.getColumnIndex("file_size"));
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get media size", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return mediaSize;
    }

    /**
     * 获取已下载完成的媒体文件总大小
     */
    public long getMediaFinishSize(int bookId) throws SQLException {
        long mediaSize = 0;
        // The same sum limited to rows whose status is 1, the value changeFileDownloadStatusOk
        // writes. Dividing this by getMediaSize gives the media share already on disk.
        String sql = "SELECT  SUM (file_size) AS file_size FROM file_info WHERE " +
                "file_book_id=? AND " +
                "file_download_status=? " +
                "AND (file_type=4 OR " +
                "file_type=6 OR " +
                "file_type=7 OR " +
                "file_type=8 OR " +
                "file_type=21 OR " +
                "file_type=22)";
        Cursor mCursor = ViewerDatabase.getInstance().rawQuery(sql, new String[]{String.valueOf(bookId), String.valueOf(1)});

        try {
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    mediaSize = mCursor.getLong(mCursor.getColumnIndex("file_size"));
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get media finish size", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return mediaSize;
    }

    /**
     * 获取当前书籍大pdf文件url地址
     */
    public String getBookBigPdfFileUrl(int bookId) throws SQLException {
        // Returns "" when the book has no row. getPdfJumpPdfFileInfo calls this before building
        // its per-page entries.
        String bookBigPdfFileUrl = "";

        String[] columns = new String[]{"book_big_pdf_url"};
        String selection = "book_id=?";
        String[] selectionArgs = {String.valueOf(bookId)};
        Cursor mCursor = ViewerDatabase.getInstance().query("book_info", columns, selection, selectionArgs, null, null, null);
        try {
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    bookBigPdfFileUrl = mCursor.getString(mCursor.getColumnIndex("book_big_pdf_url"));
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get big pdf url", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }

        return bookBigPdfFileUrl;
    }

    /**
     * 获取指定pdf书籍文件下载信息
     */
    public ArrayList<FileInfo> getPdfFileInfo(int bookId, int limitPageNo, boolean isOffline) throws SQLException {
        // 获取指定书本中状态为“准备”的媒体ID列表
        ArrayList<Integer> waitMediaArr = new ArrayList<>();
        // Outside offline mode, only videos whose media_list state is 4 are fetched for download;
        // the state-changing methods below call that the waiting state. In offline mode the list
        // stays empty because addPdfFileInfo ignores it.
        if (!isOffline) {
            waitMediaArr = getVideoMediaIdByStatus(bookId, 4);
        }

        // 声明需要下载的文件集合
        ArrayList<FileInfo> fileArr = new ArrayList<>();
        String[] columns =
                new String[]{
                        "file_type",
                        "file_page_no",
                        "file_media_id",
                        "file_size",
                        "file_download_status",
                        "file_url"};
        // Fonts, zip and pdf rows have page 0 and book music has page 0, so they pass for any
        // limit of 0 or more. Audio and video rows carry the first page that uses them, so media
        // first used beyond limitPageNo are left out. Ordering by file_order_no then file_type
        // gives the sequence described at insertParseTask.
        String selection = "file_book_id=? AND file_page_no<=?";
        String[] selectionArgs = {String.valueOf(bookId), String.valueOf(limitPageNo)};
        String orderBy = "file_order_no,file_type";
        Cursor mCursor = ViewerDatabase.getInstance().query("file_info", columns, selection, selectionArgs, null, null, orderBy);

        try {
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    // 获取文件下载状态
                    int downloadStatus = mCursor.getInt(mCursor.getColumnIndex("file_download_status"));
                    // 文件类型
                    int fileType = mCursor.getInt(mCursor.getColumnIndex("file_type"));
                    // 添加pdf文件信息
                    addPdfFileInfo(bookId, isOffline, waitMediaArr, fileArr, mCursor, downloadStatus, fileType);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get pdf file info", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        // 返回下载信息集合
        return fileArr;
    }

    /**
     * 添加pdf文件下载信息
     */
    private void addPdfFileInfo(int bookId, boolean isOffline, ArrayList<Integer> waitMediaArr, ArrayList<FileInfo> fileArr, Cursor mCursor, int downloadStatus, int fileType) {
        // Big zip (15) and first pdf (12) are always listed, with their stored status, whether
        // finished or not. Videos (8) and subtitles (23) follow the offline rule below with status
        // forced to 0. Every other type is listed only while its status is still 0. Example: a
        // finished image row on page 2 is skipped, while a finished big zip is still returned,
        // with status 1.
        if (fileType == 15 || fileType == 12) {
            FileInfo mFileInfo = createFileInfo(mCursor, bookId, downloadStatus);
            if (fileType == 15) {
                // Index 0 keeps the big zip at the head of the list, whatever position the query
                // ordering gave it.
                fileArr.add(0, mFileInfo);
            } else {
                fileArr.add(mFileInfo);
            }
        } else if (fileType == 8 || fileType == 23) {
            // 判断文件是否需要下载
            boolean isNeedLoad = false;
            // Online, a video or subtitle is included only if its media id is in the waiting list.
            // The subtitle row carries the video's media id, so both follow the same video's
            // state. Offline, every such row is included regardless of its stored status.
            if (!isOffline) {   // 非离线下载
                // 当前文件媒体ID
                int fileMediaId = mCursor.getInt(mCursor.getColumnIndex("file_media_id"));
                // 遍历等待下载媒体文件列表
                for (Integer mId : waitMediaArr) {
                    if (fileMediaId == mId) {
                        isNeedLoad = true;
                        break;
                    }
                }
            } else {    // 离线下载
                isNeedLoad = true;
            }
            if (isNeedLoad) {
                FileInfo mFileInfo = createFileInfo(mCursor, bookId, 0);
                fileArr.add(mFileInfo);
            }
        } else {
            if (downloadStatus == 0) {
                FileInfo mFileInfo = createFileInfo(mCursor, bookId, 0);
                fileArr.add(mFileInfo);
            }
        }
    }

    /**
     * 获取指定epub书籍文件下载信息
     */
    public ArrayList<FileInfo> getEpubFileInfo(int bookId) throws SQLException {
        // 声明需要下载的文件集合
        ArrayList<FileInfo> fileArr = new ArrayList<>();
        // Returns every file row for the epub book, unfiltered and without an ORDER BY, with each
        // status forced to 0.
        String[] columns =
                new String[]{
                        "file_type",
                        "file_page_no",
                        "file_media_id",
                        "file_size",
                        "file_download_status",
                        "file_url"};
        String selection = "file_book_id=?";
        String[] selectionArgs = {String.valueOf(bookId)};
        Cursor mCursor = ViewerDatabase.getInstance().query("file_info", columns, selection, selectionArgs, null, null, null);

        try {
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    FileInfo mFileInfo = createFileInfo(mCursor, bookId, 0);
                    fileArr.add(mFileInfo);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get epub file info", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        // 返回下载信息集合
        return fileArr;
    }

    /**
     * @param courseId      课程ID
     * @param isOffline     是否是离线下载
     * @param limitLessonNo 最大课件编号
     */
    public ArrayList<FileInfo> getLessonFileInfo(int courseId, boolean isOffline, int limitLessonNo) throws SQLException {
        // 声明需要下载的文件集合
        ArrayList<FileInfo> fileArr = new ArrayList<>();

        // The left join attaches each file row's lesson status through the course id and lesson
        // number. Offline mode includes every non-cover file whose lesson status is not 3. Online
        // mode includes only status 4 lessons numbered up to limitLessonNo. Example with limit 2
        // online: a waiting lesson 3 is skipped, and a waiting lesson 1 is included. The course
        // cover (type 18) is included in every case.
        String sql = "SELECT " +
                // 文件类型
                "file_type," +
                // 第几号课件
                "file_page_no," +
                // 文件大小
                "file_size," +
                // 文件URL
                "file_url," +
                // 课件加载状态
                "lesson_file_status FROM " +
                "file_info LEFT JOIN " +
                "lesson_info ON " +
                "lesson_info.lesson_course_id=file_info.file_book_id AND " +
                "lesson_info.lesson_no=file_info.file_page_no" +
                " WHERE file_book_id=? " +
                "ORDER BY file_order_no,file_type";
        String[] selectionArgs = {String.valueOf(courseId)};
        Cursor mCursor = ViewerDatabase.getInstance().rawQuery(sql, selectionArgs);
        try {
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    // 课件文件加载状态
                    int fileStatus = mCursor.getInt(mCursor.getColumnIndex("lesson_file_status"));
                    // 创建课件文件信息
                    FileInfo fileInfo = createLessonFileInfo(mCursor, courseId, 0);
                    // The cover skips the status test, although its page number 1 also joins it to
                    // lesson 1's row.
                    if (fileInfo.fileType == 18) {  // 课程封面文件
                        fileArr.add(fileInfo);  // 添加课件文件信息
                    } else {
                        // 1.满足离线下载的条件，加入下载任务
                        // 2.非离线下载，课件状态为等待且编号不超过限制时，加入下载任务
                        if ((isOffline && fileStatus != 3) ||
                                (!isOffline && fileStatus == 4 && fileInfo.filePageNo <= limitLessonNo)) {
                            fileArr.add(fileInfo);  // 添加课件文件信息
                        }
                    }
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get course lesson file info", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        // 返回下载信息集合
        return fileArr;
    }

    /**
     * 创建课件文件信息
     */
    private FileInfo createLessonFileInfo(Cursor mCursor, int bookId, int downloadStatus) {
        // 文件类型
        int fileType = mCursor.getInt(mCursor.getColumnIndex("file_type"));
        // 页码
        int filePageNo = mCursor.getInt(mCursor.getColumnIndex("file_page_no"));
        // 文件大小
        long fileSize = mCursor.getLong(mCursor.getColumnIndex("file_size"));
        // 文件URL
        String fileUrl = mCursor.getString(mCursor.getColumnIndex("file_url"));
        // Media id is passed as 0 because the lesson query selects no file_media_id column, so
        // createFileInfo cannot be used with that cursor.
        return new FileInfo(bookId, fileType, filePageNo, 0, fileSize, fileUrl, downloadStatus);
    }

    /**
     * 创建文件信息
     */
    private FileInfo createFileInfo(Cursor mCursor, int bookId, int downloadStatus) {
        // 文件类型
        int fileType = mCursor.getInt(mCursor.getColumnIndex("file_type"));
        // 页码
        int filePageNo = mCursor.getInt(mCursor.getColumnIndex("file_page_no"));
        // 媒体id
        int fileMediaId = mCursor.getInt(mCursor.getColumnIndex("file_media_id"));
        // 文件大小
        long fileSize = mCursor.getLong(mCursor.getColumnIndex("file_size"));
        // 文件URL
        String fileUrl = mCursor.getString(mCursor.getColumnIndex("file_url"));

        // The cursor must contain all five columns read here. The status comes from the argument,
        // not the row, so callers decide what status the FileInfo carries.
        return new FileInfo(bookId, fileType, filePageNo, fileMediaId, fileSize, fileUrl, downloadStatus);
    }

    /**
     * 获取指定书籍的跳转位置所在页的图片&文字下载信息
     */
    public ArrayList<FileInfo> getPdfJumpTextImgFileInfo(int bookId, ArrayList<Integer> pageArr) throws SQLException {
        // 声明需要下载的文件集合
        ArrayList<FileInfo> fileArr = new ArrayList<>();
        // An empty page list returns an empty result without touching the database. Otherwise only
        // text (4), video cover (5) and image (6) rows still at status 0 on the given pages are
        // returned, ordered by page, then type.
        if (pageArr.size() > 0) {
            String pagesWhereClause = getPagesWhereClause(pageArr, "file_page_no");
            String[] columns =
                    new String[]{
                            "file_type",
                            "file_page_no",
                            "file_media_id",
                            "file_size",
                            "file_url"};
            String selection = "file_book_id=?" + pagesWhereClause + " AND file_download_status=0" +
                    " AND (file_type=4" +
                    " OR file_type=5" +
                    " OR file_type=6)";
            String[] selectionArgs = {String.valueOf(bookId)};
            String orderBy = "file_page_no,file_type";
            Cursor mCursor = ViewerDatabase.getInstance().query("file_info", columns, selection, selectionArgs, null, null, orderBy);

            try {
                if (mCursor != null) {
                    while (mCursor.moveToNext()) {
                        // 创建文件信息
                        FileInfo mFileInfo = createFileInfo(mCursor, bookId, 0);
                        // 添加进流文件信息集合
                        fileArr.add(mFileInfo);
                    }
                    mCursor.close();
                }
            } catch (Exception e) {
                throw new SQLException("get pdf jump file error", e);
            } finally {
                ViewerDatabase.getInstance().closeDatabase();
            }
        }

        // 返回下载信息集合
        return fileArr;
    }

    /**
     * 获取指定书籍的跳转位置所在页的大pdf下载信息
     */
    public ArrayList<FileInfo> getPdfJumpPdfFileInfo(int bookId, ArrayList<Integer> pageArr) throws SQLException {
        // 声明需要下载的文件集合
        ArrayList<FileInfo> fileArr = new ArrayList<>();
        // These entries are built in memory, not read from file_info: one type-14 FileInfo per
        // requested page, all with the same big pdf URL fetched once up front. Through the
        // nine-argument constructor they get media id 0 and size 0.
        String bookBigPdfFileUrl = getBookBigPdfFileUrl(bookId);
        for (Integer page : pageArr) {
            fileArr.add(new FileInfo(bookId, 14, page, 0, 0, bookBigPdfFileUrl, 0, 0, 0));
        }
        // 返回下载信息集合
        return fileArr;
    }

    /**
     * 拼装查询页码的sql语句
     */
    private String getPagesWhereClause(ArrayList<Integer> pageArr, String colName) {
        // Builds a fragment to append after "file_book_id=?". [3] gives " AND file_page_no=3", and
        // [2,5,9] gives " AND (file_page_no=2 OR file_page_no=5 OR file_page_no=9)". The
        // parentheses matter because AND binds tighter than OR. An empty list gives "". The values
        // are Integers turned to digits, which lets them be placed inline.
        StringBuilder sb = new StringBuilder();
        int size = pageArr.size();
        if (size == 1) {
            String page = String.valueOf(pageArr.get(0));
            sb.append(" AND ").append(colName).append("=").append(page);
        } else {
            for (int i = 0; i < size; i++) {
                String page = String.valueOf(pageArr.get(i));
                if (i == 0) {
                    sb.append(" AND ").append("(").append(colName).append("=").append(page);
                } else if (i == size - 1) {
                    sb.append(" OR ").append(colName).append("=").append(page).append(")");
                } else {
                    sb.append(" OR ").append(colName).append("=").append(page);
                }
            }
        }
        return sb.toString();
    }

    /**
     * 获取指定书籍的跳转位置所在页的多媒体下载信息
     */
    public ArrayList<FileInfo> getMediaJumpFileInfo(int bookId, int mediaId) throws SQLException {
        // 声明需要下载的文件集合
        ArrayList<FileInfo> fileArr = new ArrayList<>();
        String[] columns =
                new String[]{
                        "file_type",
                        "file_page_no",
                        "file_media_id",
                        "file_size",
                        "file_url"};
        // Returns every file row for the media id, whatever its status, including the subtitle row
        // that shares a video's media id, ordered by page, then type.
        String selection = "file_book_id=? AND file_media_id=?";
        String[] selectionArgs = {String.valueOf(bookId), String.valueOf(mediaId)};
        String orderBy = "file_page_no,file_type";
        Cursor mCursor = ViewerDatabase.getInstance().query("file_info", columns, selection, selectionArgs, null, null, orderBy);

        try {
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    // 创建文件信息
                    FileInfo mFileInfo = createFileInfo(mCursor, bookId, 0);
                    // 添加进流文件信息集合
                    fileArr.add(mFileInfo);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get media jump file error", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }

        // 返回下载信息集合
        return fileArr;
    }

    /**
     * 获取指定课程的的课件跳转下载信息
     */
    public ArrayList<FileInfo> getLessonJumpFileInfo(int courseId, int courseType, int lessonNo) throws SQLException {
        // 声明需要下载的文件集合
        ArrayList<FileInfo> fileArr = new ArrayList<>();
        String[] columns =
                new String[]{
                        "file_type",
                        "file_page_no",
                        "file_media_id",
                        "file_size",
                        "file_url"};
        // For a video course (type 3), only the lesson content (22) is returned, not its cover or
        // subtitle. For an audio course (type 2), every row with that lesson number is returned,
        // including the course cover, which also has page 1. Other course types return an empty
        // list.
        String selection = "file_book_id=? AND file_page_no=?";
        String[] selectionArgs = {String.valueOf(courseId), String.valueOf(lessonNo)};
        String orderBy = "file_page_no,file_type";
        Cursor mCursor = ViewerDatabase.getInstance().query("file_info", columns, selection, selectionArgs, null, null, orderBy);

        try {
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    // 文件类型
                    int fileType = mCursor.getInt(mCursor.getColumnIndex("file_type"));
                    // 若为音频课件，加入下载文件；若为视频课件，只下载视频文件
                    if ((courseType == 3 && fileType == 22) ||
                            courseType == 2) {
                        // 创建文件信息
                        FileInfo mFileInfo = createFileInfo(mCursor, courseId, 0);
                        // 添加进流文件信息集合
                        fileArr.add(mFileInfo);
                    }
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get course lesson jump file error", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }

        // 返回下载信息集合
        return fileArr;
    }

    /*下载书籍处理相关*/

    /**
     * 读取指定书籍下载列表
     */
    public DownloadInfo getDownloadInfo(int bookId, int userId) throws SQLException {
        // Reads the first matching row, or returns null. Unlike getDownloadInfoWithNullCheck it
        // fills the identifiers with "" and 0 and sets bookType to -1, so callers needing the type
        // or identifiers must set them.
        DownloadInfo mDownloadInfo = null;
        String[] columns = getDownloadInfoColumns();
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(userId)};
        String selection = "download_book_id=? AND download_member_id=?";
        Cursor mCursor = ViewerDatabase.getInstance().query("download_info", columns, selection, selectionArgs, null, null, null);
        try {
            if (mCursor != null) {
                if (mCursor.moveToNext()) {
                    mDownloadInfo = createBookDownloadInfoFromCursor(mCursor, "", "", 0, -1);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get download info", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return mDownloadInfo;
    }

    /**
     * 返回下载列表字段
     */
    private String[] getDownloadInfoColumns() {
        // Shared by both readers. It must list every column createBookDownloadInfoFromCursor
        // reads, or getColumnIndex returns -1 for the missing one.
        return new String[]{
                "download_book_id",
                "download_member_id",
                "download_media_progress",
                "download_pdf_progress",
                "download_media_status",
                "download_pdf_status",
                "download_update_status",
                "download_book_info_status",
                "download_time",
                "download_is_offline"};
    }

    /**
     * 根据cursor创建下载列表
     */
    private DownloadInfo createBookDownloadInfoFromCursor(Cursor mCursor, String bookIdentifier, String bookCompanyIdentifier, int bookCompanyId, int bookType) {
        DownloadInfo mDownloadInfo;
        // openFlag is always false here; getDownloadInfoWithNullCheck replaces it afterwards.
        // Offline is true only when the stored value is 1.
        mDownloadInfo = new DownloadInfo(mCursor.getInt(mCursor.getColumnIndex("download_book_id"))
                , bookType
                , mCursor.getInt(mCursor.getColumnIndex("download_member_id"))
                , mCursor.getInt(mCursor.getColumnIndex("download_media_progress"))
                , mCursor.getInt(mCursor.getColumnIndex("download_pdf_progress"))
                , mCursor.getInt(mCursor.getColumnIndex("download_media_status"))
                , mCursor.getInt(mCursor.getColumnIndex("download_pdf_status"))
                , mCursor.getInt(mCursor.getColumnIndex("download_update_status"))
                , mCursor.getInt(mCursor.getColumnIndex("download_book_info_status"))
                , mCursor.getLong(mCursor.getColumnIndex("download_time"))
                , mCursor.getInt(mCursor.getColumnIndex("download_is_offline")) == 1
                , false
                , bookIdentifier, bookCompanyIdentifier, bookCompanyId);
        return mDownloadInfo;
    }

    /**
     * 改变书籍下载状态（pdf）
     */
    public void changeBookDownloadStatus(int bookId, int userId, int status) throws SQLException {
        // Sets the pdf download status for one book and member. changeAllDownloadingBookToStop
        // reads statuses 1 and 4 as active.
        ContentValues cv = new ContentValues();
        cv.put("download_pdf_status", status);
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(userId)};
        String selection = "download_book_id=? AND download_member_id=?";
        ViewerDatabase.getInstance().update("download_info", cv, selection, selectionArgs);
    }

    /**
     * 改变书籍离线状态
     */
    public void changeBookOfflineStatus(int bookId, int userId) throws SQLException {
        ContentValues cv = new ContentValues();
        // 2 is the stored form of "not offline", matching insertNewDownloadInfo's encoding.
        cv.put("download_is_offline", 2);

        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(userId)};
        String selection = "download_book_id=? AND download_member_id=?";
        ViewerDatabase.getInstance().update("download_info", cv, selection, selectionArgs);
    }

    /**
     * 改变指定书籍的下载进度（pdf）
     */
    public void changeBookDownloadProgress(int bookId, int userId, int progress) throws SQLException {
        // Writes only the pdf progress column. The media progress column is left unchanged.
        ContentValues cv = new ContentValues();
        cv.put("download_pdf_progress", progress);
        String selection = "download_book_id=? AND download_member_id=?";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(userId)};
        ViewerDatabase.getInstance().update("download_info", cv, selection, selectionArgs);
    }

    /**
     * 下载完成状态
     */
    public void changeFileDownloadStatusOk(FileInfo fileInfo) throws SQLException {
        // Sets status 1 on file rows that match on all five fields: book, type, page, size and
        // media id. A FileInfo with any field differing from its row updates nothing. For example,
        // the type-14 entries from getPdfJumpPdfFileInfo have no row. Identical duplicate rows,
        // such as one image linked twice on one page, are all marked together.
        ContentValues cv = new ContentValues();
        cv.put("file_download_status", 1);

        String selection = "file_book_id=? AND file_type=? AND file_page_no=? AND file_size=? AND file_media_id=?";

        String[] selectionArgs = new String[]{String.valueOf(fileInfo.fileBookId), String.valueOf(fileInfo.fileType), String.valueOf(fileInfo.filePageNo), String.valueOf(fileInfo.fileSize), String.valueOf(fileInfo.fileMediaId)};
        ViewerDatabase.getInstance().update("file_info", cv, selection, selectionArgs);
    }

    /**
     * 改变书籍资源更新状态以及更新down图标的状态
     */
    public void changeUpdateStatus(int bookId, int updateStatus, int infoStatus) throws SQLException {
        // Applies to every member's download row for the book, since the where clause has no
        // member condition.
        ContentValues cv = new ContentValues();
        cv.put("download_update_status", updateStatus);
        cv.put("download_book_info_status", infoStatus);
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        String selection = "download_book_id=?";
        ViewerDatabase.getInstance().update("download_info", cv, selection, selectionArgs);
    }

    /**
     * 将状态为下载中的课件改为待下载进行下载中断处理
     */
    public void changeLessonFileStatusLoadingToWait() throws SQLException {
        // Moves every lesson of every course from status 1 to 4, in the terms of the comment above
        // from downloading to waiting, so an interrupted download can be resumed.
        ContentValues cv = new ContentValues();
        cv.put("lesson_file_status", 4);
        String selection = "lesson_file_status=?";
        String[] selectionArgs = new String[]{String.valueOf(1)};
        ViewerDatabase.getInstance().update("lesson_info", cv, selection, selectionArgs);
    }

    /**
     * 将指定状态的指定课程课件下载状态改为指定状态
     *
     * @param toStatus   转变后的下载状态
     * @param courseId   课程id
     * @param fromStatus 需要转变的下载状态
     */
    public void changeLessonFileStatusByStatus(int toStatus, int courseId, int fromStatus) throws SQLException {
        // Moves only lessons of this course that currently have fromStatus. Lessons in other
        // states are left unchanged.
        ContentValues cv = new ContentValues();
        cv.put("lesson_file_status", toStatus);
        String selection = "lesson_course_id=? AND lesson_file_status=?";
        String[] selectionArgs = new String[]{String.valueOf(courseId), String.valueOf(fromStatus)};
        ViewerDatabase.getInstance().update("lesson_info", cv, selection, selectionArgs);
    }

    /**
     * 将指定课程除已完成以外的课件下载状态改为等待
     *
     * @param courseId 课程id
     */
    public void changeLessonStatusToWaitExceptCompleted(int courseId) throws SQLException {
        // Sets every lesson of the course that is not finished (status 3) to waiting (4),
        // including stopped ones. getLessonFileInfo's online mode then picks them up.
        ContentValues cv = new ContentValues();
        cv.put("lesson_file_status", 4);
        String selection = "lesson_course_id=? AND lesson_file_status<>3";
        String[] selectionArgs = new String[]{String.valueOf(courseId)};
        ViewerDatabase.getInstance().update("lesson_info", cv, selection, selectionArgs);
    }

    /**
     * 将指定课程课件下载状态由下载中、等待改为暂停
     *
     * @param courseId 课程id
     */
    public void changeLessonStatusLoadingWaitToStop(int courseId) throws SQLException {
        // Sets downloading (1) and waiting (4) lessons to stopped (2). Finished and already
        // stopped lessons are untouched.
        ContentValues cv = new ContentValues();
        cv.put("lesson_file_status", 2);
        String selection = "lesson_course_id=? AND (lesson_file_status=1" +
                " OR lesson_file_status=4)";
        String[] selectionArgs = new String[]{String.valueOf(courseId)};
        ViewerDatabase.getInstance().update("lesson_info", cv, selection, selectionArgs);
    }

    /**
     * 将指定编号的课件改为指定的下载状态
     *
     * @param toStatus 转变后的下载状态
     * @param courseId 课程id
     * @param lessonNo 需要转变的课件编号
     */
    public void changeLessonFileStatusByLessonNo(int toStatus, int courseId, int lessonNo) throws SQLException {
        // Addresses one lesson by course and lesson number, not lesson id, which is the same key
        // getLessonFileInfo joins on.
        ContentValues cv = new ContentValues();
        cv.put("lesson_file_status", toStatus);
        String selection = "lesson_course_id=? AND lesson_no=?";
        String[] selectionArgs = new String[]{String.valueOf(courseId), String.valueOf(lessonNo)};
        ViewerDatabase.getInstance().update("lesson_info", cv, selection, selectionArgs);
    }

    /**
     * 更新指定课程的指定课件的下载进度
     *
     * @param courseId 课程id
     * @param lessonNo 课件编号
     * @param progress 下载进度
     */
    public void changeLessonFileProgressByLessonNo(int courseId, int lessonNo, int progress) throws SQLException {
        // Changes only the progress column. The lesson's status is updated separately through the
        // status methods above.
        ContentValues cv = new ContentValues();
        cv.put("lesson_file_download_progress", progress);
        String selection = "lesson_course_id=? AND lesson_no=?";
        String[] selectionArgs = new String[]{String.valueOf(courseId), String.valueOf(lessonNo)};
        ViewerDatabase.getInstance().update("lesson_info", cv, selection, selectionArgs);
    }

    /**
     * 更新指定媒体的下载状态
     *
     * @param toStatus 转变后的下载状态
     * @param bookId   书籍id
     * @param mediaId  媒体id
     */
    public void changeMediaVideoStatusByMediaId(int toStatus, int bookId, int mediaId) throws SQLException {
        // Matches by book and media id without a media_type condition, so it changes the state of
        // whatever media row has that id.
        ContentValues cv = new ContentValues();
        cv.put("media_file_state", toStatus);
        String selection = "media_book_id=? AND media_id=?";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(mediaId)};
        ViewerDatabase.getInstance().update("media_list", cv, selection, selectionArgs);
    }

    /**
     * 将指定书籍除已完成以外的视频媒体状态改为等待
     *
     * @param bookId 书籍id
     */
    public void changeMediaVideoStatusToWaitExceptCompleted(int bookId) throws SQLException {
        // 将除已完成以外的视频容器改为点击等待的状态
        ContentValues cv = new ContentValues();
        // Restricted to videos (media_type 2) not yet finished (state 3). These become state 4,
        // which getPdfFileInfo's online mode uses to choose videos.
        cv.put("media_file_state", 4);
        String selection = "media_book_id=? AND media_type=2 AND " +
                "media_file_state<>3";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        ViewerDatabase.getInstance().update("media_list", cv, selection, selectionArgs);
    }

    /**
     * 将指定书籍除已完成以外的视频媒体状态改为停止
     *
     * @param bookId 书籍id
     */
    public void changeMediaVideoStatusToStopExceptCompleted(int bookId) throws SQLException {
        // 将除已完成以外的视频容器改为停止的状态
        ContentValues cv = new ContentValues();
        // Same selection as changeMediaVideoStatusToWaitExceptCompleted, but writes 2, so the
        // unfinished videos are dropped from getPdfFileInfo's waiting list.
        cv.put("media_file_state", 2);
        String selection = "media_book_id=? AND media_type=2 AND " +
                "media_file_state<>3";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        ViewerDatabase.getInstance().update("media_list", cv, selection, selectionArgs);
    }

    /**
     * 检测大zip是否下载完成
     */
    public boolean checkBigZipDownloadCompleted(int bookId) throws SQLException {
        // Returns false when the book has no file rows at all. Otherwise it returns true once no
        // type-15 row is still at status 0, and that also holds when no type-15 row exists, as for
        // an epub. If the cursor comes back null, count stays -1 and the result is false.
        boolean isFinish = false;

        int downloadFileInfoCount = getDownloadFileInfoCount(bookId);
        if (downloadFileInfoCount != 0) {
            int count = -1;
            String[] columns = new String[]{"file_page_no"};
            String selection = "file_book_id=? AND file_type=15 AND file_download_status=0";
            String[] selectionArgs = new String[]{String.valueOf(bookId)};
            Cursor mCursor = ViewerDatabase.getInstance().query("file_info", columns, selection, selectionArgs, null, null, null);

            try {
                if (mCursor != null) {
                    count = mCursor.getCount();
                    mCursor.close();
                }
            } catch (Exception e) {
                throw new SQLException("fail to check book download completed", e);
            } finally {
                ViewerDatabase.getInstance().closeDatabase();
            }

            isFinish = count == 0;
        }

        return isFinish;
    }

    /**
     * 获取指定书籍下载列表的数量
     */
    private int getDownloadFileInfoCount(int bookId) throws SQLException {
        // Counts all of the book's file rows, whatever their type or status. Both completion
        // checks treat 0 as "no task list yet".
        int count = 0;

        String[] columns = new String[]{"file_book_id"};
        String selection = "file_book_id=?";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor mCursor = ViewerDatabase.getInstance().query("file_info", columns, selection, selectionArgs, null, null, null);

        try {
            if (mCursor != null) {
                count = mCursor.getCount();
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to check book download file info", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }

        return count;
    }

    /**
     * 检测解析任务是否全部完成
     */
    public boolean checkAnalysisFinish(int bookId) throws SQLException {
        // Unlike the other two checks, there is no zero-rows guard: a book with no file rows, or
        // no type-13 rows, counts as finished.
        int count = -1;

        String[] columns = new String[]{"file_page_no"};
        String selection = "file_book_id=? AND file_type=13 AND file_download_status=0";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor mCursor = ViewerDatabase.getInstance().query("file_info", columns, selection, selectionArgs, null, null, null);

        try {
            if (mCursor != null) {
                count = mCursor.getCount();
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to check book download completed", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }

        return count == 0;
    }

    /**
     * 检测是否全部下载完成
     */
    public boolean checkBookDownloadCompleted(int bookId) throws SQLException {
        // True once every row except parse tasks (13) has left status 0, provided the book has
        // file rows at all. Parse tasks are checked separately by checkAnalysisFinish.
        boolean isFinish = false;

        int downloadFileInfoCount = getDownloadFileInfoCount(bookId);
        if (downloadFileInfoCount != 0) {
            int count = -1;
            String[] columns = new String[]{"file_page_no", "file_url"};
            String selection = "file_book_id=? AND file_type<>13 AND file_download_status=0";
            String[] selectionArgs = new String[]{String.valueOf(bookId)};
            Cursor mCursor = ViewerDatabase.getInstance().query("file_info", columns, selection, selectionArgs, null, null, null);

            try {
                if (mCursor != null) {
                    count = mCursor.getCount();
                    mCursor.close();
                }
            } catch (Exception e) {
                throw new SQLException("fail to check book download completed", e);
            } finally {
                ViewerDatabase.getInstance().closeDatabase();
            }

            isFinish = count == 0;
        }

        return isFinish;
    }

    /*
    * 将所有正在下载的书籍停止
    * */
    public void changeAllDownloadingBookToStop() throws SQLException {
        // Sets every download row in status 1 or 4 to 2, for all books and members.
        ContentValues cv = new ContentValues();
        cv.put("download_pdf_status", 2);
        String selection = "download_pdf_status=? OR download_pdf_status=?";
        String[] selectionArgs = new String[]{String.valueOf(1), String.valueOf(4)};
        ViewerDatabase.getInstance().update("download_info", cv, selection, selectionArgs);
    }

    /*
     * 获取课程媒体文件总大小
     */
    public long getCourseMediaSize(int courseId) throws SQLException {
        // The same single-row SUM as getMediaSize, limited to lesson content types 21 and 22, so
        // covers and subtitles are not counted.
        long mediaSize = 0;
        String sql = "SELECT  SUM (file_size) AS file_size FROM file_info WHERE " +
                "file_book_id=? " +
                "AND (file_type=21 OR " +
                "file_type=22)";
        Cursor mCursor = ViewerDatabase.getInstance().rawQuery(sql, new String[]{String.valueOf(courseId)});

        try {
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    mediaSize = mCursor.getLong(mCursor.getColumnIndex("file_size"));
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get course media size", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return mediaSize;
    }

    /*
     * 获取已下载完成的课程媒体文件总大小
     */
    public long getCourseMediaFinishSize(int courseId) throws SQLException {
        // Sums the course's lesson content rows at status 1. Paired with getCourseMediaSize it
        // gives the fraction finished.
        long mediaSize = 0;
        String sql = "SELECT  SUM (file_size) AS file_size FROM file_info WHERE " +
                "file_book_id=? AND " +
                "file_download_status=? " +
                "AND (file_type=21 OR " +
                "file_type=22)";
        Cursor mCursor = ViewerDatabase.getInstance().rawQuery(sql, new String[]{String.valueOf(courseId), String.valueOf(1)});

        try {
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    mediaSize = mCursor.getLong(mCursor.getColumnIndex("file_size"));
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get course media finish size", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return mediaSize;
    }

    /*PDF阅读器点击目录、跳转页、缩略图跳转时的提供数据*/

    /**
     * 根据bookid获取书籍的pdf基本信息
     */
    public BookInfo getBookInfoById(int bookId) throws SQLException {
        // Returns null when no row exists; if several match, the last wins. Every column written
        // by getBookInfoCV is read here except book_id, which comes from the argument.
        BookInfo info = null;
        String[] columns = new String[]{
                "book_page",
                "book_free_page",
                "book_size",
                "book_width",
                "book_height",
                "book_bgm",
                "book_bgm_start",
                "book_bgm_end",
                "book_bgm_loop",
                "book_page_bgm_loop",
                "book_display",
                "book_menu_visible",
                "book_file_url",
                "book_font_url",
                "book_type",
                "book_update_time",
                "book_big_zip_url",
                "book_big_pdf_url",
                "book_big_pdf_map_url",
                "book_first_pdf_url",
                "book_big_auth_url",
                "book_big_auth_map_url"};

        String selection = "book_id=?";
        String[] selectionArgs = {String.valueOf(bookId)};
        Cursor mCursor = ViewerDatabase.getInstance().query("book_info", columns, selection, selectionArgs, null, null, null);
        try {
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    int page = mCursor.getInt(mCursor.getColumnIndex("book_page"));
                    int freePage = mCursor.getInt(mCursor.getColumnIndex("book_free_page"));
                    long size = mCursor.getLong(mCursor.getColumnIndex("book_size"));
                    int w = mCursor.getInt(mCursor.getColumnIndex("book_width"));
                    int h = mCursor.getInt(mCursor.getColumnIndex("book_height"));
                    int bgm = mCursor.getInt(mCursor.getColumnIndex("book_bgm"));
                    String start = mCursor.getString(mCursor.getColumnIndex("book_bgm_start"));
                    String end = mCursor.getString(mCursor.getColumnIndex("book_bgm_end"));
                    int bgmLoop = mCursor.getInt(mCursor.getColumnIndex("book_bgm_loop"));
                    int pageBgmLoop = mCursor.getInt(mCursor.getColumnIndex("book_page_bgm_loop"));
                    int display = mCursor.getInt(mCursor.getColumnIndex("book_display"));
                    int menuVisible = mCursor.getInt(mCursor.getColumnIndex("book_menu_visible"));
                    String fileUrl = mCursor.getString(mCursor.getColumnIndex("book_file_url"));
                    String fontUrl = mCursor.getString(mCursor.getColumnIndex("book_font_url"));
                    int type = mCursor.getInt(mCursor.getColumnIndex("book_type"));
                    long updateTime = mCursor.getLong(mCursor.getColumnIndex("book_update_time"));

                    String bigZipUrl = mCursor.getString(mCursor.getColumnIndex("book_big_zip_url"));
                    String bigPdfUrl = mCursor.getString(mCursor.getColumnIndex("book_big_pdf_url"));
                    String firstPdfUrl = mCursor.getString(mCursor.getColumnIndex("book_first_pdf_url"));

                    String bigPdfMapUrl = mCursor.getString(mCursor.getColumnIndex("book_big_pdf_map_url"));

                    String bigAuthUrl = mCursor.getString(mCursor.getColumnIndex("book_big_auth_url"));
                    String bigAuthMapUrl = mCursor.getString(mCursor.getColumnIndex("book_big_auth_map_url"));

                    info = new BookInfo(bookId, page, freePage, size, w, h,
                            bgm, start, end, bgmLoop, pageBgmLoop,
                            display, menuVisible, fontUrl, fileUrl, type, updateTime,
                            bigZipUrl, bigPdfUrl, firstPdfUrl, bigPdfMapUrl, bigAuthUrl, bigAuthMapUrl);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get book info error", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return info;
    }

    /**
     * 获取当前书籍的配置的背景音乐
     */
    public MediaBaseEntity getBookBgmById(int bookId) throws SQLException {
        // Returns null when the book row is missing or its music id is 0. Otherwise it builds one
        // audio entry with event type 8 and the book-level start, end and loop settings. This
        // involves several separate database round trips: book info, then the media URL, each
        // closing the database itself. The file path is "" when the media has no URL or the SD
        // card is not mounted.
        MediaBaseEntity bookBgmMedia = null;

        BookInfo bookInfo = getBookInfoById(bookId);
        if (bookInfo != null && bookInfo.bookBGM != 0) {
            // 如果配置了书籍背景音乐，则读取音乐资源
            String mediaLocalPath = getMediaLocalPathByMediaId(bookId, bookInfo.bookBGM);
            // 生成书籍音乐MediaBaseEntity对象
            bookBgmMedia = new MediaBaseEntity();
            bookBgmMedia.objId = bookId;
            bookBgmMedia.eventAudioUrlArray = new ArrayList<>();
            HashMap<String, String> audioDic = new HashMap<>();
            audioDic.put("KEY_MEDIA_ID", String.valueOf(bookInfo.bookBGM));
            audioDic.put("KEY_FILE_NAME", mediaLocalPath);
            audioDic.put("KEY_MEDIA_PWD", MEDIA_DECRYPT_KEY);
            audioDic.put("KEY_START_TIME", bookInfo.bookBgmStart);
            audioDic.put("KEY_END_TIME", bookInfo.bookBgmEnd);
            audioDic.put("KEY_LOOP_COUNT", String.valueOf(bookInfo.bookBgmLoop));
            bookBgmMedia.eventAudioUrlArray.add(audioDic);
            bookBgmMedia.eventType = 8;
            bookBgmMedia.eventValue = String.valueOf(bookInfo.bookBGM);
        }

        return bookBgmMedia;
    }

    /**
     * 根据媒体的id获取文件地址
     *
     * @param bookId  书籍id
     * @param mediaId 媒体id
     * @return 文件地址
     */
    public String getMediaUrlByMediaId(int bookId, int mediaId) throws SQLException {
        // Returns "" when there is no row or the URL is empty. The query runs inside the try, so a
        // failure in the query itself is also rethrown as SQLException.
        String mediaUrlPath = "";
        String[] columns = new String[]{"media_url"};
        String selection = "media_id=? AND media_book_id=?";
        String[] selectionArgs = {String.valueOf(mediaId), String.valueOf(bookId)};
        try {
            Cursor mCursor = ViewerDatabase.getInstance().query("media_list", columns, selection, selectionArgs, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToNext()) {
                    mediaUrlPath = mCursor.getString(mCursor.getColumnIndex("media_url"));
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get media url by id ", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return mediaUrlPath;
    }

    /**
     * 根据媒体的id获取视频文件状态
     * <li> 在点击播放容器时，效验状态
     *
     * @param bookId  书籍id
     * @param mediaId 媒体id
     * @return 文件状态
     */
    public int getMediaVideoFileStatus(int bookId, int mediaId) throws SQLException {
        // Selects only video rows. For a missing or non-video media id the method returns 0.
        int fileStatus = 0;
        String[] columns = new String[]{"media_file_state"};
        String selection = "media_type=2" +
                " AND media_id=?" +
                " AND media_book_id=?";
        String[] selectionArgs = {String.valueOf(mediaId), String.valueOf(bookId)};
        try {
            Cursor mCursor = ViewerDatabase.getInstance().query("media_list", columns, selection, selectionArgs, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToNext()) {
                    fileStatus = mCursor.getInt(mCursor.getColumnIndex("media_file_state"));
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get media video file status by id ", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return fileStatus;
    }

    /**
     * 从书籍媒体列表中获取指定状态的媒体ID
     *
     * @param bookId     书籍id
     * @param fileStatus 文件状态
     * @return 媒体ID集合
     */
    public ArrayList<Integer> getVideoMediaIdByStatus(int bookId, int fileStatus) throws SQLException {
        // Returns the ids of the book's videos in the given state, in no set order. getPdfFileInfo
        // calls this with 4.
        ArrayList<Integer> resultArr = new ArrayList<>();
        String[] columns = new String[]{"media_id"};
        String selection = "media_type=2" +
                " AND media_book_id=?" +
                " AND media_file_state=?";
        String[] selectionArgs = {String.valueOf(bookId), String.valueOf(fileStatus)};
        try {
            Cursor mCursor = ViewerDatabase.getInstance().query("media_list", columns, selection, selectionArgs, null, null, null);
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    int mId = mCursor.getInt(mCursor.getColumnIndex("media_id"));
                    resultArr.add(mId);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get media id status by status ", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return resultArr;
    }

    /**
     * 根据url和mediaID同步获取当前媒体文件本地路径
     */
    private String getMediaLocalPathByMediaId(int bookId, int mediaId) throws SQLException {
        // An unmounted SD card is logged and gives "", the same as a missing URL. Other failures
        // from getMediaUrlByMediaId still propagate as SQLException.
        String mediaLocalPath = "";
        String mediaUrl = getMediaUrlByMediaId(bookId, mediaId);
        try {
            if (!TextUtils.isEmpty(mediaUrl)) {
                mediaLocalPath = FileTool.getLocalFileByUrl(bookId, mediaUrl).getAbsolutePath();
            }
        } catch (SdCardNotMountException e) {
            e.printStackTrace();
        }
        return mediaLocalPath;
    }

    /*
    * 根据页码获取相应的页背景音乐
    *
    * 此方法中没有对媒体不存在的情况加以处理，症状是页背景音乐无法播放
    * 如果排查时发现页背景音乐没有播放，请在插入媒体前确定媒体已经生成（即判断媒体的生成为即时生成而不是下载完毕时等情况）
    * */
    public MediaBaseEntity getPageBgmByPageNo(int bookId, int pageNo) throws SQLException {
        // Returns null when the book row is missing or the page has no music row. Otherwise it
        // builds one audio entry with event type 9 from the first music row on the page. Start and
        // end come from that row, while the loop count is the book-wide page-music setting. objId
        // is the music row's id, not the book id as in getBookBgmById.
        MediaBaseEntity pageBgmMedia = null;

        BookInfo bookInfo = getBookInfoById(bookId);
        if (bookInfo == null) {
            return null;
        }

        String[] columns = new String[]{"bgm_id"
                ,
                "bgm_media_id"
                ,
                "bgm_start"
                ,
                "bgm_end"};

        String selection = "bgm_book_id=? AND bgm_book_page=?";
        String[] selectionArgs = {String.valueOf(bookId), String.valueOf(pageNo)};
        Cursor mCursor = ViewerDatabase.getInstance().query("book_page_bgm", columns, selection, selectionArgs, null, null, null);
        try {
            if (mCursor != null) {
                if (mCursor.moveToNext()) {
                    int bgmId = mCursor.getInt(mCursor.getColumnIndex("bgm_id"));
                    int mediaId = mCursor.getInt(mCursor.getColumnIndex("bgm_media_id"));
                    String bgmStart = mCursor.getString(mCursor.getColumnIndex("bgm_start"));
                    String bgmEnd = mCursor.getString(mCursor.getColumnIndex("bgm_end"));

                    String mediaLocalPath = getMediaLocalPathByMediaId(bookId, mediaId);
                    pageBgmMedia = new MediaBaseEntity();
                    pageBgmMedia.objId = bgmId;
                    pageBgmMedia.pageNo = pageNo;
                    pageBgmMedia.eventAudioUrlArray = new ArrayList<>();
                    HashMap<String, String> audioDic = new HashMap<>();
                    audioDic.put("KEY_MEDIA_ID", String.valueOf(mediaId));
                    audioDic.put("KEY_FILE_NAME", mediaLocalPath);
                    audioDic.put("KEY_MEDIA_PWD", MEDIA_DECRYPT_KEY);
                    audioDic.put("KEY_START_TIME", bgmStart);
                    audioDic.put("KEY_END_TIME", bgmEnd);
                    audioDic.put("KEY_LOOP_COUNT", String.valueOf(bookInfo.pageBgmLoop));
                    pageBgmMedia.eventAudioUrlArray.add(audioDic);
                    pageBgmMedia.eventType = 9;
                    pageBgmMedia.eventValue = String.valueOf(mediaId);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get page bgm by page no", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return pageBgmMedia;
    }

    /**
     * 获取按钮外阴样式
     *
     * @param bookId 当前书籍ID
     */
    public HashMap<Integer, LinkSetting> getLinkSetting(int bookId) throws SQLException {
        // Keys the result by link type, so if the book has two settings rows of one type, the
        // later row read replaces the earlier. An empty map means the book has no stored settings.
        HashMap<Integer, LinkSetting> resultArr = new HashMap<>();

        String[] columns = new String[]{"link_blink",
                "link_type",
                "link_display",
                "link_border_color",
                "link_fill_color",
                "link_border_opacity",
                "link_fill_opacity"};
        String selection = "link_book_id=?";
        String[] selectionArgs = {String.valueOf(bookId)};
        Cursor mCursor = ViewerDatabase.getInstance().query("book_link_setting", columns, selection, selectionArgs, null, null, null);
        try {
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    int type = mCursor.getInt(mCursor.getColumnIndex("link_type"));
                    int display = mCursor.getInt(mCursor.getColumnIndex("link_display"));
                    String borderColor = mCursor.getString(mCursor.getColumnIndex("link_border_color"));
                    String fillColor = mCursor.getString(mCursor.getColumnIndex("link_fill_color"));
                    int borderOpa = mCursor.getInt(mCursor.getColumnIndex("link_border_opacity"));
                    int fillOpa = mCursor.getInt(mCursor.getColumnIndex("link_fill_opacity"));
                    int blink = mCursor.getInt(mCursor.getColumnIndex("link_blink"));


                    // 生成物理链接属性
                    LinkSetting ls = new LinkSetting(bookId, type, display, borderColor, fillColor, borderOpa, fillOpa, blink);
                    // 添加进结果集
                    resultArr.put(ls.getLinkType(), ls);

                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get link setting error", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return resultArr;
    }

    /**
     * 获取在当前页显示的多媒体
     *
     * @param bookId 当前书籍ID
     * @param pageNo 当前获取书籍页码
     */
    public ArrayList<MediaBaseEntity> getBookLinkData(int bookId, int pageNo) throws SQLException {
        // Loads every media path for the book first, with its own query and database close, so
        // each link on the page can be resolved from memory. Links come ordered by audio order,
        // then id, and each becomes one MediaBaseEntity through additionalMediaInfo, even if its
        // media is missing.
        ArrayList<MediaBaseEntity> mediaBaseEntities = new ArrayList<>();

        HashMap<String, ArrayList<Object>> mediaMap = getMediaPathAndIdByBookId(bookId);

        String[] columns = new String[]{"link_id",
                "link_pos_x",
                "link_pos_y",
                "link_pos_w",
                "link_pos_h",
                "link_show_type",
                "link_show_value",
                "link_event_type",
                "link_event_value",
                "link_show_font_color",
                "link_show_font_size",
                "link_audio_order",
                "link_event_font_color",
                "link_event_font_size"};
        String selection = "link_book_id=? AND link_page=?";
        String[] selectionArgs = {String.valueOf(bookId), String.valueOf(pageNo)};
        String orderBy = "link_page,link_audio_order,link_id";
        Cursor mCursor = ViewerDatabase.getInstance().query("book_link", columns, selection, selectionArgs, null, null, orderBy);
        try {
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    MediaBaseEntity mediaBase = additionalMediaInfo(pageNo, mediaMap, mCursor);
                    mediaBaseEntities.add(mediaBase);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get book link data", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return mediaBaseEntities;
    }

    /**
     * 通过bookId获取本书上下文中的所有媒体本地路径，媒体id
     */
    private HashMap<String, ArrayList<Object>> getMediaPathAndIdByBookId(int bookId) throws SQLException {
        // Each value is a four-item list: [0] local path, [1] decrypt key, [2] subtitle URL, [3]
        // file state as an Integer. The handlers below check for size 4 and cast by position, so
        // this layout must stay fixed. Keys are media ids as strings so they match show and event
        // values directly. A FileTool failure, such as an unmounted SD card, aborts the whole map.
        HashMap<String, ArrayList<Object>> mediaMap = new HashMap<>();
        String[] columns = new String[]
                {
                        "media_id",
                        "media_url",
                        "media_subtitle_url",
                        "media_file_state"
                };

        String selection = "media_book_id=?";
        String[] selectionArgs = {String.valueOf(bookId)};
        Cursor mCursor = ViewerDatabase.getInstance().query("media_list", columns, selection, selectionArgs, null, null, null);
        try {
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    ArrayList<Object> mediaInfo = new ArrayList<>();
                    String mediaUrl = mCursor.getString(mCursor.getColumnIndex("media_url"));
                    int mediaId = mCursor.getInt(mCursor.getColumnIndex("media_id"));
                    String mediaSubtitleUrl = mCursor.getString(mCursor.getColumnIndex("media_subtitle_url"));
                    int mediaFileStatus = mCursor.getInt(mCursor.getColumnIndex("media_file_state"));

                    String mediaLocalPath = FileTool.getLocalFileByUrl(bookId, mediaUrl).getAbsolutePath();
                    mediaInfo.add(mediaLocalPath);
                    mediaInfo.add(MEDIA_DECRYPT_KEY);
                    mediaInfo.add(mediaSubtitleUrl);
                    mediaInfo.add(mediaFileStatus);
                    mediaMap.put(String.valueOf(mediaId), mediaInfo);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get media path and id by book id", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return mediaMap;
    }

    /**
     * 根据媒体类型获取附加信息
     */
    private MediaBaseEntity additionalMediaInfo(int pageNo, HashMap<String, ArrayList<Object>> mediaMap, Cursor mCursor) {
        // The show part and the event part are resolved independently, so one link can receive
        // both an embedded media path and event audio. Show types 3 to 5 and event types 2 to 6
        // are handled. Other values leave only the raw link fields set.
        MediaBaseEntity mediaBaseEntity = new MediaBaseEntity();
        // 对象ID
        mediaBaseEntity.objId = mCursor.getInt(mCursor.getColumnIndex("link_id"));
        mediaBaseEntity.pageNo = pageNo;
        // 书籍标记坐标X
        mediaBaseEntity.positionX = mCursor.getFloat(mCursor.getColumnIndex("link_pos_x"));
        // 书籍标记坐标y
        mediaBaseEntity.positionY = mCursor.getFloat(mCursor.getColumnIndex("link_pos_y"));
        // 书籍标记坐标W
        mediaBaseEntity.positionW = mCursor.getFloat(mCursor.getColumnIndex("link_pos_w"));
        // 书籍标记坐标H
        mediaBaseEntity.positionH = mCursor.getFloat(mCursor.getColumnIndex("link_pos_h"));
        // 显示类型
        mediaBaseEntity.showType = mCursor.getInt(mCursor.getColumnIndex("link_show_type"));
        // 显示内容
        mediaBaseEntity.showValue = mCursor.getString(mCursor.getColumnIndex("link_show_value"));
        // 事件类型
        mediaBaseEntity.eventType = mCursor.getInt(mCursor.getColumnIndex("link_event_type"));
        // 事件内容
        mediaBaseEntity.eventValue = mCursor.getString(mCursor.getColumnIndex("link_event_value"));
        // 音频播放排序
        int eventAudioOrder = mCursor.getInt(mCursor.getColumnIndex("link_audio_order"));
        // 显示字体颜色
        String showFontColor = mCursor.getString(mCursor.getColumnIndex("link_show_font_color"));
        // 显示字体大小
        int showFontSize = mCursor.getInt(mCursor.getColumnIndex("link_show_font_size"));
        // 事件字体颜色
        String eventFontColor = mCursor.getString(mCursor.getColumnIndex("link_event_font_color"));
        // 事件字体大小
        int eventFontSize = mCursor.getInt(mCursor.getColumnIndex("link_event_font_size"));
        // 处理嵌入类媒体属性
        if (3 == mediaBaseEntity.showType
                || 4 == mediaBaseEntity.showType
                || 5 == mediaBaseEntity.showType) {

            handleEmbedType(mediaMap, mediaBaseEntity, showFontColor, showFontSize);
        }
        // 处理矩形类音频媒体属性
        if (2 == mediaBaseEntity.eventType) {
            handleRectAudioType(mediaMap, mediaBaseEntity, eventAudioOrder);
        } else if (3 == mediaBaseEntity.eventType) {
            // 处理全屏类音频媒体属性
            handleFullAudio(mediaMap, mediaBaseEntity);
        } else if (4 == mediaBaseEntity.eventType
                || 5 == mediaBaseEntity.eventType
                || 6 == mediaBaseEntity.eventType) {
            // 处理其他多媒体属性
            handleFullWithoutAudio(mediaMap, mediaBaseEntity, eventFontColor, eventFontSize);
        }

        return mediaBaseEntity;
    }

    /**
     * 处理其他多媒体属性
     */
    private void handleFullWithoutAudio(HashMap<String, ArrayList<Object>> mediaMap, MediaBaseEntity mediaBaseEntity, String eventFontColor, int eventFontSize) {
        // For event types 4 to 6, the event value is a single media id. A missing id leaves path
        // and key unset. The font colour and size are copied only for type 6, whether or not the
        // media was found.
        ArrayList<Object> valueArr = mediaMap.get(mediaBaseEntity.eventValue);
        if (valueArr != null && valueArr.size() == 4) {
            // 添加事件文件地址
            mediaBaseEntity.eventFilePath = String.valueOf(valueArr.get(0));
            // 添加解密密码
            mediaBaseEntity.mediaDecryptKey = String.valueOf(valueArr.get(1));
        }
        if (6 == mediaBaseEntity.eventType) {
            mediaBaseEntity.eventFontColor = eventFontColor;
            mediaBaseEntity.eventFontSize = eventFontSize;
        }
    }

    /**
     * 处理全屏类音频媒体属性
     */
    private void handleFullAudio(HashMap<String, ArrayList<Object>> mediaMap, MediaBaseEntity mediaBaseEntity) {
        // 初始化事件音频数组
        mediaBaseEntity.eventAudioUrlArray = new ArrayList<>();
        // 获取交互音频链接
        HashMap<String, String> audioInfo = new HashMap<>();
        // Full-screen audio always plays the whole file, so start and end are "0". If the media id
        // is missing, the list is left empty rather than holding a partial entry.
        ArrayList<Object> valueArr = mediaMap.get(mediaBaseEntity.eventValue);
        if (valueArr != null && valueArr.size() == 4) {
            // 添加媒体ID
            audioInfo.put("KEY_MEDIA_ID", mediaBaseEntity.eventValue);
            // 添加开始时间
            audioInfo.put("KEY_START_TIME", "0");
            // 添加结束时间
            audioInfo.put("KEY_END_TIME", "0");
            // 添加文件地址
            audioInfo.put("KEY_FILE_NAME", String.valueOf(valueArr.get(0)));
            // 添加解密密码
            audioInfo.put("KEY_MEDIA_PWD", String.valueOf(valueArr.get(1)));
            // 添加音频地址
            mediaBaseEntity.eventAudioUrlArray.add(audioInfo);
        }
    }

    /**
     * 处理矩形类音频媒体属性
     */
    private void handleRectAudioType(HashMap<String, ArrayList<Object>> mediaMap, MediaBaseEntity mediaBaseEntity, int eventAudioOrder) {
        // Adds one map per "|" segment. "1_0000_0001|2_0002_0003" gives two maps: id "1" with
        // start "0000" and end "0001", then id "2". A segment without exactly three parts leaves
        // media as "", which matches no key, so an empty map is still added and the list length
        // stays equal to the segment count.
        mediaBaseEntity.eventAudioOrder = eventAudioOrder;
        // 初始化事件音频数组
        mediaBaseEntity.eventAudioUrlArray = new ArrayList<>();
        // 获取交互音频链接，并转化为数组
        String[] evtValueArr = mediaBaseEntity.eventValue.split("\\u007c");
        for (String value : evtValueArr) {
            HashMap<String, String> audioInfo = new HashMap<>();
            String[] audioValueArr = value.split("_");
            String media = "";
            if (audioValueArr.length == 3) {
                media = String.valueOf(audioValueArr[0]);
                // 添加媒体ID
                audioInfo.put("KEY_MEDIA_ID", media);
                // 添加开始时间
                audioInfo.put("KEY_START_TIME", String.valueOf(audioValueArr[1]));
                // 添加结束时间
                audioInfo.put("KEY_END_TIME", String.valueOf(audioValueArr[2]));
            }
            ArrayList<Object> valueArr = mediaMap.get(media);
            if (valueArr != null && valueArr.size() == 4) {
                // 添加文件地址
                audioInfo.put("KEY_FILE_NAME", String.valueOf(valueArr.get(0)));
                // 添加解密密码
                audioInfo.put("KEY_MEDIA_PWD", String.valueOf(valueArr.get(1)));
            }
            // 添加音频地址
            mediaBaseEntity.eventAudioUrlArray.add(audioInfo);
        }
    }

    /**
     * 处理嵌入类媒体属性
     */
    private void handleEmbedType(HashMap<String, ArrayList<Object>> mediaMap, MediaBaseEntity mediaBase, String showFontColor, int showFontSize) {
        // Path and key are set for all three embed types. The subtitle URL and file state are set
        // only for video (3), and they are cast back from the Object list built in
        // getMediaPathAndIdByBookId. For type 5, the font settings are copied even when the media
        // is missing.
        ArrayList<Object> valueArr = mediaMap.get(mediaBase.showValue);
        if (valueArr != null && valueArr.size() == 4) {
            mediaBase.showFilePath = (String) valueArr.get(0);
            mediaBase.mediaDecryptKey = (String) valueArr.get(1);

            if (3 == mediaBase.showType) {
                mediaBase.videoSubtitle = (String) valueArr.get(2);
                mediaBase.videoFileStatus = (Integer) valueArr.get(3);
            }
        }

        if (5 == mediaBase.showType) {
            // 显示字体颜色
            mediaBase.showFontColor = showFontColor;
            // 显示字体大小
            mediaBase.showFontSize = showFontSize;
        }
    }

    /**
     * 获取目录
     *
     * @param bookId 当前书籍ID
     */
    public SparseArray<Object> getBookMenu(int bookId) throws SQLException {
        // 初始化目录集合
        ArrayList<BookMenu> menuList = new ArrayList<>();
        // 页码与目录的对应表
        HashMap<Integer, Integer> menuPageIndex = new HashMap<>();

        // Returns a SparseArray holding, under key 0, the menu entries in menu_order and, under
        // key 1, a map from page to index in that list. When two entries share a page, the later
        // entry's index replaces the earlier one: entries for pages 4, 9 and 4 give page 4 mapped
        // to index 2.
        String[] columns = new String[]{
                "menu_order",
                "menu_level",
                "menu_page",
                "menu_value"
        };

        String selection = "menu_book_id=?";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        String orderBy = "menu_order";
        Cursor mCursor = ViewerDatabase.getInstance().query("book_menu", columns, selection, selectionArgs, null, null, orderBy);
        try {
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    int menuOrder = mCursor.getInt(mCursor.getColumnIndex("menu_order"));
                    int menuLevel = mCursor.getInt(mCursor.getColumnIndex("menu_level"));
                    int menuPage = mCursor.getInt(mCursor.getColumnIndex("menu_page"));
                    String menuValue = mCursor.getString(mCursor.getColumnIndex("menu_value"));
                    BookMenu bookMenu = new BookMenu(bookId, menuLevel, menuPage, menuOrder, menuValue);
                    menuList.add(bookMenu);
                    menuPageIndex.put(menuPage, menuList.size() - 1);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get book menu", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        SparseArray<Object> result = new SparseArray<>();
        result.put(0, menuList);
        result.put(1, menuPageIndex);
        return result;
    }

    /* 【个人数据维护】书签读取、保存、删除  */

    /**
     * 添加书籍书签
     *
     * @param bookId   书籍id
     * @param page     书签对应页码
     * @param memberId 会员id
     */
    public long insertMemberBookmark(int bookId, int page, int memberId) throws SQLException {
        // Returns the row id from the ViewerDatabase insert. Nothing checks for an existing
        // bookmark on the same page, so repeated calls add repeated rows, and
        // deleteMemberBookmarkByBookId removes all of them at once.
        ContentValues cv = new ContentValues();
        cv.put("bookmark_book_id", bookId);
        cv.put("bookmark_member_id", memberId);
        cv.put("bookmark_book_page", page);
        return ViewerDatabase.getInstance().insert("bookmark", "bookmark_book_id", cv);
    }

    /*
     * 删除指定书籍指定页码的书签
     */
    public int deleteMemberBookmarkByBookId(int bookId, int page, int memberId) throws SQLException {
        // Returns the number of rows the wrapper reports deleted. Every duplicate for that page
        // and member is removed.
        String where = "bookmark_book_id=? AND bookmark_book_page=? AND bookmark_member_id=?";
        String[] whereArgs = {String.valueOf(bookId), String.valueOf(page), String.valueOf(memberId)};
        return ViewerDatabase.getInstance().delete("bookmark", where, whereArgs);
    }

    /**
     * 获取指定书籍的所有书签列表
     *
     * @param bookId   书籍id
     * @param memberId 会员id
     * @return 书籍所有书签列表
     */
    public ArrayList<Integer> getMemberBookmarksByBookId(int bookId, int memberId) throws SQLException {
        // Page numbers come back in no set order and may repeat if the same page was bookmarked
        // twice.
        ArrayList<Integer> marks = new ArrayList<>();
        String[] columns = new String[]{"bookmark_book_page"};
        String selection = "bookmark_book_id=? AND bookmark_member_id=?";
        String[] selectionArgs = {String.valueOf(bookId), String.valueOf(memberId)};
        Cursor mCursor = ViewerDatabase.getInstance().query("bookmark", columns, selection, selectionArgs, null, null, null);
        try {
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    int bookPage = mCursor.getInt(mCursor.getColumnIndex("bookmark_book_page"));
                    marks.add(bookPage);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get bookmarks", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return marks;
    }

    /*【个人数据维护】epub书签读取、保存、删除 */

    /**
     * 获取epub书籍的下载url
     */
    public String getEpubFileUrlById(int bookId) throws SQLException {
        // Reads book_big_pdf_url, the same column insertFileInfoEpub uses for its type-17 row.
        // Returns "" when the book row is missing.
        String epubFileUrl = "";
        String[] columns = new String[]{"book_big_pdf_url"};
        String selection = "book_id=?";
        String[] selectionArgs = {String.valueOf(bookId)};
        Cursor mCursor = ViewerDatabase.getInstance().query("book_info", columns, selection, selectionArgs, null, null, null);
        try {
            if (mCursor != null) {
                if (mCursor.moveToNext()) {
                    epubFileUrl = mCursor.getString(mCursor.getColumnIndex("book_big_pdf_url"));
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get book info error", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return epubFileUrl;
    }

    /**
     * 添加书籍epub书签
     *
     * @param bookId       书籍id
     * @param bookmarkData 书签数据
     * @return 插入行ID
     */
    public long insertMemberEpubBookmark(int bookId, EpubBookmarkData bookmarkData, int memberId) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("bookmark_book_id", bookId);
        cv.put("bookmark_member_id", memberId);
        cv.put("bookmark_section_no", bookmarkData.sectionNo);
        cv.put("bookmark_percent", bookmarkData.percent);
        cv.put("bookmark_text", bookmarkData.text);
        cv.put("bookmark_add_time", bookmarkData.addTime);
        return ViewerDatabase.getInstance().insert("epub_bookmark", "bookmark_book_id", cv);
    }

    /**
     * 删除指定书籍指定页范围内的epub书签
     */
    public int deleteMemberEpubBookmarkByBookId(int bookId, EpubPageData pageData, int memberId) throws SQLException {
        // Turns a page into a bookmark percent band scaled by 100000. Page 3 of 10 gives a start
        // of about 0.2, stored as about 20000, and an end of about 0.3, stored as about 30000.
        // Bookmarks in the section with a percent at or above the start and below the end are
        // deleted. The int cast truncates toward zero. A null pageData leaves both bounds at 0, so
        // the range is empty and nothing is deleted.
        float startPercent = 0, endPercent = 0;
        int sectionNo = 0;
        if (pageData != null) {
            sectionNo = pageData.sectionNo;
            startPercent = (float) (pageData.pageNo - 1) / pageData.pageSumInSection;
            endPercent = (float) (pageData.pageNo) / pageData.pageSumInSection;
        }
        int startValue = (int) (startPercent * 100000);
        int endValue = (int) (endPercent * 100000);
        String where = "bookmark_book_id=? " +
                "AND bookmark_member_id=? " +
                "AND bookmark_section_no=? " +
                "AND bookmark_percent>=? " +
                "AND bookmark_percent<?";
        String[] whereArgs = {String.valueOf(bookId), String.valueOf(memberId), String.valueOf(sectionNo), String.valueOf(startValue), String.valueOf(endValue)};
        return ViewerDatabase.getInstance().delete("epub_bookmark", where, whereArgs);
    }

    /**
     * 获取指定书籍的epub所有书签列表
     */
    public ArrayList<EpubBookmarkData> getMemberEpubBookmarksByBookId(int bookId, int memberId) throws SQLException {
        // percent and add time are read as int, so they must be stored as integer values on the
        // scale the delete band above uses. Bookmarks come back in no set order.
        ArrayList<EpubBookmarkData> marks = new ArrayList<>();
        String[] columns = new String[]{"bookmark_section_no", "bookmark_percent", "bookmark_text", "bookmark_add_time"};
        String selection = "bookmark_book_id=? AND bookmark_member_id=?";
        String[] selectionArgs = {String.valueOf(bookId), String.valueOf(memberId)};
        Cursor mCursor = ViewerDatabase.getInstance().query("epub_bookmark", columns, selection, selectionArgs, null, null, null);
        try {
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    int sectionNo = mCursor.getInt(mCursor.getColumnIndex("bookmark_section_no"));
                    int percent = mCursor.getInt(mCursor.getColumnIndex("bookmark_percent"));
                    String text = mCursor.getString(mCursor.getColumnIndex("bookmark_text"));
                    int addTime = mCursor.getInt(mCursor.getColumnIndex("bookmark_add_time"));
                    marks.add(new EpubBookmarkData(sectionNo, percent, text, addTime));
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get epub bookmarks", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return marks;
    }

    /* 【阅读记录】阅读记录读取、保存、删除  */

    /**
     * 根据书籍ID获取阅读记录
     *
     * @param bookId 书籍ID
     */
    public Object[] getEpubReadRecordByBookId(int bookId, int memberId) throws SQLException {
        // Returns {Integer section number, Float percent}, or {0, 0.0f} when no record exists.
        // Only the first matching row is read, with no ordering, so the reader relies on one row
        // per book and member.
        int lessonNo = 0;
        float percent = 0;
        String[] columns = new String[]{"read_record_section_no", "read_record_percent"};
        String selection = "read_record_book_id=? AND read_record_member_id=?";
        String[] selectionArgs = {String.valueOf(bookId), String.valueOf(memberId)};
        Cursor mCursor = ViewerDatabase.getInstance().query("epub_read_record", columns, selection, selectionArgs, null, null, null);
        try {
            if (mCursor != null) {
                if (mCursor.moveToNext()) {
                    lessonNo = mCursor.getInt(mCursor.getColumnIndex("read_record_section_no"));
                    percent = mCursor.getFloat(mCursor.getColumnIndex("read_record_percent"));
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get epub read record", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return new Object[]{lessonNo, percent};
    }

    /**
     * 添加epub阅读记录
     *
     * @param bookId    书籍ID
     * @param memberId  会员ID
     * @param sectionNo 阅读记录的文件节
     * @param percent   阅读记录所在位置的百分比
     * @param time      更新时间
     */
    public long insertEpubReadRecord(int bookId, int memberId, int sectionNo, float percent, long time) throws SQLException {
        // Adds a row without removing an earlier one. deleteEpubReadRecordByBookId clears a book
        // and member's records so the single-row read above finds only the new one.
        ContentValues cv = new ContentValues();
        cv.put("read_record_book_id", bookId);
        cv.put("read_record_member_id", memberId);
        cv.put("read_record_section_no", sectionNo);
        cv.put("read_record_percent", percent);
        cv.put("read_record_last_read_time", time);
        return ViewerDatabase.getInstance().insert("epub_read_record", "read_record_book_id", cv);
    }

    /**
     * 删除指定书籍的epub阅读记录
     */
    public int deleteEpubReadRecordByBookId(int bookId, int memberId) throws SQLException {
        // Deletes every epub read record for the book and member and returns the count the wrapper
        // reports.
        String where = "read_record_book_id=? " +
                "AND read_record_member_id=?";
        String[] whereArgs = {String.valueOf(bookId), String.valueOf(memberId)};
        return ViewerDatabase.getInstance().delete("epub_read_record", where, whereArgs);
    }

    /**
     * 读取指定课程的阅读记录（Object：lesson_no、float: percent）
     */
    public Object[] getLessonLastReadRecord(int courseId, int memberId) throws SQLException {
        // Takes the course's most recent read record that still has a matching lesson, since the
        // inner join drops records whose lesson is missing. The percent is position divided by
        // duration: 30 of 120 gives 0.25. A duration of 0 or less gives 0 to avoid dividing by
        // zero. Returns {0, 0.0f} when nothing matches.
        int lessonNo = 0;
        float percent = 0;
        String sql = "SELECT " +
                "course_read_record.lesson_no," +
                "position," +
                "lesson_duration" +
                " FROM lesson_info INNER JOIN course_read_record ON " +
                "lesson_info.lesson_course_id=course_read_record.course_id AND " +
                "lesson_info.lesson_no=course_read_record.lesson_no" +
                " WHERE course_id=? AND member_id=? " +
                "ORDER BY last_read_time DESC ";

        String[] selectionArgs = {String.valueOf(courseId), String.valueOf(memberId)};
        Cursor mCursor = ViewerDatabase.getInstance().rawQuery(sql, selectionArgs);
        try {
            if (mCursor != null) {
                if (mCursor.moveToNext()) {
                    lessonNo = mCursor.getInt(mCursor.getColumnIndex("lesson_no"));
                    int position = mCursor.getInt(mCursor.getColumnIndex("position"));
                    int duration = mCursor.getInt(mCursor.getColumnIndex("lesson_duration"));
                    if (duration > 0) {
                        percent = (float) position / (float) duration;
                    } else {
                        percent = 0;
                    }
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get last  course read record", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return new Object[]{lessonNo, percent};
    }

    /**
     * 获取课程上次阅读的课件
     *
     * @param courseId 课程id
     * @param memberId 用户id
     */
    public int getCourseLastReadRecord(int courseId, int memberId) throws SQLException {
        // Defaults to lesson 1, unlike getLessonLastReadRecord's 0, so a course never read starts
        // at its first lesson.
        int lessonNo = 1;
        String[] columns = new String[]{"lesson_no"};
        String selection = "course_id=? AND member_id=?";
        String[] selectionArgs = {String.valueOf(courseId), String.valueOf(memberId)};
        String orderBy = "last_read_time DESC ";
        Cursor mCursor = ViewerDatabase.getInstance().query("course_read_record", columns, selection, selectionArgs, null, null, orderBy);
        try {
            if (mCursor != null) {
                if (mCursor.moveToNext()) {
                    lessonNo = mCursor.getInt(mCursor.getColumnIndex("lesson_no"));
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get last course read record", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return lessonNo;
    }

    /**
     * 获取课程阅读记录数组
     *
     * @param courseId 课程id
     * @param memberId 用户id
     */
    public SparseArray<Integer> getCourseReadRecordArray(int courseId, int memberId) throws SQLException {
        // Maps lesson number to saved position. When a lesson has several rows, each later row
        // read replaces the earlier value in the SparseArray. getLessonInfoListById uses this to
        // fill each lesson's last position.
        SparseArray<Integer> recordArray = new SparseArray<>();
        String[] columns = new String[]{"lesson_no", "position"};
        String selection = "course_id=? AND member_id=?";
        String[] selectionArgs = {String.valueOf(courseId), String.valueOf(memberId)};
        String orderBy = "last_read_time DESC ";
        Cursor mCursor = ViewerDatabase.getInstance().query("course_read_record", columns, selection, selectionArgs, null, null, orderBy);
        try {
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    int lessonNo = mCursor.getInt(mCursor.getColumnIndex("lesson_no"));
                    int position = mCursor.getInt(mCursor.getColumnIndex("position"));
                    recordArray.put(lessonNo, position);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get course read record", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return recordArray;
    }

    /**
     * 添加课程阅读记录
     *
     * @param courseId 课程id
     * @param memberId 用户id
     * @param lessonNo 课件编号
     * @param position 当前位置
     * @param time     最后读取时间
     */
    public long insertCourseReadRecord(int courseId, int memberId, int lessonNo, int position, long time) throws SQLException {
        // Adds a row each time. deleteCourseReadRecord removes a lesson's rows for a member, and
        // readers take the newest last_read_time.
        ContentValues cv = new ContentValues();
        cv.put("course_id", courseId);
        cv.put("member_id", memberId);
        cv.put("lesson_no", lessonNo);
        cv.put("position", position);
        cv.put("last_read_time", time);
        return ViewerDatabase.getInstance().insert("course_read_record", "course_id", cv);
    }

    /**
     * 删除指定课程的指定课件阅读记录
     *
     * @param courseId 课程id
     * @param memberId 用户id
     * @param lessonNo 课件编号
     */
    public int deleteCourseReadRecord(int courseId, int memberId, int lessonNo) throws SQLException {
        // Deletes every read row for one lesson of one course and member.
        String where = "course_id=? AND member_id=? AND lesson_no=?";
        String[] whereArgs = {String.valueOf(courseId), String.valueOf(memberId), String.valueOf(lessonNo)};
        return ViewerDatabase.getInstance().delete("course_read_record", where, whereArgs);
    }

    /**
     * 根据courseId获取课程更新时间
     */
    public long getCourseUpdateTimeById(int courseId) throws SQLException {
        // Returns 0 when the course has no row.
        long updateTime = 0;
        String[] columns = new String[]{"course_update_time"};
        String selection = "course_id=?";
        String[] selectionArgs = {String.valueOf(courseId)};
        Cursor mCursor = ViewerDatabase.getInstance().query("course_info", columns, selection, selectionArgs, null, null, null);
        try {
            if (mCursor != null) {
                if (mCursor.moveToNext()) {
                    updateTime = mCursor.getLong(mCursor.getColumnIndex("course_update_time"));
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get course updateTime error", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return updateTime;
    }

    /**
     * 根据courseId获取课程封面地址
     */
    public String getCourseCoverUrlById(int courseId) throws SQLException {
        // Returns "" when the course has no row.
        String coverUrl = "";
        String[] columns = new String[]{"course_cover_url"};
        String selection = "course_id=?";
        String[] selectionArgs = {String.valueOf(courseId)};
        Cursor mCursor = ViewerDatabase.getInstance().query("course_info", columns, selection, selectionArgs, null, null, null);
        try {
            if (mCursor != null) {
                if (mCursor.moveToNext()) {
                    coverUrl = mCursor.getString(mCursor.getColumnIndex("course_cover_url"));
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get course coverUrl error", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return coverUrl;
    }

    /**
     * 根据courseId获取课程课件数与试看数
     */
    public int[] getLessonCountInfoById(int courseId) throws SQLException {
        // Returns {lesson count, trial count}, both 0 when the course has no row.
        int lessonCount = 0;
        int trailCount = 0;
        String[] columns = new String[]{"course_lesson_count", "course_trial"};
        String selection = "course_id=?";
        String[] selectionArgs = {String.valueOf(courseId)};
        Cursor mCursor = ViewerDatabase.getInstance().query("course_info", columns, selection, selectionArgs, null, null, null);
        try {
            if (mCursor != null) {
                if (mCursor.moveToNext()) {
                    lessonCount = mCursor.getInt(mCursor.getColumnIndex("course_lesson_count"));
                    trailCount = mCursor.getInt(mCursor.getColumnIndex("course_trial"));
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get course LessonCount error", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return new int[]{lessonCount, trailCount};
    }

    /**
     * 根据courseId获取课程详细信息
     */
    public Course getCourseInfoById(int courseId) throws SQLException {
        // The lesson list and last-read lesson are loaded before the course row, each with its own
        // round trip. Without a logged-in member, the last lesson is 0; with one but no record it
        // is 1, per getCourseLastReadRecord. Returns null when no course row exists, in which case
        // those lesson reads go unused.
        Course info = null;
        ArrayList<Lesson> lessonArray = getLessonInfoListById(courseId);
        int lastLesson;
        if (MyApplication.instance.member != null) {
            lastLesson = getInstance().getCourseLastReadRecord(courseId, MyApplication.instance.member.id);
        } else {
            lastLesson = 0;
        }
        String[] columns = new String[]{
                "course_type",
                "course_name",
                "course_author",
                "course_cover_url",
                "course_media_url",
                "course_size",
                "course_trial",
                "course_lesson_count",
                "course_update_time"

        };
        String selection = "course_id=?";
        String[] selectionArgs = {String.valueOf(courseId)};
        Cursor mCursor = ViewerDatabase.getInstance().query("course_info", columns, selection, selectionArgs, null, null, null);
        try {
            if (mCursor != null) {
                if (mCursor.moveToNext()) {
                    int courseType = mCursor.getInt(mCursor.getColumnIndex("course_type"));
                    String courseName = mCursor.getString(mCursor.getColumnIndex("course_name"));
                    String courseAuthor = mCursor.getString(mCursor.getColumnIndex("course_author"));
                    String courseCoverUrl = mCursor.getString(mCursor.getColumnIndex("course_cover_url"));
                    String courseMediaUrl = mCursor.getString(mCursor.getColumnIndex("course_media_url"));
                    long courseSize = mCursor.getLong(mCursor.getColumnIndex("course_size"));
                    int courseTrial = mCursor.getInt(mCursor.getColumnIndex("course_trial"));
                    int courseLessonCount = mCursor.getInt(mCursor.getColumnIndex("course_lesson_count"));
                    long updateTime = mCursor.getLong(mCursor.getColumnIndex("course_update_time"));
                    info = new Course(courseId, courseType, courseName, courseAuthor, courseCoverUrl, courseMediaUrl
                            , courseSize, courseTrial, courseLessonCount, updateTime, lessonArray, lastLesson);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get course info error", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return info;
    }

    /**
     * 根据courseId获取课程课件列表信息
     */
    public ArrayList<Lesson> getLessonInfoListById(int courseId) throws SQLException {
        // Positions come from the read records when a member is logged in; otherwise every
        // lesson's last position is 0. Lessons are returned ordered by lesson number, and the
        // Lesson constructor's final argument is always passed as 0.
        SparseArray<Integer> readRecordArray;
        if (MyApplication.instance.member != null) {
            readRecordArray = getInstance().getCourseReadRecordArray(courseId, MyApplication.instance.member.id);
        } else {
            readRecordArray = new SparseArray<>();
        }

        ArrayList<Lesson> lessonList = new ArrayList<>();
        String[] columns = new String[]{
                "lesson_id",
                "lesson_course_type",
                "lesson_no",
                "lesson_name",
                "lesson_file_url",
                "lesson_subtitle_url",
                "lesson_has_subtitle",
                "lesson_duration",
                "lesson_size",
                "lesson_file_download_progress",
                "lesson_file_status"};
        String selection = "lesson_course_id=?";
        String orderBy = "lesson_no";
        String[] selectionArgs = {String.valueOf(courseId)};
        Cursor mCursor = ViewerDatabase.getInstance().query("lesson_info", columns, selection, selectionArgs, null, null, orderBy);
        try {
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    int lessonId = mCursor.getInt(mCursor.getColumnIndex("lesson_id"));
                    int lessonCourseType = mCursor.getInt(mCursor.getColumnIndex("lesson_course_type"));
                    int lessonNo = mCursor.getInt(mCursor.getColumnIndex("lesson_no"));
                    String lessonName = mCursor.getString(mCursor.getColumnIndex("lesson_name"));
                    String lessonFileUrl = mCursor.getString(mCursor.getColumnIndex("lesson_file_url"));
                    String lessonSubtitleUrl = mCursor.getString(mCursor.getColumnIndex("lesson_subtitle_url"));
                    int lessonHasSubtitle = mCursor.getInt(mCursor.getColumnIndex("lesson_has_subtitle"));
                    int lessonDuration = mCursor.getInt(mCursor.getColumnIndex("lesson_duration"));
                    long lessonSize = mCursor.getLong(mCursor.getColumnIndex("lesson_size"));
                    int lessonDownloadProgress = mCursor.getInt(mCursor.getColumnIndex("lesson_file_download_progress"));
                    int lessonDownloadState = mCursor.getInt(mCursor.getColumnIndex("lesson_file_status"));

                    Integer integerPos = readRecordArray.get(lessonNo);
                    // A lesson with no read record starts at position 0.
                    int lastReadPosition = integerPos == null ? 0 : integerPos;
                    Lesson info = new Lesson(lessonId, courseId, lessonCourseType, lessonNo, lessonName, lessonFileUrl
                            , lessonSubtitleUrl, lessonHasSubtitle, lessonDuration, lessonSize
                            , lessonDownloadProgress, lessonDownloadState, lastReadPosition, 0);
                    lessonList.add(info);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get lesson list info error", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return lessonList;
    }

    /* 【删除书籍】删除书籍，清除数据库  */
    public void removeBookDataById(int bookId) throws SQLException {
        // Deletes by the same id in book tables and course tables alike, so a course sharing the
        // number would also be cleared. tableNames and colNames are index-aligned pairs. Both
        // book_link and book_link_setting use link_book_id, in their own tables.
        String[] tableNames = {"download_info"
                , "file_info"
                , "book_link"
                , "book_link_setting"
                , "book_menu"
                , "book_page_bgm"
                , "book_info"
                , "media_list"
                , "course_info"
                , "lesson_info"};

        String[] colNames = {"download_book_id"
                , "file_book_id"
                , "link_book_id"
                , "link_book_id"
                , "menu_book_id"
                , "bgm_book_id"
                , "book_id"
                , "media_book_id"
                , "course_id"
                , "lesson_course_id"};

        // One transaction covers both groups of deletes, so a failure in the member step also
        // restores the book tables.
        SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();
        db.beginTransaction();
        try {
            // 根据书籍ID删除相关表记录
            deleteTableFromArrayByBookId(db, tableNames, colNames, bookId);
            // 根据用户ID删除相关表记录
            if (MyApplication.instance.member != null) {
                // Bookmarks and read records are removed only for the logged-in member. Without
                // one they stay, and other members' rows are never touched.
                String[] tableNameArr = new String[]{"bookmark", "epub_bookmark", "epub_read_record", "course_read_record"};
                String[] bookIdColNameArr = new String[]{"bookmark_book_id", "bookmark_book_id", "read_record_book_id", "course_id"};
                String[] userIdColNameArr = new String[]{"bookmark_member_id", "bookmark_member_id", "read_record_member_id", "member_id"};
                deleteTableFromArrayByUserIdAndBookId(db, tableNameArr, bookIdColNameArr, userIdColNameArr, bookId, MyApplication.instance.member.id);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("remove book data by id error", e);
        } finally {
            db.endTransaction();
            ViewerDatabase.getInstance().closeDatabase();
        }
    }

    /**
     * 根据bookid删除tables列表中的表
     *
     * @param tableNames 所有表的名称列表
     * @param colNames   查询条件的列名置为Id匹配
     * @param bookId     要删除的bookId
     */
    private void deleteTableFromArrayByBookId(SQLiteDatabase db, String[] tableNames, String[] colNames, int bookId) throws SQLException {
        // Runs tableNames.length deletes with colNames indexed in step. A shorter colNames array
        // throws, which the caller rethrows and rolls back.
        for (int i = 0; i < tableNames.length; i++) {
            String tableName = tableNames[i];
            String colName = colNames[i];
            String selection = colName + "=?";
            String[] selectionArgs = {String.valueOf(bookId)};
            db.delete(tableName, selection, selectionArgs);
        }
    }


    /**
     * 根据userId和bookId删除tables列表中的表
     *
     * @param tableNames      所有表的名称列表
     * @param bookIdColNames  查询bookId的列名置为Id匹配
     * @param userIdColNames  查询条件的列名置为Id匹配
     * @param bookId          要删除的bookId
     * @param userId          要删除的userId
     */
    private void deleteTableFromArrayByUserIdAndBookId(SQLiteDatabase db, String[] tableNames, String[] bookIdColNames, String[] userIdColNames, int bookId, int userId) throws SQLException {
        // Each table needs its own book-id and member-id column names, held at the same index in
        // the three arrays.
        for (int i = 0; i < tableNames.length; i++) {
            String tableName = tableNames[i];
            String bookIdColName = bookIdColNames[i];
            String userIdColName = userIdColNames[i];
            String selection = bookIdColName + "=? AND " + userIdColName + "=?";
            String[] selectionArgs = {String.valueOf(bookId), String.valueOf(userId)};
            db.delete(tableName, selection, selectionArgs);
        }
    }

    /* 【删除书籍】清除数据库  */

    public void clearAllBook() throws SQLException {
        // 删除书籍相关的表名
        String[] tableNames = {
                // 下载列表
                "download_info",
                // 文件下载列表
                "file_info",
                // 物理链接列表
                "book_link",
                // 物理链接属性列表
                "book_link_setting",
                // 目录列表
                "book_menu",
                // 页背景音乐列表
                "book_page_bgm",
                // 书籍信息列表
                "book_info",
                // 书籍媒体列表
                "media_list",
                // 书签表名
                "bookmark",
                // epub书签表名
                "epub_bookmark",
                // epub阅读记录表名
                "epub_read_record",
                // 课程信息表
                "course_info",
                // 课件信息表
                "lesson_info",
                // 课程阅读记录表
                "course_read_record"
        };
        // Removes every row in all fourteen book, course, bookmark and read-record tables for
        // every member. Individual tables are not deleted, only their rows.
        deleteTableFromArray(tableNames);
    }

    /**
     * 删除指定表名列表中所有数据
     *
     * @param tableNames 列表名数组
     */
    private void deleteTableFromArray(String[] tableNames) throws SQLException {
        // "1=1" matches every row. The whole loop is one transaction, so a failing table leaves
        // all of them intact.
        String selection = "1=1";
        SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();
        db.beginTransaction();
        try {
            for (String tableName : tableNames) {
                db.delete(tableName, selection, null);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("delete table from array error", e);
        } finally {
            db.endTransaction();
            ViewerDatabase.getInstance().closeDatabase();
        }
    }

}
