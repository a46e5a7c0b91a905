/*
 * Central key-value store for app-wide state, kept in a private preferences file: app and scanner
 * flags, fetch timestamps, viewer menu pages, version tracking, statistics counters, market flag,
 * SSL preference and company contact info. Each value is a static getter/setter pair over one key,
 * and some keys get a user id appended so each user keeps separate timestamps. Most setters use
 * apply(), which queues the disk write; setAppType and setScanShowState use commit(), which writes
 * synchronously on the calling thread. Several time getters default to the current time in
 * seconds, so a missing value reads as "now" rather than zero.
 */
package com.bravano.vvportal.worker;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;

public final class PrefsWorker {

    private static final String APP_TYPE = "app_type";

    // 二维码相关
    private static final String SCAN_SHOW_STATE = "scan_show_state";

    private static final String PACKAGE_PAGE = "package_page";

    /**
     * Used as a key prefix: the user id is appended to it.
     */
    public static final String MSG_TIME = "msg_time";

    private static final String GET_APP_INFO_TIME = "get_app_info_time";

    public static final String VIEWER_MENU_PAGE = "viewer_menu_page";

    public static final String VIEWER_EPUB_MENU_PAGE = "viewer_epub_menu_page";

    /**
     * Key prefix, combined with a user id like MSG_TIME.
     */
    private static final String SERVICE_TIME = "service_time";

    public static final String SERVER_TIME = "server_time";

    public static final String OLD_VERSION = "old_version";

    public static final String OLD_DB_DELETED = "old_db_deleted";

    private static final String CUR_VERSION = "cur_version";

    private static final String APP_START_TIME = "app_start_time";

    private static final String APP_STOP_TIME = "app_stop_time";

    /* 统计相关 */
    private static final String STATISTIC_SEND_TIME = "statistic_send_time";

    private static final String STATISTIC_SEND_COUNT = "statistic_send_count";

    /* 上次点击时间 */
    public static final String LAST_CLICK_TIME = "last_click_time";

    /* 应用市场标识 */
    private static final String MARKET_FLAG = "market_flag";

    /* 是否向远程服务器发送请求时采用ssl */
    private static final String REQUEST_SSL = "request_ssl";

    /* 上一次请求src的版本号 */
    private static final String LAST_SRC_VERSION = "last_src_version";

    /* 是否不是2.2版本 */
    private static final String IS_NOT_VERSION_2_2 = "is_not_version_2_2";

    /* 公司 */
    private static final String COMPANY_TIME = "company_time";

    private static final String COMPANY_NAME = "company_name";

    private static final String COMPANY_LOGO = "company_logo";

    private static final String COMPANY_TEL = "company_tel";

    private static final String COMPANY_MAIL = "company_mail";

    /**
     * Created on first use of the class, so MyApplication.instance must already exist.
     */
    private static SharedPreferences prefs = MyApplication.instance.getSharedPreferences("com.bravano.vvportal", Context.MODE_PRIVATE);

    /**
     * 存储app标识
     */
    public static void setAppType(int appType) {
        // commit() blocks until the value is on disk, unlike the apply() calls elsewhere.
        prefs.edit().putInt(APP_TYPE, appType).commit();
    }

    /**
     * 获得app标识
     */
    public static int getAppType() {
        // Reads as 3 when no app type has been stored.
        return prefs.getInt(APP_TYPE, 3);
    }


    /**
     * 存储二维码开关
     */
    public static void setScanShowState(int scanShowState) {
        prefs.edit().putInt(SCAN_SHOW_STATE, scanShowState).commit();
    }

    /**
     * 获得二维码开关
     */
    public static int getScanShowState() {
        // Reads as 1 when nothing is stored; QRCodeWorker shows the scan button only for the value
        // 1 held in appInfo.
        return prefs.getInt(SCAN_SHOW_STATE, 1);
    }

    /**
     * 上次软件获取配置的时间
     */
    public static void setGetAppInfoTime(long lastTime) {
        prefs.edit().putLong(GET_APP_INFO_TIME, lastTime).apply();
    }

