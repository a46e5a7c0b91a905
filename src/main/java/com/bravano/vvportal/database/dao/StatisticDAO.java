/*
 * Buffers usage-statistics events in a local SQLite store and reads them back, with one table per
 * event kind: bookmark, share, click_video, click_audio, click_link, view_page, open_close_book,
 * browse_detail, add_to_shelf, wake_sleep_app and first_wake_sleep_app. Each insert method stamps
 * its row with the open app id and the logged-in member id from the MyApplication singleton, and
 * does nothing when no member is set. Each getter reads every row of its table into one entity
 * object per row. deleteStatisticTable then removes rows that match the user id and action time
 * pairs given in a JSON array. All database access goes through the StatisticDatabase singleton,
 * and failures reach the caller as java.sql.SQLException wrapping the original cause.
 */
package com.bravano.vvportal.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.tool.StatisticDatabase;
import com.bravano.vvportal.statistic.entity.StatisticAddToShelf;
import com.bravano.vvportal.statistic.entity.StatisticBookmark;
import com.bravano.vvportal.statistic.entity.StatisticClickAudio;
import com.bravano.vvportal.statistic.entity.StatisticClickLink;
import com.bravano.vvportal.statistic.entity.StatisticClickVideo;
import com.bravano.vvportal.statistic.entity.StatisticFirstWakeSleepApp;
import com.bravano.vvportal.statistic.entity.StatisticOpenCloseBook;
import com.bravano.vvportal.statistic.entity.StatisticShare;
import com.bravano.vvportal.statistic.entity.StatisticViewDetail;
import com.bravano.vvportal.statistic.entity.StatisticViewPage;
import com.bravano.vvportal.statistic.entity.StatisticWakeSleepApp;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless data-access object reached through getInstance. It holds no field other than the
 * singleton reference, so any call order is allowed, and all state lives in StatisticDatabase and
 * MyApplication.
 */
public class StatisticDAO {

    /**
     * volatile makes the fully constructed object visible to other threads as soon as it is
     * assigned. The unsynchronized first null check in getInstance relies on that.
     */
    private volatile static StatisticDAO instance;
    /**
     * The private constructor leaves getInstance as the only way to obtain the object.
     */
    private StatisticDAO(){}

    public static StatisticDAO getInstance() {
        // Double-checked locking: once the instance exists, the outer check skips the lock. The
        // inner check runs under the class lock, so two threads that both saw null cannot each
        // create an instance.
        if (instance == null) {
            synchronized (StatisticDAO.class) {
                if (instance == null) {
                    instance = new StatisticDAO();
                }
            }
        }

        return instance;
    }

    // 删除相应的上传记录
    public void deleteStatisticTable(String table, JSONArray arr) throws SQLException{
        // A null array returns at once without opening the database. An empty array still opens
        // the database, commits an empty transaction and closes it. Each JSON object in the array
        // names rows by its UI key (user id) and AT key (action time).
        if (arr != null) {
            int len = arr.length();
            SQLiteDatabase db = StatisticDatabase.getInstance().openDatabase();
            // All deletions made by one call share a single transaction. If any delete throws,
            // setTransactionSuccessful is never reached and endTransaction rolls every deletion
            // back, so the table is left as it was before the call.
            db.beginTransaction();
            try {
                for (int i = 0; i < len; i++) {
                    // optJSONObject yields null for entries that are not JSON objects, and those
                    // entries are skipped.
                    JSONObject obj = arr.optJSONObject(i);

                    if (obj != null) {
                        // optInt and optLong return 0 when the key is missing or not numeric, and
                        // that 0 selects the whole-table branch below.
                        int userId = obj.optInt("UI");
                        long actionTime = obj.optLong("AT");

                        String whereString;
                        String[] whereArray;

                        // The delete is narrowed only when both values are non-zero. For example,
                        // {"UI":5,"AT":1200} becomes user_id=? AND action_time=? with the
                        // arguments "5" and "1200", which removes every row holding that pair. If
                        // the same pair appears again later in the array, the second delete
                        // matches nothing.
                        if (userId != 0 && actionTime != 0) {
                            whereString = "user_id=? AND action_time=?";
                            whereArray = new String[] {
                                    String.valueOf(userId),
                                    String.valueOf(actionTime)
                            };
                        } else {
                            // If either key is 0 or absent, the condition 1=1 matches every row,
                            // so that single entry empties the whole table.
                            whereString = "1=1";
                            whereArray = null;
                        }
                        // The table name is placed into the statement exactly as passed. Callers
                        // must supply one of the table names the insert methods write to.
                        db.delete(table, whereString, whereArray);
                    }
                }

                db.setTransactionSuccessful();
            } catch(Exception e) {
                // Any failure, including a runtime exception, is rethrown as the checked
                // java.sql.SQLException with the original exception as its cause.
                throw new SQLException("delete statistic table error", e);
            } finally {
                // endTransaction runs before closeDatabase, so the commit or rollback happens
                // while the database is still open. Both calls run on every path once openDatabase
                // has been called.
                db.endTransaction();
                StatisticDatabase.getInstance().closeDatabase();
            }
        }
    }

