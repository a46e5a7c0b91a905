/*
 * Table and column names for eleven tables. Each nested class inherits _id and _count from
 * BaseColumns and declares its TABLE_NAME plus the column strings it uses. Every table has
 * user_id, open_app_id and action_time. Seven tables add book_id, book_view_serial_no and
 * target_company_id, two use target_company_id, target_type_id and target_id instead, and the last
 * two add open_or_close, with old_version on the very last.
 */
package com.bravano.vvportal.database.contract;

import android.provider.BaseColumns;

public final class StatisticContract {
    /**
     * These constants repeat every column string that any nested class declares, under the same
     * name and value, so either copy resolves to the same column.
     */
    public static final String UI = "user_id";
    public static final String OI = "open_app_id";
    public static final String AT = "action_time";
    public static final String BI = "book_id";
    public static final String BV = "book_view_serial_no";
    /**
     * This exact string, spelling included, is repeated in six nested classes, so all copies must
     * change together to keep naming one column.
     */
    public static final String AP = "aciont_page_no";
    public static final String TC = "target_company_id";
    public static final String OO = "open_or_close";
    public static final String AS = "action_status";
    public static final String PN = "page_no";
    public static final String AL = "action_link_id";
    public static final String AMI = "action_mp3_mov_id";
    public static final String IP = "is_purchase";
    public static final String SI = "share_id";
    public static final String TT = "target_type_id";
    public static final String TI = "target_id";
    public static final String OV = "old_version";
    /**
     * OO and OC hold the same string, so both name the open_or_close column.
     */
    public static final String OC = "open_or_close";


    /**
     * Book columns plus aciont_page_no, open_or_close and is_purchase. Only this table and
     * ViewPage carry is_purchase.
     */
    public static abstract class OpenCloseBook implements BaseColumns {
        public static final String TABLE_NAME = "open_close_book";
        public static final String UI = "user_id";
        public static final String OI = "open_app_id";
        public static final String AT = "action_time";
        public static final String BI = "book_id";
        public static final String BV = "book_view_serial_no";
        public static final String AP = "aciont_page_no";
        public static final String TC = "target_company_id";
        public static final String OO = "open_or_close";
        public static final String IP = "is_purchase";
    }

    /**
     * Uses page_no where the other book tables use aciont_page_no, and has no action-specific
     * column beyond is_purchase.
     */
    public static abstract class ViewPage implements BaseColumns {
        public static final String TABLE_NAME = "view_page";
        public static final String UI = "user_id";
        public static final String OI = "open_app_id";
        public static final String AT = "action_time";
        public static final String BI = "book_id";
        public static final String BV = "book_view_serial_no";
        public static final String TC = "target_company_id";
        public static final String PN = "page_no";
        public static final String IP = "is_purchase";
    }

    /**
     * Book columns plus aciont_page_no and action_link_id.
     */
    public static abstract class ClickLink implements BaseColumns {
        public static final String TABLE_NAME = "click_link";
        public static final String UI = "user_id";
        public static final String OI = "open_app_id";
        public static final String AT = "action_time";
        public static final String BI = "book_id";
        public static final String BV = "book_view_serial_no";
        public static final String AP = "aciont_page_no";
        public static final String TC = "target_company_id";
        public static final String AL = "action_link_id";
    }

    /**
     * Same column set as ClickVideo, with action_mp3_mov_id; the two differ only in TABLE_NAME.
     */
    public static abstract class ClickAudio implements BaseColumns {
        public static final String TABLE_NAME = "click_audio";
        public static final String UI = "user_id";
        public static final String OI = "open_app_id";
        public static final String AT = "action_time";
        public static final String BI = "book_id";
        public static final String BV = "book_view_serial_no";
        public static final String AP = "aciont_page_no";
        public static final String TC = "target_company_id";
        public static final String AMI = "action_mp3_mov_id";
    }

    /**
     * Identical columns to ClickAudio, so rows for both tables can be built from the same column
     * list.
     */
    public static abstract class ClickVideo implements BaseColumns {
        public static final String TABLE_NAME = "click_video";
        public static final String UI = "user_id";
        public static final String OI = "open_app_id";
        public static final String AT = "action_time";
        public static final String BI = "book_id";
        public static final String BV = "book_view_serial_no";
        public static final String AP = "aciont_page_no";
        public static final String TC = "target_company_id";
        public static final String AMI = "action_mp3_mov_id";
    }

    /**
     * Book columns plus aciont_page_no and share_id.
     */
    public static abstract class Share implements BaseColumns {
        public static final String TABLE_NAME = "share";
        public static final String UI = "user_id";
        public static final String OI = "open_app_id";
        public static final String AT = "action_time";
        public static final String BI = "book_id";
        public static final String BV = "book_view_serial_no";
        public static final String AP = "aciont_page_no";
        public static final String TC = "target_company_id";
        public static final String SI = "share_id";
    }

    /**
     * Book columns plus aciont_page_no and action_status.
     */
    public static abstract class Bookmark implements BaseColumns {
        public static final String TABLE_NAME = "bookmark";
        public static final String UI = "user_id";
        public static final String OI = "open_app_id";
        public static final String AT = "action_time";
        public static final String BI = "book_id";
        public static final String BV = "book_view_serial_no";
        public static final String AP = "aciont_page_no";
        public static final String TC = "target_company_id";
        public static final String AS = "action_status";
    }

    /**
     * No book columns; rows name their target through company, type and id, with the same columns
     * as AddToShelf.
     */
    public static abstract class BrowseDetail implements BaseColumns {
        public static final String TABLE_NAME = "browse_detail";
        public static final String UI = "user_id";
        public static final String OI = "open_app_id";
        public static final String AT = "action_time";
        public static final String TC = "target_company_id";
        public static final String TT = "target_type_id";
        public static final String TI = "target_id";
    }

    /**
     * Same columns as BrowseDetail, differing only in TABLE_NAME.
     */
    public static abstract class AddToShelf implements BaseColumns {
        public static final String TABLE_NAME = "add_to_shelf";
        public static final String UI = "user_id";
        public static final String OI = "open_app_id";
        public static final String AT = "action_time";
        public static final String TC = "target_company_id";
        public static final String TT = "target_type_id";
        public static final String TI = "target_id";
    }

    /**
     * Only the three shared columns plus open_or_close, with no book or target columns.
     */
    public static abstract class WakeSleepApp implements BaseColumns {
        public static final String TABLE_NAME = "wake_sleep_app";
        public static final String UI = "user_id";
        public static final String OI = "open_app_id";
        public static final String AT = "action_time";
        public static final String OO = "open_or_close";
    }

    /**
     * Names open_or_close through OC rather than OO, which holds the same string, and adds
     * old_version.
     */
    public static abstract class FirstWakeSleepApp implements BaseColumns {
        public static final String TABLE_NAME = "first_wake_sleep_app";
        public static final String UI = "user_id";
        public static final String OI = "open_app_id";
        public static final String AT = "action_time";
        public static final String OV = "old_version";
        public static final String OC = "open_or_close";
    }




}
