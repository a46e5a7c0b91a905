/*
 * Static helpers for book and series detail screens. Network fetches and parsing run on the app's
 * shared executor, with type code 1 for a book and 2 for a series throughout. Parsed results get
 * their pay and collection status, are saved through BookStoreAndSetDAO, and are reported as local
 * broadcasts whose action strings receivers must match. For items missing locally,
 * checkItemExistByItemId or checkSeriesBookExist leads to getAndUpdateItemById, which fetches,
 * parses and stores the item. That path then runs any pending QR action and broadcasts
 * "update_not_exist_item_success". setBookMark turns a book's comma-separated marks into clickable
 * tag views.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.entity.QRResult;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.QRCodeWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;

public class DetailWorker {

    /**
     * 添加收藏
     */
    public static void addCollection(final String workerFlag, final int flag, final int memberId, final int itemId, final int type, final int bookCompanyId,
                                     final String companyIdentifier, final String identifier) {
        // Runs on the shared executor, so the caller returns at once and learns the outcome only
        // from the "detail_success"/"detail_fail" broadcasts suffixed with workerFlag.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long result = DatabaseWorker.addCollSync(memberId, itemId, type, bookCompanyId, companyIdentifier, identifier, null);
                    // addCollSync signals failure with -1; any other value is boxed to a Long and
                    // sent as the success payload, while failures and exceptions both report error
                    // code 0.
                    if (result != -1L) {
                        onSuccess(flag, workerFlag, result);
                    } else {
                        onFail(0, workerFlag, flag);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0, workerFlag, flag);
                }
            }
        });
    }

    /**
     * @param bookCompanyId     书籍所属企业
     * @param companyIdentifier 企业标识
     * @param bookIdentifier    书籍唯一标识
     * @param bookId            书籍id
     * @param listener          回调接口
     */
    public static void getBookInfo(final boolean noCache, final int bookCompanyId, final String companyIdentifier,
                                   final String bookIdentifier, final int bookId, final String identifier, final VVPRequestCallback listener) {
        // Exceptions thrown while starting the request are only logged; any reply reaches the
        // caller solely through listener as RequestWorker delivers it.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestWorker.getBookInfo(noCache, bookCompanyId, companyIdentifier, bookIdentifier, bookId, identifier, listener);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    public static void getSeriesInfo(final boolean noCache, final int seriesId, final String identifier, final String webAPIIdentifier, final VVPRequestCallback listener) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestWorker.getSeriesInfo(noCache, seriesId, identifier, webAPIIdentifier, listener);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * 解析出书籍数据，并判断是否已收藏
     */
    public static void parseBookInfoInDetailFrag(final String workerFlag, final int flag, final String data, final int uId) {
        // Passes updateItem as true, so a book parsed with server status 1 is also saved locally
        // and announced through BroadcastTool.updateItemSuccess before the detail success
        // broadcast is sent.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookDetail bd = createBookDetailAndUpdateItem(data, uId, true);
                    onSuccess(flag, workerFlag, bd);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0, workerFlag, flag);
                }
            }
        });
    }

    /**
     * 解析出书籍套数据，并判断是否已收藏
     */
    public static void parseSeriesInfoInDetailFrag(String workerFlag, int flag, String data, int uId) {
        // Unlike the book variant, this runs on the caller's thread, including the DAO queries and
        // the save. Series books are not checked (false) and the series is saved (true).
        try {
            SeriesDetail sd = createSeriesDetailAndUpdateItem(data, uId, false, true);
            onSuccess(flag, workerFlag, sd);
        } catch (Exception e) {
            LogTool.error(e);
            onFail(0, workerFlag, flag);
        }
    }

    /**
     * Pay status, collection status and the optional save are applied only when serverStatus is 1.
     * Any other status returns the parsed object unchanged, so callers must test serverStatus
     * themselves. SQL and JSON failures propagate to the caller.
     */
    public static BookDetail createBookDetailAndUpdateItem(String data, int uId, boolean updateItem) throws JSONException, SQLException {
        BookDetail bd = ResponseWorker.parseBookInfo(data, updateItem);
        if (bd.serverStatus == 1) {
            // Type code 1 marks a book. The current payed value is passed in and the result
            // replaces it.
            bd.book.payed = AlipayWorker.checkPayStatusInDetail(1, uId, bd.book.id, bd.book.payed, bd.book.companyId, bd.book.companyIdentifier, bd.book.identifier, bd.book.name, bd.book.author, bd.book.cover, bd.book.type, bd.book.validPeriod);
            bd.coll = BookStoreAndSetDAO.getInstance().getItemCollStatus(bd.book.id, 1, uId);
            // Runs after payed and coll are filled in, so the saved and broadcast data carries the
            // pay status just computed.
            if (updateItem) updateItemByItem(1, bd, false);
        }
        return bd;
    }

    @NonNull
    private static SeriesDetail createSeriesDetailAndUpdateItem(String data, int uId, boolean checkSeriesBook, boolean updateItem) throws JSONException, SQLException {
        SeriesDetail sd = ResponseWorker.parseSeriesInfo(data, updateItem);
        if (sd.serverStatus == 1) {
            sd.series.payed = AlipayWorker.checkPayStatusInDetail(2, uId, sd.series.id, sd.series.payed, sd.series.companyId, sd.series.companyIdentifier, sd.series.identifier, sd.series.name, "", sd.series.thumb, -1, sd.series.validPeriod);
            sd.coll = BookStoreAndSetDAO.getInstance().getItemCollStatus(sd.series.id, 2, uId);
            if (updateItem) updateItemByItem(2, sd, checkSeriesBook);
        }
        return sd;
    }

    /**
     * The type code picks the cast: 1 treats item as a BookDetail, anything else as a
     * SeriesDetail, so a mismatched pair throws ClassCastException. Any failure is caught and
     * logged, and then no updateItemSuccess broadcast is sent.
     */
    private static void updateItemByItem(int type, Object item, boolean checkSeriesBook) {
        try {
            int contentId;
            if (type == 1) {
                BookStoreAndSetDAO.getInstance().insertOrUpdateBook(((BookDetail) item).book);
                contentId = ((BookDetail) item).book.id;
            } else {
                BookStoreAndSetDAO.getInstance().insertOrUpdateSeries(((SeriesDetail) item).series, checkSeriesBook);
                contentId = ((SeriesDetail) item).series.id;
            }
            // Reached only after the insert or update returned without throwing.
            BroadcastTool.updateItemSuccess(type, contentId);
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    /**
     * 查看套内书籍数据是否存在
     */
    public static void checkSeriesBookExist(final ArrayList<Integer> bookToBeCheck, final int id, final String identifier) {
        // An empty list schedules nothing.
        if (!bookToBeCheck.isEmpty()) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Iterator<Integer> iterator = bookToBeCheck.iterator();
                        // Stops at the first book id not stored locally and refetches the whole
                        // series once. For ids [5, 8] with 5 missing, 8 is never checked.
                        while (iterator.hasNext()) {
                            Integer bookId = iterator.next();
                            boolean bookIsExists = BookStoreAndSetDAO.getInstance().itemIsExists(1, bookId);
                            if (!bookIsExists) {
                                // Uses type code 2 and no QR result, so only the
                                // "update_not_exist_item_success" broadcast follows a successful
                                // fetch.
                                getSeriesInfoWhileSeriesOrSeriesBookNotExist(id, identifier, 2, null);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        }
    }

    /**
     * 检查书籍（套）数据是否存在
     */
    public static boolean checkItemExistByItemId(int itemId, int bookType, int companyId, String companyIdentifier, String identifier, QRResult qrResult) throws SQLException {
        // Returns the existence found before any fetch. When it is false, a fetch may have been
        // started in the background, and its result arrives later by broadcast, not through this
        // return value.
        boolean itemExist = BookStoreAndSetDAO.getInstance().itemIsExistsWithSeriesBookStrCheck(bookType, itemId);
        if (!itemExist) {
            getAndUpdateItemById(itemId, bookType, companyId, companyIdentifier, identifier, qrResult);
        }
        return itemExist;
    }

    /**
     * 取得并保存书籍（套）数据
     */
    public static void getAndUpdateItemById(int id, int bookType, int companyId, String companyIdentifier, String identifier, QRResult qrResult) {

        try {
            // Without a network connection nothing is fetched and nothing is broadcast. bookType 1
            // takes the book path and any other value takes the series path.
            if (RequestWorker.networkIsAvailable()) {
                if (bookType == 1)
                    getBookInfoWhileBookNotExist(id, bookType, companyId, companyIdentifier, identifier, qrResult);
                else
                    getSeriesInfoWhileSeriesOrSeriesBookNotExist(id, identifier, bookType, qrResult);
            }
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    /**
     * 书籍数据不存在，去获取相关数据
     */
    private static void getBookInfoWhileBookNotExist(final int id, final int bookType, final int companyId, final String companyIdentifier, final String identifier, final QRResult qrResult) {
        // Returns silently when either identifier is empty, so no fetch and no broadcast happen.
        if (TextUtils.isEmpty(companyIdentifier) || TextUtils.isEmpty(identifier)) return;
        // The caller's identifier goes into the bookIdentifier argument and the identifier
        // argument is null. noCache is false.
        getBookInfo(false, companyId, companyIdentifier, identifier, id, null, new VVPRequestCallback() {
            @Override
            public void onResponse(final String data) {
                // Parsing and the database write are handed back to the shared executor, whatever
                // thread delivers this callback.
                MyApplication.instance.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            BookDetail bd = ResponseWorker.parseBookInfo(data, true);
                            // Only status 1 is saved and broadcast. Other statuses and parse
                            // errors end without any notification.
                            if (bd.serverStatus == 1) {
                                BookStoreAndSetDAO.getInstance().insertOrUpdateBook(bd.book);
                                if (qrResult != null) {
                                    // Runs the QR action only after the item is stored.
                                    setGetQRItemSuccess(qrResult);
                                }
                                sendGetNotExitsItemSuccess(id, bookType);
                            }
                        } catch (Exception e) {
                            LogTool.error(e);
                        }
                    }
                });
            }

            @Override
            public void onError() {
                //获取书籍数据失败，可根据需要做进一步处理
            }
        });
    }

        /**
     * 书籍套数据不存在，去获取相关数据
     */
    private static void getSeriesInfoWhileSeriesOrSeriesBookNotExist(final int id, String identifier, final int bookType, final QRResult qrResult) {
        // Same flow as the book path, with webAPIIdentifier null and noCache false.
        getSeriesInfo(false, id, identifier, null, new VVPRequestCallback() {
            @Override
            public void onResponse(final String data) {
                MyApplication.instance.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            SeriesDetail sd = ResponseWorker.parseSeriesInfo(data, true);
                            if (sd.serverStatus == 1) {
                                // Series books are not checked here (false), unlike
                                // parsePayFragmentSeriesInfo.
                                BookStoreAndSetDAO.getInstance().insertOrUpdateSeries(sd.series, false);
                                if (qrResult != null) {
                                    setGetQRItemSuccess(qrResult);
                                }
                                sendGetNotExitsItemSuccess(id, bookType);
                            }
                        } catch (Exception e) {
                            LogTool.error(e);
                        }
                    }
                });
            }
            @Override
            public void onError() {
                //获取套数据失败，可根据需要做进一步处理
            }
        });
    }

    /**
     * 解析出书籍的数据，并判断是否已收藏
     */
    public static void parsePayFragmentBookInfo(final String data, final int uId, final boolean updateItem) {
        // Reports through the fixed "pay_frag_*" actions rather than the workerFlag-suffixed ones.
        // A failure carries the server status, or 0 when an exception was thrown.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookDetail bookDetail = createBookDetailAndUpdateItem(data, uId, updateItem);
                    if (bookDetail.serverStatus == 1) {
                        payFragGetBookSuccess(bookDetail, updateItem);
                    } else {
                        payFragGetInfoFail(bookDetail.serverStatus);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    payFragGetInfoFail(0);
                }
            }
        });
    }

    /**
     * 解析出套的数据，并判断是否已收藏
     */
    public static void parsePayFragmentSeriesInfo(final String data, final int uId, final boolean updateItem) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Passes checkSeriesBook as true, so when saving the series
                    // insertOrUpdateSeries is asked to check its books as well.
                    SeriesDetail seriesDetail = createSeriesDetailAndUpdateItem(data, uId, true, updateItem);
                    if (seriesDetail.serverStatus == 1) {
                        payFragGetSeriesSuccess(seriesDetail, updateItem);
                    } else {
                        payFragGetInfoFail(seriesDetail.serverStatus);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    payFragGetInfoFail(0);
                }
            }
        });
    }

    /**
     * Receivers read key_worker_data as a Serializable SeriesDetail and key_worker_data_2 as the
     * updateItem flag.
     */
    private static void payFragGetSeriesSuccess(SeriesDetail sd, boolean updateItem) {
        Intent intent = new Intent("pay_frag_get_series_success");
        intent.putExtra("key_worker_data", sd);
        intent.putExtra("key_worker_data_2", updateItem);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    private static void payFragGetBookSuccess(BookDetail bd, boolean updateItem) {
        Intent intent = new Intent("pay_frag_get_book_success");
        intent.putExtra("key_worker_data", bd);
        intent.putExtra("key_worker_data_2", updateItem);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /**
     * error holds a non-1 server status, or 0 when parsing threw.
     */
    private static void payFragGetInfoFail(int error) {
        Intent intent = new Intent("pay_frag_get_info_fail");
        intent.putExtra("bundle_key_api_result", error);
        BroadcastTool.sendLocalBroadcast(intent);
    }
    /**
     * itemKey carries the type code, 1 for a book and 2 for a series, so receivers can tell which
     * kind of item arrived.
     */
    private static void sendGetNotExitsItemSuccess(int itemId, int itemKey) {
        Intent intent = new Intent("update_not_exist_item_success");
        intent.putExtra("bundle_key_item_id", itemId);
        intent.putExtra("bundle_key_item_key", itemKey);
        BroadcastTool.sendLocalBroadcast(intent);
    }
    private static void setGetQRItemSuccess(QRResult qrResult) {
        QRCodeWorker.qrActionWhileExist(qrResult);
    }

    /**
     * The action is "detail_fail" plus workerFlag. For example, workerFlag "Pay" gives
     * "detail_failPay", so each screen hears only its own results. A null workerFlag yields the
     * suffix "null".
     */
    private static void onFail(int errorCode, String workerFlag, int flag) {
        Intent intent = new Intent("detail_fail" + workerFlag);
        intent.putExtra("key_worker_error_code", errorCode);
        intent.putExtra("key_worker_flag", flag);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /**
     * Same action naming as onFail with the "detail_success" prefix. flag is echoed back so a
     * receiver can tell which request finished.
     */
    private static void onSuccess(int flag, String workerFlag, Serializable object) {
        Intent intent = new Intent("detail_success" + workerFlag);
        intent.putExtra("key_worker_flag", flag);
        intent.putExtra("key_worker_data", object);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /**
     * Shows the mark title and container only when the book has marks. Each comma-separated value
     * becomes one inflated TextView sharing the same click listener.
     */
    public static void setBookMark(BookDetail bd, Context context, ViewGroup flContainer, View bl, View tvMarkTitle, View.OnClickListener listener) {

        // The literal text "null" is treated the same as an empty mark string, so both hide the
        // views.
        if (!TextUtils.isEmpty(bd.bookMark) && !bd.bookMark.equals("null")) {
            bl.setVisibility(View.VISIBLE);
            tvMarkTitle.setVisibility(View.VISIBLE);
            // Clears earlier tags so that calling this again for the same container does not
            // duplicate them.
            flContainer.removeAllViews();
            // For example, "novel,history" gives two tags. String.split drops trailing empty
            // parts, so "a,b," also gives two, while a leading comma yields an empty tag.
            String[] mVals = bd.bookMark.split(",");
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            for (String mVal : mVals) {
                // Inflated with attachToRoot false so the cast applies to the TextView itself,
                // which is then added explicitly.
                TextView tv = (TextView) layoutInflater.inflate(R.layout.item_book_detail_book_mark, flContainer, false);
                TextTool.setText(tv, mVal);
                tv.setOnClickListener(listener);
                flContainer.addView(tv);
            }
        } else {
            bl.setVisibility(View.GONE);
            tvMarkTitle.setVisibility(View.GONE);
        }
    }
}
