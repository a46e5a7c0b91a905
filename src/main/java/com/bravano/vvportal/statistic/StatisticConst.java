/*
 * Holds the shared constants for statistics events and does no work of its own. They cover file
 * name prefixes plus one suffix per event kind, a numeric type per event kind, status codes for
 * open/close, bookmarks and purchases, the short JSON keys for each event record, and numeric
 * codes for targets, share channels, operating systems and device kinds. StatisticWorker in this
 * document refers to none of these directly. It writes its own literal Intent extra names and
 * KEY_FLAG numbers, so editing a value here does not change what it sends.
 */
package com.bravano.vvportal.statistic;

public final class StatisticConst {

    /**
     * The prefixes line up by name with the JsonKey classes below, but not always word for word.
     * For example, FILE_NAME_PREFIX_CLICK_AUDIO pairs with JsonKeyMediaMp3 and
     * FILE_NAME_PREFIX_VIEW_DETAIL with JsonKeyViewDetail.
     */
    public static final String FILE_NAME_PREFIX_FIRST_WAKE = "firstWakeSleepApp";
    public static final String FILE_NAME_PREFIX_WAKE = "wakeSleepApp";
    public static final String FILE_NAME_PREFIX_ADD_TO_SHELF = "addToShelf";
    public static final String FILE_NAME_PREFIX_VIEW_DETAIL = "viewDetail";
    public static final String FILE_NAME_PREFIX_OPEN_CLOSE_BOOK = "openCloseBook";
    public static final String FILE_NAME_PREFIX_VIEW_PAGE = "viewPage";
    public static final String FILE_NAME_PREFIX_CLICK_LINK = "clickLink";
    public static final String FILE_NAME_PREFIX_CLICK_AUDIO = "mediaMp3";
    public static final String FILE_NAME_PREFIX_CLICK_VIDEO = "mediaMov";
    public static final String FILE_NAME_PREFIX_SHARE = "share";
    public static final String FILE_NAME_PREFIX_BOOKMARK = "bookmark";
    public static final String FILE_NAME_SUFFIX = ".sta";

    /**
     * The eleven types run 0 to 10 with no repeats, and open/close book is numbered last although
     * its prefix is listed fifth. StatisticWorker's KEY_FLAG literals use a different numbering:
     * for example, it sends 10 for a first wake and 0 for a bookmark.
     */
    public static final int TYPE_FIRST_WAKE_SLEEP_APP = 0;
    public static final int TYPE_WAKE_SLEEP_APP = 1;
    public static final int TYPE_ADD_TO_SHELF = 2;
    public static final int TYPE_BROWSE_DETAIL = 3;
    public static final int TYPE_VIEW_PAGE = 4;
    public static final int TYPE_CLICK_LINK = 5;
    public static final int TYPE_CLICK_AUDIO = 6;
    public static final int TYPE_CLICK_VIDEO = 7;
    public static final int TYPE_SHARE = 8;
    public static final int TYPE_BOOKMARK = 9;
    public static final int TYPE_OPEN_CLOSE_BOOK = 10;

    /**
     * The app and book open/close codes share the values 1 and 2, so the value alone cannot tell
     * them apart; the field that carries it decides the meaning.
     */
    public static final int APP_OPEN = 1;
    public static final int APP_CLOSE = 2;

    public static final int BOOK_OPEN = 1;
    public static final int BOOK_CLOSE = 2;

    /**
     * Add is 1 and remove is 2, so 0 matches neither. StatisticWorker.bookmarkAction only rejects
     * negative values and lets 0 through.
     */
    public static final int REMOVE_BOOKMARK = 2;
    public static final int ADD_BOOKMARK = 1;

    /**
     * These are 1 and 2 rather than a boolean. StatisticWorker carries purchase state as the
     * boolean extra KEY_IS_BUY.
     */
    public static final int IS_PURCHASE = 1;
    public static final int IS_NOT_PURCHASE = 2;

    /**
     * Each nested holder only groups String constants and is abstract so it cannot be
     * instantiated. None of these common key values repeats a key used in the event classes below.
     */
    public abstract static class JsonKeyCommon {
        public static final String USER_ID = "UI";
        public static final String APP_ID = "AI";
        public static final String APP_TYPE_MASTER = "AM";
        public static final String APP_COMPANY_ID = "AC";
        public static final String DEVICE_TYPE_ID = "DI";
        public static final String DEVICE_OS_ID = "DO";
        public static final String DEVICE_OS_VERSION = "DV";
        public static final String DEVICE_TOKEN = "DT";
        public static final String OPEN_APP_ID = "OI";
        public static final String ACTION_TIME = "AT";
        public static final String APP_IDENTIFIER = "AR";
    }

