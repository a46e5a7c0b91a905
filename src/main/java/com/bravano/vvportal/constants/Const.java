/*
 * Gathers the app's fixed values in one final holder. Scalar settings and composed service
 * addresses come first, followed by many abstract static nested groups of int or String codes,
 * each naming the values that one field or request parameter may take. Codes repeat across groups:
 * BOOK is 1 in both ItemType and MsgType, and CONFIRM is 4 in PayStatus but 3 in OrderStatus. A
 * value therefore only has meaning inside its own group and must be compared against that group's
 * constant. Every field is a static final primitive or String set by a constant expression, so the
 * compiler copies it into callers, and an edit takes effect only after those callers are rebuilt.
 */
package com.bravano.vvportal.constants;

public final class Const {
    public static final int APP_ID = 0;

    public static final String CUR_SRC_VER = "2.10.2";

    /**
     * This is the host part without a scheme. API_URL and API_URL_SECURITY below put HTTP or HTTPS
     * in front of it and API_PATH after it, so the two differ only in scheme. The trailing slash
     * is needed because API_PATH is joined directly, with no separator added.
     */
    public static final String BASE_URL = "api.portal.example/";
    public static final String API_PATH = "index.php/manager/data/";
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";

    public static final String API_URL = HTTP + BASE_URL + API_PATH;
    public static final String API_URL_SECURITY = HTTPS + BASE_URL + API_PATH;

    /**
     * This address is built from HTTP only, so it keeps the plain scheme even where
     * API_URL_SECURITY is used.
     */
    public static final String USER_LOGO_URL = HTTP + BASE_URL + "files/html/users/";

    /**
     * Both addresses use the plain scheme and end in a slash, so a path segment can be joined to
     * them directly.
     */
    public static final String CRASH_LOG_URL = HTTP + "log.portal.example/templog/";
    public static final String STATISTIC_URL = HTTP + "stat.portal.example/temp/";
    public static final int STATISTIC_INTERVAL_COUNT = 99;
    /**
     * This equals ONE_DAY_AT_SEC below: 24 * 60 * 60 = 86400 seconds.
     */
    public static final int STATISTIC_INTERVAL_TIME_AT_SEC = 86400;

    /**
     * Unlike the full addresses above, this is a relative path with no scheme or host.
     */
    public static final String QR_CODE_URL = "index.php/manager/file/qrtemplate";

    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static final String WEIXIN_APP_ID = "-1";

    public static final String WEIBO_APP_KEY = "-1";
    public static final String WEIBO_REDIRECT_URL = "-1";


    public static final String THIRD_PARTY_ID_DEF = "-1";

    /**
     * This separator has several characters. If it is given to String.split, it is read as a
     * regular expression, but letters and & have no special meaning there, so it matches as
     * written.
     */
    public static final String SERVICE_TYPE_SPLIT = "&qiuheti&";

    public static final String MARKET_FLAG_IN_HOUSE = "1";



    /**
     * These durations are in seconds: 86400 for a day and 3600 for an hour. ApiInterval below
     * counts in milliseconds, so the two sets must not be mixed.
     */
    public static final int ONE_DAY_AT_SEC = 24 * 60 * 60;
    public static final int ONE_HOUR_AT_SEC = 60 * 60;
    /**
     * This must be a long: 9999999999 exceeds Integer.MAX_VALUE (2147483647), and without the L
     * suffix the literal would not compile.
     */
    public static final long EXPIRATION_PERIOD_INFINITE = 9999999999L;
    /**
     * 0 and -1 are separate sentinels, so a period of zero and a period of minus one must not be
     * handled as the same case.
     */
    public static final long VALID_PERIOD_INFINITE = 0L;
    public static final long EXPIRATION_PERIOD_INVALID = -1L;






    //设置token时的参数
    public abstract static class SetTokenParam {
        /**
         * These values are Strings rather than ints, so they are passed as text. Phone is "1" and
         * pad is "2".
         */
        public static final String DEVICE_TYPE_PHONE = "1";
        public static final String DEVICE_TYPE_PAD = "2";

        public static final String OS_ANDROID = "2";
    }


