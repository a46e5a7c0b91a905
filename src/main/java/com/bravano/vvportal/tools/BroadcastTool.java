/*
 * Sends app-wide notifications as in-process broadcasts through LocalBroadcastManager bound to
 * MyApplication.instance, so they reach only receivers registered with registerLocalReceiver. Most
 * methods build an Intent with a fixed action string and optional extras and pass it to
 * sendLocalBroadcast. The payment and login senders also read and reset flags on
 * MyApplication.instance and pick a viewer-specific action when the flag is set, so those flags
 * must be raised before the matching call. Series payments fan out to per-book broadcasts on the
 * application's executor, and quitting the viewer is broadcast after a delay through the shared
 * handler.
 */
package com.bravano.vvportal.tools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.viewer.pdf.entity.download.DownloadInfo;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

public final class BroadcastTool {

    /**
     * Created when the class is first loaded, so the Runnables it posts run on that thread's
     * Looper; sendQuitViewer relies on it for the delayed broadcast.
     */
    public static Handler handler = new Handler();

    /**
     * A receiver registered here gets every matching action sent by the methods below. Pair each
     * registration with unregisterLocalReceiver, because the manager keeps a reference to the
     * receiver until it is removed.
     */
    public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager
            .getInstance(MyApplication.instance)
            .registerReceiver(receiver,filter);
    }

    public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager
            .getInstance(MyApplication.instance)
            .unregisterReceiver(receiver);
    }

    public static void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager
            .getInstance(MyApplication.instance)
            .sendBroadcast(intent);
    }

    /**
     * Synchronized on the BroadcastTool class, so concurrent callers take turns; the intent
     * carries no extras.
     */
    public synchronized static void sendBeenKick() {
        Intent intent = new Intent("been_kick");
        sendLocalBroadcast(intent);
    }

    //收藏书详情页
    public static void sendBookAddCollToDetail(int bookId) {
        Intent intent = new Intent("book_detail_add_coll_success");
        // The same key_detail_item_id extra is used by the detail broadcasts and the payment
        // broadcasts, so receivers read the id the same way for each action.
        intent.putExtra("key_detail_item_id", bookId);
        sendLocalBroadcast(intent);
    }

    //取消收藏书详情页
    public static void sendBookDelCollToDetail(int bookId) {
        Intent intent = new Intent("book_detail_del_coll_success");
        intent.putExtra("key_detail_item_id", bookId);
        sendLocalBroadcast(intent);
    }

    //收藏专辑详情页
    public static void sendSeriesAddCollToDetail(int id) {
        Intent intent = new Intent("series_detail_add_coll_success");
        intent.putExtra("key_detail_item_id", id);
        sendLocalBroadcast(intent);
    }

    //取消收藏专辑详情页
    public static void sendSeriesDelCollToDetail(int id) {
        Intent intent = new Intent("series_detail_del_coll_success");
        intent.putExtra("key_detail_item_id", id);
        sendLocalBroadcast(intent);
    }

    //收藏或下架页
    public static void sendAddDelCollectionToBS() {
        Intent intent = new Intent("add_coll_to_bs");
        sendLocalBroadcast(intent);
    }

    //重复购买
    public static void sendPayDuplicateBroadcast() {
        Intent intent = new Intent();
        intent.setAction("pay_duplicate");
        sendLocalBroadcast(intent);
        //监听是否有“立即支付”
        sendPaySuccessToPurchase();
    }

    //支付成功
    //阅读器内发起的购买与普通购买分别发送广播
    public static void sendPaySuccessBroadcast(int targetId, int targetType) {
        // The viewer flag is consumed here. When it is true, only viewer_book_pay_success is sent
        // and targetId is recorded in viewerPayId. That path sends no purchase-page notice and
        // does no per-book fan-out for a series.
        if (MyApplication.instance.viewerPayClickFlag) {
            MyApplication.instance.viewerPayClickFlag = false;
            MyApplication.instance.viewerPaySuccess = true;
            MyApplication.instance.viewerPayId = targetId;
            Intent intent = new Intent("viewer_book_pay_success");
            sendPaySuccessIntent(targetId, targetType, intent);
        } else {
            // Otherwise both flags are cleared and the regular path runs. For example, targetType
            // 2 with the flag false sends series_pay_success, queues book_pay_success for each
            // book in the series, and then sends alipay_success_to_purchase.
            MyApplication.instance.viewerPaySuccess = false;
            MyApplication.instance.viewerPayClickFlag = false;
            sendPaySuccess(targetId, targetType);
            sendPaySuccessToPurchase();
        }
    }

    //如果是专辑，1 发送专辑的付款成功 2 遍历包含的书籍列表，发送每本书的付款成功
    private static void sendPaySuccess(int targetId, int targetType) {
        Intent intent = new Intent();
        //1 书籍的付款成功 其他 专辑的付款成功
        if (targetType == 1) {
            intent.setAction("book_pay_success");
        } else {
            intent.setAction("series_pay_success");
            // Runs on the executor, so the per-book broadcasts may arrive before or after the
            // series broadcast sent below.
            sendBookOfSeriesPaySuccess(targetId);
        }
        sendPaySuccessIntent(targetId, targetType, intent);
    }

    public static void sendLoginBroadcast() {
        Intent intent = new Intent();
        // Downloads are stopped before any broadcast, whichever login action is chosen.
        BookViewerWorker.getInstance().stopDownloadAll();
        //阅读器内的登陆
        if (MyApplication.instance.viewerLoginClickFlag) {
            // Both branches leave viewerLoginClickFlag false, so a later login without a fresh
            // click takes the login_success path.
            intent.setAction("viewer_login_success");
            MyApplication.instance.viewerLoginSuccess = true;
            MyApplication.instance.viewerLoginClickFlag = false;
        } else {
            intent.setAction("login_success");
            MyApplication.instance.viewerLoginSuccess = false;
            MyApplication.instance.viewerLoginClickFlag = false;
        }
        //广播
        sendLocalBroadcast(intent);
    }

    private static void sendPaySuccessIntent(int targetId, int targetType, Intent intent) {
        // Adds the id and type extras that the payment receivers read; the action was already set
        // by the caller.
        intent.putExtra("key_detail_item_id", targetId);
        intent.putExtra("key_detail_item_type", targetType);
        sendLocalBroadcast(intent);
    }

    //通知购买页付款成功
    private static void sendPaySuccessToPurchase() {
        Intent intent = new Intent("alipay_success_to_purchase");
        sendLocalBroadcast(intent);
    }

    /**
     * Reads the series' book ids off the calling thread and resends each one as a book payment
     * with type 1. This cannot recurse, because type 1 never reaches this method again.
     */
    private static void sendBookOfSeriesPaySuccess(final int id) {
        //在线程池中执行
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String bookIDs = BookStoreAndSetDAO.getInstance().getSeriesBookId(id);

                    if (!TextUtils.isEmpty(bookIDs)) {
                        // Expects a comma-separated list. For "12,,34" the empty piece is skipped
                        // and broadcasts go out for 12 and 34.
                        String[] books = bookIDs.split(",");
                        for (String aBook : books) {
                            if (!TextUtils.isEmpty(aBook)) {
                                // A piece that is not an int makes parseInt throw; the catch logs
                                // the exception and the remaining ids are not sent.
                                sendPaySuccess(Integer.parseInt(aBook), 1);
                            }
                        }
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    //书城刷新
    public static void sendBSRefresh() {
        Intent intent = new Intent("rec_refresh_data_to_bs");
        sendLocalBroadcast(intent);
    }

    //已购更新广播
    public static void sendHasGotPurchase() {
        Intent intent = new Intent("has_got_purchase");
        sendLocalBroadcast(intent);
    }

    public static void finishLoadingNotOpenBook(int bookId) {
        Intent intent = new Intent("action_stop_load_not_open_book");
        intent.putExtra("KEY_BOOK_ID", bookId);
        sendLocalBroadcast(intent);
    }

    public static void finishLoadingCheckWhetherOpenBook() {
        Intent intent = new Intent("action_stop_load_open_book_2");
        sendLocalBroadcast(intent);
    }

    public static void finishLoadingCheckWhetherOpenBook(DownloadInfo downloadInfo) {
        Intent intent = new Intent("action_stop_load_open_book");
        // putExtra needs DownloadInfo to match a Parcelable or Serializable overload; receivers
        // read it under KEY_DOWNLOAD_INFO.
        intent.putExtra("KEY_DOWNLOAD_INFO", downloadInfo);
        sendLocalBroadcast(intent);
    }

    public static void closeSeriesDialog() {
        Intent intent = new Intent("close_series_dialog");
        sendLocalBroadcast(intent);
    }

    public static void personalSwitchToPurchase() {
        Intent intent = new Intent("personal_switch_to_purchase");
        sendLocalBroadcast(intent);
    }

    public static void updateItemSuccess(int type, int id) {
        Intent intent = new Intent("update_item_success");
        // The type goes under bundle_key_item_key and the id under bundle_key_item_id, which are
        // different keys from the ones the detail broadcasts use.
        intent.putExtra("bundle_key_item_key", type);
        intent.putExtra("bundle_key_item_id", id);
        sendLocalBroadcast(intent);
    }

    public static void updateItemListSuccess() {
        Intent intent = new Intent("update_item_list_success");
        sendLocalBroadcast(intent);
    }

    public static void updateItemListSuccessFromMessage() {
        Intent intent = new Intent("update_item_list_success");
        // Uses the same action as updateItemListSuccess, so receivers can tell the two apart only
        // by this boolean extra, which the other sender leaves absent rather than false.
        intent.putExtra("update_item_list_success_not_refresh_view", true);
        sendLocalBroadcast(intent);
    }

    public static void noWifiNotification() {
        Intent intent = new Intent("action_net_connection_no_wifi");
        sendLocalBroadcast(intent);
    }

    //只返回Activity是否已销毁，不发送广播
    public static boolean sendLocalBroadcastDelay(Activity activity, final Intent intent) {
        return activity.isDestroyed();
    }

    public static void sendQuitViewer() {
        // The executor hop only schedules the work. The broadcast itself fires on the handler's
        // thread about 500 ms later, so callers return before any receiver hears quit_viewer.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("quit_viewer");
                        sendLocalBroadcast(intent);
                    }
                }, 500);
            }
        });
    }
}
