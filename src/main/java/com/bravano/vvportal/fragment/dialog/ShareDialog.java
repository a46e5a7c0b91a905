/*
 * Offers a share sheet for a book, built from the cover, intro, name and statistic ids that
 * newInstance puts into the arguments. onCreate reads the arguments, asks ThirdPartyWorker which
 * share targets exist, and creates the WeChat SDK API when all three texts are present. setViews
 * then wires only the buttons whose target exists and hides the others. A WeChat tap sends a web
 * page message that points at the app's share URL, while a btnWeibo tap asks the host
 * VVPTokenActivity to open its share screen. Both kinds of tap report a share event to
 * StatisticWorker.
 */
package com.bravano.vvportal.fragment.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPTokenActivity;
import com.bravano.vvportal.fragment.VVPBaseDialogFragment;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.uiworker.ThirdPartyWorker;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.UUID;

public class ShareDialog extends VVPBaseDialogFragment implements View.OnClickListener {
    /**
     * Passed to sendWeixin to pick the scene; any value other than WEIXIN_TYPE_FRIEND sends to the
     * timeline scene.
     */
    public static final int WEIXIN_TYPE_GROUP = 0;
    public static final int WEIXIN_TYPE_FRIEND = 1;
    /**
     * Created in onCreate only when the texts are non-empty and wxExist is true; it stays null
     * otherwise.
     */
    private IWXAPI iwxapi;
    /**
     * Read once in onCreate from ThirdPartyWorker; setViews uses them to decide which buttons stay
     * visible and wired.
     */
    private boolean wxExist, weiboExist;
    private VVPTokenActivity mActivity;
    private View btnWeixinFriend, btnWeibo, btnDismiss, btnWeixinGroup;
    private String name, cover, intro;
    private int bookId, bookCompanyId, pageNo;
    private long bookSerialNo;

    public static ShareDialog newInstance(String cover, String intro, String name, int bookId, int bookCompanyId, int pageNo, long bookSerialNo) {
        ShareDialog frag = new ShareDialog();
        Bundle args = new Bundle();
        args.putString("cover", cover);
        args.putString("intro", intro);
        args.putString("name", name);
        args.putInt("bookId", bookId);
        args.putInt("bookCompanyId", bookCompanyId);
        args.putInt("pageNo", pageNo);
        args.putLong("bookSerialNo", bookSerialNo);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a VVPTokenActivity, which
        // startShareAct needs for openShareActivity.
        mActivity = (VVPTokenActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (null != args) {
            cover = args.getString("cover");
            intro = args.getString("intro");
            name = args.getString("name");
            bookId = args.getInt("bookId");
            bookCompanyId = args.getInt("bookCompanyId");
            pageNo = args.getInt("pageNo");
            bookSerialNo = args.getLong("bookSerialNo");
            wxExist = ThirdPartyWorker.getWXExist();
            weiboExist = ThirdPartyWorker.getWeiboExist();

            // All three texts must be non-empty. If any is null or empty, or there are no
            // arguments at all, the dialog is dismissed from onCreate itself.
            if (!TextUtils.isEmpty(cover) && !TextUtils.isEmpty(intro) && !TextUtils.isEmpty(name)) {
                if (wxExist) {
                    //微信
                    iwxapi = WXAPIFactory.createWXAPI(MyApplication.instance, "-1", true);
                    iwxapi.registerApp("-1");

                    // Keeps the first 100 characters, so a 250-character intro becomes characters
                    // 0 to 99. The clip happens only in the WeChat branch, so startShareAct
                    // receives the clipped intro when WeChat exists and the full intro otherwise.
                    if (intro.length() > 100)
                        intro = intro.substring(0, 100);
                }
            } else {
                dismissAllowingStateLoss();
            }
        } else {
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogTool.initDialogStyle(getDialog(), true);
        View v = inflater.inflate(R.layout.dialog_share, container, false);
        getViews(v);
        setViews();
        return v;
    }

    private void setViews() {
        btnDismiss.setOnClickListener(this);

        //微信
        if (wxExist) {
            //微信好友
            btnWeixinFriend.setOnClickListener(this);
            //微信朋友圈
            btnWeixinGroup.setOnClickListener(this);
        } else {
            // Hidden rather than left unwired, so sendWeixin, which uses iwxapi, cannot be reached
            // from these buttons.
            btnWeixinFriend.setVisibility(View.GONE);
            btnWeixinGroup.setVisibility(View.GONE);
        }

        //微博
        if (weiboExist)
            btnWeibo.setOnClickListener(this);
        else
            btnWeibo.setVisibility(View.GONE);
    }

    private void getViews(View v) {
        btnDismiss          = v.findViewById(R.id.btn_share_dismiss);
        btnWeixinFriend     = v.findViewById(R.id.btn_share_weixin_friend);
        btnWeixinGroup      = v.findViewById(R.id.btn_share_weixin_group);
        btnWeibo            = v.findViewById(R.id.btn_share_weibo);
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogTool.setShareDialogSize(getDialog(), getResources());
    }

    @Override
    public void onClick(View v) {
        if (!UITool.quickClick()) {
            // Stays -1 for the dismiss button and any other id. Both WeChat buttons set 301 and
            // btnWeibo sets 303.
            int shareId = -1;
            switch (v.getId()) {
                //微信好友
                case R.id.btn_share_weixin_friend:
                    shareId = 301;
                    sendWeixin(WEIXIN_TYPE_FRIEND);
                    break;

                //微信朋友圈
                case R.id.btn_share_weixin_group:
                    shareId = 301;
                    sendWeixin(WEIXIN_TYPE_GROUP);
                    break;

                //新浪微博
                case R.id.btn_share_weibo:
                    shareId = 303;
                    startShareAct();
                    break;

                //取消
                case R.id.btn_share_dismiss:
                    dismissAllowingStateLoss();
                    break;
            }

            // Only the three share taps reach StatisticWorker, and only after the share has been
            // handed off. The result of iwxapi.sendReq is not checked before reporting.
            if (shareId == 301 || shareId == 303) {
                StatisticWorker.share(bookId, bookCompanyId, pageNo, bookSerialNo, shareId);
            }
        }
    }

    private void startShareAct() {
        mActivity.openShareActivity(intro, cover);
    }

    private void sendWeixin(int type) {
        //资源处理
        WXWebpageObject obj = new WXWebpageObject();
        // Every WeChat share points at the same app-wide share URL; the book fields only fill the
        // title, description and thumbnail.
        obj.webpageUrl = MyApplication.instance.appInfo.shareUrl;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = obj;
        msg.title = name;
        msg.description = intro;
        // The thumbnail is optional; when ThirdPartyWorker returns null the message is sent
        // without an image.
        Bitmap thumb = ThirdPartyWorker.getThumbBitmap(cover);
        if (thumb != null) {
            msg.setThumbImage(thumb);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is a random UUID string followed by the current milliseconds, so each
        // request gets its own id.
        req.transaction = buildTransaction(UUID.randomUUID().toString());
        req.message = msg;

        if (type == WEIXIN_TYPE_FRIEND) {
            //分享到微信好友
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            //分享到微信朋友圈
            msg.title = intro;//设置标题为 介绍
            // Only the timeline scene swaps the title for the intro; the friend scene keeps the
            // book name as title.
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }

        iwxapi.sendReq(req);
    }

    /**
     * Appends the current milliseconds to type, so type "a" at millisecond 42 gives "a42". A null
     * type gives only the millisecond digits.
     */
    public String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