    //接口请求间隔
    public abstract static class ApiInterval {
        /**
         * The request kinds take ten distinct codes, 0 to 9, so a new kind needs an unused value.
         * INTERVAL_TIME below is 1000*60*60 = 3,600,000 ms (one hour) and INTERVAL_TIME_MSG is
         * 1000*60*5 = 300,000 ms (five minutes).
         */
        public static final int GET_REC_DATA = 0;
        public static final int GET_CATEGORY = 1;
        public static final int GET_RANK_LIST = 2;
        public static final int GET_USER_INFO = 3;
        public static final int GET_MESSAGE = 4;
        public static final int GET_BUY_LIST = 5;
        public static final int GET_KEYWORD = 6;
        public static final int GET_BOOK_ID = 7;
        public static final int GET_HOME_PAGE_DATA = 8;
        public static final int GET_SERVICE = 9;
        //请求时间间隔时间
        public static final int INTERVAL_TIME = 1000 * 60 * 60;
        //消息请求间隔时间
        public static final int INTERVAL_TIME_MSG = 1000 * 60 * 5;
    }

    /**
     * Neither state uses 0, so an int field that was never set (default 0) matches neither LOGIN
     * nor LOGOUT.
     */
    public abstract static class LoginStatus {
        public static final int LOGIN = 1;
        public static final int LOGOUT = 2;
    }

    public abstract static class ChannelNameShowStatus {
        public static final int HIDE = 1;
        public static final int SHOW = 2;
    }

    //栏目的位置
    public abstract static class ChannelLocation {
        public static final int RECOMMEND = 1;
        public static final int DISCOVER = 2;
        public static final int CATEGORY = 3;
        public static final int PERSONAL = 4;
        public static final int HOME_PAGE = 5;
    }

    public abstract static class DialogType {
        public static final int LOGIN = 0;
        public static final int MOD_PASSWORD = 1;
    }

    //错误代码
    public abstract static class ServerCode {
        /**
         * Failure is 0 and success is 1. RESPONSE_STATUS_ERROR takes Integer.MIN_VALUE, which lies
         * far from every other code listed here, so it cannot be mistaken for any of them.
         */
        public static final int ERROR_CODE_SYS = 0;
        public static final int RESPONSE_STATUS_ERROR = Integer.MIN_VALUE;
        public static final int RESPONSE_STATUS_SUCCESS = 1;
        //限制用户登陆
        public static final int STATUS_BEEN_KICKED = 1215;
        //限制未踢过人用户登陆
        public static final int STATUS_KICK_MEMBER = 1216;

        //book invalid code
        public static final int BOOK_INVALID_CODE = 4012;
        //user need bind phone num
        public static final int USER_NEED_BIND_PN = 4013;
    }

    public abstract static class ChargeType {
        public static final int FREE = 1;
        public static final int MEMBER = 2;
        public static final int ALL_PAY = 3;
    }

    public abstract static class FreeType {
        public static final int READ = 0;
        public static final int LOGIN = 1;
        public static final int BUY = 2;

        public static final int DOWNLOADED = 3;
        public static final int NEED_DOWNLOAD = 4;
    }

    public abstract static class CollectionStatus {
        public static final int NOT_COLL = 0;
        public static final int COLL = 1;
    }

    public abstract static class MoreType {
        public static final int BOOK = 0;
        public static final int CATE = 1;
        public static final int PARENT_CATE = 2;
    }

    public abstract static class RegisterType {
        public static final int REGISTER = 1;
        public static final int FORGET_PWD = 2;
        public static final int BIND = 3;
    }

    public abstract static class RegisterCodeAction {
        public static final int REGISTER = 1;
        public static final int CHANGE = 2;
        public static final int BIND_PN = 3;
    }

    public abstract static class Gender {
        public static final int MALE = 1;
        public static final int FEMALE = 2;
    }

    /**
     * The values skip from 2 to 4, leaving 3 unused. OrderStatus uses 3 for its own CONFIRM, so
     * the two CONFIRM constants are not interchangeable.
     */
    public abstract static class PayStatus {
        public static final int NOT_PAYED = 1;
        public static final int PAYED = 2;
        public static final int CONFIRM = 4;
    }

