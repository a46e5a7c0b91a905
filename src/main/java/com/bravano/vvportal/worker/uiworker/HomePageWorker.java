/*
 * Parses home page data and the purchase list on the shared executor. Each outcome is reported as
 * a local broadcast that carries only an action name. A parse result of 1 means success. Any other
 * result, or any exception, maps to the matching fail action.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.ResponseWorker;

public class HomePageWorker {
    public static void parseHomePageData(final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Any Exception is caught, not just JSON errors, so even an unexpected failure
                // still produces the fail broadcast.
                try {
                    int result = ResponseWorker.parsePageData(response, 8, 5);
                    if (result == 1) {
                        onSuccess("get_page_data_success");
                    } else {
                        onFail("get_page_data_fail");
                    }

                } catch (Exception e) {
                    LogTool.error(e);
                    onFail("get_page_data_fail");
                }
            }
        });
    }

    /**
     * The user id goes to the parser together with the response. Success again needs a result of
     * exactly 1.
     */
    public static void parseBuyList(final String response,final int userId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseWorker.parseBuyList(response,userId);
                    if (result == 1) {
                        onSuccess("get_buy_list_success");
                    } else {
                        onFail("get_buy_list_fail");
                    }

                } catch (Exception e) {
                    LogTool.error(e);
                    onFail("get_buy_list_fail");
                }
            }
        });
    }

    private static void onFail(String action) {
        // The intent has only its action; receivers get no data or error code from it.
        Intent i = new Intent(action);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private static void onSuccess(String action) {
        Intent i = new Intent(action);
        BroadcastTool.sendLocalBroadcast(i);
    }
}
