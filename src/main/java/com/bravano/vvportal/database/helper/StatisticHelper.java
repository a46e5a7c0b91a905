/*
 * Creates the SQLite file statistic.db, whose eleven tables all begin with open_app_id, user_id
 * and action_time and give every column a DEFAULT. onCreate calls createTables once, when the file
 * is new, and each helper runs a CREATE TABLE followed by a CREATE INDEX on (user_id,
 * action_time). The tables differ only in their trailing columns, so a row's kind is known from
 * the table it is stored in. onUpgrade is empty while the version is 1; a later schema change
 * needs both a higher version and migration steps there.
 */
package com.bravano.vvportal.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 统计数据
 */

public class StatisticHelper extends SQLiteOpenHelper {

    /**
     * Private, unlike the name in BookshelfHelper, so other code opens this file only through this
     * helper.
     */
    private static final String DATABASE_NAME = "statistic.db";
    // 当版本号更新的时候会运行onUpgrade（）
    private static final int DATABASE_VERSION = 1;

    /**
     * A null CursorFactory selects the default cursors; the file is created on the first
     * getReadableDatabase or getWritableDatabase call, which runs onCreate.
     */
    public StatisticHelper(Context context) {
        // 创建数据库
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // 创建表
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate in one transaction, so a failing CREATE statement leaves
        // no half-built schema.
        createTables(db);
    }

    // 更新表
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /** 创建表 */
    private void createTables(SQLiteDatabase db) {
        // No table refers to another, so any creation order works.
        createTableFirstWakeSleepApp(db);
        createTableWakeSleepApp(db);
        createTableAddToShelf(db);
        createTableBrowseDetail(db);
        createTableOpenCloseBook(db);
        createTableViewPage(db);
        createTableClickLink(db);
        createTableClickAudio(db);
        createTableClickVideo(db);
        createTableShare(db);
        createTableBookmark(db);
    }

    /** 创建表：表bookmark */
    private void createTableBookmark(SQLiteDatabase db) {
        String sql;
        // With these defaults, a column left out of an insert reads back as '' or 0, not NULL, so
        // code reading the rows needs no NULL checks on them.
        sql = "CREATE TABLE bookmark("
                + "open_app_id TEXT DEFAULT '',"
                + "user_id INTEGER DEFAULT 0,"
                + "action_time INTEGER DEFAULT 0,"
                + "target_company_id INTEGER DEFAULT 0,"
                + "book_id INTEGER DEFAULT 0,"
                + "book_view_serial_no INTEGER DEFAULT 0,"
                + "aciont_page_no INTEGER DEFAULT 0,"
                + "action_status INTEGER DEFAULT 0)";
        db.execSQL(sql);

        // Because user_id leads, this index serves one user's rows in action_time order or within
        // a time range; a filter on action_time alone cannot use it. Each table here gets the same
        // kind of index.
        sql = "CREATE INDEX tbl_bookmark_ui_at ON bookmark(user_id,action_time)";
        db.execSQL(sql);
    }

    /** 创建表：表share */
    private void createTableShare(SQLiteDatabase db) {
        String sql;
        // Same columns as bookmark except the last, share_id in place of action_status.
        sql = "CREATE TABLE share("
                + "open_app_id TEXT DEFAULT '',"
                + "user_id INTEGER DEFAULT 0,"
                + "action_time INTEGER DEFAULT 0,"
                + "target_company_id INTEGER DEFAULT 0,"
                + "book_id INTEGER DEFAULT 0,"
                + "book_view_serial_no INTEGER DEFAULT 0,"
                + "aciont_page_no INTEGER DEFAULT 0,"
                + "share_id INTEGER DEFAULT 0)";
        db.execSQL(sql);

        sql = "CREATE INDEX tbl_share_ui_at ON share(user_id,action_time)";
        db.execSQL(sql);
    }

    /** 创建表：表click_video */
    private void createTableClickVideo(SQLiteDatabase db) {
        String sql;
        // click_video and click_audio have identical columns, so their rows are told apart only by
        // which table holds them.
        sql = "CREATE TABLE click_video("
                + "open_app_id TEXT DEFAULT '',"
                + "user_id INTEGER DEFAULT 0,"
                + "action_time INTEGER DEFAULT 0,"
                + "target_company_id INTEGER DEFAULT 0,"
                + "book_id INTEGER DEFAULT 0,"
                + "book_view_serial_no INTEGER DEFAULT 0,"
                + "aciont_page_no INTEGER DEFAULT 0,"
                + "action_mp3_mov_id INTEGER DEFAULT 0)";
        db.execSQL(sql);

        sql = "CREATE INDEX tbl_click_video_ui_at ON click_video(user_id,action_time)";
        db.execSQL(sql);
    }

