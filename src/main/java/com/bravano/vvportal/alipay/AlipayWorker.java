/*
 * Runs an Alipay purchase for the logged-in member and keeps local pay records in step with the
 * server. payStart shows a progress dialog and requests an order. parseAlipay then stores the
 * order on the shared executor, or records it as already paid, and reports the result to the pay
 * screen through local broadcasts. getOrderInfo builds the quoted key="value" order string, and
 * parsePayResult checks Alipay's returned string of the same shape against the entity.
 * checkBuyError, getBuyList, sendNotSendOrder and checkPayStatusInDetail reconcile local and
 * server purchase state, and most database and parsing work runs on MyApplication's
 * executorService.
 */
package com.bravano.vvportal.alipay;

import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.PayDAO;
import com.bravano.vvportal.entity.AlipayEntity;
import com.bravano.vvportal.fragment.dialog.PayProgressDialog;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.PrefsWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.sql.SQLException;
import java.util.ArrayList;

public class AlipayWorker {

    /**
     * Maps goods type 3 to 7 and 2 to 6, and returns -1 for any other value, which payStart treats
     * as "send the caller's itemType instead". Example: goodsType 2 sends type 6, and goodsType 5
     * sends itemType unchanged.
     */
    public static int covertItemType(int goodsType) {
        int type = -1;
        switch (goodsType) {
            case 3:
                type = 7;
                break;
            case 2:
                type = 6;
                break;
        }
        return type;
    }

