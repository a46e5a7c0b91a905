/*
 * Builds and migrates the local SQLite file bookshelf.db through SQLiteOpenHelper, which calls
 * onCreate when no file exists and onUpgrade when the stored schema version is below
 * DATABASE_VERSION. onCreate runs createTables, whose helpers each execute a CREATE TABLE and
 * usually a CREATE INDEX, and then seeds api_request with one interval row per API id. onUpgrade
 * replays ALTER TABLE steps so that a file made by an older version ends with the same columns
 * that the CREATE TABLE strings now declare. Whenever a column is added, the CREATE TABLE string
 * and a new upgrade step must change together.
 */
package com.bravano.vvportal.database.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookshelfHelper extends SQLiteOpenHelper {
    /**
     * File name under the app's database directory; a different name makes the helper create a
     * new, empty database rather than open the existing one.
     */
    public static final String DATABASE_NAME = "bookshelf.db";
    // 当版本号更新的时候会运行onUpgrade（）
    private static final int DATABASE_VERSION = 3;

    /**
     * A null CursorFactory selects the default cursors; the file is opened later, on the first
     * getReadableDatabase or getWritableDatabase call, and onCreate or onUpgrade runs at that
     * point.
     */
    public BookshelfHelper(Context context) {
        // 创建数据库
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // 创建表
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables must exist before the seed rows are written. SQLiteOpenHelper runs onCreate
        // inside one transaction, so an exception in any step leaves no partial schema behind.
        createTables(db);
        insertTableApiRequest(db);
    }

    // 更新表
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only versions 1 and 2 can be older than 3, and a new install never comes here because
        // createTables already declares every column. Version 1 needs both steps in this order;
        // version 2 needs only the second, since re-adding a column that already exists makes
        // ALTER TABLE throw.
        if (oldVersion == 1) {
            upgradeDBVersion1(db);
            upgradeDBVersion2(db);
        } else if (oldVersion == 2) {
            upgradeDBVersion2(db);
        }
    }

    /** 升级表：数据库增删改 */
    private void upgradeDBVersion2(SQLiteDatabase db) {
        // Adds the validity columns of version 3. Each DEFAULT fills the existing rows: 0 for the
        // three period columns and 9999999999 for expiration_time, which is larger than a 32-bit
        // int but fits SQLite's 64-bit INTEGER. These defaults match those in createTableBook,
        // createTableSeries and createTableBuyRecord, so upgraded and new files read alike.
        String sql;
        sql = "ALTER TABLE book ADD book_valid_period INTEGER DEFAULT 0";
        db.execSQL(sql);
        sql = "ALTER TABLE series ADD series_valid_period INTEGER DEFAULT 0";
        db.execSQL(sql);
        sql = "ALTER TABLE buy_record ADD valid_period INTEGER DEFAULT 0";
        db.execSQL(sql);
        sql = "ALTER TABLE buy_record ADD expiration_time INTEGER DEFAULT 9999999999";
        db.execSQL(sql);
    }

    /** 升级表：数据库增删改 */
    private void upgradeDBVersion1(SQLiteDatabase db) {
        String sql;
        // Adds the columns of version 2. They have no DEFAULT, so rows that already exist hold
        // NULL in them, while new rows get whatever the insert supplies.
        sql = "ALTER TABLE book ADD book_trial_page INTEGER";
        db.execSQL(sql);
        sql = "ALTER TABLE book ADD book_type INTEGER";
        db.execSQL(sql);
        sql = "ALTER TABLE channel ADD channel_page_line_count INTEGER";
        db.execSQL(sql);
        sql = "ALTER TABLE buy_record ADD goods_type INTEGER";
        db.execSQL(sql);
        sql = "ALTER TABLE service ADD service_type INTEGER";
        db.execSQL(sql);
    }
    /** 插入数据：表api_request */
    private void insertTableApiRequest(SQLiteDatabase db) {
        // 1000 × 60 × 60 = 3,600,000, one hour in milliseconds, which fits in an int. Writing 1 *
        // HOUR_VALUE gives the same number, so all ten ids, 0 through 9, get 3,600,000.
        int HOUR_VALUE = 1000 * 60 * 60;// 小时

        // The order of these inserts has no effect: api_id is the row's key, so each row is found
        // by its id and not by its position.
        insertApiRequestIntervalTime(db, 8, 1 * HOUR_VALUE);

        insertApiRequestIntervalTime(db, 0, HOUR_VALUE);
        insertApiRequestIntervalTime(db, 1, 1 * HOUR_VALUE);
        insertApiRequestIntervalTime(db, 2, HOUR_VALUE);
        insertApiRequestIntervalTime(db, 3, 1 * HOUR_VALUE);
        insertApiRequestIntervalTime(db, 4, HOUR_VALUE);

        insertApiRequestIntervalTime(db, 5, HOUR_VALUE);

        insertApiRequestIntervalTime(db, 6, 1 * HOUR_VALUE);
        insertApiRequestIntervalTime(db, 7, HOUR_VALUE);

        insertApiRequestIntervalTime(db, 9, 1 * HOUR_VALUE);
    }
    /** 插入数据：表api_request */
    private void insertApiRequestIntervalTime(SQLiteDatabase db, int apiId, int apiInterval) {
        // local_time is left out, so each seeded row takes its DEFAULT 0. Because api_id is the
        // primary key, a second insert with the same id conflicts, and SQLiteDatabase.insert then
        // logs the error and returns -1 instead of throwing.
        ContentValues values = new ContentValues();
        values.put("api_id", apiId);
        values.put("api_interval_time", apiInterval);
        db.insert("api_request", null, values);
    }

    /** 创建表 */
    private void createTables(SQLiteDatabase db) {
        // No table declares a foreign key, so the creation order only matters in that api_request
        // must exist before onCreate seeds it.
        createTableApiRequest(db);
        createTableDevice(db);
        createTableApp(db);
        createTableChannel(db);
        createTableChannelCover(db);
        createTableSeries(db);
        createTableBook(db);
        createTableCategory(db);
        createTableCategoryChild(db);
        createTableClientSetting(db);
        createTableMessage(db);
        createTableSearchRecord(db);
        createTableMember(db);
        createTableBookShelf(db);
        createTableSearch(db);
        createTableReadRecord(db);
        createTableAlipay(db);
        createTableBuyRecord(db);
        createTableService(db);

    }

    /** 创建表：表service */
    private void createTableService(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE service("
                + "service_id INTEGER, "
                + "service_member_id INTEGER, "
                + "service_title TEXT,  "
                + "service_date INTEGER, "
                + "service_content TEXT, "
                + "service_url TEXT, "
                + "service_read_type INTEGER, "
                + "service_type INTEGER)";
        db.execSQL(sql);
        // The composite index serves lookups on service_id alone or on service_id with
        // service_member_id. A filter on service_member_id alone cannot use it.
        sql = "CREATE INDEX tbl_service_id_mi ON service(service_id, service_member_id)";
        db.execSQL(sql);
    }

    /** 创建表：表channel_cover */
    private void createTableChannelCover(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE channel_cover("
                + "channel_id INTEGER , "
                + "series_channel_cover TEXT,  "
                + "cover_order INTEGER)";
        db.execSQL(sql);

        // Nothing makes channel_id unique here, so one channel can own several cover rows, and
        // this index finds them all without a full scan.
        sql = "CREATE INDEX tbl_channel_cover_channel_id ON channel_cover(channel_id)";
        db.execSQL(sql);
    }

    /** 创建表：表api_request */
    private void createTableApiRequest(SQLiteDatabase db) {
        String sql;
        // An INTEGER PRIMARY KEY aliases the rowid, so api_id values are unique and lookups by id
        // need no separate index.
        sql = "CREATE TABLE api_request("
                + "api_id INTEGER PRIMARY KEY, "
                + "api_interval_time INTEGER,  "
                + "local_time INTEGER DEFAULT 0)";

        db.execSQL(sql);
    }

    /** 创建表：表device */
    private void createTableDevice(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE device("
                + "device_token TEXT, "
                + "device_create_time INTEGER, "
                + "send_check INTEGER)";
        db.execSQL(sql);
    }

    /** 创建表：表app */
    private void createTableApp(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE app("
                + "app_token TEXT, "
                + "app_create_time INTEGER, "
                + "send_check INTEGER)";
        db.execSQL(sql);
    }

    /** 创建表：表client_setting */
    private void createTableClientSetting(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE client_setting("
                + "app_type INTEGER, "
                + "app_identifier TEXT, "
                + "company_id INTEGER,"
                + "company_identifier TEXT, "
                + "coin_name TEXT, "
                + "speed_url TEXT, "
                + "share_url TEXT)";
        db.execSQL(sql);
    }

    /** 创建表：表member */
    private void createTableMember(SQLiteDatabase db) {
        String sql;
        // member_yue is declared REAL, so amounts are stored as binary floating point, not as
        // exact decimals.
        sql = "CREATE TABLE member("
                + "member_id INTEGER, "
                + "member_type INTEGER, "
                + "member_gender INTEGER,  "
                + "member_birthday INTEGER, "
                + "member_yue REAL, "
                + "member_identifier TEXT, "
                + "member_login_token TEXT,  "
                + "member_nickname TEXT, "
                + "member_account TEXT, "
                + "member_mobile TEXT, "
                + "member_mail TEXT,  "
                + "member_logo_url TEXT, "
                + "member_province INTEGER, "
                + "member_login_status INTEGER, "
                + "member_login_time INTEGER)";

        db.execSQL(sql);
        // SQLite uses a composite index from its leftmost column, so filters on member_type, then
        // member_login_status, then member_id can use it, but a filter on member_login_status
        // alone cannot.
        sql = "CREATE INDEX tbl_member_t_ls_mi ON member(member_type, member_login_status, member_id)";
        db.execSQL(sql);
    }

    /** 创建表：表channel */
    private void createTableChannel(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE channel("
                + "channel_id INTEGER, "
                + "channel_name TEXT,  "
                + "channel_show_type INTEGER, "
                + "channel_show_in_client INTEGER, "
                + "channel_type INTEGER,  "
                + "channel_order INTEGER, "
                + "channel_series_id TEXT, "
                + "channel_location INTEGER,  "
                + "channel_identifier TEXT, "
                + "channel_page_line_count INTEGER)";

        db.execSQL(sql);
        // With channel_location and channel_order leading, a query for one location can read its
        // rows straight from the index in channel_order order.
        sql = "CREATE INDEX tbl_channel_l_o_ci ON channel(channel_location, channel_order, channel_id)";
        db.execSQL(sql);
    }

    /** 创建表：表series */
    private void createTableSeries(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE series("
                + "series_id INTEGER, "
                + "series_identifier TEXT, "
                + "series_company_id INTEGER,  "
                + "series_company_identifier TEXT, "
                + "series_name TEXT, "
                + "series_type INTEGER, "
                + "series_cover TEXT,  "
                + "series_book_id TEXT, "
                + "series_sell_status INTEGER, "
                + "series_current_price REAL,  "
                + "series_original_price REAL, "
                + "series_url TEXT, "
                + "series_channel_cover TEXT, "
                + "series_thumb TEXT,  "
                + "update_time INTEGER, "
                + "series_valid_period INTEGER DEFAULT 0)";

        db.execSQL(sql);
        sql = "CREATE INDEX tbl_series_si ON series(series_id)";
        db.execSQL(sql);
    }

    /** 创建表：表book */
    private void createTableBook(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE book("
                + "book_id INTEGER, "
                + "book_identifier TEXT, "
                + "book_company_id INTEGER,  "
                + "book_company_identifier TEXT, "
                + "book_page INTEGER, "
                + "book_name TEXT, "
                + "book_author TEXT,  "
                + "book_copyright TEXT, "
                + "book_open INTEGER, "
                + "book_charge INTEGER, "
                + "book_current_price REAL,  "
                + "book_original_price REAL, "
                + "book_cover TEXT, "
                + "book_intro TEXT, "
                + "update_time INTEGER, "
                + "discount_start INTEGER,  "
                + "discount_end INTEGER, "
                + "discount_price INTEGER, "
                + "book_trial_page INTEGER, "
                + "book_type INTEGER,  "
                + "book_valid_period INTEGER DEFAULT 0)";

        db.execSQL(sql);
        // book_open leads this index, so queries filtering on book_open, optionally with book_id,
        // can use it, while a lookup on book_id alone cannot.
        sql = "CREATE INDEX tbl_book_v_bi ON book(book_open, book_id)";
        db.execSQL(sql);
    }

    /** 创建表：表book_shelf */
    private void createTableBookShelf(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE book_shelf("
                + "member_id INTEGER, "
                + "id INTEGER, "
                + "type INTEGER,  "
                + "item_add_book_count INTEGER DEFAULT 0, "
                + "add_time INTEGER, "
                + "order_no INTEGER)";
        db.execSQL(sql);
        // Leading with id and then member_id lets a check for one item on one member's shelf use
        // the index; type and add_time narrow it further.
        sql = "CREATE INDEX tbl_bs_id_mem_id_type_add_time ON book_shelf(id, member_id, type, add_time)";
        db.execSQL(sql);
    }

    /** 创建表：表read_record */
    private void createTableReadRecord(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE read_record("
                + " member_id INTEGER, "
                + "book_id INTEGER,  "
                + "last_page_no INTEGER, "
                + "last_read_time INTEGER)";
        db.execSQL(sql);
        // book_id comes before member_id, so a lookup of one book's record for one member can use
        // both columns.
        sql = "CREATE INDEX tbl_read_rec_id_mem_id_time ON read_record(book_id, member_id, last_read_time)";
        db.execSQL(sql);
    }

    /** 创建表：表category */
    private void createTableCategory(SQLiteDatabase db) {
        String sql;
        // category_id aliases the rowid, so inserting an id that already exists fails unless the
        // insert uses a conflict clause.
        sql = "CREATE TABLE category("
                + "category_id INTEGER PRIMARY KEY, "
                + "category_name TEXT,  "
                + "category_book_count INTEGER, "
                + "category_order INTEGER, "
                + "category_open_book_count INTEGER)";
        db.execSQL(sql);
    }

    /** 创建表：表category_child */
    private void createTableCategoryChild(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE category_child("
                + "category_child_id INTEGER PRIMARY KEY,  "
                + "category_open_book_count INTEGER, "
                + "category_parent_id INTEGER, "
                + "category_order INTEGER,  "
                + "category_name TEXT, "
                + "category_book_count INTEGER)";
        db.execSQL(sql);

        sql = "CREATE INDEX tbl_cate_child_parent_id ON category_child(category_parent_id)";
        db.execSQL(sql);
    }

    /** 创建表：表search_record */
    private void createTableSearchRecord(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE search_record("
                + "member_id INTEGER, "
                + "search_word TEXT, "
                + "search_time INTEGER)";
        db.execSQL(sql);
        // Queries for one member's search history can read it from this index already sorted by
        // search_time.
        sql = "CREATE INDEX tbl_search_record_mem_id_search_time ON search_record(member_id, search_time)";
        db.execSQL(sql);
    }

    /** 创建表：表search */
    private void createTableSearch(SQLiteDatabase db) {
        String sql;
        // The single column has no index, so every lookup on search_keyword scans the whole table.
        sql = "CREATE TABLE search("
                + " search_keyword TEXT)";
        db.execSQL(sql);
    }

    /** 创建表：表message */
    private void createTableMessage(SQLiteDatabase db) {
        String sql;
        // member_type has no declared type, so SQLite gives it no type affinity and keeps each
        // value exactly as inserted.
        sql = "CREATE TABLE message("
                + "member_id INTEGER, "
                + "member_type, "
                + "message_read_status INTEGER,  "
                + "message_content TEXT, "
                + "message_title TEXT, "
                + "message_id INTEGER, "
                + "message_time INTEGER,  "
                + "accessory_type INTEGER, "
                + "accessory_content TEXT, "
                + "accessory_accessory TEXT)";
        db.execSQL(sql);

        sql = "CREATE INDEX tbl_msg_mem_id_msg_status_msg_id ON message(member_id, message_read_status, message_id)";
        db.execSQL(sql);
    }

    /** 创建表：表alipay */
    private void createTableAlipay(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE alipay("
                + "id INTEGER, "
                + "type INTEGER, "
                + "company_id INTEGER, "
                + "company_identifier TEXT,  "
                + "identifier TEXT, "
                + "member_id INTEGER, "
                + "pay_status INTEGER, "
                + "price REAL, "
                + "order_no TEXT, "
                + "time INTEGER,  "
                + "name TEXT)";

        db.execSQL(sql);
        // pay_status leads this index, so it helps queries that filter on payment status first and
        // then on order_no, type and member_id.
        sql = "CREATE INDEX tbl_alipay_status_order_type_mem_id ON alipay(pay_status, order_no, type, member_id)";
        db.execSQL(sql);
    }

    /** 创建表：表buy_record */
    private void createTableBuyRecord(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE buy_record("
                + "id INTEGER, "
                + "type INTEGER, "
                + "company_id INTEGER, "
                + "company_identifier TEXT,  "
                + "identifier TEXT, "
                + "member_id INTEGER, "
                + "price REAL, "
                + "time INTEGER, "
                + "name TEXT, "
                + "author TEXT, "
                + "cover TEXT,  "
                + "category_name TEXT, "
                + "buy_company_id INTEGER, "
                + "goods_type INTEGER, "
                + "valid_period INTEGER DEFAULT 0,  "
                + "expiration_time INTEGER DEFAULT 9999999999)";

        db.execSQL(sql);

        // id and type lead this index, so a lookup of one purchased item of one type, optionally
        // for one member and one buy_company_id, can use it.
        sql = "CREATE INDEX tbl_buy_record_i_t_mi_bci ON buy_record(id, type, member_id, buy_company_id)";
        db.execSQL(sql);
    }
}