    /**
     * 获得上次获取配置的时间
     */
    public static long getGetAppInfoTime() {
        // Returns 0 when no fetch time has been stored.
        return prefs.getLong(GET_APP_INFO_TIME, 0);
    }

    /**
     * 课程包购买页码
     */
    public static void setPackagePage(int pageNum) {
        prefs.edit().putInt(PACKAGE_PAGE, pageNum).apply();
    }

    /**
     * 获取课程包购买的页码
     */
    public static int getPackagePage() {
        return prefs.getInt(PACKAGE_PAGE, 0);
    }

    /**
     * 服务器时间戳
     */
    public static void setServerTime(long time) {
        prefs.edit().putLong(SERVER_TIME, time).apply();
    }

    /**
     * 获取服务器时间戳
     */
    public static long getServerTime() {
        // Falls back to the device clock in seconds (currentTimeMillis / 1000), so stored values
        // should also be seconds to stay comparable with the fallback.
        return prefs.getLong(SERVER_TIME, System.currentTimeMillis() / 1000);
    }

    /**
     * 记录获取消息的时间
     */
    public static void setGetUserMsgTime(int uId, long time) {
        // The key is MSG_TIME with the user id appended, so user 42 uses "msg_time42" and each
        // user has an independent timestamp.
        prefs.edit().putLong(MSG_TIME + uId, time).apply();
    }

    /**
     * 获取上次获取消息的时间
     */
    public static long getLastGetUserMsgTime(int uId) {
        return prefs.getLong(MSG_TIME + uId, 0);
    }

    /**
     * 记录获取服务信息的时间
     */
    public static void setGetUserServiceTime(int uId, long time) {
        // Key is "service_time" plus the user id, separate from the message time keys.
        prefs.edit().putLong(SERVICE_TIME + uId, time).apply();
    }

    /**
     * 获取上次获取服务信息的时间
     */
    public static long getLastGetUserServiceTime(int uId) {
        return prefs.getLong(SERVICE_TIME + uId, 0);
    }

    /**
     * 记录阅读器进入时的目录页码
     */
    public static void putViewerMenuPage(int menuPage) {
        prefs.edit().putInt(VIEWER_MENU_PAGE, menuPage).apply();
    }

    /**
     * 获取阅读器进入时的目录页码
     */
    public static int getViewerMenuPage() {
        return prefs.getInt(VIEWER_MENU_PAGE, 0);
    }

    /**
     * 记录阅读器进入时的目录页码
     */
    public static void putViewerEpubMenuPage(int menuPage) {
        prefs.edit().putInt(VIEWER_EPUB_MENU_PAGE, menuPage).apply();
    }

    /**
     * 获取阅读器进入时的目录页码
     */
    public static int getViewerEpubMenuPage() {
        return prefs.getInt(VIEWER_EPUB_MENU_PAGE, 0);
    }

    /**
     * One-way flag: oldDatabaseDeleted only ever writes true and no method here clears it.
     */
    public static boolean isOldDatabaseDelete() {
        return prefs.getBoolean(OLD_DB_DELETED, false);
    }

    public static void oldDatabaseDeleted() {
        prefs.edit().putBoolean(OLD_DB_DELETED, true).apply();
    }

    public static String getOldVersionName() {
        // When nothing is stored, the default is the running version name from appInfo, or "" when
        // that name is null; appInfo itself must be non-null here.
        return prefs.getString(OLD_VERSION, MyApplication.instance.appInfo.curVersionName == null ? "" : MyApplication.instance.appInfo.curVersionName);
    }

    public static void putOldVersionName(String oldVersion) {
        prefs.edit().putString(OLD_VERSION, oldVersion).apply();
    }

    public static String getCurVersionName() {
        // Returns null when never stored, unlike getOldVersionName, which falls back to the
        // running version.
        return prefs.getString(CUR_VERSION, null);
    }

    public static void putCurVersionName(String curVersion) {
        prefs.edit().putString(CUR_VERSION, curVersion).apply();
    }


    public static void putAppLastStartTime(long time) {
        prefs.edit().putLong(APP_START_TIME, time).apply();
    }

