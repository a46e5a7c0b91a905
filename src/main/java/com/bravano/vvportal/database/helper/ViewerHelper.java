/*
 * Builds and migrates a local SQLite database through Android's SQLiteOpenHelper, which calls
 * onCreate for a new file and onUpgrade when the stored version is lower than DATABASE_VERSION.
 * onCreate creates the base tables and then runs all three upgrade steps, so a fresh install ends
 * with the same schema that an upgraded database reaches. Each table method runs a CREATE TABLE
 * followed by a CREATE INDEX. The epub and course creators catch SQLException and print it, while
 * the base tables and the media_list column step let it propagate.
 */
package com.bravano.vvportal.database.helper;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ViewerHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "viewer.db";
    /**
     * An installed database stored at 1, 2 or 3 is passed to onUpgrade with that number as
     * oldVersion and 4 as newVersion.
     */
    private static final int DATABASE_VERSION = 4;

    public ViewerHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each branch lists every later step explicitly, since there is no fall-through. For
        // example, oldVersion 2 runs step 2 (course tables) and then step 3 (media_list columns).
        // The steps must stay in this order, and step 3 needs media_list to exist already. An
        // oldVersion matching none of the branches changes nothing.
        if (oldVersion == 1) {
            upgradeDBVersion1(db);
            upgradeDBVersion2(db);
            upgradeDBVersion3(db);
        } else if (oldVersion == 2) {
            upgradeDBVersion2(db);
            upgradeDBVersion3(db);
        } else if (oldVersion == 3) {
            upgradeDBVersion3(db);
        }
    }

    /**
     * Both creators swallow SQLException, so a failure here is only printed and the later steps
     * still run.
     */
    private void upgradeDBVersion1(SQLiteDatabase db) {
        // epub_bookmark, epub_read_record
        createTableEpubBookmark(db);
        createTableEpubBookReadRecord(db);
    }

    private void upgradeDBVersion2(SQLiteDatabase db) {
        // course_info, lesson_info, course_read_record
        createTableCourseInfo(db);
        createTableLessonInfo(db);
        createTableCourseReadRecord(db);
    }

    /**
     * ALTER TABLE ADD gives existing rows the column's default ('' or 0). No try block wraps this,
     * so if either column already exists, execSQL throws SQLException out of onUpgrade or
     * onCreate. SQLiteOpenHelper runs those callbacks inside a transaction, which is then rolled
     * back.
     */
    private void upgradeDBVersion3(SQLiteDatabase db) {
        // media_list: subtitle url and file state columns
        String sql =
                "ALTER TABLE media_list ADD media_subtitle_url TEXT DEFAULT ''";
        db.execSQL(sql);

        sql =
                "ALTER TABLE media_list ADD media_file_state INTEGER DEFAULT 0";
        db.execSQL(sql);
    }

    /**
     * The base tables come first because upgradeDBVersion3 alters media_list, which is created
     * here. Calling the upgrade steps afterwards keeps new installs identical to upgraded ones.
     */
    private void createTables(SQLiteDatabase db) {
        createTableBookInfo(db);
        createTableFileInfo(db);
        createTableDownloadInfo(db);
        createTableMediaList(db);
        createTableBookLink(db);
        createTableBookLinkSetting(db);
        createTableBookMenu(db);
        createTableBookPageBgm(db);
        // bookmark
        createTableBookmark(db);
        // epub >> epub_bookmark, epub_read_record
        upgradeDBVersion1(db);
        // course >> course_info, lesson_info, course_read_record
        upgradeDBVersion2(db);
        // media_list extra columns
        upgradeDBVersion3(db);
    }

    private void createTableBookPageBgm(SQLiteDatabase db) {
        // Every column has a default and no key or NOT NULL constraint, so duplicate rows are
        // accepted.
        String sql =
                "CREATE TABLE book_page_bgm(bgm_id INTEGER DEFAULT 0,bgm_book_id INTEGER DEFAULT 0,bgm_media_id INTEGER DEFAULT 0,bgm_start TEXT DEFAULT '',bgm_end TEXT DEFAULT '',bgm_book_page INTEGER DEFAULT 0)";
        db.execSQL(sql);

        // The index leads with bgm_book_id, so lookups by book alone can use it, as can lookups by
        // book, media and page together.
        sql =
                "CREATE INDEX tbl_book_page_bgm_bbi_bmi_bbp ON book_page_bgm(bgm_book_id,bgm_media_id,bgm_book_page)";
        db.execSQL(sql);
    }

    private void createTableBookMenu(SQLiteDatabase db) {
        // Rows carry no key, and their order comes only from the menu_level, menu_page and
        // menu_order values, not from insertion order.
        String sql =
                "CREATE TABLE book_menu(menu_book_id INTEGER DEFAULT 0,menu_level INTEGER DEFAULT 0,menu_page INTEGER DEFAULT 0,menu_order INTEGER DEFAULT 0,menu_value TEXT DEFAULT '')";
        db.execSQL(sql);

        sql =
                "CREATE INDEX tbl_book_menu_mbi ON book_menu(menu_book_id)";
        db.execSQL(sql);
    }

    private void createTableBookLinkSetting(SQLiteDatabase db) {
        // The colours are stored as TEXT and the opacities as INTEGER. The index covers
        // link_book_id only.
        String sql =
                "CREATE TABLE book_link_setting(link_book_id INTEGER DEFAULT 0,link_type INTEGER DEFAULT 0,link_display INTEGER DEFAULT 0,link_border_color TEXT DEFAULT '',link_fill_color TEXT DEFAULT '',link_border_opacity INTEGER DEFAULT 0,link_fill_opacity INTEGER DEFAULT 0,link_blink INTEGER DEFAULT 0)";
        db.execSQL(sql);

        sql =
                "CREATE INDEX tbl_book_link_setting_lbi ON book_link_setting(link_book_id)";
        db.execSQL(sql);
    }

    private void createTableBookLink(SQLiteDatabase db) {
        // Holds a position and size (x, y, w, h) per page together with paired show and event
        // type/value columns. No column is unique, so one book can have many rows.
        String sql =
                "CREATE TABLE book_link(link_id INTEGER DEFAULT 0,link_book_id INTEGER DEFAULT 0,link_page INTEGER DEFAULT 0,link_pos_x INTEGER DEFAULT 0,link_pos_y INTEGER DEFAULT 0,link_pos_w INTEGER DEFAULT 0,link_pos_h INTEGER DEFAULT 0,link_show_type INTEGER DEFAULT 0,link_show_value TEXT DEFAULT '',link_event_type INTEGER DEFAULT 0,link_event_value TEXT DEFAULT '',link_show_font_color TEXT DEFAULT '',link_show_font_size INTEGER DEFAULT 0,link_event_font_color TEXT DEFAULT '',link_event_font_size INTEGER DEFAULT 0,link_audio_order INTEGER DEFAULT 0)";
        db.execSQL(sql);

        // Column order in the index matters: a query must constrain link_book_id to use it, then
        // optionally show type, event type and page.
        sql =
                "CREATE INDEX tbl_book_link_lbi_lst_let_lp ON book_link(link_book_id,link_show_type,link_event_type,link_page)";
        db.execSQL(sql);
    }

    private void createTableMediaList(SQLiteDatabase db) {
        // Declared INTEGER PRIMARY KEY, so media_id aliases SQLite's rowid and inserting a
        // repeated media_id fails with a constraint error. Steps added later append
        // media_subtitle_url and media_file_state.
        String sql =
                "CREATE TABLE media_list(media_id INTEGER DEFAULT 0 PRIMARY KEY,media_type INTEGER DEFAULT 0,media_url TEXT DEFAULT '',media_file_size INTEGER DEFAULT 0,media_book_id INTEGER DEFAULT 0)";
        db.execSQL(sql);

        sql =
                "CREATE INDEX tbl_media_list_mi_mbi_mt ON media_list(media_id,media_book_id,media_type)";
        db.execSQL(sql);
    }

    private void createTableDownloadInfo(SQLiteDatabase db) {
        // The progress and status values are separate for the media and PDF downloads, and a row
        // is found by book plus member through the index below.
        String sql =
                "CREATE TABLE download_info(download_book_id INTEGER DEFAULT 0,download_member_id INTEGER DEFAULT 0,download_media_progress INTEGER DEFAULT 0,download_pdf_progress INTEGER DEFAULT 0,download_media_status INTEGER DEFAULT 0,download_pdf_status INTEGER DEFAULT 0,download_book_info_status INTEGER DEFAULT 0,download_update_status INTEGER DEFAULT 0,download_is_offline INTEGER DEFAULT 0,download_time INTEGER DEFAULT 0)";
        db.execSQL(sql);

        sql =
                "CREATE INDEX tbl_download_info_bi_mi ON download_info(download_book_id,download_member_id)";
        db.execSQL(sql);
    }

    private void createTableFileInfo(SQLiteDatabase db) {
        // Rows are per book, page and order number. file_download_status lets the index below
        // filter pending or finished files per book.
        String sql =
                "CREATE TABLE file_info(file_book_id INTEGER DEFAULT 0,file_type INTEGER DEFAULT 0,file_page_no INTEGER DEFAULT 0,file_order_no INTEGER DEFAULT 0,file_media_id INTEGER DEFAULT 0,file_size INTEGER DEFAULT 0,file_url TEXT DEFAULT '',file_download_status INTEGER DEFAULT 0)";
        db.execSQL(sql);

        sql =
                "CREATE INDEX tbl_file_info_fbi_fon_ft_fds ON file_info(file_book_id,file_order_no,file_type,file_download_status)";
        db.execSQL(sql);
    }

    private void createTableBookInfo(SQLiteDatabase db) {
        // book_id is the INTEGER PRIMARY KEY, so there is at most one row per book. Every other
        // column falls back to 0 or '' when omitted.
        String sql =
                "CREATE TABLE book_info(book_id INTEGER DEFAULT 0 PRIMARY KEY,book_page INTEGER DEFAULT 0,book_free_page INTEGER DEFAULT 0,book_size INTEGER DEFAULT 0,book_width INTEGER DEFAULT 0,book_height INTEGER DEFAULT 0,book_bgm INTEGER DEFAULT 0,book_bgm_start TEXT DEFAULT '',book_bgm_end TEXT DEFAULT '',book_bgm_loop INTEGER DEFAULT 0,book_page_bgm_loop INTEGER DEFAULT 0,book_display INTEGER DEFAULT 0,book_menu_visible INTEGER DEFAULT 0,book_font_url TEXT DEFAULT '',book_file_url TEXT DEFAULT '',book_type INTEGER DEFAULT 0,book_update_time INTEGER DEFAULT 0,book_big_zip_url TEXT DEFAULT '',book_big_pdf_url TEXT DEFAULT '',book_first_pdf_url TEXT DEFAULT '',book_big_pdf_map_url TEXT DEFAULT '',book_big_auth_url TEXT DEFAULT '',book_big_auth_map_url TEXT DEFAULT '')";
        db.execSQL(sql);

        sql =
                "CREATE INDEX tbl_book_info_bi_bb ON book_info(book_id,book_bgm)";
        db.execSQL(sql);
    }

    private void createTableBookmark(SQLiteDatabase db) {
        // NOT NULL with DEFAULT 0 means an omitted id becomes 0, but an explicit NULL is rejected.
        String sql =
                "CREATE TABLE bookmark(bookmark_book_id INTEGER DEFAULT 0 NOT NULL,bookmark_member_id INTEGER DEFAULT 0 NOT NULL,bookmark_book_page INTEGER DEFAULT 0)";
        db.execSQL(sql);

        sql =
                "CREATE INDEX tbl_bookmark_bi_mi ON bookmark(bookmark_book_id,bookmark_member_id)";
        db.execSQL(sql);
    }

    private void createTableEpubBookmark(SQLiteDatabase db) {
        // CREATE TABLE and CREATE INDEX share one try block, so if the table creation fails the
        // index is skipped too. The exception is printed and the method returns normally.
        try {
            String sql =
                    "CREATE TABLE epub_bookmark(bookmark_book_id INTEGER DEFAULT 0 NOT NULL,bookmark_member_id INTEGER DEFAULT 0 NOT NULL,bookmark_section_no INTEGER DEFAULT 0,bookmark_percent INTEGER DEFAULT 0,bookmark_text TEXT DEFAULT '',bookmark_add_time INTEGER DEFAULT 0)";
            db.execSQL(sql);

            sql =
                    "CREATE INDEX tbl_epub_bookmark_bi_mi ON epub_bookmark(bookmark_book_id,bookmark_member_id)";
            db.execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void createTableEpubBookReadRecord(SQLiteDatabase db) {
        try {
            String sql =
                    "CREATE TABLE epub_read_record(read_record_book_id INTEGER DEFAULT 0 NOT NULL,read_record_member_id INTEGER DEFAULT 0 NOT NULL,read_record_section_no INTEGER DEFAULT 0,read_record_percent REAL DEFAULT 0,read_record_last_read_time INTEGER DEFAULT 0)";
            db.execSQL(sql);

            sql =
                    "CREATE INDEX tbl_epub_read_record_bi_mi ON epub_read_record(read_record_book_id,read_record_member_id)";
            db.execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void createTableCourseInfo(SQLiteDatabase db) {
        try {
            String sql =
                    "CREATE TABLE course_info(course_id INTEGER DEFAULT 0 NOT NULL,course_type INTEGER DEFAULT 0 NOT NULL,course_name TEXT DEFAULT '',course_author TEXT DEFAULT '',course_cover_url TEXT DEFAULT '',course_media_url TEXT DEFAULT '',course_size INTEGER DEFAULT 0,course_trial INTEGER DEFAULT 0,course_lesson_count INTEGER DEFAULT 0,course_update_time INTEGER DEFAULT 0)";
            db.execSQL(sql);

            sql =
                    "CREATE INDEX tbl_course_info_ci_ct ON course_info(course_id,course_type)";
            db.execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void createTableLessonInfo(SQLiteDatabase db) {
        try {
            String sql =
                    "CREATE TABLE lesson_info(lesson_id INTEGER DEFAULT 0 NOT NULL,lesson_course_id INTEGER DEFAULT 0 NOT NULL,lesson_course_type INTEGER DEFAULT 0 NOT NULL,lesson_no INTEGER DEFAULT 0,lesson_name TEXT DEFAULT '',lesson_file_url TEXT DEFAULT '',lesson_subtitle_url TEXT DEFAULT '',lesson_has_subtitle INTEGER DEFAULT 0,lesson_duration INTEGER DEFAULT 0,lesson_size INTEGER DEFAULT 0,lesson_file_download_progress INTEGER DEFAULT 0,lesson_file_status INTEGER DEFAULT 0)";
            db.execSQL(sql);

            sql =
                    "CREATE INDEX tbl_lesson_info_li_lci_lct ON lesson_info(lesson_id,lesson_course_id,lesson_course_type)";
            db.execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void createTableCourseReadRecord(SQLiteDatabase db) {
        try {
            String sql =
                    "CREATE TABLE course_read_record(course_id INTEGER DEFAULT 0 NOT NULL,member_id INTEGER DEFAULT 0 NOT NULL,lesson_no INTEGER DEFAULT 0,position INTEGER DEFAULT 0,last_read_time INTEGER DEFAULT 0)";
            db.execSQL(sql);

            sql =
                    "CREATE INDEX tbl_course_read_record_ci_mi ON course_read_record(course_id,member_id)";
            db.execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
