/*
 * Parses a series-book response off the main thread on the app's shared executor and reports the
 * outcome as a local broadcast. The broadcast action carries the caller's worker id as a suffix,
 * so only a receiver registered for that id reacts. Success sends the parsed book list, and any
 * exception is logged and sends a failure with error code 0.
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

public class MoreWorker {

    //解析有相同丛书的书籍数据；
    public static void parseSeriesBook(final String workerId, final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Book> books = ResponseWorker.parseSeriesBook(response);
                    onSuccess(books, workerId);
                }catch (Exception e) {
                    LogTool.error(e);
                    onFail(0, workerId);
                }
            }
        });
    }

    private static void onFail(int errorCode, String workerId) {
        Intent i = new Intent("more_fail" + workerId);
        i.putExtra("key_worker_error_code", errorCode);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private static void onSuccess(Object data, String workerId) {
        Intent i = new Intent("more_success" + workerId);
        // The parsed list is an ArrayList, which is Serializable, so this cast holds on the
        // success path.
        i.putExtra("key_worker_data", (Serializable) data);
        BroadcastTool.sendLocalBroadcast(i);
    }
}
