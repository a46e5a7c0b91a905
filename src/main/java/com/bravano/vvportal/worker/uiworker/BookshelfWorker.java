/*
 * Static bookshelf helpers: payment rules deciding whether an item's progress may change, and
 * background jobs that delete a collection entry, fetch and parse the purchase list, and resolve
 * book ids for series. Results of background jobs go out as local broadcasts, "bs_success" or
 * "bs_fail", carrying the caller's flag so receivers can tell requests apart. Request failures go
 * instead to an optional OnResponseErrorListener. Server calls are started on the application's
 * executorService, and each response is parsed in a further job on that executor.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.BookshelfDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.io.Serializable;
import java.util.HashMap;

public class BookshelfWorker {
    public static boolean whetherChangeProgress(ShelfItem sItem) {
        boolean result = false;
        // A series has no charge of its own, so it defaults to 3 and needs payed 2. For example, a
        // book with charge 2 and payed 1 passes only for a signed-in member whose type is not 2.
        // Any charge other than 2 or 3 always passes.
        int charge = 3;
        if (sItem.type == 1) {
            charge = ((Book) sItem.goods).charge;
        }

        if (charge == 3) {
            result = (sItem.goods.payed == 2);
        } else if (charge == 2) {
            result = sItem.goods.payed == 2 || (MyApplication.instance.member != null && MyApplication.instance.member.type != 2);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Applies the same rule as the ShelfItem overload directly to a book's charge and payed
     * values.
     */
    public static boolean whetherChangeProgress(Book book) {
        boolean result = false;
        if (book.charge == 3) {
            result = (book.payed == 2);
        } else if (book.charge == 2) {
            result = book.payed == 2 || (MyApplication.instance.member != null && MyApplication.instance.member.type != 2);
        } else {
            result = true;
        }
        return result;
    }

    public static void handleDelColl(final int flag, final int position, final int itemId, final int type, final int memberId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A -1 in any argument fails without touching the database. A -1 from delColl
                    // also counts as failure, and any other result is broadcast as the success
                    // data.
                    if (memberId != -1 && itemId != -1 && type != -1) {
                        int result = BookshelfDAO.getInstance().delColl(memberId, itemId, type);
                        if (result != -1) {
                            onSuccess(flag, result, itemId, type);
                        } else {
                            onFail(0, flag);
                        }
                    } else {
                        onFail(0, flag);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0, flag);
                }
            }
        });
    }

    public static void parseBuyList(final int flag, final int userId, final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseWorker.parseBuyList(response, userId);
                    // Only a parse result of 1 counts as success; the success broadcast then
                    // carries -1 as data, item id and type.
                    if (result == 1) {
                        onSuccess(flag, -1, -1, -1);
                    } else {
                        onFail(0, flag);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0, flag);
                }
            }
        });
    }

    private static void parseGetBookId(final int flag, final String response, final HashMap<Integer, String[]> seriesInfoMap) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResponseWorker.parseGetBookId(response, seriesInfoMap);
                    // Success is broadcast with -1 data whatever the parser did, unless it throws.
                    onSuccess(flag, -1, -1, -1);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0, flag);
                }
            }
        });
    }

    private static void onFail(int errorCode, int flag) {
        Intent intent = new Intent("bs_fail");
        intent.putExtra("key_worker_error_code", errorCode);
        intent.putExtra("key_worker_flag", flag);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    private static void onSuccess(int flag, Object data, int itemId, int type) {
        Intent intent = new Intent("bs_success");
        intent.putExtra("key_worker_flag", flag);
        // The data is cast to Serializable; every caller passes an int, which autoboxes to Integer
        // and passes the cast.
        intent.putExtra("key_worker_data", (Serializable) data);
        intent.putExtra("key_bookshelf_item_id", itemId);
        intent.putExtra("key_bookshelf_type", type);
        BroadcastTool.sendLocalBroadcast(intent);
    }


    //服务器区
    /**********服务器***************/
    public static void getBookIdBySeries(String VOLLEY_TAG, final OnResponseErrorListener listener, final String seriesIdParam, final HashMap<Integer, String[]> seriesInfoMap) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // When needSendRequest(7) returns false, no request is made and the listener
                    // gets an error. A received response is parsed under flag 73.
                    if (RequestWorker.needSendRequest(7)) {
                        RequestWorker.getBookIdBySeries(VOLLEY_TAG, new VVPRequestCallback() {
                            @Override
                            public void onResponse(String response) {
                                parseGetBookId(73, response, seriesInfoMap);
                            }

                            @Override
                            public void onError() {
                                responseError(listener);
                            }
                        }, seriesIdParam);
                    } else {
                        responseError(listener);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    responseError(listener);
                }
            }
        });
    }

    public static void getBuyList(String VOLLEY_TAG, final OnResponseErrorListener listener) {
        if (MyApplication.instance.member != null) {
            // The member id is captured before posting, so the parse uses the member signed in at
            // call time. With no member, the listener gets its error at once on the calling
            // thread.
            final int userId = MyApplication.instance.member.id;
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        RequestWorker.getBuyList(VOLLEY_TAG, new VVPRequestCallback() {
                            @Override
                            public void onResponse(String response) {
                                parseBuyList(71, userId, response);
                            }

                            @Override
                            public void onError() {
                                responseError(listener);
                            }
                        });
                    } catch (Exception e) {
                        LogTool.error(e);
                        responseError(listener);
                    }
                }
            });
        } else {
            responseError(listener);
        }
    }

    private static void responseError(OnResponseErrorListener listener) {
        // A null listener is allowed; the error is then dropped.
        if (listener != null) {
            listener.onError();
        }
    }

    public interface OnResponseErrorListener {
        void onError();
    }
}