    public static long getAppLastStartTime() {
        // Defaults to the current time in seconds when no start time is stored.
        return prefs.getLong(APP_START_TIME, System.currentTimeMillis() / 1000);
    }

    public static void putAppLastStopTime(long time) {
        prefs.edit().putLong(APP_STOP_TIME, time).apply();
    }

    public static long getAppLastStopTime() {
        // Defaults to the current time in seconds when no stop time is stored.
        return prefs.getLong(APP_STOP_TIME, System.currentTimeMillis() / 1000);
    }

    public static long getStatisticSendTime() {
        // With nothing stored this reads as "now" in seconds, so the elapsed time since the last
        // send starts at zero.
        return prefs.getLong(STATISTIC_SEND_TIME, System.currentTimeMillis() / 1000);
    }

    public static void putStatisticSendTime(long time) {
        prefs.edit().putLong(STATISTIC_SEND_TIME, time).apply();
    }

    public static int getStatisticSendCount() {
        // Reads as 0 until a count is stored.
        return prefs.getInt(STATISTIC_SEND_COUNT, 0);
    }

    public static void putStatisticSendCount(int count) {
        prefs.edit().putInt(STATISTIC_SEND_COUNT, count).apply();
    }

    public static long getLastClickTime() {
        return prefs.getLong(LAST_CLICK_TIME, 0);
    }

    public static void putLastClickTime(long lastTime) {
        prefs.edit().putLong(LAST_CLICK_TIME, lastTime).apply();
    }

    public static String getMarketFlag() {
        // Null when no market flag has been stored.
        return prefs.getString(MARKET_FLAG, null);
    }

    public static void putMarketFlag(String marketFlag) {
        prefs.edit().putString(MARKET_FLAG, marketFlag).apply();
    }

    public static boolean getIsRequestSSL() {
        // SSL is on by default.
        return prefs.getBoolean(REQUEST_SSL, true);
    }

    /**
     * The only writer of REQUEST_SSL, and it only writes false; no method here sets it back to
     * true.
     */
    public static void putRequestNotSSL() {
        prefs.edit().putBoolean(REQUEST_SSL, false).apply();
    }

    public static void putLastSrcVersion(String srcVersion) {
        prefs.edit().putString(LAST_SRC_VERSION, srcVersion).apply();
    }

    public static String getLastSrcVersion() {
        // Empty string when no source version has been recorded.
        return prefs.getString(LAST_SRC_VERSION, "");
    }

    public static boolean getIsNotVersion2_2() {
        // Reads false until putIsNotVersion2_2 stores a value.
        return prefs.getBoolean(IS_NOT_VERSION_2_2, false);
    }

    public static void putIsNotVersion2_2(boolean is2_2) {
        // Stores the given flag unchanged under the is_not_version_2_2 key.
        prefs.edit().putBoolean(IS_NOT_VERSION_2_2, is2_2).apply();
    }

    /**
     * 存储公司信息获取的时间
     */
    public static void putCompanyTime(long time) {
        prefs.edit().putLong(COMPANY_TIME, time).apply();
    }

    /**
     * 获取公司信息拉取的时间
     */
    public static long getCompanyTime() {
        // Returns 0 when company info has never been fetched.
        return prefs.getLong(COMPANY_TIME, 0);
    }

    /**
     * 存储公司相关信息
     */
    public static void putCompanyInfo(String name, String logo, String tel, String mail) {
        // All four strings go through one editor and one apply(), so they are replaced together; a
        // null argument removes that key, as putString does with null in SharedPreferences.
        prefs.edit().putString(COMPANY_NAME, name).putString(COMPANY_LOGO, logo).putString(COMPANY_TEL, tel).putString(COMPANY_MAIL, mail).apply();
    }

    /**
     * 获取公司相关信息
     */
    public static String[] getCompanyInfo() {
        // Array order is name, logo, tel, mail, matching putCompanyInfo's arguments; each missing
        // entry becomes "".
        return new String[]{prefs.getString(COMPANY_NAME, ""), prefs.getString(COMPANY_LOGO, ""), prefs.getString(COMPANY_TEL, ""), prefs.getString(COMPANY_MAIL, "")};
    }
}
