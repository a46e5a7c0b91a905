/*
 * Parses scanned QR text into a QRResult, decides whether the scanned code must be activated
 * first, then checks the item and reports the outcome through local broadcasts. parseQRResult
 * splits the text after "//" into "?"-separated key=value pieces. qrActionWhetherActivate looks up
 * the pay status and either calls PersonalWorker.activate or goes to qrActionWithItemExistCheck,
 * which runs the existence check on the application executor and routes to qrActionWhileExist or
 * qrActionWhileNotExist. Outcomes are sent as "qr_worker_success" or "qr_worker_fail" intents.
 * Scanner layout helpers for screen size, centering offsets and scan-area height are kept
 * alongside.
 */
package com.bravano.vvportal.worker;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.PayDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.QRResult;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DetailWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * 二维码相关处理
 */
public class QRCodeWorker {

    /**
     * Prefixes are matched with startsWith, and the trailing "=" is part of each one, so "itemid="
     * never matches an "itemidentifier=" piece.
     */
    public static final String ITEM_ID = "itemid=";

    public static final String ITEM_TYPE = "itemtype=";

    public static final String ITEM_IDENTIFIER = "itemidentifier=";

    public static final String COMPANY_ID = "compyid=";

    public static final String COMPANY_IDENTIFIER = "compyidentifier=";

    public static final String OPEN_TYPE = "opentype=";

    public static final String CODE = "code=";

    public static QRResult parseQRResult(String qrStr, int uId) {
        QRResult qrResult = null;
        String[] arr = qrStr.split("//");
        if (arr.length == 2) {
            qrResult = new QRResult(uId);
            // Pieces are separated by "?", not "&"; a piece matching no prefix, such as a leading
            // host name, is ignored.
            String[] params = arr[1].split("\\?");
            for (String param : params) {
                parseParam(qrResult, param);
            }
        }
        return qrResult;
    }