    /**
     * The dialog is shown before the member check, so it appears even when no member is set. In
     * that case no request is sent and no broadcast follows.
     */
    public static void payStart(String tag, final int itemId, final int itemType, FragmentManager fragmentManager, String fragmentTag,
                                final String companyIdentifier, final String identifier, final int companyId,
                                final String cover, final int goodsType, final long expirationTime) {
        // 显示等待界面并向服务器请求生成订单
        showPayProgressDialog(fragmentManager, fragmentTag);

        if (MyApplication.instance.member != null) {
            final int userId = MyApplication.instance.member.id;
            int type = covertItemType(goodsType);
            // Only the request uses the converted type. parseAlipay still receives the original
            // itemType and goodsType, so local records are keyed by the caller's itemType.
            RequestWorker.alipay(tag, String.valueOf(userId), String.valueOf(itemId), String.valueOf(type != -1 ? type : itemType), new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    parseAlipay(response, itemId, itemType, userId, companyIdentifier, identifier, companyId, cover, expirationTime,
                            goodsType);
                }

                @Override
                public void onError() {
                    // A network error sends the fail broadcast with code 0, the same code used for
                    // parse and database failures in parseAlipay.
                    sendAlipayFailToPayFrag(0);
                }
            });
        }
    }

    public static void parseAlipay(final String response, final int itemId, final int itemType, final int userId,
                                   final String companyIdentifier, final String identifier, final int companyId,
                                   final String cover, final long validPeriod, final int goodsType) {
        // Parsing and database writes run on the shared executor rather than in the response
        // callback, so the broadcasts below are sent from that worker thread.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AlipayEntity alipayEntity = ResponseWorker.parseAlipay(response, itemId, itemType, companyIdentifier, identifier,
                            companyId, cover, goodsType);
                    if (alipayEntity != null) {
                        // Any payed value other than 2 is stored as a pending order that waits for
                        // the payment result. For payed == 2, outTradeNo is cleared, purchase data
                        // is updated, and the pay-success broadcast goes out before the order-info
                        // broadcast that both branches send.
                        if (alipayEntity.payed != 2) {
                            // 将新订单存入本地，待支付宝反馈
                            PayDAO.getInstance().insertNewAlipay(alipayEntity);
                        } else {
                            // 本地记录订单为成功
                            // 更新purchases数据 更新alipay表状态 删除AlipayEntity的订单号
                            alipayEntity.outTradeNo = null;
                            updatePayDataWithSuccessOrDuplicate(alipayEntity, validPeriod);
                            // 通知支付成功
                            sendPaySuccessToPayFrag(alipayEntity, false);
                        }
                        // 将订单信息发送到支付界面
                        sendAlipaySuccessToPayFrag(alipayEntity);
                    } else {
                        // A null entity removes this member's local order for the item, so no
                        // stale pending order stays behind, and then reports failure.
                        PayDAO.getInstance().deleteAlipayOrderByMember(itemId, itemType, userId);
                        sendAlipayFailToPayFrag(0);
                    }
                } catch (Exception e) {
                    // Any exception, including an SQLException from the insert or update above,
                    // takes the same cleanup-and-fail path as a null entity.
                    LogTool.error(e);

                    try {
                        // A failure of this delete is only logged, so the fail broadcast below is
                        // still sent.
                        PayDAO.getInstance().deleteAlipayOrderByMember(itemId, itemType, userId);
                    } catch (SQLException e1) {
                        LogTool.error(e1);
                    }

                    sendAlipayFailToPayFrag(0);
                }
            }
        });
    }

    /**
     * 更新支付成功/重复支付的数据
     *
     * @param alipayEntity
     */
    public static void updatePayDataWithSuccessOrDuplicate(AlipayEntity alipayEntity, long validPeriod) throws SQLException {
        // 更新状态
        PayDAO.getInstance().updateAlipayOrderSuccess(alipayEntity.type, alipayEntity.id, alipayEntity.memberId);

        // 更新 or 存入 purchase
        PayDAO.getInstance().insertOrUpdatePurchaseWhileSuccessDuplicate(alipayEntity.type, alipayEntity.id, alipayEntity.memberId,
                alipayEntity.companyId, alipayEntity.companyIdentifier, alipayEntity.identifier, alipayEntity.name,
                alipayEntity.buyTime, alipayEntity.price, alipayEntity.author, alipayEntity.categoryName,
                alipayEntity.cover, validPeriod, alipayEntity.expirationTime, alipayEntity.goodsType);

        // 添加同步
        DatabaseWorker.addCollSync(alipayEntity.memberId, alipayEntity.id, alipayEntity.type, alipayEntity.companyId,
                alipayEntity.companyIdentifier, alipayEntity.identifier, null);
    }

    /**
     * Each call creates a new dialog under the given tag. hidePayProgressDialog finds it by that
     * same tag, so both calls must use one tag.
     */
    public static void showPayProgressDialog(FragmentManager fragmentManager, String tag) {
        PayProgressDialog fragPro = PayProgressDialog.newInstance();
        fragPro.show(fragmentManager, tag);
    }

    public static void hidePayProgressDialog(FragmentManager fragmentManager, String tag) {
        // Only the fragment most recently found under the tag is dismissed.
        // dismissAllowingStateLoss lets this run even after the activity state is saved.
        PayProgressDialog frag = (PayProgressDialog) fragmentManager.findFragmentByTag(tag);

        if (frag != null) {
            frag.dismissAllowingStateLoss();
        }
    }

    public static String getOrderInfo(AlipayEntity alipayEntity) {

        String orderInfo = "partner=" + "\"" + alipayEntity.partnerId + "\"";
        orderInfo += "&service=" + "\"mobile.securitypay.pay";
        orderInfo += "\"&_input_charset=" + "\"utf-8";
        orderInfo += "\"&notify_url=" + "\"" + alipayEntity.notifyUrl;
        orderInfo += "\"&app_id=" + "\"" + 1464744097;
        orderInfo += "\"&out_trade_no=" + "\"" + alipayEntity.outTradeNo;
        orderInfo += "\"&subject=" + "\"" + alipayEntity.name;
        orderInfo += "\"&payment_type=" + "\"" + 1;
        orderInfo += "\"&seller_id=" + "\"" + alipayEntity.sellerId;
        orderInfo += "\"&total_fee=" + "\"" + alipayEntity.price;

        // 商品描述：无简介时使用商品名，过长时截断
        String body = TextUtils.isEmpty(alipayEntity.intro) ? alipayEntity.name : alipayEntity.intro;
        // A body longer than 10 characters is cut to its first 9. Example: a 12-character intro
        // becomes 9 characters, while a 10-character intro is kept whole.
        if (body.length() > 10)
            body = body.substring(0, 9);
        orderInfo += "\"&body=" + "\"" + body;
        orderInfo += "\"&it_b_pay=" + "\"30m";
        orderInfo += "\"";
        return orderInfo;
    }

    /**
     * In the shown code, every caller passes error code 0.
     */
    private static void sendAlipayFailToPayFrag(int errorCode) {
        Intent i = new Intent();
        i.setAction("alipay_alipay_fail");
        i.putExtra("key_worker_error_code", errorCode);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * Sent for both a new pending order and an already-paid one, carrying the whole entity for the
     * pay screen to use.
     */
    private static void sendAlipaySuccessToPayFrag(AlipayEntity alipayEntity) {
        Intent i = new Intent();
        i.setAction("acton_alipay_alipay_success");
        i.putExtra("key_alipay_entity", alipayEntity);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * The showToast flag travels under key_worker_data. parseAlipay always passes false.
     */
    public static void sendPaySuccessToPayFrag(AlipayEntity alipayEntity, boolean showToast) {
        Intent i = new Intent();
        i.setAction("alipay_pay_success");
        i.putExtra("key_alipay_entity", alipayEntity);
        i.putExtra("key_worker_data", showToast);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * Carries no extras, so receivers can tell this event apart only by its action.
     */
    public static void sendPayConfirmToPayFrag() {
        Intent i = new Intent();
        i.setAction("alipay_pay_confirm");
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * Carries no extras, like the confirm broadcast, so receivers can tell it apart only by its
     * action.
     */
    public static void sendPayFailToPayFrag() {
        Intent i = new Intent();
        i.setAction("alipay_pay_fail");
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * 通知服务器已支付的图书或系列
     *
     * @param id
     * @param type
     * @param memberId
     */
    public static void notifyServerAlipaySuccess(final String tag, final String outTradeNo, final int id, final int type, final int memberId) {
        // A null or empty trade number skips the request entirely. Request errors are ignored, and
        // sendNotSendOrder is where locally successful orders get reported again.
        if (!TextUtils.isEmpty(outTradeNo)) {
            RequestWorker.alipaySuccess(outTradeNo, tag, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    // The response is parsed on the executor, off the callback thread.
                    parseAlipaySuccess(response, id, type, memberId);
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    /**
     * Parse or storage exceptions are only logged, so a failed confirmation leaves no trace apart
     * from the log.
     */
    private static void parseAlipaySuccess(final String response, final int id, final int type, final int memberId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResponseWorker.parseAlipaySuccess(response, id, type, memberId);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Does nothing without a logged-in member. The member id is read before the task is queued, so
     * a later logout does not change which member is checked.
     */
    public static void checkBuyError() {

        if (MyApplication.instance.member != null) {
            final int memberId = MyApplication.instance.member.id;

            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean b = false;
                        try {
                            // An SQLException here is logged and treated as "no error orders",
                            // which skips the refetch.
                            b = PayDAO.getInstance().hasErrorPayOrder(memberId);
                        } catch (SQLException e) {
                            LogTool.error(e);
                        }

                        // The buy list is fetched again only when error orders exist and the
                        // network is available.
                        if (b && RequestWorker.networkIsAvailable()) {
                            getBuyList(memberId);
                        }

                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        }
    }

    /**
     * The request is issued from an executor task with a null tag. Each response is parsed in a
     * further executor task, and request errors are ignored.
     */
    public static void getBuyList(final int userId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                RequestWorker.getBuyList(null, new VVPRequestCallback() {
                    @Override
                    public void onResponse(final String response) {
                        MyApplication.instance.executorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ResponseWorker.parseBuyList(response, userId);
                                } catch (Exception e) {
                                    LogTool.error(e);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        });
    }

    /**
     * Merges the server payStatus with the local status and returns the result. A local status of
     * -1 returns payStatus unchanged. With server 1, local 2 gives 2, local 0 or 3 gives 4, and
     * any other local value keeps 1. Example: payStatus 1 with local 0 returns 4. With server 2
     * and local not 2, a buy record is written and 2 is returned. On SQLException the input
     * payStatus is returned.
     */
    public static int checkPayStatusInDetail(int type, int userId, int itemId, int payStatus,
                                             int companyId, String companyIdentifier, String itemIdentifier,
                                             String itemName, String itemAuthor, String itemCover, int goodsType,
                                             long expirationTime) {
        try {
            String seriesIdStr = PayDAO.getInstance().getPayedSeriesBookIdStr();
            int localStatus = PayDAO.getInstance().getItemPayStatus(userId, itemId, type, seriesIdStr);
            if (localStatus != -1) {
                if (payStatus == 1) {
                    if (localStatus == 2) {
                        payStatus = 2;
                    } else if (localStatus == 0) {
                        payStatus = 4;
                    } else if (localStatus == 3) {
                        payStatus = 4;
                    }
                } else if (payStatus == 2 && localStatus != 2) {
                    // The buy record is stamped with PrefsWorker.getServerTime() and an empty
                    // string and -1L for two of its fields.
                    long currentTs = PrefsWorker.getServerTime();
                    ContentValues v = new ContentValues();
                    PayDAO.getInstance().setBuyRecordValues(userId, v, companyId, companyId, companyIdentifier,
                            itemIdentifier, currentTs, itemName, itemId, type, itemAuthor, itemCover, "", goodsType,
                            expirationTime, -1L);
                    PayDAO.getInstance().insertOrUpdateBuyRecord(userId, v, itemId, type, -1L);
                }
            }
        } catch (SQLException e) {
            LogTool.error(e);
        }
        return payStatus;
    }

    /**
     * Finds this member's locally successful orders that the server list lacks and reports each
     * one to the server again. An empty local list sends nothing.
     */
    public static void sendNotSendOrder(final ArrayList<AlipayEntity> serverSuccessList, final int userId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<AlipayEntity> localSuccessList = PayDAO.getInstance().getSuccessOrderList(userId);

                    if (!localSuccessList.isEmpty()) {
                        // 将服务器中已经获取的订单数据删除，删除后剩下的就是未同步的订单
                        int remote_size = serverSuccessList.size();
                        for (int i = 0; i < remote_size; i++) {
                            // Matching uses AlipayEntity.equals, and ArrayList.remove(Object)
                            // removes only the first equal element for each server entry. Example:
                            // local {A,B,C} and server {A,C} leave only B to send.
                            localSuccessList.remove(serverSuccessList.get(i));
                        }

                        int local_size = localSuccessList.size();
                        for (int i = 0; i < local_size; i++) {
                            AlipayEntity entity = localSuccessList.get(i);
                            // Each request uses a null tag, and any entity with an empty trade
                            // number is skipped inside notifyServerAlipaySuccess.
                            notifyServerAlipaySuccess(null, entity.outTradeNo, entity.id, entity.type, entity.memberId);
                        }
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Splits the result on & and reads seven keys by prefix, each value taken between key=" and
     * the last quote. A key that is absent stays null, and TextUtils.equals matches null only
     * against a null entity field.
     */
    public static boolean parsePayResult(String resultMsg, AlipayEntity mAlipayEntity) {
        // 支付是否成功
        String success = null;
        // 合作商户号
        String parter = null;
        // 异步通知地址
        String notifyUrl = null;
        // 外部交易号
        String outTradeNo = null;
        // 卖家账号
        String seller = null;
        // 商品名块
        String subject = null;
        // 支付售价
        String totalFee = null;
        // 分割resultMsg
        String[] resultMsgArr = resultMsg.split("&");
        for (String s : resultMsgArr) {
            if (s.startsWith("success")) {
                success = getValue(s, "success");
                continue;
            }
            if (s.startsWith("partner")) {
                parter = getValue(s, "partner");
                continue;
            }
            if (s.startsWith("notify_url")) {
                notifyUrl = getValue(s, "notify_url");
                continue;
            }
            if (s.startsWith("out_trade_no")) {
                outTradeNo = getValue(s, "out_trade_no");
                continue;
            }
            if (s.startsWith("subject")) {
                subject = getValue(s, "subject");
                continue;
            }
            if (s.startsWith("seller_id")) {
                seller = getValue(s, "seller_id");
                continue;
            }
            if (s.startsWith("total_fee")) {
                totalFee = getValue(s, "total_fee");
                continue;
            }
        }

        // All seven checks must pass. total_fee must equal the exact text of
        // String.valueOf(price), so a fee written with different formatting fails.
        if (TextUtils.equals(success, "true") && TextUtils.equals(parter, mAlipayEntity.partnerId) &&
                TextUtils.equals(notifyUrl, mAlipayEntity.notifyUrl) && TextUtils.equals(outTradeNo, mAlipayEntity.outTradeNo) &&
                TextUtils.equals(subject, mAlipayEntity.name) && TextUtils.equals(seller, mAlipayEntity.sellerId) &&
                TextUtils.equals(totalFee, String.valueOf(mAlipayEntity.price))) {
            return true;
        }
        return false;
    }

    /**
     * 获取value
     *
     * @param sourceStr 原字符串
     * @param key       key键
     * @return
     */
    private static String getValue(String sourceStr, String key) {
        // Returns the text between the first key=" and the last quote in the segment. Example:
        // subject="Book" gives Book.
        String str = key + "=\"";
        return sourceStr.substring(sourceStr.indexOf(str) + str.length(), sourceStr.lastIndexOf("\""));
    }
}
