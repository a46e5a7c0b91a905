/*
 * Sets up the app's device and app tokens and the current member, and reports each outcome as a
 * local broadcast that carries the caller's activity type. initToken uses tokens already stored in
 * the database. handleDBTokenIsEmpty falls back to token files, generating MD5 tokens when a file
 * is missing or empty, and then registers the pair with the server. Every network response is
 * parsed on the application's executor service. initUser loads or registers a member, and
 * getAppInfo refreshes app info at most once per hour.
 */
package com.bravano.vvportal.worker;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.UserTokenDAO;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;

public final class TokenWorker {

    /**
     * If either stored token is null or empty, only the check-permission broadcast is sent and
     * nothing is applied. Otherwise both tokens go to the application and client settings are
     * loaded before success is broadcast.
     */
    public static void initToken(final String volleyTag, final int actType) throws SQLException, IOException {
        final String deviceToken = UserTokenDAO.getInstance().getDeviceToken();
        final String appToken = UserTokenDAO.getInstance().getAppToken();

        if (TextUtils.isEmpty(appToken) || TextUtils.isEmpty(deviceToken)) {
            sendInitTokenCheckPermission(actType);
            return;
        }

        MyApplication.instance.setAppToken(deviceToken, appToken);
        UserTokenDAO.getInstance().getClientSettingAndSetAppInfo();

        sendInitTokenSuccess(actType);
    }

    /**
     * Returns {deviceToken, appToken} as soon as registration is started, before the server
     * answers. A missing token file is logged and treated as empty, while other read failures
     * propagate. Files hold "token_time", so "abc_123" yields "abc".
     */
    public static String[] handleDBTokenIsEmpty(final String volleyTag, final int actType, final long time) throws IOException {
        final String[] tokenArr = new String[2];

        String tempDeviceToken = null;
        String tempAppToken = null;

        try {
            tempDeviceToken = FileWorker.readStringFromFile(FileTool.getDeviceTokenFile());
        } catch (FileNotFoundException e) {
            LogTool.error(e);
        }

        try {
            tempAppToken = FileWorker.readStringFromFile(FileTool.getAppTokenFile());
        } catch (FileNotFoundException e) {
            LogTool.error(e);
        }

        // A single missing token is enough to regenerate. An existing device token is kept, with
        // its suffix stripped by generateToken, and the app token is recomputed.
        if (TextUtils.isEmpty(tempDeviceToken) || TextUtils.isEmpty(tempAppToken)) {
            tokenArr[0] = tempDeviceToken;
            tokenArr[1] = tempAppToken;

            generateToken(tokenArr, time);

            try {
                //如果sd卡设备token文件token为空，重新生成token，并写入sd卡
                if (TextUtils.isEmpty(tempDeviceToken)) FileWorker.writeStringToFile(tokenArr[0] + '_' + time, FileTool.getDeviceTokenFile());
                // The app token file is rewritten in this branch even when it held a value,
                // because the app token was just recomputed. The device file is only written when
                // it was empty.
                FileWorker.writeStringToFile(tokenArr[1] + '_' + time, FileTool.getAppTokenFile());
            } catch (IOException e) {
                e.printStackTrace();
                // Any write failure is rethrown with the message "check permission" and the
                // original cause attached.
                throw new IOException("check permission", e);
            }
        } else {
            // Only the text before the first underscore is kept. A value with no underscore is
            // used whole.
            final String[] deviceTokenArray = tempDeviceToken.split("_");
            final String[] appTokenArray = tempAppToken.split("_");

            tokenArr[0] = deviceTokenArray[0];
            tokenArr[1] = appTokenArray[0];
        }

        // Registration runs in both branches with the current time. That time is the same one
        // appended to any token files written above.
        registerAppToken(volleyTag, tokenArr[0], tokenArr[1], actType, String.valueOf(time));

        return tokenArr;
    }

    /**
     * With no network the net-fail broadcast is sent and no request is made. A parsed result of 1
     * sets the prefs flag and broadcasts token success. Any other result, or an exception while
     * parsing, broadcasts server fail, and a transport error broadcasts net fail.
     */
    private static void registerAppToken(final String volleyTag, final String deviceToken, final String appToken, final int actType, final String timeStr) {
        if (!RequestWorker.networkIsAvailable()) {
            sendInitNetFail(actType);
        } else {
            RequestWorker.setToken(appToken, deviceToken, volleyTag, new VVPRequestCallback() {

                @Override
                public void onResponse(final String response) {
                    MyApplication.instance.executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int result = ResponseWorker.parseSetTokenResp(response, deviceToken, appToken, timeStr);

                                if (result == 1) {
                                    PrefsWorker.putIsNotVersion2_2(true);
                                    sendInitTokenSuccess(actType);
                                } else
                                    sendInitServerFail(actType);
                            } catch (Exception e) {
                                LogTool.error(e);
                                sendInitServerFail(actType);
                            }
                        }
                    });
                }