    private static void parseParam(QRResult qrResult, String param) {
        // A non-numeric value for an int field throws and is only logged, leaving that field
        // unchanged; each piece has its own try, so the other pieces are still parsed.
        try {
            if (param.startsWith(ITEM_ID))
                qrResult.itemId = Integer.parseInt(getValue(param));
            else if (param.startsWith(ITEM_TYPE))
                qrResult.itemType = Integer.parseInt(getValue(param));
            else if (param.startsWith(ITEM_IDENTIFIER))
                qrResult.itemIdentifier = getValue(param);
            else if (param.startsWith(COMPANY_ID))
                qrResult.companyId = Integer.parseInt(getValue(param));
            else if (param.startsWith(COMPANY_IDENTIFIER))
                qrResult.companyIdentifier = getValue(param);
            else if (param.startsWith(OPEN_TYPE))
                qrResult.openType = Integer.parseInt(getValue(param));
            else if (param.startsWith(CODE))
                qrResult.code = getValue(param);
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    private static String getValue(String string) {
        // Takes everything after the first "=", so "code=a=b" yields "a=b".
        String raw = string.substring(string.indexOf("=")+1);
        return raw;
    }

    /**
     * 二维码的判断
     */
    public static void qrActionWhetherActivate(QRResult qrResult) throws SQLException {
        // Activation is tried only with a non-empty code and a logged-in member; otherwise the
        // item check runs directly with activateSuccess false.
        if (!TextUtils.isEmpty(qrResult.code) && MyApplication.instance.member != null) {
            String tB = "";
            // Only item type 1 passes the paid-series book id string to the pay status lookup;
            // other types pass "".
            if (qrResult.itemType == 1)
                tB = PayDAO.getInstance().getPayedSeriesBookIdStr();
            qrResult.payStatus = PayDAO.getInstance().getItemPayStatus(qrResult.userId, qrResult.itemId, qrResult.itemType, tB);
            // Status 1 hands off to activation with the member's id; any other status skips
            // activation.
            if (qrResult.payStatus == 1) {
                // 需要激活
                PersonalWorker.activate(qrResult.code, MyApplication.instance.member.id, qrResult.itemId,
                        qrResult.itemType, qrResult.companyId, qrResult.companyIdentifier, qrResult.itemIdentifier, qrResult);
            } else {
                // 已购买或者不存在
                qrActionWithItemExistCheck(qrResult, false);
            }
        } else {
            qrActionWithItemExistCheck(qrResult, false);
        }
    }

    /**
     * 二维码预处理后检查item是否存在,再进行相应处理
     */
    public static void qrActionWithItemExistCheck(final QRResult qrResult, boolean activateSuccess) {
        // Stored on the result so qrActionWhileExist, which runs later on the worker thread, can
        // read it.
        qrResult.activateSuccess = activateSuccess;
        // Open types 3 and 4 go to the existing-item path even when the item is not found, so the
        // fetch of a missing one takes no QR action of its own.
        final boolean whetherCheck = qrResult.openType != 3 && qrResult.openType != 4;
        // The check runs on the shared executor, so broadcasts from this path are sent from a
        // background thread, not the caller's.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean exist = DetailWorker.checkItemExistByItemId(qrResult.itemId, qrResult.itemType,
                            qrResult.companyId,
                            qrResult.companyIdentifier,
                            qrResult.itemIdentifier,
                            whetherCheck ? qrResult : null);
                    if (whetherCheck && !exist) {
                        qrActionWhileNotExist();
                    } else {
                        qrActionWhileExist(qrResult);
                    }
                } catch (SQLException e) {
                    // A database failure sends a failure broadcast with no entity and data 0.
                    QRError(null, 0);
                }
            }
        });
    }

    /**
     * Receivers get the entity (possibly null) and an int under "bundle_key_qr_data".
     */
    public static void QRError(QRResult qrResult, int data) {
        Intent intent = new Intent("qr_worker_fail");
        intent.putExtra("bundle_key_qr_entity", qrResult);
        intent.putExtra("bundle_key_qr_data", data);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /**
     * The payload is the loaded Book or null, so receivers must allow a null extra.
     */
    private static void QRSuccess(QRResult qrResult, Serializable serializable) {
        Intent intent = new Intent("qr_worker_success");
        intent.putExtra("bundle_key_qr_entity", qrResult);
        intent.putExtra("bundle_key_qr_data", serializable);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /**
     * 当item不存在时的处理
     */
    private static void qrActionWhileNotExist() {
        // Only the offline case sends a failure broadcast here; with a network available this
        // method sends nothing itself.
        if (!RequestWorker.networkIsAvailable()) {
            QRError(null, 0);
        }
    }

    /**
     * 当item存在时的处理<br>
     */
    public static void qrActionWhileExist(QRResult qrResult) {
        try {
            int type = -1;
            String cover = "";
            String author = "";
            Book book = null;
            // Only open type 1 loads the local book; for other types book stays null and the
            // success broadcast carries null.
            if (qrResult.openType == 1) {
                book = BookStoreAndSetDAO.getInstance().getMyBookForViewer(qrResult.itemId);
            }
            // The buy record is written only after a successful activation; otherwise this goes
            // straight to the success broadcast.
            if (qrResult.activateSuccess) {
                long validPeriod = 0;
                // 更新数据库buyList表，请求购买列表
                if (qrResult.itemType == 2) {
                    // validPeriod stays 0 when the series is not found.
                    Series series = BookStoreAndSetDAO.getInstance().getSeriesById(qrResult.itemId, 2, false, "", false, 0);
                    if (series != null) validPeriod = series.validPeriod;
                    PayDAO.getInstance().insertOrUpdateBuyRecordByActivate(qrResult, -1, "", "", validPeriod);
                } else {
                    // With no book, type, cover and author fall back to -1, "" and "".
                    type = book == null ? -1 : book.type;
                    cover = book == null ? "" : book.cover;
                    author = book == null ? "" : book.author;
                    if (book != null) {
                        book = BookStoreAndSetDAO.getInstance().getMyBookForViewer(qrResult.itemId);
                        validPeriod = book.validPeriod;
                    }
                    PayDAO.getInstance().insertOrUpdateBuyRecordByActivate(qrResult, type, author, cover, validPeriod);
                }
                // Refreshes the buy list for the result's user after the local record is written.
                AlipayWorker.getBuyList(qrResult.userId);
            }
            // Sent whether or not activation happened.
            QRSuccess(qrResult, book);
        } catch (SQLException e) {
            LogTool.error(e);
            QRError(null, 0);
        }
    }

    /**
     * 获取屏幕的尺寸（长宽）
     */
    public static Point getScreenResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        // getSize fills the point with width in x and height in y.
        display.getSize(point);
        return point;
    }

    /**
     * 求得X轴的偏移量
     */
    public static int getOffsetX(int layoutWidth, int scanW) {
        // Centers horizontally: a layout of 1080 and a scan width of 600 give 240; integer
        // division drops an odd remainder.
        return (layoutWidth - scanW) / 2;
    }

    /**
     * 求得Y轴的偏移量
     */
    public static int getOffsetY(int layoutHeight, int scanH, int scanBarH, int titleBarH) {
        // Centers the scan box plus its bottom bar in the space below the title bar, then shifts
        // by the title height: layout 1600, scan 600, bar 200 and title 100 give (1600-900)/2+100
        // = 450.
        return (layoutHeight - scanH - scanBarH - titleBarH) / 2 + titleBarH;
    }

    /**
     * 控件高度不足以容纳默认扫描区域时，按设备类型（PAD或手机）换算扫描区域的高度
     * @param layoutHeight 摄像头扫描控件的高度
     * @return 二维码扫描区域的高度
     */
    public static int getScanH(int layoutHeight) {
        Resources res = MyApplication.instance.getResources();
        float scale;
        int scanH = res.getDimensionPixelSize(R.dimen.scan_h);
        int scanBotH = res.getDimensionPixelSize(R.dimen.scan_bot_h);
        int scanPadding = res.getDimensionPixelSize(R.dimen.scan_hint_margin);
        int titleH = res.getDimensionPixelSize(R.dimen.title_bar_height);
        // Shrinks only when the layout cannot hold the scan area, bottom bar, title bar and three
        // paddings; otherwise the dimension resource value is returned as is.
        if (layoutHeight < scanH + scanBotH + titleH + scanPadding * 3) {
            boolean whetherPad = res.getBoolean(R.bool.isPad);
            // Pads take half the layout height, phones 0.38 of it, so a 1000px phone layout yields about 380.
            scale = whetherPad == true ? 2 : 1 / 0.38f;
            // The int cast truncates toward zero.
            scanH = (int) (layoutHeight / scale);
        }
        return scanH;
    }

    /**
     * 设置扫描按钮的可见性
     */
    public static void setBtnScanVisible(View view) {
        // Visible only when scanShowState is exactly 1; any other value uses GONE, which also
        // removes the view from the layout.
        if (MyApplication.instance.appInfo.scanShowState == 1) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