    public abstract static class OrderStatus {
        public static final int OPEN = 0;
        public static final int FAIL = 1;
        public static final int SUCCESS = 2;
        public static final int CONFIRM = 3;
    }

    public abstract static class ItemType {
        public static final int BOOK = 1;
        public static final int SERIES = 2;
    }


    /**
     * AUDIO and VIDEO are 6 and 7 here, but BookType uses 2 and 3 for the same names. A code has
     * to be checked against the group it came from.
     */
    public abstract static class AddtionalItemType {

        public static final int AUDIO = 6;
        public static final int VIDEO = 7;

    }

    public abstract static class UserType {
        public static final int USER_TYPE_USER = 1;
        public static final int USER_TYPE_GUEST = 2;
        public static final int USER_TYPE_QQ = 3;
        public static final int USER_TYPE_WEIXIN = 4;
    }

    public abstract static class BSItemLocation {
        public static final int BOOKSHELF_SERIES = 1;
        public static final int BOOKSHELF = 2;
    }

    public abstract static class BSBotType {
        public static final int DOWNLOAD = 1;
        public static final int LOGIN = 2;
        public static final int BUY = 3;
        public static final int DOWNLOADING = 4;
    }

    public abstract static class MsgStatus {
        public static final int NOT_READ = 1;
        public static final int READ = 2;
    }

    public abstract static class ErrorMsg {
        public static final int HAS_BUY = 4005;
    }

    public abstract static class MessageChargeType {
        public static final int FREE = 0;
        public static final int LOGIN = 1;
        public static final int PAY = 2;
        public static final int ACTIVATE = 3;
    }

    public abstract static class MsgType {
        public static final int BOOK = 1;
        public static final int SERIES = 2;
        public static final int SERVICE = 3;
        public static final int URL = 4;
        public static final int NORMAL = 5;
    }

    public abstract static class PagerBookSetPage {
        public static final int HOME = 0;
        public static final int PERSONAL = 1;
    }

    /**
     * The LIGHT_ entries sit at 201 and 202 and the other non-zero entries at 101 to 103, so the
     * two ranges never overlap. RECOMMEND alone is 0.
     */
    public abstract static class PagerStoreFakePage {
        public static final int RECOMMEND = 0;
        public static final int DISCOVER = 101;
        public static final int BOOKSHELF = 102;
        public static final int PERSONAL = 103;
        public static final int LIGHT_BOOKSHELF = 201;
        public static final int LIGHT_PERSONAL = 202;
    }

    /**
     * The BOOK_ entries run from 1 to 5, while SHOW_TYPE_ is a separate 0/1 pair in the same
     * class. SHOW_TYPE_HEAVY and BOOK_SINGLE are both 1 even though they are unrelated.
     */
    public abstract static class AppType {
        public static final int BOOK_SINGLE = 1;
        public static final int BOOK_SET = 2;
        public static final int BOOK_STORE = 3;
        public static final int BOOK_PACKAGE = 4;
        public static final int BOOK_STORE_LIGHT = 5;

        public static final int SHOW_TYPE_LIGHT = 0;
        public static final int SHOW_TYPE_HEAVY = 1;
    }

    public abstract static class ActivityType {
        public static final int WELCOME = 0;
        public static final int BOOK_STORE = 1;
        public static final int BOOK_SET = 2;
        public static final int VIEWER = 3;
    }

    public abstract static class NoPurchaseHolderPos {
        public static final int NO_PURCHASE = 0;
        public static final int NO_MESSAGE = 1;
        public static final int NO_SERVICE = 2;
    }

    public abstract static class SeriesType {
        public static final int SERIES_TYPE_URL = 11;
        public static final int SERIES_TYPE_OPTIONAL = 7;
        /**
         * 云系列
         */
        public static final int SERIES_TYPE_CLOUD_OPTIONAL = 13;
    }

    public abstract static class SeriesSellStatus {
        public static final int SELL_STATUS_DEF = 0;
        public static final int SELL_STATUS_SHOW = 1;
        public static final int SELL_STATUS_SELL = 2;
    }

    public abstract static class SubtitleHas {
        public static final int NOT_HAS = 0;
        public static final int HAS = 1;
    }

