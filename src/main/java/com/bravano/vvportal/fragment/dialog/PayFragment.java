/*
 * Shows a non-cancelable purchase dialog for one book or series and takes its payment through
 * Alipay. onCreate reads the arguments written by newInstance, then onCreateView asks DetailWorker
 * for the item's details. The outcome returns as a local broadcast, which PayFragmentReceiver
 * routes to handlers that either reveal the hidden layout or dismiss with an error. A pay click
 * hands off to AlipayWorker.payStart, whose order entity also returns by broadcast.
 * payToAlipayServer pays it on a background thread and reports success, pending confirmation or
 * failure through further broadcasts. The host must be a VVPTokenActivity, and the callback must
 * be set before the fragment is created.
 */
package com.bravano.vvportal.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPTokenActivity;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.alipay.PayResult;
import com.bravano.vvportal.alipay.SignUtils;
import com.bravano.vvportal.database.dao.PayDAO;
import com.bravano.vvportal.entity.AlipayEntity;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.fragment.VVPBaseDialogFragment;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewer.activity.ViewerBaseActivity;
import com.bravano.vvportal.worker.ItemTypeWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DetailWorker;

import java.net.URLEncoder;
import java.sql.SQLException;

/**
 * Listens for its broadcasts from onCreate until onDestroy, so payment results still arrive while
 * a progress dialog covers it.
 */
public class PayFragment extends VVPBaseDialogFragment implements View.OnClickListener {
    private static final int BTN_TYPE_PAY = 0;
    private static final int BTN_TYPE_LOGIN = 1;
    private VVPTokenActivity mActivity;
    private PayDialogCallback callback;
    private View view;
    private View btnDismiss;
    private NetworkImageView ivCover;
    private TextView tvName;
    private TextView tvPrice;
    private TextView tvTips;
    private TextView btnLoginBuy;
    private TextView btnGuestBuy;
    private PayFragmentReceiver mReceiver;
    private String volleyTag;
    /**
     * False when hosted by a ViewerBaseActivity; it is handed unchanged to the DetailWorker parse
     * methods.
     */
    private boolean refreshOtherFragmentView;
    private String progressTag;

    /**
     * Set in setViews to BTN_TYPE_LOGIN for a guest member (type 2) and BTN_TYPE_PAY otherwise;
     * onClick reads it to decide whether the main button pays or dismisses and asks for login.
     */
    private int btnPayType;

    //传递的参数
    private int itemId;
    private int itemType;
    private String itemName;
    private String itemCover;
    private String identifier;
    private int companyId;
    private String companyIdentifier;
    private int bookType;
    /**
     * Not an argument: it stays 0 until handleGetSeriesInfo or handleGetBookInfo copies it from
     * the fetched detail, and payClick and payToAlipayServer both pass it on.
     */
    private long validPeriod;
    private boolean isNotFullScreen;

    /**
     * The bundle keys written here must match those read back in initData; validPeriod is not
     * among them because it comes from the network.
     */
    public static PayFragment newInstance(int itemId, int itemType, int bookType, int companyId, String companyIdentifier, String identifier, String itemName, String volleyTag, String progressTag, String itemCover, boolean isNotFullScreen) {
        PayFragment payFragment = new PayFragment();
        Bundle bundle = new Bundle();

        bundle.putInt("id", itemId);
        bundle.putInt("bookType", bookType);
        bundle.putInt("type", itemType);
        bundle.putString("name", itemName);
        bundle.putString("cover", itemCover);
        bundle.putString("identifier", identifier);
        bundle.putInt("companyId", companyId);
        bundle.putString("companyIdentifier", companyIdentifier);
        bundle.putString("volleyTag", volleyTag);
        bundle.putString("progressTag", progressTag);
        bundle.putBoolean("isNotFullScreen", isNotFullScreen);

        payFragment.setArguments(bundle);

        return payFragment;
    }

