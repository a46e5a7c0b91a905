/*
 * Sets up process-wide state when the app starts and keeps it in public fields that other classes
 * reach through the static instance. onCreate reads the theme colour, the market flag and version
 * details into prefs and an AppInfo. It then builds the thread pool, the image caches and the
 * Volley queue, prepares file directories and the crash handler, and queues background jobs that
 * delete old-format data and reset interrupted downloads. Later callers fill in the rest of
 * AppInfo through the setters and send network requests through addRequest.
 */
package com.bravano.vvportal;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.entity.AppInfo;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.logs.CrashHandler;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.image.ImageDiskCache;
import com.bravano.vvportal.tools.image.ImageMemoryCache;
import com.bravano.vvportal.tools.image.ImageVolleyCache;
import com.bravano.vvportal.worker.FileWorker;
import com.bravano.vvportal.worker.PrefsWorker;
import com.bravano.vvportal.worker.network.VVPRequestString;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MyApplication extends Application {

    /**
     * Assigned as the first step of onCreate, so code that reads it before the Application is
     * created gets null.
     */
    public static MyApplication instance;
    public static int wifiState;

    static {
        wifiState = -1;
    }

    /**
     * Partly filled in onCreate (package, OS, versions) and partly later through the four setters
     * below, which all assume onCreate has already created it.
     */
    public AppInfo appInfo;

    public ImageLoader mImageLoader;
    public RequestQueue mRequestQueue;

    /**
     * 缓存
     */
    public ImageMemoryCache mMemoryCache;
    public ImageDiskCache mDiskCache;

    public ExecutorService executorService;

    /**
     * Null when no user is signed in; ServiceWebActivity adds a user id to its URL only when this
     * is non-null.
     */
    public Member member;
    public boolean recOrHomePageRefreshing;

    public long serverTime;

    public String marketFlag;

    public int clickAbleTime;

    public int themeColor;

    public boolean requestSSL;

    /** QQ登陆 **/
    public Member qqLoginMember;                                    // QQ登陆的用户
    public Bitmap qqLoginBitmap;                                    // QQ登陆头像

    /** 阅读器相关 **/
    public boolean inViewer = false;                                // 是否在阅读器中
    public int inViewerBookId = -1;                                 // 阅读器中的BookId
    public View videoview;                                          // 阅读器相关视频
    public boolean viewerLoginClickFlag = false;
    public boolean viewerLoginSuccess = false;
    public boolean viewerPayClickFlag = false;
    public boolean viewerPaySuccess = false;
    public int viewerPayId = -1;
    public boolean viewerCollBookSuccess = false;
    public int viewerCollBookId = -1;

    /** 恢复运行**/
    public boolean appNotSleep = false;
    public boolean forceGetService = false;                         // 是否强制更新service

    /** 手机网络下的下载  **/
    public boolean mobileDownloadChecked;                           // 手机网络下的下载用户是否已经选择
    public boolean mobileDownload;                                  // 手机网络下的下载用户的选择结果
    public boolean notShowNoWifiDialog;                             // 当前的下载无wifi时，不在提示下载框

    /**
     * The order matters: instance is set first so that workers reading MyApplication.instance
     * during init can find it, and initGlobalVariable must create executorService before the last
     * three calls, which submit tasks to it.
     */
    public void onCreate() {
        super.onCreate();
        instance = this;

        this.initColor();
        this.initMarketFlag();
        this.initAppInfo();
        this.initGlobalVariable();

        // Creates the file directories before the crash handler and the clean-up run;
        // deleteOldData creates them again after it wipes the old files.
        FileWorker.initFileDirectory();

        CrashHandler.getInstanceAndInit();

        // Runs on this thread before deleteOldData queues its task, so it lists the databases
        // before that task can delete vvportal_2_2.db.
        this.checkVersion2_2();
        // These three tasks go to a cached pool, so they may run at the same time and in any order
        // relative to each other and to the rest of startup.
        this.deleteOldData();
        this.changeAllDownloadingToPause();
        this.changeLessonDownloadingToWait();
    }

    /**
     * Uses the top-left pixel of the app_theme_pixel image as the theme colour, stored as a packed
     * ARGB int.
     */
    private void initColor() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScreenDensity = 1;
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.app_theme_pixel, opts);
        themeColor = bm.getPixel(0, 0);
    }

    /**
     * Looks in prefs first, then in the APK, then falls back to "1"; a value found by either later
     * step is written back to prefs, so later launches stop at the first lookup.
     */
    private void initMarketFlag() { // 从userprefs中读取
        marketFlag = PrefsWorker.getMarketFlag();
        if (TextUtils.isEmpty(marketFlag)) { // userprefs中没有
            marketFlag = FileTool.readMarketFlagFromApk();
            if (TextUtils.isEmpty(marketFlag)) {
                marketFlag = "1";
            }
            PrefsWorker.putMarketFlag(marketFlag);
        }
    }

    private void initAppInfo() { // app基本信息
        appInfo = new AppInfo();
        appInfo.packageName = this.getPackageName();
        appInfo.osId = 902; // 标识android系统
        appInfo.osVersion = Build.MODEL + "_" + Build.VERSION.RELEASE;

        this.initVersionName();
        this.initLastSrcVersion();
    }

    /**
     * Tracks the previous version across upgrades. For example, if prefs hold cur "2.0" and the
     * app now reports "2.1", old becomes "2.0" and cur becomes "2.1". On the next launch with
     * "2.1" the two match, and old "2.0" is read back from prefs. On first use both are set to the
     * running version, which is "0" if the package lookup fails.
     */
    private void initVersionName() { // versionname
        String realCurVersion = "0";
        try {
            PackageManager pm = this.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(appInfo.packageName, 0);
            realCurVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogTool.error(e);
        }

        String lastCurVersion = PrefsWorker.getCurVersionName();
        if (TextUtils.isEmpty(lastCurVersion)) { // 第一次使用
            PrefsWorker.putOldVersionName(realCurVersion);
            PrefsWorker.putCurVersionName(realCurVersion);

            appInfo.oldVersionName = realCurVersion;
        } else {
            if (!lastCurVersion.equals(realCurVersion)) {
                PrefsWorker.putOldVersionName(lastCurVersion);
                PrefsWorker.putCurVersionName(realCurVersion);

                appInfo.oldVersionName = lastCurVersion;
            } else {
                appInfo.oldVersionName = PrefsWorker.getOldVersionName();
            }
        }

        appInfo.curVersionName = realCurVersion;
    }

    /**
     * appInfo keeps the value stored by the previous launch, or "2.10.2" when none is stored,
     * while prefs are always left holding "2.10.2" for the next launch.
     */
    private void initLastSrcVersion() {
        appInfo.lastSrcVersion = PrefsWorker.getLastSrcVersion();
        if (TextUtils.isEmpty(appInfo.lastSrcVersion)) {
            appInfo.lastSrcVersion = "2.10.2";
            PrefsWorker.putLastSrcVersion("2.10.2");
        } else {
            if (!appInfo.lastSrcVersion.equals("2.10.2")) {
                PrefsWorker.putLastSrcVersion("2.10.2");
            }
        }
    }

    private void initGlobalVariable() {
        requestSSL = PrefsWorker.getIsRequestSSL();
        clickAbleTime = this.getResources().getInteger(R.integer.clickable_time);
        serverTime = PrefsWorker.getServerTime();

        /*
         这种创建的executor看起来在已有空闲线程的情况下不会创建新线程。
         */
        executorService = Executors.newCachedThreadPool();

        /*
         缓存初始化
         */
        mMemoryCache = new ImageMemoryCache();
        mDiskCache = new ImageDiskCache();

        /*
         volley缓存
         */
        mRequestQueue = Volley.newRequestQueue(this);
        // Image fetches share the app's single request queue, and their decoded bitmaps are kept
        // in ImageVolleyCache.
        mImageLoader = new ImageLoader(mRequestQueue, new ImageVolleyCache());
    }

    public void setRestOfAppInfoFields(int companyId, String companyIdentifier, String appIdentifier, String coinName, String speedUrl, String shareUrl) {
        appInfo.appIdentifier = appIdentifier;
        appInfo.companyId = companyId;
        appInfo.companyIdentifier = companyIdentifier;
        appInfo.coinName = coinName;
        appInfo.shareUrl = shareUrl;
        appInfo.speedUrl = speedUrl;
    }

    public void setAppType(int appType) {
        appInfo.appType = appType;
    }

    public void setScanShowState(int scanShowState) {
        appInfo.scanShowState = scanShowState;
    }

    public void setAppToken(String deviceToken, String appToken) {
        appInfo.deviceToken = deviceToken;
        appInfo.appToken = appToken;
    }

    /**
     * Each request gets a 30,000 ms timeout and one retry; with a backoff multiplier of 1.0,
     * Volley doubles the timeout to 60,000 ms for that retry.
     */
    public void addRequest(VVPRequestString request) {
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        mRequestQueue.add(request);
    }

    /**
     * Sets the flag only when no database named vvportal_2_2.db exists; while that file is present
     * the flag stays false and the check repeats on every launch.
     */
    private void checkVersion2_2() {
        if (!PrefsWorker.getIsNotVersion2_2()) { // 2.2之前升级的版本
            String[] arrays = databaseList();
            if (arrays != null) {
                for (String tempData : arrays) {
                    if (tempData.equals("vvportal_2_2.db")) {
                        return;
                    }
                }
            }

            PrefsWorker.putIsNotVersion2_2(true);
        }
    }

    /**
     * The block runs until prefs record the deletion. The prefs flag is written before FileWorker
     * clears the old files, so if the clearing throws, the exception is only logged and later
     * launches skip the whole block.
     */
    private void deleteOldData() { // 将老版本中的数据删除
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                try {

                    if (!PrefsWorker.isOldDatabaseDelete()) { // 数据库还未删除
                        deleteDatabase("startiadownload.db");
                        deleteDatabase("vvportal_2_2.db");
                        PrefsWorker.oldDatabaseDeleted();

                        FileWorker.clearAllOldData();
                        FileWorker.initFileDirectory();
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * On each start, marks the books left in the downloading state by an earlier process as
     * stopped.
     */
    private void changeAllDownloadingToPause() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewerDAO.getInstance().changeAllDownloadingBookToStop();
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Does the same for lesson files, except that they are set back to waiting instead of stopped.
     */
    private void changeLessonDownloadingToWait() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewerDAO.getInstance().changeLessonFileStatusLoadingToWait();
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

}
