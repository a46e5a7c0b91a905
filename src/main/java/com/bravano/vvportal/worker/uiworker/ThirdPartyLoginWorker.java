/*
 * Runs the QQ login flow and reports the outcome through local broadcasts rather than return
 * values. parseQQVerify moves to the shared executor, and getQQInfo asks the Tencent SDK for the
 * user's profile. The SDK callback hands off to handleQQInfo, which downloads the avatar, maps
 * province and gender to ids, and posts a third-party login request. parseQQLoginFromVVP reads the
 * server reply and sends a kick, bind-phone, success or fail broadcast. Shared state lives on
 * MyApplication.instance: qqLoginMember and qqLoginBitmap for the bind step, and member after a
 * successful login.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.PayDAO;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestParamWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;

import org.json.JSONObject;

public class ThirdPartyLoginWorker {

    /**
     * Receivers must match these action strings exactly; the kick and bind-phone broadcasts also
     * carry the Member under "key_worker_data".
     */
    public static void thirdLoginSetBtnTrueBroadcast() {
        Intent i = new Intent("third_login_set_btn_true");
        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void thirdLoginSuccessBroadcast() {
        Intent i = new Intent("third_login_success");
        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void thirdLoginFailBroadcast() {
        Intent i = new Intent("third_login_fail");
        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void thirdLoginKickMemberBroadcast(Member member) {
        Intent i = new Intent("third_login_kick_member");
        i.putExtra("key_worker_data", member);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private static void thirdLoginBindPnBroadcast(Member member) {
        Intent i = new Intent("third_login_bind_pn");
        i.putExtra("key_worker_data", member);
        BroadcastTool.sendLocalBroadcast(i);
    }

    //Process QQ Verify
    public static void parseQQVerify(final Tencent mTencent) {
        // An exception thrown by getQQInfo here is only logged, so in that case no fail broadcast
        // reaches the UI.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    getQQInfo(mTencent);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    public static void getQQInfo(final Tencent mTencent) {
        // mTencent must already hold a QQ token from a finished authorization; an SDK error and a
        // user cancel both end in the same fail broadcast.
        UserInfo mInfo = new UserInfo(MyApplication.instance, mTencent.getQQToken());
        mInfo.getUserInfo(new IUiListener() {

            @Override
            public void onComplete(Object o) {
                // The work goes back onto the executor inside handleQQInfo because it does a
                // blocking avatar download there.
                handleQQInfo(o, mTencent);
            }

            @Override
            public void onError(UiError uiError) {
                thirdLoginFailBroadcast();
            }

            @Override
            public void onCancel() {
                thirdLoginFailBroadcast();
            }
        });
    }

    private static void handleQQInfo(final Object response, final Tencent mTencent) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String openId = mTencent.getOpenId();
                    // A response that is not a JSONObject throws here, and the catch below turns
                    // that into a fail broadcast; optString gives "" for missing keys, so the
                    // defaults below apply.
                    final JSONObject json = (JSONObject) response;
                    final String nickName = json.optString("nickname");
                    String userLogo = json.optString("figureurl_qq_2");
                    final String province = json.optString("province");
                    final String gender = json.optString("gender");

                    final int genderId = getGenderId(gender);
                    Bitmap bitmap = null;
                    if (!TextUtils.isEmpty(userLogo)) {
                        // This is a synchronous HTTP download on the worker thread; a failed
                        // download leaves bitmap null, and null is sent as it is.
                        bitmap = getBitmap(userLogo);
                    }

                    // Province ids are 1-based positions in R.array.province; 1 is the default
                    int provinceId = 1;
                    if (!TextUtils.isEmpty(province)) {
                        String[] provinceArray = MyApplication.instance.getResources().getStringArray(R.array.province);
                        for (int i = 0; i < provinceArray.length; i++) {
                            if (province.equals(provinceArray[i])) {
                                // For example, a province equal to the third array entry gives id
                                // 3, while a name not found keeps the default 1.
                                provinceId = i + 1;
                                break;
                            }
                        }
                    }

                    final Bitmap finalBitmap = bitmap;
                    final int finalProvinceId = provinceId;
                    // User type 3 is the QQ login
                    RequestParams qqLoginParam = RequestParamWorker.thirdLoginParam(openId, 3, finalProvinceId, genderId, nickName, finalBitmap);

                    boolean requestHasSend = RequestWorker.thirdLogin(new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            parseQQLoginFromVVP(responseBody, openId, 3, finalProvinceId, genderId, nickName, finalBitmap);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // When that check accepts the error, the same request is rebuilt and
                            // resent with this same handler, so a repeated failure goes through
                            // this check again; the retry's return value is ignored.
                            if (RequestWorker.onMyErrorWithSSLCheckThroughAsyncHttp(error)) {
                                RequestParams retryPram = RequestParamWorker.thirdLoginParam(openId, 3, finalProvinceId, genderId, nickName, finalBitmap);
                                RequestWorker.thirdLogin(this, retryPram);
                            } else {
                                thirdLoginFailBroadcast();
                            }
                        }
                    }, qqLoginParam);

                    // False means the request was never sent, so neither callback will fire and
                    // the UI must be told here.
                    if (!requestHasSend) {
                        thirdLoginFailBroadcast();
                    }

                } catch (Exception e) {
                    LogTool.error(e);
                    thirdLoginFailBroadcast();
                }
            }
        });
    }

    /**
     * The gender is compared against localized resource strings: male gives 1, female gives 2, and
     * anything else, including "", gives 0.
     */
    private static int getGenderId(String gender) {
        int genderId = 0;
        if (gender.equals(MyApplication.instance.getResources().getString(R.string.gender_male))) {
            genderId = 1;
        } else if (gender.equals(MyApplication.instance.getResources().getString(R.string.gender_female))) {
            genderId = 2;
        }
        return genderId;
    }

    private static void parseQQLoginFromVVP(byte[] responseBody, String openId, int userType, int finalProvinceId, int genderId, String nickName, Bitmap finalBitmap) {
        try {
            Object[] objects = ResponseWorker.parseQQLogin(responseBody);
            Member member = (Member) objects[0];
            // A missing status would fail to unbox here; the catch below turns that into a fail
            // broadcast.
            int status = (int) objects[1];

            // 1216: member is to be kicked; 4013: third party account not yet bound to a phone number
            if (status == 1216) {
                thirdLoginKickMemberBroadcast(member);
            } else if (status == 4013) {
                // A fresh Member is built from the QQ profile with zeros and empty strings
                // elsewhere; it is kept with the avatar on the application so the phone-binding
                // step can finish the login.
                Member bindMember = new Member(0, userType, genderId, 0L, 0D, "", openId, nickName, "", "", "", "", finalProvinceId, 0, 0L);
                MyApplication.instance.qqLoginMember = bindMember;
                MyApplication.instance.qqLoginBitmap = finalBitmap;
                thirdLoginBindPnBroadcast(bindMember);
            } else {
                // Any other status counts as success only when the reply produced a Member.
                if (member != null) {
                    thirdLoginSuccess(member);
                } else {
                    thirdLoginFailBroadcast();
                }
            }
        } catch (Exception e) {
            LogTool.error(e);
            thirdLoginFailBroadcast();
        }
    }

    /**
     * The database and in-memory login finish before the success broadcast, so receivers already
     * see the new member; if handleLogin throws, the caller sends a fail broadcast instead.
     */
    private static void thirdLoginSuccess(Member member) throws SQLException {
        handleLogin(member);
        thirdLoginSuccessBroadcast();
    }

    public static void handleLogin(Member member) throws SQLException {
        // Guest purchases stored under this member id are removed first; an SQLException here or
        // in the update stops the method before the in-memory member is replaced.
        PayDAO.getInstance().deleteGuestPurchase(member.id);

        DatabaseWorker.updateMemberWhenLogin(member);

        MyApplication.instance.member = member;
    }

    public static Bitmap getBitmap(String imageUri) {
        Bitmap bitmap = null;
        try {
            URL myFileUrl = new URL(imageUri);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl
                    .openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            // decodeStream returns null for data it cannot decode, so callers must handle a null
            // bitmap.
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (OutOfMemoryError | IOException e) {
            // Only IO failures and OutOfMemoryError are caught, and both leave the result null.
            e.printStackTrace();
        }
        return bitmap;
    }
}