    // insert statistic value
    // 插入书签统计
    public void insertBookmark(int tgi, int tbi, long bvsn, int apn, int act) throws SQLException{
        // Rows are written only while a member is logged in. With no member the call returns
        // silently and the event is dropped.
        if (MyApplication.instance.member != null) {
            ContentValues cv = new ContentValues();
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.member.id);
            // action_time is stored in whole seconds, with the fraction discarded: a clock value
            // of 1234567890 ms divided by 1000 gives 1234567. deleteStatisticTable later matches
            // rows on this value together with user_id.
            cv.put("action_time", System.currentTimeMillis() / 1000);
            // The parameters map in order: tgi to target_company_id, tbi to book_id, bvsn to
            // book_view_serial_no, apn to aciont_page_no and act to action_status.
            cv.put("target_company_id", tgi);

            cv.put("book_id", tbi);
            cv.put("book_view_serial_no", bvsn);
            cv.put("aciont_page_no", apn);
            cv.put("action_status", act);
            // The insert goes through StatisticDatabase with the table name, a column name and the
            // values. This method does not call closeDatabase itself.
            StatisticDatabase.getInstance().insert(
                    "bookmark",
                    "aciont_page_no",
                    cv);
        }

    }

    // 获取书签统计
    public ArrayList<StatisticBookmark> getBookmark() throws SQLException {
        // The result is never null. It is empty when the query returns a null cursor or the table
        // has no rows.
        ArrayList<StatisticBookmark> arrayList = new ArrayList<>();

        // These names must match the columns insertBookmark writes. Values are fetched by name
        // below, so the order of this array does not matter.
        String[] columns = {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "book_id",
                "book_view_serial_no",
                "aciont_page_no",
                "action_status",
        };

        // The query passes null for the selection and ordering arguments, so it returns every row
        // of the table in whatever order SQLite yields.
        Cursor c = StatisticDatabase.getInstance().query(
                "bookmark",
                columns,
                null,
                null,
                null,
                null,
                null);

        if (c != null) {
            try {

                // moveToNext starts before the first row and returns false after the last, so the
                // loop visits each row once. An empty table never enters the loop.
                while (c.moveToNext()) {
                    String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                    int userId = c.getInt(c.getColumnIndex("user_id"));
                    // action_time is read as an int, which is the type the entity constructor
                    // takes for it.
                    int actionTime = c.getInt(c.getColumnIndex("action_time"));
                    int targetCompanyId = c.getInt(c.getColumnIndex("target_company_id"));
                    int bookId = c.getInt(c.getColumnIndex("book_id"));
                    long bookViewId = c.getLong(c.getColumnIndex("book_view_serial_no"));
                    int actionPageNo = c.getInt(c.getColumnIndex("aciont_page_no"));
                    int actionStatus = c.getInt(c.getColumnIndex("action_status"));

                    // Constructor arguments are positional, so their order must follow the
                    // StatisticBookmark constructor, not the columns array.
                    StatisticBookmark bookMark = new StatisticBookmark(
                            openAppId,
                            userId,
                            actionTime,
                            targetCompanyId,
                            bookId,
                            bookViewId,
                            actionPageNo,
                            actionStatus);

                    arrayList.add(bookMark);
                }

                // The cursor is closed once every row has been copied. The database is released
                // separately in the finally block.
                c.close();

            } catch (Exception e) {
                // Any failure while reading rows is wrapped in the checked SQLException, with the
                // message naming this event kind.
                throw new SQLException("fail to get book mark", e);
            } finally {
                // closeDatabase runs whether reading succeeded or threw.
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            // The null-cursor branch also calls closeDatabase, so every call to this getter ends
            // with exactly one closeDatabase.
            StatisticDatabase.getInstance().closeDatabase();
        }

        return arrayList;
    }

    // 插入分享统计
    public void insertShare(int tgi, int tbi, long bvsn, int apn, int sid) throws SQLException {
        // Gating, timestamping and the first seven columns match insertBookmark. The last column
        // is share_id, filled from sid instead of action_status.
        if (MyApplication.instance.member != null) {
            ContentValues cv = new ContentValues();
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.member.id);
            cv.put("action_time", System.currentTimeMillis() / 1000);
            cv.put("target_company_id", tgi);

            cv.put("book_id", tbi);
            cv.put("book_view_serial_no", bvsn);
            cv.put("aciont_page_no", apn);
            cv.put("share_id", sid);
            // Rows go to the share table, which getShare reads back and deleteStatisticTable can
            // clear.
            StatisticDatabase.getInstance().insert(
                    "share",
                    "aciont_page_no",
                    cv);
        }

    }

    // 获取分享统计
    public ArrayList<StatisticShare> getShare() throws SQLException {
        // Reads every share row into StatisticShare objects, using the same cursor loop, close and
        // error handling as getBookmark. It returns an empty list when there is nothing to read.
        ArrayList<StatisticShare> arrayList = new ArrayList<>();

        String[] columns = {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "book_id",
                "book_view_serial_no",
                "aciont_page_no",
                "share_id",
        };

        Cursor c = StatisticDatabase.getInstance().query(
                "share",
                columns,
                null,
                null,
                null,
                null,
                null);

        if (c != null) {
            try {

                while (c.moveToNext()) {
                    String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                    int userId = c.getInt(c.getColumnIndex("user_id"));
                    int actionTime = c.getInt(c.getColumnIndex("action_time"));

                    int targetCompanyId = c.getInt(c.getColumnIndex("target_company_id"));
                    int bookId = c.getInt(c.getColumnIndex("book_id"));
                    long bookViewId = c.getLong(c.getColumnIndex("book_view_serial_no"));
                    int actionPageNo = c.getInt(c.getColumnIndex("aciont_page_no"));
                    // share_id is the only column that differs from the bookmark table, where
                    // action_status takes its place.
                    int shareId = c.getInt(c.getColumnIndex("share_id"));

                    StatisticShare share = new StatisticShare(
                            openAppId,
                            userId,
                            actionTime,
                            targetCompanyId,
                            bookId,
                            bookViewId,
                            actionPageNo,
                            shareId);

                    arrayList.add(share);
                }

                // The cursor is closed after the loop. The finally block below still releases the
                // database.
                c.close();

            } catch (Exception e) {
                throw new SQLException("fail to get share", e);
            } finally {
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            StatisticDatabase.getInstance().closeDatabase();
        }

        return arrayList;
    }

    // 插入点击视频统计
    public void insertClickVideo(int tgi, int tbi, long bvsn, int apn, int amid) throws SQLException {
        // amid is stored in action_mp3_mov_id, the same column name the click_audio table uses.
        // Only the target table tells video clicks apart from audio clicks.
        if (MyApplication.instance.member != null) {
            ContentValues cv = new ContentValues();
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.member.id);
            cv.put("action_time", System.currentTimeMillis() / 1000);
            cv.put("target_company_id", tgi);

            cv.put("book_id", tbi);
            cv.put("book_view_serial_no", bvsn);
            cv.put("aciont_page_no", apn);
            cv.put("action_mp3_mov_id", amid);
            // Writes to click_video, which getClickVideo reads back.
            StatisticDatabase.getInstance().insert(
                    "click_video",
                    "aciont_page_no",
                    cv);
        }

    }

    // 获取点击视频统计
    public ArrayList<StatisticClickVideo> getClickVideo() throws SQLException {
        // Reads every click_video row into StatisticClickVideo objects. Closing and error handling
        // follow getBookmark, and the result is empty rather than null when there are no rows.
        ArrayList<StatisticClickVideo> arrayList = new ArrayList<>();

        String[] columns = {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "book_id",
                "book_view_serial_no",
                "aciont_page_no",
                "action_mp3_mov_id",
        };

        Cursor c = StatisticDatabase.getInstance().query(
                "click_video",
                columns,
                null,
                null,
                null,
                null,
                null);

        if (c != null) {
            try {

                while (c.moveToNext()) {
                    String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                    int userId = c.getInt(c.getColumnIndex("user_id"));
                    int actionTime = c.getInt(c.getColumnIndex("action_time"));

                    int targetCompanyId = c.getInt(c.getColumnIndex("target_company_id"));
                    int bookId = c.getInt(c.getColumnIndex("book_id"));
                    long bookViewId = c.getLong(c.getColumnIndex("book_view_serial_no"));
                    int actionPageNo = c.getInt(c.getColumnIndex("aciont_page_no"));
                    // The shared action_mp3_mov_id column is read here as the video id.
                    int actionMovId = c.getInt(c.getColumnIndex("action_mp3_mov_id"));

                    StatisticClickVideo clickVideo = new StatisticClickVideo(
                            openAppId,
                            userId,
                            actionTime,
                            targetCompanyId,
                            bookId,
                            bookViewId,
                            actionPageNo,
                            actionMovId);

                    arrayList.add(clickVideo);
                }

                c.close();

            } catch (Exception e) {
                throw new SQLException("fail to get click video", e);
            } finally {
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            StatisticDatabase.getInstance().closeDatabase();
        }

        return arrayList;
    }

    // 插入点击音频统计
    public void insertClickAudio(int tgi, int tbi, long bvsn, int apn, int amid) throws SQLException {
        // Builds the same row as insertClickVideo, with amid in action_mp3_mov_id, but sends it to
        // the click_audio table.
        if (MyApplication.instance.member != null) {
            ContentValues cv = new ContentValues();
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.member.id);
            cv.put("action_time", System.currentTimeMillis() / 1000);
            cv.put("target_company_id", tgi);

            cv.put("book_id", tbi);
            cv.put("book_view_serial_no", bvsn);
            cv.put("aciont_page_no", apn);
            cv.put("action_mp3_mov_id", amid);
            // The table name is the only difference from insertClickVideo.
            StatisticDatabase.getInstance().insert(
                    "click_audio",
                    "aciont_page_no",
                    cv);
        }

    }

    // 获取点击音频统计
    public ArrayList<StatisticClickAudio> getClickAudio() throws SQLException {
        // Reads every click_audio row into StatisticClickAudio objects, following the same loop
        // and close pattern as the other getters.
        ArrayList<StatisticClickAudio> arrayList = new ArrayList<>();

        String[] columns = {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "book_id",
                "book_view_serial_no",
                "aciont_page_no",
                "action_mp3_mov_id",
        };

        Cursor c = StatisticDatabase.getInstance().query(
                "click_audio",
                columns,
                null,
                null,
                null,
                null,
                null);

        if (c != null) {
            try {

                while (c.moveToNext()) {
                    String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                    int userId = c.getInt(c.getColumnIndex("user_id"));
                    int actionTime = c.getInt(c.getColumnIndex("action_time"));

                    int targetCompanyId = c.getInt(c.getColumnIndex("target_company_id"));
                    int bookId = c.getInt(c.getColumnIndex("book_id"));
                    long bookViewId = c.getLong(c.getColumnIndex("book_view_serial_no"));
                    int actionPageNo = c.getInt(c.getColumnIndex("aciont_page_no"));
                    // The same action_mp3_mov_id column is read here as the audio id.
                    int actionMp3Id = c.getInt(c.getColumnIndex("action_mp3_mov_id"));

                    StatisticClickAudio clickAudio = new StatisticClickAudio(
                            openAppId,
                            userId,
                            actionTime,
                            targetCompanyId,
                            bookId,
                            bookViewId,
                            actionPageNo,
                            actionMp3Id);

                    arrayList.add(clickAudio);
                }

                c.close();

            } catch (Exception e) {
                throw new SQLException("fail to get click audio", e);
            } finally {
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            StatisticDatabase.getInstance().closeDatabase();
        }

        return arrayList;
    }

    // 插入点击链接统计
    public void insertClickLink(int tgi, int tbi, long bvsn, int apn, int alid) throws SQLException {
        // The common book columns are followed by action_link_id, filled from alid.
        if (MyApplication.instance.member != null) {
            ContentValues cv = new ContentValues();
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.member.id);
            cv.put("action_time", System.currentTimeMillis() / 1000);
            cv.put("target_company_id", tgi);

            cv.put("book_id", tbi);
            cv.put("book_view_serial_no", bvsn);
            cv.put("aciont_page_no", apn);
            // Writes to click_link, which getClickLink reads back.
            cv.put("action_link_id", alid);
            StatisticDatabase.getInstance().insert(
                    "click_link",
                    "aciont_page_no",
                    cv);
        }
    }

    // 获取点击链接统计
    public ArrayList<StatisticClickLink> getClickLink() throws SQLException {
        // Reads every click_link row into StatisticClickLink objects. It returns an empty list
        // when the cursor is null or holds no rows.
        ArrayList<StatisticClickLink> arrayList = new ArrayList<>();

        String[] columns = {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "book_id",
                "book_view_serial_no",
                "aciont_page_no",
                "action_link_id",
        };

        Cursor c = StatisticDatabase.getInstance().query(
                "click_link",
                columns,
                null,
                null,
                null,
                null,
                null);

        if (c != null) {
            try {

                while (c.moveToNext()) {
                    String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                    int userId = c.getInt(c.getColumnIndex("user_id"));
                    int actionTime = c.getInt(c.getColumnIndex("action_time"));

                    int targetCompanyId = c.getInt(c.getColumnIndex("target_company_id"));
                    int bookId = c.getInt(c.getColumnIndex("book_id"));
                    long bookViewId = c.getLong(c.getColumnIndex("book_view_serial_no"));
                    int actionPageNo = c.getInt(c.getColumnIndex("aciont_page_no"));
                    // action_link_id is the column specific to link clicks.
                    int actionLinkId = c.getInt(c.getColumnIndex("action_link_id"));

                    StatisticClickLink clickLink = new StatisticClickLink(
                            openAppId,
                            userId,
                            actionTime,
                            targetCompanyId,
                            bookId,
                            bookViewId,
                            actionPageNo,
                            actionLinkId);

                    arrayList.add(clickLink);
                }

                c.close();

            } catch (Exception e) {
                throw new SQLException("fail to get click link", e);
            } finally {
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            StatisticDatabase.getInstance().closeDatabase();
        }

        return arrayList;
    }

    // 插入浏览页面统计
    public void insertViewPage(int tgi, int tbi, long bvsn, int ip, int pn) throws SQLException {
        // Unlike the click events, this row has no action page column: ip goes to is_purchase and
        // pn goes to page_no.
        if (MyApplication.instance.member != null) {
            ContentValues cv = new ContentValues();
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.member.id);
            cv.put("action_time", System.currentTimeMillis() / 1000);
            cv.put("target_company_id", tgi);

            cv.put("book_id", tbi);
            cv.put("book_view_serial_no", bvsn);
            cv.put("is_purchase", ip);
            cv.put("page_no", pn);
            // For this table the column name passed to insert is open_app_id, where the earlier
            // tables pass aciont_page_no.
            StatisticDatabase.getInstance().insert(
                    "view_page",
                    "open_app_id",
                    cv);
        }

    }

    // 获取浏览页面统计
    public ArrayList<StatisticViewPage> getViewPage() throws SQLException {
        // Reads every view_page row into StatisticViewPage objects, following the cursor and close
        // pattern of the other getters.
        ArrayList<StatisticViewPage> arrayList = new ArrayList<>();

        String[] columns = {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "book_id",
                "book_view_serial_no",
                "is_purchase",
                "page_no",
        };

        Cursor c = StatisticDatabase.getInstance().query(
                "view_page",
                columns,
                null,
                null,
                null,
                null,
                null);

        if (c != null) {
            try {

                while (c.moveToNext()) {
                    String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                    int userId = c.getInt(c.getColumnIndex("user_id"));
                    int actionTime = c.getInt(c.getColumnIndex("action_time"));

                    int targetCompanyId = c.getInt(c.getColumnIndex("target_company_id"));
                    int bookId = c.getInt(c.getColumnIndex("book_id"));
                    long bookViewId = c.getLong(c.getColumnIndex("book_view_serial_no"));
                    // is_purchase and page_no replace the action page column of the click tables.
                    int isPurchase = c.getInt(c.getColumnIndex("is_purchase"));
                    int pageNo = c.getInt(c.getColumnIndex("page_no"));

                    StatisticViewPage viewPage = new StatisticViewPage(
                            openAppId,
                            userId,
                            actionTime,
                            targetCompanyId,
                            bookId,
                            bookViewId,
                            isPurchase,
                            pageNo);

                    arrayList.add(viewPage);
                }

                c.close();

            } catch (Exception e) {
                throw new SQLException("fail to get view page", e);
            } finally {
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            StatisticDatabase.getInstance().closeDatabase();
        }

        return arrayList;
    }

    // 插入开启书本统计
    public void insertOpenCloseBook(int tgi, int tbi, int apn, long bvsn, int ip, int oc) throws SQLException {
        // The parameter order differs from the other book events: apn comes third and bvsn fourth.
        // A caller copying a call to insertBookmark would swap these two values.
        if (MyApplication.instance.member != null) {
            ContentValues cv = new ContentValues();
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.member.id);
            cv.put("action_time", System.currentTimeMillis() / 1000);
            cv.put("target_company_id", tgi);

            cv.put("book_id", tbi);
            cv.put("aciont_page_no", apn);
            cv.put("book_view_serial_no", bvsn);
            cv.put("is_purchase", ip);
            // oc is stored in open_or_close, alongside is_purchase from ip.
            cv.put("open_or_close", oc);
            StatisticDatabase.getInstance().insert(
                    "open_close_book",
                    "open_app_id",
                    cv);
        }

    }

    // 获取开启书本统计
    public ArrayList<StatisticOpenCloseBook> getOpenCloseBook() throws SQLException {
        // Reads every open_close_book row into StatisticOpenCloseBook objects. The result is empty
        // rather than null when there are no rows.
        ArrayList<StatisticOpenCloseBook> arrayList = new ArrayList<>();

        // This is the only book table that holds aciont_page_no, is_purchase and open_or_close
        // together.
        String[] columns = {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "book_id",
                "book_view_serial_no",
                "is_purchase",
                "open_or_close",
                "aciont_page_no",
        };

        Cursor c = StatisticDatabase.getInstance().query(
                "open_close_book",
                columns,
                null,
                null,
                null,
                null,
                null);

        if (c != null) {
            try {

                while (c.moveToNext()) {
                    String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                    int userId = c.getInt(c.getColumnIndex("user_id"));
                    int actionTime = c.getInt(c.getColumnIndex("action_time"));

                    int targetCompanyId = c.getInt(c.getColumnIndex("target_company_id"));
                    int bookId = c.getInt(c.getColumnIndex("book_id"));
                    long bookViewId = c.getLong(c.getColumnIndex("book_view_serial_no"));
                    int isPurchase = c.getInt(c.getColumnIndex("is_purchase"));
                    int openOrClose = c.getInt(c.getColumnIndex("open_or_close"));
                    int actionPageNo = c.getInt(c.getColumnIndex("aciont_page_no"));

                    // The constructor takes actionPageNo before isPurchase and openOrClose, which
                    // is a different order from the columns array. Because the values were fetched
                    // by name, only this argument list has to follow the constructor.
                    StatisticOpenCloseBook openCloseBook = new StatisticOpenCloseBook(
                            openAppId,
                            userId,
                            actionTime,
                            targetCompanyId,
                            bookId,
                            bookViewId,
                            actionPageNo,
                            isPurchase,
                            openOrClose);

                    arrayList.add(openCloseBook);
                }

                c.close();

            } catch (Exception e) {
                throw new SQLException("fail to get open close book", e);
            } finally {
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            StatisticDatabase.getInstance().closeDatabase();
        }

        return arrayList;
    }

    // 插入浏览详情统计
    public void insertBrowseDetail(int tgi, int ti, int tti) throws SQLException {
        // No book fields are written. Besides the common columns, the row holds target_id from ti
        // and target_type_id from tti.
        if (MyApplication.instance.member != null) {
            ContentValues cv = new ContentValues();
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.member.id);
            cv.put("action_time", System.currentTimeMillis() / 1000);
            cv.put("target_company_id", tgi);

            cv.put("target_id", ti);
            cv.put("target_type_id", tti);
            StatisticDatabase.getInstance().insert(
                    "browse_detail",
                    "open_app_id",
                    cv);
        }

    }

    // 获取浏览详情统计
    public ArrayList<StatisticViewDetail> getBrowseDetail() throws SQLException {
        // Reads every browse_detail row and returns it as StatisticViewDetail objects.
        ArrayList<StatisticViewDetail> arrayList = new ArrayList<>();

        String[] columns = {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "target_id",
                "target_type_id",
        };

        Cursor c = StatisticDatabase.getInstance().query(
                "browse_detail",
                columns,
                null,
                null,
                null,
                null,
                null);

        if (c != null) {
            try {

                while (c.moveToNext()) {
                    String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                    int userId = c.getInt(c.getColumnIndex("user_id"));
                    int actionTime = c.getInt(c.getColumnIndex("action_time"));

                    int targetCompanyId = c.getInt(c.getColumnIndex("target_company_id"));
                    // target_id and target_type_id are read by name, matching the columns
                    // insertBrowseDetail writes.
                    int targetId = c.getInt(c.getColumnIndex("target_id"));
                    int targetTypeId = c.getInt(c.getColumnIndex("target_type_id"));

                    StatisticViewDetail browseDetail = new StatisticViewDetail(
                            openAppId,
                            userId,
                            actionTime,
                            targetCompanyId,
                            targetId,
                            targetTypeId);

                    arrayList.add(browseDetail);
                }

                c.close();

            } catch (Exception e) {
                throw new SQLException("fail to get browse detail", e);
            } finally {
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            StatisticDatabase.getInstance().closeDatabase();
        }

        return arrayList;
    }

    // 插入添加到书架统计
    public void insertAddToShelf(int tgi, int ti, int tti) throws SQLException {
        // Builds the same row as insertBrowseDetail but writes it to add_to_shelf.
        if (MyApplication.instance.member != null) {
            ContentValues cv = new ContentValues();
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.member.id);
            cv.put("action_time", System.currentTimeMillis() / 1000);
            cv.put("target_company_id", tgi);

            cv.put("target_id", ti);
            cv.put("target_type_id", tti);
            StatisticDatabase.getInstance().insert(
                    "add_to_shelf",
                    "open_app_id",
                    cv);
        }
    }

    // 获取添加到书架统计
    public ArrayList<StatisticAddToShelf> getAddToShelf() throws SQLException {
        // Reads every add_to_shelf row into StatisticAddToShelf objects, with the same loop, close
        // and error handling as getBrowseDetail.
        ArrayList<StatisticAddToShelf> arrayList = new ArrayList<>();

        String[] columns = {
                "open_app_id",
                "user_id",
                "action_time",
                "target_company_id",
                "target_id",
                "target_type_id",
        };

        Cursor c = StatisticDatabase.getInstance().query(
                "add_to_shelf",
                columns,
                null,
                null,
                null,
                null,
                null);

        if (c != null) {
            try {

                while (c.moveToNext()) {
                    String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                    int userId = c.getInt(c.getColumnIndex("user_id"));
                    int actionTime = c.getInt(c.getColumnIndex("action_time"));

                    int targetCompanyId = c.getInt(c.getColumnIndex("target_company_id"));
                    // The target columns are read here exactly as in getBrowseDetail.
                    int targetId = c.getInt(c.getColumnIndex("target_id"));
                    int targetTypeId = c.getInt(c.getColumnIndex("target_type_id"));

                    StatisticAddToShelf addToShelf = new StatisticAddToShelf(
                            openAppId,
                            userId,
                            actionTime,
                            targetCompanyId,
                            targetId,
                            targetTypeId);

                    arrayList.add(addToShelf);
                }

                c.close();

            } catch (Exception e) {
                throw new SQLException("fail to get add to shelf", e);
            } finally {
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            StatisticDatabase.getInstance().closeDatabase();
        }

        return arrayList;
    }

    // 插入唤醒休眠APP统计
    public void insertWakeSleepApp(int oc, long at) throws SQLException {
        // Unlike the other inserts, action_time comes from the caller's at argument and is stored
        // unchanged instead of being taken from the clock in seconds. No company, book or target
        // columns are written.
        if (MyApplication.instance.member != null) {
            ContentValues cv = new ContentValues();
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.member.id);
            // The caller chooses the unit of at. deleteStatisticTable compares AT against this
            // stored value, so both sides must use the same unit.
            cv.put("action_time", at);
            cv.put("open_or_close", oc);
            StatisticDatabase.getInstance().insert(
                    "wake_sleep_app",
                    "open_app_id",
                    cv);
        }
    }

    // 获取唤醒休眠APP统计
    public ArrayList<StatisticWakeSleepApp> getWakeSleepApp() throws SQLException {
        // Reads every wake_sleep_app row into StatisticWakeSleepApp objects holding only the app
        // id, user id, action time and open_or_close.
        ArrayList<StatisticWakeSleepApp> arrayList = new ArrayList<>();

        String[] columns = {
                "open_app_id",
                "user_id",
                "action_time",
                "open_or_close",
        };

        Cursor c = StatisticDatabase.getInstance().query(
                "wake_sleep_app",
                columns,
                null,
                null,
                null,
                null,
                null);

        if (c != null) {
            try {

                while (c.moveToNext()) {
                    String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                    int userId = c.getInt(c.getColumnIndex("user_id"));
                    int actionTime = c.getInt(c.getColumnIndex("action_time"));

                    // open_or_close holds the oc value passed to insertWakeSleepApp.
                    int openOrClose = c.getInt(c.getColumnIndex("open_or_close"));

                    StatisticWakeSleepApp wakeSleepApp = new StatisticWakeSleepApp(
                            openAppId,
                            userId,
                            actionTime,
                            openOrClose);

                    arrayList.add(wakeSleepApp);
                }

                c.close();

            } catch (Exception e) {
                throw new SQLException("fail to get wake sleep app", e);
            } finally {
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            StatisticDatabase.getInstance().closeDatabase();
        }

        return arrayList;
    }

    // 插入初次唤醒休眠APP统计
    public void insertFirstWakeSleepApp(int oc, long at) throws SQLException {
        // Same as insertWakeSleepApp, plus old_version copied from appInfo.oldVersionName at the
        // moment of the call.
        if (MyApplication.instance.member != null) {
            ContentValues cv = new ContentValues();
            cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
            cv.put("user_id", MyApplication.instance.member.id);
            cv.put("action_time", at);
            cv.put("open_or_close", oc);
            // This is the only insert that reads a value from appInfo other than openAppId.
            cv.put("old_version", MyApplication.instance.appInfo.oldVersionName);
            StatisticDatabase.getInstance().insert(
                    "first_wake_sleep_app",
                    "open_app_id",
                    cv);
        }
    }

    // 获取初次唤醒休眠APP统计
    public ArrayList<StatisticFirstWakeSleepApp> getFirstWakeSleepApp() throws SQLException {
        // Reads every first_wake_sleep_app row into StatisticFirstWakeSleepApp objects, closing
        // the database on every path as the other getters do.
        ArrayList<StatisticFirstWakeSleepApp> arrayList = new ArrayList<>();

        String[] columns = {
                "open_app_id",
                "user_id",
                "action_time",
                "open_or_close",
                "old_version",
        };

        Cursor c = StatisticDatabase.getInstance().query(
                "first_wake_sleep_app",
                columns,
                null,
                null,
                null,
                null,
                null);

        if (c != null) {
            try {

                while (c.moveToNext()) {
                    String openAppId = c.getString(c.getColumnIndex("open_app_id"));
                    int userId = c.getInt(c.getColumnIndex("user_id"));
                    int actionTime = c.getInt(c.getColumnIndex("action_time"));

                    int openOrClose = c.getInt(c.getColumnIndex("open_or_close"));
                    // old_version is read with getString and passed as the last constructor
                    // argument.
                    String oldVersion = c.getString(c.getColumnIndex("old_version"));

                    StatisticFirstWakeSleepApp firstWakeSleepApp = new StatisticFirstWakeSleepApp(
                            openAppId,
                            userId,
                            actionTime,
                            openOrClose,
                            oldVersion);

                    arrayList.add(firstWakeSleepApp);
                }

                c.close();

            } catch (Exception e) {
                throw new SQLException("fail to get first wake sleep app", e);
            } finally {
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            StatisticDatabase.getInstance().closeDatabase();
        }

        return arrayList;
    }
}