    public abstract static class BookOpenStatus {
        public static final int BUY = 0;
        public static final int LOGIN = 1;
        public static final int OPEN_BOOK = 2;
    }

    public abstract static class BannerBigRatio {
        /**
         * PHONE is written as the int literal 2 and widened to 2.0f. PAD (2.6034) and PAD_LAND
         * (2.6) differ only in the last decimals.
         */
        public static final float PHONE = 2;
        public static final float PAD = 2.6034f;
        public static final float PAD_LAND = 2.6f;
    }

    public abstract static class BookType {
        /**
         * NONE is -1, which puts it outside the 0 to 3 range used by the real types.
         */
        public static final int NONE = -1;
        public static final int PDF = 0;
        public static final int EPUB = 1;
        public static final int AUDIO = 2;
        public static final int VIDEO = 3;
    }

    public abstract static class DownloadOfflineState {
        //处于离线包状态
        public static final int STATUS_IS_OFFLINE = 1;
        //没有离线包
        public static final int STATUS_IS_NOT_OFFLINE = 2;
    }

    public abstract static class dbName2_2 {
        /**
         * These are plain file names with an extension and no directory part.
         */
        public static final String BOOKSHELF = "vvportal_2_2.db";
        public static final String DOWNLOAD = "startiadownload.db";
    }

    public abstract static class TokenSendFlag {
        public static final int NOT_SEND = 1;
        public static final int SEND = 2;
    }

    public abstract static class ScanShow {
        public static final int HIDE = 0;
        public static final int SHOW = 1;
    }

    public abstract static class QRCodeAction {
        public static final int NO_ACTION = 0;
        public static final int OPEN_BOOK = 1;
        public static final int ADD_SHELF = 2;

        public static final int BOOK_DETAIL = 3;

        public static final int SERIES_DETAIL = 4;
    }

    public abstract static class BookPackagePage {
        public static final int COVER = 0;
        public static final int CONTENT = 1;
    }

    public abstract static class BlurBitmapParam {
        /**
         * There are two pairs: RADIUS/RANGE is 30 and 4, and SINGLE_RADIUS/SINGLE_RANGE is 40 and
         * 8. The single pair doubles the range and adds 10 to the radius.
         */
        public static final int RADIUS = 30;
        public static final int RANGE = 4;

        public static final int SINGLE_RADIUS = 40;
        public static final int SINGLE_RANGE = 8;
    }

    public abstract static class MediaRepeatMode {
        public static final int DEFAULT = 1;
        public static final int TRACK_REPEAT = 2;
    }

    public abstract static class WifiState {
        public static final int NO_NETWORK = 0;
        public static final int NO_WIFI = 1;
        public static final int WIFI = 2;
    }

    public abstract static class ServiceReadType {
        /**
         * READ is -1 and JOIN is 1, leaving 0 unused, so a default int value matches neither.
         */
        public static final int READ = -1;
        public static final int JOIN = 1;
    }

    public abstract static class ServiceType {
        public static final int ENROLL = 1;
        public static final int GOODS = 2;
        public static final int EXAMINATION = 3;
        public static final int QUESTION = 4;
        public static final int VOTE = 5;
    }

    public abstract static class SeriesChildBookDownStatus {
        /**
         * Progress updates take 0, and the remaining states take 1 to 4.
         */
        public static final int UPDATE_PROGRESS = 0;
        public static final int START = 1;
        public static final int STOP = 2;
        public static final int FINISH = 3;
        public static final int WAIT = 4;
    }

    public abstract static class DeleteDirResult {
        /**
         * FAIL is 0, so an int result that is never assigned reads as FAIL.
         */
        public static final int FAIL = 0;
        public static final int SUCCESS = 1;
    }

    public abstract static class VideoConst {
        //hide toolbar
        public static final long TOOL_BAR_HIDE_TIME = 5000;
        //check buffer
        public static final long BUFFER_CHECK_TIME = 500;
        //play status
        public static final int PLAY_DEFAULT = 0;
        /**
         * The play states run from 0 to 2, with PLAY_DEFAULT at 0, the value an unset int field
         * starts with. The two times above are longs, whereas these states are ints.
         */
        public static final int PLAY_PLAY = 1;
        public static final int PLAY_PAUSE = 2;
    }
}
