/*
 * Fetches a book's or course's metadata from the server and writes it to the ViewerDAO tables
 * before its files are downloaded. Each public entry point calls DownloadRequestModel with a
 * callback, and successful responses are parsed on MyApplication's executor. getBookViewInfo sends
 * types 0 and 1 through parseBookInfo and types 2 and 3 through parseCourseInfo. A type-0 book
 * that names a media file triggers a second request, getBookJsonZip, whose five strings rebuild
 * the link-setting, page-music, menu, link and media tables. The fetch paths end in requestFinish,
 * which hands the item back to DownloadManager, or in requestError, which broadcasts that loading
 * ended and stops the book's download.
 */
package com.bravano.vvportal.download.api;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.interfaces.ITypeRequestListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.viewer.pdf.entity.BookMenu;
import com.bravano.vvportal.viewer.pdf.entity.download.BookInfo;
import com.bravano.vvportal.viewer.pdf.entity.download.BookLink;
import com.bravano.vvportal.viewer.pdf.entity.download.BookMedia;
import com.bravano.vvportal.viewer.pdf.entity.download.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.entity.download.PageBGM;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.LinkSetting;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton with no fields besides its own instance, so every call works only on the
 * DownloadInfo it is given.
 */
public class DownloadRequestManager {
    /**
     * volatile is needed by the double-checked locking in getInstance, so another thread never
     * sees a reference to an object that is not fully constructed.
     */
    private volatile static DownloadRequestManager instance;

    /**
     * Private so getInstance is the only way to obtain the object.
     */
    private DownloadRequestManager() {}

    /**
     * The outer check skips locking once the instance exists. The inner check, under the class
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static DownloadRequestManager getInstance() {
        if (instance == null) {
            synchronized (DownloadRequestManager.class) {
                if (instance == null) {
                    instance = new DownloadRequestManager();
                }
            }
        }
        return instance;
    }

    /**
     * Gate for every fetch request except the update check. When DownloadManager.isLastItem is
     * false for the item, the caller returns without sending anything, so neither requestFinish
     * nor requestError runs for it.
     */
    private boolean whetherSendRequest(final DownloadInfo downloadInfo) {
        return DownloadManager.getInstance().isLastItem(downloadInfo);
    }

