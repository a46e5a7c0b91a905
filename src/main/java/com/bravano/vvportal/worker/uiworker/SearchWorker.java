/*
 * Parses keyword-suggestion and search-result responses on the shared executor. It broadcasts the
 * outcome under an action suffixed with the caller's worker id, so each receiver registered for
 * that id gets only its own results. Flag 90 selects the keyword actions, and every other flag is
 * treated as a search. Success carries the parsed list, while an exception is logged and sends a
 * failure with error code 0.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchWorker {

    //解析获取关键字;
    public static void parseKeywords(final int flag, final String response, final String workerId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> keywords = ResponseWorker.parseGetKeyword(response);
                    onSuccess(flag, keywords, workerId);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0, flag, workerId);
                }
            }
        });

    }

    //解析搜索结果;
    public static void parseSearch(final int flag, final String response, final String workerId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Book> books = ResponseWorker.parseSearch(response);
                    onSuccess(flag, books, workerId);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0, flag, workerId);
                }
            }
        });
    }

    private static void onFail(int errorCode, int workerFlag, String workerId) {
        Intent i = new Intent();

        // The flag alone chooses between keyword and search, not the method that sent it. For
        // example, parseKeywords called with a flag other than 90 broadcasts on the search action.
        if (workerFlag == 90)
            i.setAction("search_keyword_fail" + workerId);
        else
            i.setAction("search_search_fail" + workerId);

        i.putExtra("key_worker_error_code", errorCode);
        i.putExtra("key_worker_flag", workerFlag);

        BroadcastTool.sendLocalBroadcast(i);
    }

    private static void onSuccess(int workerFlag, Object data, String workerId) {
        Intent i = new Intent();

        if (workerFlag == 90)
            i.setAction("search_keyword_success" + workerId);
        else
            i.setAction("search_search_success" + workerId);

        i.putExtra("key_worker_flag", workerFlag);
        // Both parsers return ArrayLists, so the Serializable cast holds.
        i.putExtra("key_worker_data", (Serializable) data);

        BroadcastTool.sendLocalBroadcast(i);
    }
}