    public PayFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException for any other host, so only VVPTokenActivity
        // subclasses may show this dialog.
        mActivity = (VVPTokenActivity) activity;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in initReceiver; without it the receiver would keep firing
        // into a destroyed fragment.
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered here, before onCreateView sends the info request, so the
        // reply broadcast cannot arrive unheard.
        initReceiver();
        refreshOtherFragmentView = !(mActivity instanceof ViewerBaseActivity);
        initData();
    }

    private void initData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing integer arguments fall back to -1; only itemId and itemType are checked
            // against it below.
            itemId = bundle.getInt("id", -1);
            bookType = bundle.getInt("bookType", -1);
            itemType = bundle.getInt("type", -1);
            itemName = bundle.getString("name", "");
            itemCover = bundle.getString("cover", "");
            identifier = bundle.getString("identifier", "");
            companyId = bundle.getInt("companyId", -1);
            companyIdentifier = bundle.getString("companyIdentifier", "");
            volleyTag = bundle.getString("volleyTag", "1");
            progressTag = bundle.getString("progressTag", "");
            isNotFullScreen = bundle.getBoolean("isNotFullScreen");

            // dataError runs inside onCreate, so callback must already be set by
            // setPayDialogCallback or this throws NullPointerException.
            if (itemId == -1 || itemType == -1) {
                dataError();
            }

        } else {
            dataError();
        }
    }

    /**
     * dismissAllowingStateLoss is used because this can run when the fragment's state may already
     * be saved, where a plain dismiss would throw.
     */
    private void dataError() {
        dismissAllowingStateLoss();
        mActivity.showToast(R.string.wait_del);
        callback.payDialogError();
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        DialogTool.initDialogStyle(dialog, false);
        // With cancel disabled, the dialog closes only through the dismiss button or one of the
        // dismissing handlers.
        setCancelable(false);

        view = inflater.inflate(R.layout.dialog_pay, container, false);

        // getViews also hides the whole layout, so the user sees nothing until a successful info
        // broadcast reaches payInfoSuccess.
        getViews(view);

        if (RequestWorker.networkIsAvailable()) {
            getGoodsInfo();
        } else {
            payInfoError();
        }

        return view;
    }

    private void getGoodsInfo() {
        // itemType 1 means a book; every other value, including unknown ones, is treated as a
        // series.
        if (itemType == 1) {
            getBookInfoNerf();
        } else {
            getSeriesInfoNerf();
        }
    }

    private void getSeriesInfoNerf() {
        // A request is sent only when a member is set, and that member's id is captured now for
        // the parser.
        if (MyApplication.instance.member != null) {
            final int userId = MyApplication.instance.member.id;

            DetailWorker.getSeriesInfo(true, itemId, identifier, null, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    // The response is only passed to the parser here; the UI is updated later by
                    // the receiver's pay_frag_get_* handlers.
                    DetailWorker.parsePayFragmentSeriesInfo(response, userId, refreshOtherFragmentView);
                }

                @Override
                public void onError() {
                    payInfoError();
                }
            });
        }
    }

    private void getBookInfoNerf() {
        if (MyApplication.instance.member != null) {
            final int userId = MyApplication.instance.member.id;

            DetailWorker.getBookInfo(true, companyId, companyIdentifier, identifier, itemId, null, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    DetailWorker.parsePayFragmentBookInfo(response, userId, refreshOtherFragmentView);
                }

                @Override
                public void onError() {
                    payInfoError();
                }
            });
        }
    }

    /**
     * btnGuestBuy gets its listener only in the guest branch of setViews, since it is hidden for
     * members.
     */
    private void setListeners() {
        btnDismiss.setOnClickListener(this);
        btnLoginBuy.setOnClickListener(this);
    }

    private void setViews() {
        // Member type 2 is treated as a guest: the main button becomes a login button, and a
        // separate guest-buy button and the tips line are shown.
        if (
                MyApplication.instance.member != null &&
                        (MyApplication.instance.member.type == 2)
                ) {
            //游客身份
            btnLoginBuy.setBackground(MyApplication.instance.getResources().getDrawable(R.drawable.bg_corner_pay_login));
            btnLoginBuy.setText(mActivity.getString(R.string.login_login));

            btnPayType = BTN_TYPE_LOGIN;

            btnGuestBuy.setVisibility(View.VISIBLE);
            btnGuestBuy.setOnClickListener(this);
            setTipsText();
            tvTips.setVisibility(View.VISIBLE);
        } else {
            //会员身份
            btnPayType = BTN_TYPE_PAY;
            btnLoginBuy.setText(mActivity.getString(R.string.pay_btn_pay));
            btnLoginBuy.setBackground(MyApplication.instance.getResources().getDrawable(R.drawable.bg_corner_pay_member_buy));
            btnGuestBuy.setVisibility(View.GONE);
            tvTips.setVisibility(View.INVISIBLE);
        }

        final String url;

        if (itemType == 1) {
            // The last argument selects the cover size, 2 on a pad and 1 otherwise; series covers
            // take no size argument.
            url = ImageTool.getBookCoverUrl(bookType, companyIdentifier, identifier, itemCover, DimensionTool.isPad() ? 2 : 1);
        } else {
            url = ImageTool.getSeriesCoverUrl(companyIdentifier, identifier, itemCover);
        }

        setCover(url);

        SpannableString nameSS = new SpannableString(itemName);
        nameSS.setSpan(new StyleSpan(Typeface.BOLD), 0, itemName.length(), 0);

        // The bold SpannableString built above is never passed on; tvName receives the plain
        // itemName.
        TextTool.setText(tvName, itemName);
    }

    private void setCover( String url) {
        ImageTool.setImageUrl(ivCover, url, true, bookType);

        Resources res = getResources();

        int w, h;
        // 视频和音频使用方形封面
        if (bookType == 3 || bookType == 2) {
            w = res.getDimensionPixelSize(R.dimen.iv_pay_item_cover_width_media);
            h = w;
        } else {
            w = res.getDimensionPixelSize(R.dimen.iv_pay_item_cover_width);
            h = res.getDimensionPixelSize(R.dimen.iv_pay_item_cover_height);
        }

        // The existing layout params object is edited in place and set again so the new size takes
        // effect.
        ViewGroup.LayoutParams layoutParams = ivCover.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = h;
        ivCover.setLayoutParams(layoutParams);
    }

    private void setTipsText() {
        int resId = R.string.pay_tips;

        if (bookType == 3) {
            resId = R.string.pay_tips_video;
        } else if (bookType == 2) {
            resId = R.string.pay_tips_audio;
        }

        SpannableString tipsSS = new SpannableString(mActivity.getString(resId));// 定义需要添加标签的字符串
        // Only the first character of the tip is raised as a superscript, for example a leading
        // marker before the sentence.
        tipsSS.setSpan(new SuperscriptSpan(), 0, 1, 0);

        tvTips.setText(tipsSS);
    }

    private void setPrice( final String price) {
        // Both an empty value and the literal text "null" clear the price instead of showing them.
        if (TextUtils.isEmpty(price) || price.equals("null")) {
            tvPrice.setText("");
        } else {
            // Posting to the view's queue keeps the text update on the UI thread; for price "12.5"
            // the label becomes the rmb string followed by "12.5".
            tvPrice.post(new Runnable() {
                @Override
                public void run() {
                    String payPrice = MyApplication.instance.getResources().getString(R.string.rmb) + price;
                    tvPrice.setText(payPrice);
                }
            });
        }
    }

    private void getViews( View view) {
        btnDismiss = view.findViewById(R.id.btn_pay_dismiss_dialog);
        ivCover = (NetworkImageView) view.findViewById(R.id.iv_pay_cover);
        tvName = (TextView) view.findViewById(R.id.tv_pay_item_name);
        tvPrice = (TextView) view.findViewById(R.id.tv_pay_item_price);
        tvTips = (TextView) view.findViewById(R.id.tv_pay_tips);
        btnLoginBuy = (TextView) view.findViewById(R.id.tv_pay_login_member_buy);
        btnGuestBuy = (TextView) view.findViewById(R.id.tv_pay_guest_buy);
        // The root view itself is hidden here; payInfoSuccess is the only place that makes it
        // visible.
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog size is reapplied on every start, after the dialog window exists.
        DialogTool.setPayDialogSize(getDialog(), getResources());
    }

    @Override
    public void onClick( View v) {
        // Repeated taps that UITool.quickClick treats as too fast are dropped, so a double tap
        // cannot start two payments.
        if (UITool.quickClick()) return;
        switch (v.getId()) {
            case R.id.btn_pay_dismiss_dialog:
                dismissAllowingStateLoss();
                callback.payDialogDismissClick();
                break;
            case R.id.tv_pay_login_member_buy:
                // In login mode the dialog closes and isNotFullScreen is forwarded to the host's
                // login callback.
                if (btnPayType == BTN_TYPE_PAY) {
                    payClick();
                } else {
                    dismissAllowingStateLoss();
                    callback.payDialogLoginClick(isNotFullScreen);
                }
                break;
            case R.id.tv_pay_guest_buy:
                payClick();
                break;
        }
    }

    private void payClick() {
        if (RequestWorker.networkIsAvailable()) {
            // Payment needs the progress tag and validPeriod; without a network connection only a
            // toast is shown and nothing is sent.
            AlipayWorker.payStart(volleyTag, itemId, itemType, getFragmentManager(), progressTag, companyIdentifier, identifier, companyId, itemCover, bookType, validPeriod);
        } else {
            mActivity.networkErrorToast();
        }
    }

    /**
     * The host implements this to react to dismissal, login, errors, and a completed or duplicate
     * purchase.
     */
    public interface PayDialogCallback {

        void payDialogDismissClick();

        void paySuccessOrDuplicate();

        void payDialogLoginClick(boolean shouldAddCallback);

        void payDialogError();
    }

    private void initReceiver() {
        mReceiver = new PayFragmentReceiver();
        IntentFilter mFilter = new IntentFilter();
        // The first group covers purchase results and item-info replies; the second covers Alipay
        // order and payment outcomes sent by AlipayWorker.
        mFilter.addAction("book_pay_success");
        mFilter.addAction("viewer_book_pay_success");
        mFilter.addAction("series_pay_success");
        mFilter.addAction("pay_duplicate");
        mFilter.addAction("pay_frag_get_book_success");
        mFilter.addAction("pay_frag_get_series_success");
        mFilter.addAction("pay_frag_get_info_fail");

        mFilter.addAction("acton_alipay_alipay_success");
        mFilter.addAction("alipay_alipay_fail");
        mFilter.addAction("alipay_pay_success");
        mFilter.addAction("alipay_pay_confirm");
        mFilter.addAction("alipay_pay_fail");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    class PayFragmentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context,  Intent intent) {
            // An action is handled here only when BroadcastTool.sendLocalBroadcastDelay returns
            // false for this intent.
            if (!BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                String action = intent.getAction();
                if (action.equals("acton_alipay_alipay_success")) {
                    handleGetAlipay(intent);
                } else if (action.equals("alipay_alipay_fail")) {
                    handleAlipayPayFail();
                } else if (action.equals("alipay_pay_success")) {
                    handleAlipayPaySuccess(intent);
                } else if (action.equals("alipay_pay_confirm")) {
                    handleAlipayPayConfirm();
                } else if (action.equals("alipay_pay_fail")) {
                    handleAlipayPayFail();
                } else if (action.equals("pay_frag_get_series_success")) {
                    handleGetSeriesInfo(intent);
                } else if (action.equals("pay_frag_get_book_success")) {
                    handleGetBookInfo(intent);
                } else if (action.equals("pay_frag_get_info_fail")) {
                    handlePayInfoFail(intent);
                } else if (action.equals("book_pay_success") || action.equals("series_pay_success") || action.equals("viewer_book_pay_success") || action.equals("pay_duplicate")) {
                    // Several success-type actions can arrive for one purchase; hasSuccess makes
                    // only the first one dismiss the dialog and notify the callback.
                    if (!hasSuccess) {
                        dismissAllowingStateLoss();
                        callback.paySuccessOrDuplicate();
                        hasSuccess = true;
                    }
                }
            }
        }
    }

    /**
     * Starts false and is only ever set to true, so the success callback fires at most once per
     * fragment instance.
     */
    private boolean hasSuccess;

    private void handlePayInfoFail( Intent intent) {
        // A result code of 1215 leaves the dialog open; any other code, including a missing one
        // (default 0), dismisses it with an error.
        int code = intent.getIntExtra("bundle_key_api_result", 0);
        if (code != 1215) {
            payInfoError();
        }
    }

    private void handleGetSeriesInfo( Intent intent) {
        SeriesDetail detail = (SeriesDetail) intent.getSerializableExtra("key_worker_data");
        if (detail != null) {
            validPeriod = detail.series.validPeriod;

            // The series is offered only when ItemTypeWorker accepts both its type and its sell
            // status; otherwise the dialog closes with the goods error.
            if (ItemTypeWorker.isOptSeries(detail.series.type) && ItemTypeWorker.isSellSeries(detail.series.sellStatus)) {
                payInfoSuccess(detail.series.name, detail.series.thumb);
                setPrice(String.valueOf(detail.series.curPrice));
            } else {
                payInfoError();
            }
        } else {
            payInfoError();
        }
    }

    private void handleGetBookInfo( Intent intent) {
        BookDetail detail = (BookDetail) intent.getSerializableExtra("key_worker_data");

        if (detail != null) {
            validPeriod = detail.book.validPeriod;

            // Books with charge 3 can always be bought. Charge 2 can be bought only by a non-guest
            // member, so charge 2 with member type 1 succeeds while a guest fails. Every other
            // charge value fails.
            if (
                    detail.book.charge != 3 &&
                            (
                                    detail.book.charge != 2 ||
                                            MyApplication.instance.member == null ||
                                            MyApplication.instance.member.type == 2
                            )
                    ) {
                payInfoError();
            } else {
                payInfoSuccess(detail.book.name, detail.book.cover);
                // The shown price comes from TextTool.calculateDiscountPrice rather than a raw
                // field.
                double curPrice = TextTool.calculateDiscountPrice(detail.book);
                setPrice(String.valueOf(curPrice));
            }
        } else {
            payInfoError();
        }
    }

    /**
     * Stores the server's name and cover before setViews, so the labels and cover URL use the
     * fetched values rather than the arguments.
     */
    private void payInfoSuccess( String name,  String cover) {
        itemName = name;
        itemCover = cover;
        setViews();
        setListeners();
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Shares the dismiss-toast-callback sequence with dataError but uses the goods-error text.
     */
    private void payInfoError() {
        dismissAllowingStateLoss();
        mActivity.showToast(R.string.pay_goods_error);
        callback.payDialogError();
    }

    private void handleGetAlipay( Intent intent) {
        AlipayEntity alipayEntity = (AlipayEntity) intent.getSerializableExtra("key_alipay_entity");

        if (alipayEntity != null) {
            // payed equal to 2 takes the duplicate path with no Alipay call; any other value hides
            // the progress dialog and starts payment.
            if (alipayEntity.payed != 2) {
                AlipayWorker.hidePayProgressDialog(((VVPTokenActivity) mActivity).fragmentManager, "frag_tag_pay_progress");
                payToAlipayServer(alipayEntity);
            } else {
                handlePayDuplicate();
            }
        } else {
            handleAlipayPayFail();
        }
    }

    public void payToAlipayServer( final AlipayEntity alipayEntity) {
        // PayTask.pay blocks until the Alipay flow returns, so it runs on the shared executor, and
        // results travel back to the UI thread as broadcasts.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    String orderInfo = AlipayWorker.getOrderInfo(alipayEntity);

                    /**
                     * 仅需对sign 做URL编码
                     */
                    String sign = URLEncoder.encode(SignUtils.sign(orderInfo, alipayEntity.privateKey), "UTF-8");
                    // The final string is the order info followed by &sign="<encoded
                    // signature>"&sign_type="RSA".
                    final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + "sign_type=\"RSA\"";

                    PayTask alipay = new PayTask(mActivity);

                    // 调用支付接口，获取支付结果
                    final String result = alipay.pay(payInfo, true);

                    PayResult payResult = new PayResult(result);

                    String resultStatus = payResult.getResultStatus();
                    // Success needs both status "9000" and AlipayWorker.parsePayResult accepting
                    // the returned result for this entity.
                    boolean isPayResultSuccess = AlipayWorker.parsePayResult(payResult.getResult(), alipayEntity);

                    // resultStatus 为"9000"代表支付成功
                    if (TextUtils.equals(resultStatus, "9000") && isPayResultSuccess) {
                        //支付成功
                        AlipayWorker.updatePayDataWithSuccessOrDuplicate(alipayEntity, validPeriod);
                        // Local pay data is updated with validPeriod before the success broadcast
                        // reaches handleAlipayPaySuccess.
                        AlipayWorker.sendPaySuccessToPayFrag(alipayEntity, true);
                    } else {
                        // resultStatus 为非 "9000"，为支付确认中或者失败
                        if (TextUtils.equals(resultStatus, "8000")) {
                            //支付确认中,更新状态
                            PayDAO.getInstance().updateAlipayOrder(alipayEntity, 4);
                            // For status "8000" the stored order is kept and marked with state 4,
                            // and the user is shown the confirm alert.
                            AlipayWorker.sendPayConfirmToPayFrag();
                        } else {
                            //支付失败,删除支付宝order
                            PayDAO.getInstance().deleteAlipayOrderByMember(alipayEntity.id, alipayEntity.type, alipayEntity.memberId);
                            // On any other status the member's stored order for this item is
                            // deleted before the failure broadcast.
                            AlipayWorker.sendPayFailToPayFrag();
                        }
                    }
                } catch (Exception ex) {
                    // Any exception during signing, payment or parsing is treated as failure: the
                    // fail broadcast goes out first, then the stored order is removed.
                    LogTool.error(ex);
                    AlipayWorker.sendPayFailToPayFrag();
                    try {
                        PayDAO.getInstance().deleteAlipayOrderByMember(alipayEntity.id, alipayEntity.type, alipayEntity.memberId);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Toasts, hides the progress dialog and broadcasts the duplicate so listeners treat the item
     * as already bought.
     */
    private void handlePayDuplicate() {
        showPayDuplicateToast();
        AlipayWorker.hidePayProgressDialog(((VVPTokenActivity) mActivity).fragmentManager, "frag_tag_pay_progress");
        BroadcastTool.sendPayDuplicateBroadcast();
    }

    private void handleAlipayPaySuccess( Intent intent) {
        // The flag defaults to true when absent; only the toast depends on it, while the server
        // notice below is always sent.
        boolean isNotifyServer = intent.getBooleanExtra("key_worker_data", true);
        if (isNotifyServer) {
            showPaySuccessToast();
        }
        AlipayEntity alipayEntity = (AlipayEntity) intent.getSerializableExtra("key_alipay_entity");

        // Reads fields from the entity directly, so this action must carry key_alipay_entity.
        AlipayWorker.notifyServerAlipaySuccess(null, alipayEntity.outTradeNo, alipayEntity.id, alipayEntity.type, alipayEntity.memberId);
        AlipayWorker.hidePayProgressDialog(((VVPTokenActivity) mActivity).fragmentManager, "frag_tag_pay_progress");
        BroadcastTool.sendPaySuccessBroadcast(alipayEntity.id, alipayEntity.type);
    }

    /**
     * Shared by a failed order request and a failed payment; the pay dialog itself stays open so
     * the user can retry.
     */
    private void handleAlipayPayFail() {
        showPayFailToast();
        AlipayWorker.hidePayProgressDialog(((VVPTokenActivity) mActivity).fragmentManager, "frag_tag_pay_progress");
    }

    private void handleAlipayPayConfirm() {
        Resources res = MyApplication.instance.getResources();

        // Shows the pay-error alert under its own tag for a payment still awaiting confirmation,
        // then hides the progress dialog.
        VVPAlertDialog alertDialog = VVPAlertDialog.newInstance("frag_tag_pay_confirm", res.getString(R.string.alert_dialog_ok), null, res.getString(R.string.error_text_pay_error), null, true, true);
        alertDialog.show(((VVPTokenActivity) mActivity).fragmentManager, "frag_tag_pay_confirm");
        AlipayWorker.hidePayProgressDialog(((VVPTokenActivity) mActivity).fragmentManager, "frag_tag_pay_progress");
    }

    private void showPaySuccessToast() {
        mActivity.showPayToast(true, mActivity.getString(R.string.alipay_success));
    }

    private void showPayDuplicateToast() {
        mActivity.showPayToast(true, mActivity.getString(R.string.pay_duplicate));
    }

    private void showPayFailToast() {
        mActivity.showPayToast(false, mActivity.getString(R.string.alipay_fail));
    }

    /**
     * Must be called before the fragment is created, because dataError can invoke the callback
     * during onCreate.
     */
    public void setPayDialogCallback( PayDialogCallback callback) {
        this.callback = callback;
    }
}
