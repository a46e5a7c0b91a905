/*
 * Installs one process-wide uncaught-exception handler that chains to whatever handler was set
 * before it, and on that first install it uploads logs left by earlier runs. Each crash goes to
 * FileWorker.handleException and is then passed on to the previous handler. zipWithPwd and
 * putZipFiles are also used for the statistics upload. The first writes name.zip together with a
 * name.pwd file holding its random password. The second uploads every .pwd file whose matching
 * .zip exists.
 */
package com.bravano.vvportal.logs;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.worker.FileWorker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * 全局异常处理: 崩溃日志写入logtmp/log(.slog), 下次启动时压缩(最多3个)并上传到CRASH_LOG_URL,
 * 之后交给原来的默认处理器
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /** 密码文件后缀: 与同名的.zip一起上传, 内容为该zip的密码 */
    public static final String PWD_FILE_SUFFIX = ".pwd";

    private static CrashHandler instance;

    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstanceAndInit() {
        if (instance == null) {
            instance = new CrashHandler();
            // The previous handler has to be captured before this instance is installed. Reading
            // it afterwards would return this instance, and uncaughtException would then call
            // itself forever.
            instance.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(instance);
            // 上传上次运行留下的日志
            MyApplication.instance.executorService.execute(new Runnable() {
                // The upload runs on the app executor, so it never blocks the caller that installs
                // the handler.
                @Override
                public void run() {
                    sendErrorLog();
                }
            });
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Any failure while writing the log is only printed, so the crash still reaches the
        // original handler.
        try {
            FileWorker.handleException(ex);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private static void sendErrorLog() {
        // 未挂载时目录退回到cache目录, 不能压缩后清空
        if (!FileTool.sdCardIsMounted()) return;
        try {
            File zipDir = FileTool.getErrorZipDir();
            // The zip's base name is the MD5 of a fresh UUID, so each run makes a new name pair
            // and does not overwrite a pair still waiting from an earlier failed upload.
            zipWithPwd(FileTool.getErrorLogDir(), zipDir, VVPMD5.md5(UUID.randomUUID().toString()), true);
            putZipFiles(zipDir, Const.CRASH_LOG_URL);
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    /**
     * 压缩src到zipDir/name.zip(随机密码), 并写同名的密码文件name.pwd
     *
     * @param isErrorLog true: 错误日志(最多3个), false: 统计文件
     */
    public static void zipWithPwd(File src, File zipDir, String name, boolean isErrorLog) throws Exception {
        String pwd = VVPMD5.md5(UUID.randomUUID().toString());
        File zip = new File(zipDir, name + FileTool.ZIP_FILE_SUFFIX);
        if (isErrorLog) {
            FileWorker.zipErrorLogFile(src, zip, pwd);
        } else {
            FileWorker.zipStatisticFile(src, zip, pwd);
        }
        // The password file is written only when compression produced a zip, so a failed or
        // skipped compression leaves no .pwd without its .zip.
        if (zip.exists()) {
            FileWorker.writeStringToFile(pwd, new File(zipDir, name + PWD_FILE_SUFFIX));
        }
    }

    /**
     * 上传dir中所有成对的密码文件和zip(成功后删除, 失败的留待下次)
     */
    public static void putZipFiles(File dir, String url) throws IOException {
        HashMap<String, File> zipFiles = new HashMap<>();
        ArrayList<File> pwdFiles = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String fName = f.getName();
            if (fName.endsWith(PWD_FILE_SUFFIX)) {
                // This strips the suffix to find the partner file; for example "ab.pwd" pairs with
                // "ab.zip". A .zip without a .pwd file is never uploaded.
                String base = fName.substring(0, fName.length() - PWD_FILE_SUFFIX.length());
                File zip = new File(dir, base + FileTool.ZIP_FILE_SUFFIX);
                if (zip.exists()) {
                    zipFiles.put(fName, zip);
                    pwdFiles.add(f);
                }
            }
        }
        if (!pwdFiles.isEmpty()) {
            FileWorker.putFileByList(url, zipFiles, pwdFiles);
        }
    }
}