                @Override
                public void onError() {
                    sendInitNetFail(actType);
                }
            });
        }
    }

    /**
     * Fills tokenArr in place. A new device token is the MD5 of serial, ANDROID_ID and time. The
     * app token hashes the raw concatenated string when the device token is new, but hashes the
     * stripped existing token otherwise. For example, existing "d1_5" with package "p" gives MD5
     * of "d1p" followed by the key string.
     */
    private static void generateToken(String[] tokenArr, long time) {
        //根据设备id和包名用md5生成token
        String tempDeviceToken;
        if (TextUtils.isEmpty(tokenArr[0])) {
            String androidId = Settings.Secure.getString(MyApplication.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
            tempDeviceToken = Build.SERIAL + androidId + time;
            tokenArr[0] = VVPMD5.md5(tempDeviceToken);
        } else {
            final String[] tempDeviceTokenArray = tokenArr[0].split("_");
            tokenArr[0] = tempDeviceTokenArray[0];
            tempDeviceToken = tokenArr[0];
        }

        // The package name and fixed key make the app token depend only on the device token source
        // for a given app.
        final String packageName = MyApplication.instance.appInfo.packageName;
        final String keyStr = "YOUR_BUY_KEY";
        final String tempAppToken = tempDeviceToken + packageName + keyStr;
        tokenArr[1] = VVPMD5.md5(tempAppToken);
    }

    /**
     * The last logged-in member from the database is preferred. A guest is requested from the
     * server only when none exists.
     */
    public static void initUser(final String tag, final int actType) throws SQLException {
        final Member member = UserTokenDAO.getInstance().getLastLoginMember();
        if (member == null) {
            registerGuest(tag, actType);
        } else {
            MyApplication.instance.member = member;
            sendInitUserSuccess(actType);
        }
    }

    /**
     * A null member from the parser counts as a server failure, the same as a parse exception. The
     * member field is assigned before the null check, so it can be left null.
     */
    private static void registerGuest(final String tag, final int actType) {
        if (!RequestWorker.networkIsAvailable())
            sendInitNetFail(actType);
        else {
            RequestWorker.getGuestUserId(tag, new VVPRequestCallback() {

                @Override
                public void onResponse(final String response) {
                    MyApplication.instance.executorService.execute(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                MyApplication.instance.member = ResponseWorker.parseGetGuestUserIdResp(response);
                                if (MyApplication.instance.member == null) sendInitServerFail(actType);
                                else sendInitUserSuccess(actType);
                            } catch (Exception e) {
                                LogTool.error(e);
                                sendInitServerFail(actType);
                            }
                        }
                    });
                }

                @Override
                public void onError() {
                    sendInitNetFail(actType);
                }
            });
        }
    }

    /**
     * Every broadcast in this class carries actType under "bundle_key_activity_type", and only the
     * action string differs.
     */
    public static void sendInitTokenSuccess(final int actType) {
        Intent i = new Intent("app_init_token_success");
        i.putExtra("bundle_key_activity_type", actType);
        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void sendInitTokenCheckPermission(final int actType) {
        Intent i = new Intent("app_init_token_check_permission");
        i.putExtra("bundle_key_activity_type", actType);
        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void sendInitUserSuccess(final int actType) {
        Intent i = new Intent("app_init_member_success");
        i.putExtra("bundle_key_activity_type", actType);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private static void sendInitServerFail(final int actType) {
        Intent i = new Intent("app_init_server_fail");
        i.putExtra("bundle_key_activity_type", actType);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private static void sendInitNetFail(final int actType) {
        Intent i = new Intent("app_init_net_fail");
        i.putExtra("bundle_key_activity_type", actType);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * The stored fetch time and the current time are both in seconds. With a stored 1000, a
     * current 4000 gives 3000, which is under 3600, so fail is sent without a request. A current
     * 4700 gives 3700, so the request proceeds.
     */
    public static void getAppInfo(final String tag, final int actType) {
        if (!RequestWorker.networkIsAvailable()) sendGetAppInfoFail(actType);
        else {
            long getAppInfoTime = PrefsWorker.getGetAppInfoTime();
            long curTime = System.currentTimeMillis() / 1000;
            // A throttled call is reported as fail, not as a separate outcome, and the stored time
            // is not changed here.
            if (curTime - getAppInfoTime < 3600) {
                sendGetAppInfoFail(actType);
                return;
            }

            RequestWorker.getAppInfo(tag, new VVPRequestCallback() {

                @Override
                public void onResponse(final String response) {
                    MyApplication.instance.executorService.execute(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Only a parsed result of 1 is success. Other values and
                                // exceptions are both reported as fail.
                                int result = ResponseWorker.parseGetAppInfoResp(response);
                                if (result == 1) sendGetAppInfoSuccess(actType);
                                else sendGetAppInfoFail(actType);
                            } catch (Exception e) {
                                LogTool.error(e);
                                sendGetAppInfoFail(actType);
                            }
                        }
                    });
                }

                @Override
                public void onError() {
                    sendGetAppInfoFail(actType);
                }
            });
        }
    }

    public static void sendGetAppInfoSuccess(final int actType) {
        Intent i = new Intent("app_get_app_info_success");
        i.putExtra("bundle_key_activity_type", actType);
        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void sendGetAppInfoFail(final int actType) {
        Intent i = new Intent("app_get_app_info_fail");
        i.putExtra("bundle_key_activity_type", actType);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * Only the pair (3, 0) is remapped, to 5. For example, (3, 1) returns 3 and (4, 0) returns 4.
     */
    public static int resetAppType(int curAppType, int curPageShowType) {
        if (curAppType == 3 && curPageShowType == 0) {
            curAppType = 5;
        }
        return curAppType;
    }
}