    /** 创建表：表click_audio */
    private void createTableClickAudio(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE click_audio("
                + "open_app_id TEXT DEFAULT '',"
                + "user_id INTEGER DEFAULT 0,"
                + "action_time INTEGER DEFAULT 0,"
                + "target_company_id INTEGER DEFAULT 0,"
                + "book_id INTEGER DEFAULT 0,"
                + "book_view_serial_no INTEGER DEFAULT 0,"
                + "aciont_page_no INTEGER DEFAULT 0,"
                + "action_mp3_mov_id INTEGER DEFAULT 0)";
        db.execSQL(sql);

        sql = "CREATE INDEX tbl_click_audio_ui_at ON click_audio(user_id,action_time)";
        db.execSQL(sql);
    }

    /** 创建表：表click_link */
    private void createTableClickLink(SQLiteDatabase db) {
        String sql;
        // The same layout as the click tables, with action_link_id as the last column.
        sql = "CREATE TABLE click_link("
                + "open_app_id TEXT DEFAULT '',"
                + "user_id INTEGER DEFAULT 0,"
                + "action_time INTEGER DEFAULT 0,"
                + "target_company_id INTEGER DEFAULT 0,"
                + "book_id INTEGER DEFAULT 0,"
                + "book_view_serial_no INTEGER DEFAULT 0,"
                + "aciont_page_no INTEGER DEFAULT 0,"
                + "action_link_id INTEGER DEFAULT 0)";
        db.execSQL(sql);

        sql = "CREATE INDEX tbl_click_link_ui_at ON click_link(user_id,action_time)";
        db.execSQL(sql);
    }

    /** 创建表：表view_page */
    private void createTableViewPage(SQLiteDatabase db) {
        String sql;
        // Holds page_no and is_purchase in place of aciont_page_no and a trailing action id.
        sql = "CREATE TABLE view_page("
                + "open_app_id TEXT DEFAULT '',"
                + "user_id INTEGER DEFAULT 0,"
                + "action_time INTEGER DEFAULT 0,"
                + "target_company_id INTEGER DEFAULT 0,"
                + "book_id INTEGER DEFAULT 0,"
                + "book_view_serial_no INTEGER DEFAULT 0,"
                + "is_purchase INTEGER DEFAULT 0,"
                + "page_no INTEGER DEFAULT 0)";
        db.execSQL(sql);

        sql = "CREATE INDEX tbl_view_page_ui_at ON view_page(user_id,action_time)";
        db.execSQL(sql);
    }

    /** 创建表：表open_close_book */
    private void createTableOpenCloseBook(SQLiteDatabase db) {
        String sql;
        // Combines aciont_page_no and is_purchase with an open_or_close flag, so one table records
        // both the opening and the closing of a book.
        sql = "CREATE TABLE open_close_book("
                + "open_app_id TEXT DEFAULT '',"
                + "user_id INTEGER DEFAULT 0,"
                + "action_time INTEGER DEFAULT 0,"
                + "target_company_id INTEGER DEFAULT 0,"
                + "book_id INTEGER DEFAULT 0,"
                + "aciont_page_no INTEGER DEFAULT 0,"
                + "book_view_serial_no INTEGER DEFAULT 0,"
                + "is_purchase INTEGER DEFAULT 0,"
                + "open_or_close INTEGER DEFAULT 0)";
        db.execSQL(sql);

        sql = "CREATE INDEX tbl_open_close_book_ui_at ON open_close_book(user_id,action_time)";
        db.execSQL(sql);
    }

    /** 创建表：表browse_detail */
    private void createTableBrowseDetail(SQLiteDatabase db) {
        String sql;
        // browse_detail and add_to_shelf share these columns, with target_id and target_type_id
        // naming the item instead of book_id.
        sql = "CREATE TABLE browse_detail("
                + "open_app_id TEXT DEFAULT '',"
                + "user_id INTEGER DEFAULT 0,"
                + "action_time INTEGER DEFAULT 0,"
                + "target_company_id INTEGER DEFAULT 0,"
                + "target_id INTEGER DEFAULT 0,"
                + "target_type_id INTEGER DEFAULT 0)";
        db.execSQL(sql);

        sql = "CREATE INDEX tbl_browse_detail_ui_at ON browse_detail(user_id,action_time)";
        db.execSQL(sql);
    }

    /** 创建表：表add_to_shelf */
    private void createTableAddToShelf(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE add_to_shelf("
                + "open_app_id TEXT DEFAULT '',"
                + "user_id INTEGER DEFAULT 0,"
                + "action_time INTEGER DEFAULT 0,"
                + "target_company_id INTEGER DEFAULT 0,"
                + "target_id INTEGER DEFAULT 0,"
                + "target_type_id INTEGER DEFAULT 0)";
        db.execSQL(sql);

        sql = "CREATE INDEX tbl_add_to_shelf_ui_at ON add_to_shelf(user_id,action_time)";
        db.execSQL(sql);
    }

    /** 创建表：表wake_sleep_app */
    private void createTableWakeSleepApp(SQLiteDatabase db) {
        String sql;
        // Has no book or company columns, only the common prefix and the open_or_close flag.
        sql = "CREATE TABLE wake_sleep_app("
                + "open_app_id TEXT DEFAULT '',"
                + "user_id INTEGER DEFAULT 0,"
                + "action_time INTEGER DEFAULT 0,"
                + "open_or_close INTEGER DEFAULT 0)";
        db.execSQL(sql);

        sql = "CREATE INDEX tbl_wake_sleep_app_ui_at ON wake_sleep_app(user_id,action_time)";
        db.execSQL(sql);
    }

    /** 创建表：表first_wake_sleep_app */
    private void createTableFirstWakeSleepApp(SQLiteDatabase db) {
        String sql;
        // Same columns as wake_sleep_app plus old_version, a TEXT column that defaults to ''.
        sql = "CREATE TABLE first_wake_sleep_app("
                + "open_app_id TEXT DEFAULT '',"
                + "user_id INTEGER DEFAULT 0,"
                + "action_time INTEGER DEFAULT 0,"
                + "open_or_close INTEGER DEFAULT 0,"
                + "old_version TEXT DEFAULT '')";
        db.execSQL(sql);

        sql = "CREATE INDEX tbl_first_wake_sleep_app_ui_at ON first_wake_sleep_app(user_id,action_time)";
        db.execSQL(sql);
    }
}