    public abstract static class JsonKeyFirstWakeSleep {
        /**
         * A first wake stores open/close under "OC", while JsonKeyWakeSleep and
         * JsonKeyOpenCloseBook both use "OO".
         */
        public static final String OPEN_OR_CLOSE = "OC";
        public static final String OLD_VERSION = "OV";
    }

    public abstract static class JsonKeyWakeSleep {
        public static final String OPEN_OR_CLOSE = "OO";
    }

    /**
     * Has the same three keys and values as JsonKeyViewDetail. This matches StatisticWorker, where
     * addBookshelf and viewDetail send identical extras apart from their flag.
     */
    public abstract static class JsonKeyAddToShelf {
        public static final String TARGET_TYPE_ID = "TT";
        public static final String TARGET_COMPANY_ID = "TC";
        public static final String TARGET_ID = "TI";
    }

    public abstract static class JsonKeyViewDetail {
        public static final String TARGET_TYPE_ID = "TT";
        public static final String TARGET_COMPANY_ID = "TC";
        public static final String TARGET_ID = "TI";
    }

    /**
     * This group and the page, link, media, share and bookmark groups below all reuse "BV", "TC",
     * "BI", with "AP" or "PN" for the page, and then add one event-specific key.
     */
    public abstract static class JsonKeyOpenCloseBook {
        public static final String IS_PURCHASE = "IP";
        public static final String OPEN_OR_CLOSE = "OO";
        public static final String BOOK_VIEW_SERIAL_NO = "BV";
        public static final String TARGET_COMPANY_ID = "TC";
        public static final String BOOK_ID = "BI";
        public static final String ACTION_PAGE_NO = "AP";
    }

    public abstract static class JsonKeyViewPage {
        public static final String IS_PURCHASE = "IP";
        public static final String BOOK_VIEW_SERIAL_NO = "BV";
        public static final String TARGET_COMPANY_ID = "TC";
        public static final String BOOK_ID = "BI";
        public static final String PAGE_NO = "PN";
    }

    public abstract static class JsonKeyClickLink {
        public static final String BOOK_VIEW_SERIAL_NO = "BV";
        public static final String TARGET_COMPANY_ID = "TC";
        public static final String BOOK_ID = "BI";
        public static final String ACTION_PAGE_NO = "AP";
        public static final String ACTION_LINK_ID = "AL";
    }

    public abstract static class JsonKeyMediaMp3 {
        public static final String BOOK_VIEW_SERIAL_NO = "BV";
        public static final String TARGET_COMPANY_ID = "TC";
        public static final String BOOK_ID = "BI";
        public static final String ACTION_PAGE_NO = "AP";
        /**
         * The audio id key "AMI" is the same string as the video id key in JsonKeyMediaMov, so a
         * single record cannot hold both.
         */
        public static final String ACTION_MP3_ID = "AMI";
    }

    public abstract static class JsonKeyMediaMov {
        public static final String BOOK_VIEW_SERIAL_NO = "BV";
        public static final String TARGET_COMPANY_ID = "TC";
        public static final String BOOK_ID = "BI";
        public static final String ACTION_PAGE_NO = "AP";
        public static final String ACTION_MOV_ID = "AMI";
    }

    public abstract static class JsonKeyShare {
        public static final String BOOK_VIEW_SERIAL_NO = "BV";
        public static final String TARGET_COMPANY_ID = "TC";
        public static final String BOOK_ID = "BI";
        public static final String ACTION_PAGE_NO = "AP";
        public static final String SHARE_ID = "SI";
    }

    public abstract static class JsonKeyBookmark {
        public static final String BOOK_VIEW_SERIAL_NO = "BV";
        public static final String TARGET_COMPANY_ID = "TC";
        public static final String BOOK_ID = "BI";
        public static final String ACTION_PAGE_NO = "AP";
        public static final String ACTION_STATUS = "AS";
    }

    /**
     * The codes are grouped by hundreds: 10x for book and series targets, 20x for audio and video,
     * 30x for share channels, 90x for operating systems and 91x for device form.
     */
    public abstract static class CommonCode {
        public static final int BOOK = 101;
        public static final int SERIES = 102;
        public static final int AUDIO = 201;
        public static final int VIDEO = 202;

        public static final int WEI_XIN = 301;
        public static final int QQ = 302;
        public static final int WEI_BO = 303;

        public static final int IOS = 901;
        public static final int ANDROID = 902;
        public static final int WINDOWS = 903;

        public static final int PHONE = 911;
        public static final int PAD = 912;
    }
}