    //更新信息
    public void getUpdateInfo(final DownloadInfo downloadInfo) {
        // Update check: it has no whetherSendRequest gate, and every outcome ends in either
        // needUpdate or doNotNeedUpdate on DownloadManager.
        DownloadRequestModel.getInstance().getUpdateList(
                downloadInfo.bookId, downloadInfo.bookIdentifier,
                downloadInfo.bookCompanyId, downloadInfo.bookCompanyIdentifier, downloadInfo.downloadTime,
                new VVPRequestCallback() {
                    @Override
                    public void onResponse(final String response) {
                        // Parsing and database work are moved onto the shared executor, while
                        // onError below runs directly on whatever thread delivers the callback.
                        MyApplication.instance.executorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    int updateId = ResponseWorker.parseUpdateInfo(response);
                                    // An update is needed only when the id parsed from the
                                    // response equals this book's id. For example, a parsed 57 for
                                    // book 57 calls needUpdate, and a parsed 0 or any other id
                                    // calls doNotNeedUpdate.
                                    if (updateId == downloadInfo.bookId) {
                                        DownloadManager.getInstance().needUpdate(downloadInfo);
                                    } else {
                                        DownloadManager.getInstance().doNotNeedUpdate(downloadInfo);
                                    }
                                } catch (Exception e) {
                                    // Any exception, from parsing or from needUpdate itself, falls
                                    // back to doNotNeedUpdate, so a bad response counts as "no
                                    // update" rather than leaving the item undecided.
                                    LogTool.error(e);
                                    try {
                                        DownloadManager.getInstance().doNotNeedUpdate(downloadInfo);
                                    } catch (SQLException ex) {
                                        // A database failure in the fallback is only printed, and
                                        // the item then gets no decision at all.
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        try {
                            // A failed request is treated the same as "no update needed".
                            DownloadManager.getInstance().doNotNeedUpdate(downloadInfo);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }


    /**
     * Entry point for fetching book details. It sends book id, book identifier and company
     * identifier, and the response decides the rest of the metadata pipeline.
     */
    public void getBookViewInfo(final DownloadInfo item) {
        if (whetherSendRequest(item)) {
            DownloadRequestModel.getInstance().getBookViewInfo(item.bookId, item.bookIdentifier, item.bookCompanyIdentifier,
                    new VVPRequestCallback() {
                        @Override
                        public void onResponse(final String response) {
                            MyApplication.instance.executorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Any exception thrown while parsing or storing, whether
                                        // JSON, SQL or runtime, aborts the download through
                                        // requestError.
                                        parseBookViewInfo(response, item);
                                    } catch (Exception e) {
                                        requestError(item.bookId, item.memberId);
                                        LogTool.error(e);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError() {
                            requestError(item.bookId, item.memberId);
                        }
                    });
        }
    }

    /**
     * A response is accepted only when "status" is 1 and a "book" object is present. Any other
     * status, a missing object or an unknown item.bookType ends in requestError. The type is
     * always taken from item.bookType, not from the response's book_type.
     */
    private void parseBookViewInfo(String response, DownloadInfo item) throws JSONException, SQLException {
        JSONObject json = new JSONObject(response);
        int status = json.optInt("status");
        if (status == 1) {
            JSONObject jsonObj = json.optJSONObject("book");
            if (jsonObj != null) {
                int bookId = jsonObj.optInt("book_id");
                int bookType = jsonObj.optInt("book_type");
                long bookSize = jsonObj.optLong("book_size");
                int bookTrial = jsonObj.optInt("book_trial");

                long bookUpdateTime;
                // Types 0 and 1 store book_bgm_update_time as the update time, and every other
                // type stores update_time.
                if (item.bookType != 0 && item.bookType != 1) {
                    bookUpdateTime = jsonObj.optLong("update_time");
                } else {
                    bookUpdateTime = jsonObj.optLong("book_bgm_update_time");
                }

                int bookPage = jsonObj.optInt("book_page");
                String companyIdentifier = jsonObj.optString("company_identifier");
                String bookIdentifier = jsonObj.optString("book_identifier");

                //base_url
                String fileUrl = "";
                // Builds the relative base path for the book's files. For example, company "c1",
                // book "b9" and type 2 give "files/c1/audio/b9". Other types leave it empty, but
                // they are rejected at the dispatch below anyway.
                if (item.bookType == 0) {//图文
                    fileUrl = String.format("files/%s/pdf/%s", companyIdentifier, bookIdentifier);
                } else if (item.bookType == 1) {//EPUB
                    fileUrl = String.format("files/%s/epub/%s", companyIdentifier, bookIdentifier);
                } else if (item.bookType == 2) {//语音
                    fileUrl = String.format("files/%s/audio/%s", companyIdentifier, bookIdentifier);
                } else if (item.bookType == 3) {//视频
                    fileUrl = String.format("files/%s/video/%s", companyIdentifier, bookIdentifier);
                }

                // Types 0 and 1 go to parseBookInfo and types 2 and 3 go to parseCourseInfo.
                if (item.bookType == 0 || item.bookType == 1) {//图文或EPUB
                    parseBookInfo(item, jsonObj, bookId, bookType, bookSize, bookTrial, bookUpdateTime, bookPage, fileUrl);
                } else if (item.bookType == 2 || item.bookType == 3) {//语音或视频
                    parseCourseInfo(item, jsonObj, bookId, bookType, bookSize, bookTrial, bookUpdateTime, bookPage, fileUrl);
                } else {
                    requestError(item.bookId, item.memberId);
                }

            } else {
                requestError(item.bookId, item.memberId);
            }
        } else {
            // Status 4012 also sends a "book_invalid" local broadcast before the normal error
            // path.
            if (status == 4012) {
                BroadcastTool.sendLocalBroadcast(new Intent("book_invalid"));
            }
            requestError(item.bookId, item.memberId);
        }
    }

    /**
     * Stores book metadata for types 0 and 1, which are the only types that reach here. A missing
     * book_parse_file_name object aborts with requestError before anything is written.
     */
    private void parseBookInfo(DownloadInfo item, JSONObject jsonObj, int bookId, int bookType, long bookSize, int bookTrial, long bookUpdateTime, int bookPage, String fileUrl) throws SQLException {
        int bookDisplay = jsonObj.optInt("book_display");
        int bookMenuVisible = jsonObj.optInt("book_menu_visible");
        JSONObject bookParseFiles = jsonObj.optJSONObject("book_parse_file_name");
        if (bookParseFiles != null) {
            //图文
            if (item.bookType == 0) {
                // The page size and the book-level music fields below are read only for type 0,
                // because EPUB stores zeros for them.
                int bookWidth = jsonObj.optInt("book_width");
                int bookHeight = jsonObj.optInt("book_height");
                //背景音乐
                int bookBgm = jsonObj.optInt("book_bgm");
                String bookBgmStart = jsonObj.optString("book_bgm_start");
                String bookBgmEnd = jsonObj.optString("book_bgm_end");
                int bookBgmLoop = jsonObj.optInt("book_bgm_loop");
                int bookPageBgmLoop = jsonObj.optInt("book_page_bgm_loop");

                //文件名
                String keyaNm = bookParseFiles.optString("keya_nm");
                String authMappingNm = bookParseFiles.optString("auth_mapping_nm");
                String pdfMappingNm = bookParseFiles.optString("pdf_mapping_nm");
                String authNm = bookParseFiles.optString("auth_nm");
                String pdfNm = bookParseFiles.optString("pdf_nm");
                String fontNm = bookParseFiles.optString("font_nm");
                String mediaNm = bookParseFiles.optString("media_nm");
                String firstPdfNm = bookParseFiles.optString("first_pdf_nm");

                // Every file URL is relative: base path, a slash, then the name from
                // book_parse_file_name. For example, "files/c1/pdf/b9" and name "n" give
                // "files/c1/pdf/b9/n". A missing name yields a path ending in "/".
                String fontUrl = fileUrl + "/" + fontNm;
                String bigZipUrl = fileUrl + "/" + keyaNm;
                String mediaDataUrl = fileUrl + "/" + mediaNm;

                String bigPdfUrl = fileUrl + "/" + pdfNm;
                String firstPdfUrl = fileUrl + "/" + firstPdfNm;

                // The argument order must match the BookInfo constructor. The EPUB branch uses the
                // same positions with different values.
                BookInfo bookInfo = new BookInfo(bookId, bookPage, bookTrial, bookSize,
                        bookWidth, bookHeight,
                        bookBgm, bookBgmStart, bookBgmEnd, bookBgmLoop, bookPageBgmLoop,
                        bookDisplay, bookMenuVisible,
                        fontUrl, fileUrl, bookType, bookUpdateTime,
                        bigZipUrl, bigPdfUrl, firstPdfUrl,
                        pdfMappingNm, authNm, authMappingNm);

                // The lookup reads the stored row before this response is written, so it reflects
                // the earlier download.
                String bookBigPdfFileUrl = ViewerDAO.getInstance().getBookBigPdfFileUrl(bookId);
                //如果大pdf文件路径没有存入数据库，则为空，说明没下过书；如果有，则说明下过书
                if (!TextUtils.isEmpty(bookBigPdfFileUrl)) {
                    ViewerDAO.getInstance().updateBookInfo(bookInfo);
                } else {
                    ViewerDAO.getInstance().resetBookInfo(bookInfo);
                }

                //有媒体数据文件时下载并解析
                if (!TextUtils.isEmpty(mediaNm)) {
                    // For books with media, requestFinish is deferred until getBookJsonZip has
                    // parsed the zip, so the item is not finished before the media tables are
                    // rebuilt.
                    getBookJsonZip(item, bookInfo, mediaDataUrl);
                } else {
                    // Without a media file name, the link, music, menu and media tables are left
                    // untouched, and the item finishes straight away.
                    requestFinish(item);
                }
            }
            //EPUB
            else if (item.bookType == 1) {
                //解析EPUB信息
                String epubNm = bookParseFiles.optString("epub_nm");
                String epubAuthNm = bookParseFiles.optString("auth_nm");

                // EPUB puts zeros and empty strings in the page, size, music and font slots. It
                // passes the auth file in the position type 0 uses for bigZipUrl and the epub file
                // in the bigPdfUrl position. The big-PDF lookup below therefore sees the epub path
                // for EPUB books.
                BookInfo bookInfo = new BookInfo(bookId, 0, bookTrial, bookSize,
                        0, 0,
                        0, "", "", 0, 0,
                        bookDisplay, bookMenuVisible,
                        "", fileUrl, bookType, bookUpdateTime,
                        fileUrl + "/" + epubAuthNm, fileUrl + "/" + epubNm, "", "", "", "");

                String bookBigPdfFileUrl = ViewerDAO.getInstance().getBookBigPdfFileUrl(bookId);
                //如果大pdf文件路径没有存入数据库，则为空，说明没下过书；如果有，则说明下过书
                if (!TextUtils.isEmpty(bookBigPdfFileUrl)) {
                    ViewerDAO.getInstance().updateBookInfo(bookInfo);
                } else {
                    ViewerDAO.getInstance().resetBookInfo(bookInfo);
                }

                // EPUB never requests the media zip, so it finishes right after the BookInfo row
                // is written.
                requestFinish(item);
            }

        } else {
            requestError(item.bookId, item.memberId);
        }
    }

    /**
     * Stores audio (2) or video (3) course metadata and replaces all of its lessons. A missing
     * "lesson" array is not an error: the course is kept with no lessons.
     */
    private void parseCourseInfo(DownloadInfo item, JSONObject jsonObj, int bookId, int bookType, long bookSize, int bookTrial, long bookUpdateTime, int bookPage, String fileUrl) throws SQLException {
        String courseAuthor = jsonObj.optString("book_author");

        String courseCoverUrl = jsonObj.optString("book_cover_url");
        // For audio, a non-empty cover value becomes a relative path. For example, cover "cv"
        // under "files/c1/audio/b9" gives "files/c1/audio/b9/cv/t1.jpg". For video, the raw value
        // is stored.
        if (bookType == 2 && !TextUtils.isEmpty(courseCoverUrl)) {
            courseCoverUrl = fileUrl + "/" + jsonObj.optString("book_cover_url") + "/t1.jpg";
        }

        String courseName = jsonObj.optString("book_name");
        String bookUrl = "";
        // bookUrl is always empty here.
        Course course = new Course(bookId, bookType, courseName, courseAuthor, courseCoverUrl, bookUrl, bookSize, bookTrial, bookPage, bookUpdateTime, null, 1);
        // Existing lessons are deleted before the new ones are inserted, so downloading again
        // never leaves stale or duplicate lesson rows.
        ViewerDAO.getInstance().resetCourseInfo(course);
        ViewerDAO.getInstance().deleteLessonByCourseId(bookId);
        JSONArray jsonArray = jsonObj.optJSONArray("lesson");
        if (jsonArray != null) {
            ArrayList<Lesson> lessonArr = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject lessonObj = jsonArray.optJSONObject(i);
                if (lessonObj != null) {
                    int hasSubtitle = lessonObj.optInt("lesson_has_subtitle");
                    int lessonId = lessonObj.optInt("lesson_id");
                    String lessonName = lessonObj.optString("lesson_name");
                    int lessonOrder = lessonObj.optInt("lesson_order");
                    // lesson_play_time is multiplied by 1000, so 90 becomes 90000. Because the
                    // result is an int, this assumes values that stay within int range after
                    // multiplying.
                    int lessonDuration = lessonObj.optInt("lesson_play_time") * 1000;
                    long lessonSize = lessonObj.optLong("lesson_size");
                    JSONObject urlObj = lessonObj.optJSONObject("lesson_file_url");
                    //sutitle_url 为 lesson 级
                    String mediaFileUrl = "";
                    String subtitleUrl = "";
                    int downloadStatus = 0;
                    if (bookType == 2) {
                        mediaFileUrl = urlObj.optString("audio_file_url");
                        if (hasSubtitle == 1) {
                            subtitleUrl = urlObj.optString("audio_subtitle_url");
                        }
                        // Audio lessons are created with download status 4, and video lessons keep
                        // 0.
                        downloadStatus = 4;
                    } else if (bookType == 3) {
                        mediaFileUrl = urlObj.optString("vidio_file_url");
                        if (hasSubtitle == 1) {
                            subtitleUrl = urlObj.optString("vidia_subtitle_url");
                        }
                    }

                    // Every lesson starts with 0 in the other numeric slots after lessonSize.
                    Lesson lesson = new Lesson(lessonId, bookId, bookType, lessonOrder,
                            lessonName,
                            mediaFileUrl, subtitleUrl, hasSubtitle, lessonDuration, lessonSize, 0, downloadStatus, 0, 0);
                    lessonArr.add(lesson);
                }
            }

            // All lessons go in one batch insert, and an array with no usable objects inserts an
            // empty list.
            ViewerDAO.getInstance().insertLessonInfo(lessonArr);
        }

        // Reached for every course, with or without lessons.
        requestFinish(item);
    }

    /**
     * Second request, for type-0 books with a media file, sent through the same whetherSendRequest
     * gate. When the gate is closed, the item gets neither requestFinish nor requestError.
     */
    private void getBookJsonZip(final DownloadInfo item, final BookInfo bookInfo, String mediaDataUrl) {
        if (whetherSendRequest(item)) {
            DownloadRequestModel.getInstance().getBookJsonZip(bookInfo, item.bookId, mediaDataUrl, new ITypeRequestListener() {
                @Override
                public void onResponse(final String[] responseArr) {
                    MyApplication.instance.executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            String linkParamString;
                            String settingSting;
                            String pageBGMString;
                            String menuString;
                            try {
                                // The response array is positional: 0 link settings, 1 page music,
                                // 2 menu, 3 links, 4 media. Fewer than five entries throws inside
                                // the try and ends in requestError.
                                settingSting = responseArr[0];
                                pageBGMString = responseArr[1];
                                menuString = responseArr[2];
                                linkParamString = responseArr[3];

                                String mediaString = responseArr[4];

                                // Each parser first deletes that book's rows and then inserts new
                                // ones. If a later parser throws, the tables already rewritten
                                // keep their new content while requestError runs.
                                linkSettingParseFromZip(settingSting, item);

                                bookPageBgmParseFromZip(pageBGMString, item);

                                bookMenuParseFromZip(menuString, item);

                                linkListParseFromZip(linkParamString, item);

                                // Media must be parsed after parseBookInfo has stored the BookInfo
                                // row, because mediaListParseFromZip reads bookFileUrl back from
                                // the database.
                                mediaListParseFromZip(mediaString, item);

                                // Finishes the item only when all five parsers succeed.
                                requestFinish(item);
                            } catch (Exception e) {
                                requestError(item.bookId, item.memberId);
                                LogTool.error(e);
                            }
                        }
                    });
                }

                @Override
                public void onError() {
                    requestError(item.bookId, item.memberId);
                }
            });
        }
    }

    /**
     * The delete runs even when the response is empty, so an empty string clears the book's link
     * settings. Entries that are not objects are skipped.
     */
    private void linkSettingParseFromZip(String response, DownloadInfo item) throws JSONException, SQLException {
        //删除原有的数据
        ViewerDAO.getInstance().deleteLinkSettingById(item.bookId);
        //写入数据库
        if (!TextUtils.isEmpty(response)) {
            JSONArray jsonArray = new JSONArray(response);
            ArrayList<LinkSetting> settingArr = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                if (jsonObj != null) {
                    int linkBookId = jsonObj.optInt("link_book_id");
                    int linkType = jsonObj.optInt("link_type");
                    int linkDisplay = jsonObj.optInt("link_display");
                    int linkBlink = jsonObj.optInt("link_blink");
                    String linkBorderColor = jsonObj.optString("link_border_color");
                    String linkFillColor = jsonObj.optString("link_fill_color");
                    int linkBorderOpacity = jsonObj.optInt("link_border_opacity");
                    int linkFillOpacity = jsonObj.optInt("link_fill_opacity");
                    LinkSetting ls = new LinkSetting(linkBookId, linkType, linkDisplay, linkBorderColor, linkFillColor, linkBorderOpacity, linkFillOpacity, linkBlink);
                    settingArr.add(ls);
                }
            }
            ViewerDAO.getInstance().insertLinkSetting(settingArr);
        }
    }

    /**
     * Same delete-then-insert rule as the link settings: an empty string leaves the book with no
     * page music rows.
     */
    private void bookPageBgmParseFromZip(String response, DownloadInfo item) throws JSONException, SQLException {
        ViewerDAO.getInstance().deletePageBGMById(item.bookId);
        if (!TextUtils.isEmpty(response)) {
            JSONArray jsonArray = new JSONArray(response);
            ArrayList<PageBGM> pageBgmArr = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                if (jsonObj != null) {
                    int bgmId = jsonObj.optInt("bgm_id");
                    int bgmBookId = jsonObj.optInt("bgm_book_id");
                    int bgmMediaId = jsonObj.optInt("bgm_media_id");
                    String bgmStart = jsonObj.optString("bgm_start");
                    String bgmEnd = jsonObj.optString("bgm_end");
                    int bgmBookPage = jsonObj.optInt("bgm_book_page");
                    PageBGM pb = new PageBGM(bgmId, bgmBookId, bgmMediaId, bgmStart, bgmEnd, bgmBookPage);
                    pageBgmArr.add(pb);
                }
            }
            ViewerDAO.getInstance().insertPageBGM(pageBgmArr);
        }
    }

