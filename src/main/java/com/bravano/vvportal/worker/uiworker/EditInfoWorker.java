/*
 * Turns server responses for logout and for saving user info into local broadcasts. Raw responses
 * go to the shared executor, where ResponseWorker parses them away from the calling thread. The
 * parsed int is broadcast as "edit_info_success", and a parse error as "edit_info_fail" with error
 * code 0. The flag extra tells receivers which operation finished. Saves always use flag 50 and
 * also carry the info type as a second extra.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.sql.SQLException;

import org.json.JSONException;

public class EditInfoWorker {
    public static final int TYPE_INFO_DATE = 0;
    public static final int TYPE_INFO_PROV = 1;
    public static final int TYPE_INFO_GEND = 2;
    public static final int TYPE_INFO_NICK = 3;
    public static final int TYPE_INFO_HEAD = 4;

    /**
     * The caller's flag is passed through unchanged and the type is -1, because a logout has no
     * info type. A JSON or SQL error from parsing becomes a fail broadcast with code 0 rather than
     * reaching the executor.
     */
    public static void parseLogout(final int flag, final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseWorker.parseLogout(response);
                    onSuccess(result, flag, -1);
                } catch (JSONException | SQLException e) {
                    LogTool.error(e);
                    onFail(0, flag, -1);
                }
            }
        });
    }

    /**
     * The request outcome is routed under flag 50 with the given type. The handler itself is
     * reused for a retry, so each retry gets the same success and failure handling.
     */
    public static void saveUserInfo(final int type, final Object data) {
        RequestWorker.saveInfo(type, data, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                parseSaveInfo(50, responseBody, type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // When the SSL check helper returns true, the identical request is sent again.
                // Only a false result ends in onFail(0, 50, type).
                if (RequestWorker.onMyErrorWithSSLCheckThroughAsyncHttp(error)) {
                    RequestWorker.saveInfo(type, data, this);
                } else {
                    onFail(0, 50, type);
                }
            }
        });
    }

    /**
     * Parsing happens on the executor so the HTTP callback returns at once. Only JSONException is
     * caught here, and it is reported with code 0.
     */
    private static void parseSaveInfo(final int flag, final byte[] response, final int type) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseWorker.parseSaveInfo(response);
                    onSuccess(result, flag, type);
                } catch (JSONException e) {
                    LogTool.error(e);
                    onFail(0, flag, type);
                }
            }
        });
    }

    public static void onFail(int errorCode, int flag, int type) {
        Intent i = new Intent();
        i.setAction("edit_info_fail");
        i.putExtra("key_worker_error_code", errorCode);
        i.putExtra("key_worker_flag", flag);
        // Only a flag of 50 adds key_worker_data_2, so receivers should read it only for save
        // results. For example, a logout sent with flag 50 would carry type -1.
        if(flag == 50) i.putExtra("key_worker_data_2", type);
        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void onSuccess(Object obj, int flag, int type) {
        Intent i = new Intent();
        i.setAction("edit_info_success");
        // obj is cast to Serializable, and the callers here pass a boxed Integer. Any object that
        // is not Serializable would throw ClassCastException before the broadcast is sent.
        i.putExtra("key_worker_data", (Serializable) obj);
        i.putExtra("key_worker_flag", flag);
        if(flag == 50) i.putExtra("key_worker_data_2", type);
        BroadcastTool.sendLocalBroadcast(i);
    }
}