    /**
     * An empty string clears the book's menu. Each non-object entry is skipped, and the rest are
     * inserted in one batch.
     */
    private void bookMenuParseFromZip(String response, DownloadInfo item) throws JSONException, SQLException {
        ViewerDAO.getInstance().deleteBookMenuById(item.bookId);
        if (!TextUtils.isEmpty(response)) {
            ArrayList<BookMenu> menuArr = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                if (jsonObj != null) {
                    int menuBookId = jsonObj.optInt("menu_book_id");
                    int menuLevel = jsonObj.optInt("menu_level");
                    int menuPage = jsonObj.optInt("menu_page");
                    int menuOrder = jsonObj.optInt("menu_order");
                    String menuValue = jsonObj.optString("menu_value");

                    BookMenu bm = new BookMenu(menuBookId, menuLevel, menuPage, menuOrder, menuValue);
                    menuArr.add(bm);
                }
            }

            ViewerDAO.getInstance().insertBookMenu(menuArr);
        }
    }

    /**
     * Links are grouped under the keys "1" through "6", and keys outside that range are ignored.
     * getJSONObject throws on a non-object entry, which aborts the whole zip, unlike the other
     * parsers that skip such entries.
     */
    private void linkListParseFromZip(String response, DownloadInfo item) throws JSONException, SQLException {
        ViewerDAO.getInstance().deleteBookLinkById(item.bookId);
        if (!TextUtils.isEmpty(response)) {
            JSONObject json = new JSONObject(response);
            ArrayList<BookLink> linkArr = new ArrayList<>();
            for (int i = 1; i <= 6; i++) {
                JSONArray jsonArray = json.optJSONArray(String.valueOf(i));
                if (jsonArray != null) {
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(j);
                        int linkId = jsonObj.optInt("link_id");
                        int linkBookId = jsonObj.optInt("link_book_id");
                        int linkPage = jsonObj.optInt("link_page");
                        int linkPositionX = jsonObj.optInt("link_position_x");
                        int linkPositionY = jsonObj.optInt("link_position_y");
                        int linkPositionW = jsonObj.optInt("link_position_w");
                        int linkPositionH = jsonObj.optInt("link_position_h");
                        int linkShowType = jsonObj.optInt("link_show_type");
                        String linkShowValue = jsonObj.optString("link_show_value");
                        int linkEventType = jsonObj.optInt("link_event_type");
                        String linkFontColor = jsonObj.optString("link_font_color");
                        int linkFontSize = jsonObj.optInt("link_font_size");
                        int linkOrder = jsonObj.optInt("link_order");

                        // Event values are stored as flattened strings built by getEventValue.
                        String eventValueStr = getEventValue(jsonObj.optString("link_event_value"), linkEventType);

                        BookLink bookLink = new BookLink(linkId, linkBookId, linkPage, linkPositionX, linkPositionY, linkPositionW, linkPositionH, linkShowType, linkEventType, linkShowValue, eventValueStr,
                                linkFontColor, linkFontSize, linkFontColor, linkFontSize, linkOrder);
                        linkArr.add(bookLink);
                    }
                }
            }
            ViewerDAO.getInstance().insertBookLink(linkArr);
        }
    }

    /**
     * Media URLs are built from the bookFileUrl stored in the database. If no BookInfo row exists,
     * the base is empty, so the URL becomes "/" followed by the file name.
     */
    private void mediaListParseFromZip(String response, DownloadInfo item) throws JSONException, SQLException {
        ViewerDAO.getInstance().deleteMediaListById(item.bookId);
        if (!TextUtils.isEmpty(response)) {
            JSONArray jsonArray = new JSONArray(response);
            ArrayList<BookMedia> mediaArr = new ArrayList<>();
            //链接基础路径
            //base_url
            String bookFileUrl = "";
            BookInfo bkInfo = ViewerDAO.getInstance().getBookInfoById(item.bookId);
            if (bkInfo != null) {
                bookFileUrl = bkInfo.bookFileUrl;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                if (jsonObj != null) {
                    int mediaBookId = jsonObj.optInt("media_book_id");
                    int mediaId = jsonObj.optInt("media_id");
                    int mediaType = jsonObj.optInt("media_type");
                    long mediaSize = jsonObj.optLong("media_size");

                    // For example, base "files/c1/pdf/b9" and media_file "m1" give
                    // "files/c1/pdf/b9/m1". The subtitle URL is built the same way only when its
                    // file name is not empty.
                    String mediaUrl = bookFileUrl + "/" + jsonObj.optString("media_file");
                    String mediaSubtitleFile = jsonObj.optString("media_subtitle_file");
                    String mediaSubtitleUrl = "";
                    if (!TextUtils.isEmpty(mediaSubtitleFile)) {
                        mediaSubtitleUrl = bookFileUrl + "/" + mediaSubtitleFile;
                    }

                    // Every media row is inserted with file status 0.
                    int mediaFileStatus = 0;

                    BookMedia bm = new BookMedia(mediaId, mediaType, mediaUrl, mediaSize, mediaBookId, mediaSubtitleUrl, mediaFileStatus);
                    mediaArr.add(bm);
                }
            }
            ViewerDAO.getInstance().insertMediaList(mediaArr);
        }
    }

    /**
     * For event type 2, turns an array of media_id, start and end objects into "id_start_end"
     * parts joined by "|". For example, two entries (5,1,3) and (7,0,2) give "5_1_3|7_0_2", and an
     * empty array gives "". Other types return the input unchanged. For type 2, a value that is
     * not a JSON array throws JSONException.
     */
    private String getEventValue(String valueJson, int eventType) throws JSONException {
        String eventValueStr = "";
        if (eventType == 2) {
            JSONArray jsonArr = new JSONArray(valueJson);
            int arrCount = jsonArr.length();
            for (int k = 0; k < arrCount; k++) {
                JSONObject obj = jsonArr.getJSONObject(k);
                String mediaIdStr = obj.optString("media_id");
                String startStr = obj.optString("start");
                String endStr = obj.optString("end");
                eventValueStr += (mediaIdStr + "_" + startStr + "_" + endStr);
                // The separator goes only between parts, so there is no trailing "|".
                if (k < arrCount - 1) {
                    eventValueStr += "|";
                }
            }
        } else {
            eventValueStr = valueJson;
        }
        return eventValueStr;
    }

    /**
     * Error path shared by every fetch. The second parameter receives the item's memberId, and the
     * book's download is stopped through DownloadManager.
     */
    private void requestError(int bookId, int userId) {
        BroadcastTool.finishLoadingNotOpenBook(bookId);
        DownloadManager.getInstance().stopDownloadBookById(bookId, userId);
    }

    /**
     * Success path. DownloadManager decides what happens next with the item.
     */
    private void requestFinish(DownloadInfo item) {
        DownloadManager.getInstance().requestFinish(item);
    }
}
