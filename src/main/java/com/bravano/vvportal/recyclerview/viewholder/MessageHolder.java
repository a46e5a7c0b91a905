/*
 * Renders one message row: its date, title, content and unread marker, plus an optional bottom
 * section with the attached book or series cover and an action button. bindModel first computes
 * chargeType, which the bottom-section setup and both click handlers depend on. Cover images are
 * looked up in the memory cache, then in the disk cache on a background executor, then over the
 * network with Volley, all under one key. That key is stored as the ImageView tag, so a late
 * result is applied only if the view still shows the same cover. A click first reports an unread
 * message as read, then dispatches by view id and message type.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.ItemTypeWorker;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
    private TextView tvTitle;
    private TextView tvTime;
    private TextView tvContent;
    private ImageView ivGoodsCover;
    private View ivArrow;
    private ImageView ivAction;
    private View btnAction;
    private View rlContainer;
    private View rlBot;
    private Message msg;
    private View icReadFlag;
    private OnMsgClickListener msgClickListener;
    /**
     * 0 hides the action button. 1 shows the login image and leads to the login callback. 2 shows
     * the buy image and leads to the pay callback. 3 hides the button and makes an accessory tap
     * call PersonalWorker.activate with msgAccessory.
     */
    private int chargeType;
    private View blInner;
    /**
     * Adapter position, passed back unchanged in onMsgRead.
     */
    private int position;

    /**
     * w is the cover width for all goods; h is the cover height for non-media goods, while media
     * goods get a square w by w cover.
     */
    private final int w;
    private final int h;

    public MessageHolder(View itemView, OnMsgClickListener msgClickListener, int w, int h) {
        super(itemView);
        getViews(itemView);
        setViews();

        this.msgClickListener = msgClickListener;
        this.w = w;
        this.h = h;
    }

    private void setViews() {
        rlContainer.setOnClickListener(this);
        rlBot.setOnClickListener(this);
        btnAction.setOnClickListener(this);
    }

    private void getViews(View v) {
        rlContainer = v;
        icReadFlag = v.findViewById(R.id.ic_msg_read_flag);
        tvTitle = v.findViewById(R.id.tv_msg_title);
        tvTime = v.findViewById(R.id.tv_msg_date);
        tvContent = v.findViewById(R.id.tv_msg_content);
        ivGoodsCover = v.findViewById(R.id.iv_msg_accessory_cover);
        rlBot = v.findViewById(R.id.rl_msg_accessory);
        ivArrow = v.findViewById(R.id.iv_msg_accessory_arrow);
        ivAction = v.findViewById(R.id.iv_msg_accessory_buy);
        btnAction = v.findViewById(R.id.btn_msg_accessory_buy);
        blInner = v.findViewById(R.id.bl_msg_inner);
    }

    public void bindModel(Message message, int position) {
        msg = message;
        this.position = position;

        // Must run before setBotView, because setBtnActionState reads the chargeType computed
        // here.
        setBookChargeType();
        //set bot view
        setBotView();
        setCoverSize();
        //时间
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
        TextTool.setText(tvTime, df.format(new Date(((long)message.time)*1000)));
        //标题
        TextTool.setText(tvTitle, message.title);
        //内容
        TextTool.setText(tvContent, message.content);

        // readStatus 2 hides the unread flag and stops container clicks; any other value
        // re-enables them, which undoes the setClickable(false) done in onClick when the row is
        // recycled.
        if (message.readStatus == 2) {
            rlContainer.setClickable(false);
            icReadFlag.setVisibility(View.GONE);
        } else {
            rlContainer.setClickable(true);
            icReadFlag.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For example, with w 100 and h 140, a media item gets a 100 by 100 cover and anything else
     * gets 100 by 140.
     */
    private void setCoverSize() {
        int h;
        if (UIWorker.isMedia(msg.goods)) {
            h = w;
        } else {
            h = this.h;
        }

        ViewGroup.LayoutParams lp = ivGoodsCover.getLayoutParams();
        lp.height = h;
        lp.width = w;
        ivGoodsCover.setLayoutParams(lp);
    }

    /**
     * Type 2 loads a series cover and type 1 a book cover, casting goods to Series or Book, so
     * goods must match the type. Type 5 hides the whole bottom section. Any other type hides the
     * cover but keeps the bottom section, showing the arrow only. The cover is reset to white
     * first, so a recycled row does not show the previous image while loading. The image is loaded
     * only when a URL was built.
     */
    private void setBotView() {
        String coverUrl = null;
        if (msg.msgType == 2) {
            if (msg.goods != null) {
                coverUrl = ImageTool.getSeriesCoverUrl(msg.goods.companyIdentifier, msg.goods.identifier, ((Series) msg.goods).thumb );
            }

            ivGoodsCover.setImageResource(R.color.white);
            ivGoodsCover.setVisibility(View.VISIBLE);
            setRLBotVisible();
            setBtnActionState();
        } else if (msg.msgType == 1) {
            if (msg.goods != null) {
                coverUrl = ImageTool.getBookCoverUrl(((Book)msg.goods).type, msg.goods.companyIdentifier, msg.goods.identifier, msg.goods.cover, 1);
            }

            ivGoodsCover.setImageResource(R.color.white);
            ivGoodsCover.setVisibility(View.VISIBLE);
            setRLBotVisible();
            setBtnActionState();
        } else if (msg.msgType == 5) {
            setRLBotGone();
        } else {
            ivGoodsCover.setVisibility(View.GONE);
            setRLBotVisible();
            setActivateBtnGone();
        }

        if (!TextUtils.isEmpty(coverUrl)) {
            setCover(coverUrl);
        }
    }

    private void setCover(String coverUrl) {
        // The same key is used for the memory cache, the disk cache and the view tag.
        String key = VVPMD5.md5(coverUrl + ".mini");

        Bitmap bitmapFromCache = MyApplication.instance.mMemoryCache.getBitmapFromCache(key);

        // The tag is set in both branches, so any load still pending from an earlier binding of
        // this view sees a different key and leaves the image alone.
        if (bitmapFromCache != null) {
            ivGoodsCover.setTag(key);
            ivGoodsCover.setImageBitmap(bitmapFromCache);
        } else {
            ivGoodsCover.setTag(key);

            DecodeTask task = new DecodeTask(key, coverUrl);
            task.executeOnExecutor(MyApplication.instance.executorService);
        }
    }

    /**
     * Inner class that holds this holder. It reads the disk cache on the executor; on a hit it
     * fills the memory cache, and on a miss it hands off to the network.
     */
    class DecodeTask extends AsyncTask<String, Void, Bitmap> {

        private final String key;
        private final String coverUrl;

        public DecodeTask(String key, String coverUrl) {
            this.key = key;
            this.coverUrl = coverUrl;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            //先从sdcard cache取
            return MyApplication.instance.mDiskCache.getImageSync(key);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            if (bitmap != null) {
                // onPostExecute runs on the main thread, so touching ivGoodsCover here is allowed.
                MyApplication.instance.mMemoryCache.addToLruCache(key, bitmap);
                // Like the network callbacks, this path skips a view that has since been rebound.
                if (key.equals(ivGoodsCover.getTag())) {
                    ivGoodsCover.setImageBitmap(bitmap);
                }
            } else {
                //sdcard未命中,再从网络取
                getBitmapFromNet(coverUrl, key);
            }

        }
    }

    /**
     * Asks Volley for a bitmap of at most 54 by 72 with CENTER_CROP. On success, both caches are
     * filled whether or not the view still matches, but the image is set only if the tag still
     * equals key. On error, the default book image is set under the same tag check.
     */
    private void getBitmapFromNet(String coverUrl, final String key) {
        ImageRequest imageRequest = new ImageRequest(
                coverUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {

                        String ivKey = (String) ivGoodsCover.getTag();

                        //将缓存添加到内存缓存和磁盘缓存中
                        MyApplication.instance.mMemoryCache.addToLruCache(key, response);
                        MyApplication.instance.mDiskCache.putBitmap(key, response);

                        if (!TextUtils.isEmpty(ivKey) && ivKey.equals(key)) {
                            ivGoodsCover.setImageBitmap(response);
                        }
                    }
                },
                54,
                72,
                ImageView.ScaleType.CENTER_CROP,
                Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        String ivKey = (String) ivGoodsCover.getTag();

                        if (!TextUtils.isEmpty(ivKey) && ivKey.equals(key)) {
                            ivGoodsCover.setImageResource(R.mipmap.bg_def_book);
                        }

                    }
                }
        );
        MyApplication.instance.mRequestQueue.add(imageRequest);
    }

    /**
     * chargeType 0 or 3 shows only the arrow. 1 shows the login image, and 2 shows the buy image.
     */
    private void setBtnActionState() {
        if (chargeType == 0 || chargeType == 3) {
            setActivateBtnGone();
        } else {
            setActivateBtnVisible();
            if (chargeType == 1) {
                ivAction.setImageResource(R.mipmap.btn_book_set_login);
            } else {
                ivAction.setImageResource(R.mipmap.btn_book_set_buy);
            }
        }
    }

    private void setActivateBtnGone() {
        ivArrow.setVisibility(View.VISIBLE);
        ivAction.setVisibility(View.GONE);
        btnAction.setVisibility(View.GONE);
    }

    private void setActivateBtnVisible() {
        ivArrow.setVisibility(View.GONE);
        ivAction.setVisibility(View.VISIBLE);
        btnAction.setVisibility(View.VISIBLE);
    }

    private void setRLBotVisible() {
        rlBot.setVisibility(View.VISIBLE);
        blInner.setVisibility(View.VISIBLE);
    }

    private void setRLBotGone() {
        rlBot.setVisibility(View.GONE);
        blInner.setVisibility(View.GONE);
    }


    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before any callback, including the read report.
        if (UITool.quickClick()) return;

        // A message with readStatus 1 is reported as read, whichever of the three targets was
        // tapped.
        if (msg.readStatus == 1) {
            msgClickListener.onMsgRead(position, msg);
        }

        switch (v.getId()) {
            case R.id.rl_msg_container:
                // Stops further container clicks on this view until bindModel runs again.
                v.setClickable(false);
                break;

            case R.id.rl_msg_accessory:
                handleClickAccessory();
                break;

            case R.id.btn_msg_accessory_buy:
                // With no goods there is nothing to pay for or log in to, so the tap is dropped
                // after the read report.
                if (msg.goods == null) return;

                if (chargeType == 1) {
                    msgClickListener.onMsgLoginClick(msg);
                } else {
                    msgClickListener.onMsgPayClick(msg);
                }
                break;
        }
    }


    /**
     * Type 1 needs Book goods and a signed-in member. chargeType 3 with an accessory code
     * activates the book. If the book has no trial pages, chargeType 2 goes to pay and 1 to login.
     * Otherwise the book opens with its chargeType. Type 2 follows the same pattern for a Series,
     * without the trial check. Types 3 and 4 go straight to the service and URL callbacks, and any
     * other type does nothing.
     */
    private void handleClickAccessory() {
        switch (msg.msgType) {
            case 1:
                if (msg.goods != null && msg.goods instanceof Book) {

                    if (MyApplication.instance.member != null) {
                        if (chargeType == 3 && !TextUtils.isEmpty(msg.msgAccessory)) {
                            PersonalWorker.activate(msg.msgAccessory, MyApplication.instance.member.id, msg.goods.id,
                                    1, msg.goods.companyId, msg.goods.companyIdentifier, msg.goods.identifier, null);
                        } else {
                            if (((Book) msg.goods).trialPage == 0) {
                                if (chargeType == 2) {
                                    msgClickListener.onMsgPayClick(msg);
                                    // This break leaves the switch, so onMsgBookClick is skipped
                                    // after the pay or login callback.
                                    break;
                                } else if (chargeType == 1) {
                                    msgClickListener.onMsgLoginClick(msg);
                                    break;
                                }
                            }

                            msgClickListener.onMsgBookClick(msg, chargeType);
                        }
                    }
                }
                break;

            case 2:
                if (msg.goods != null && msg.goods instanceof Series) {
                    if (MyApplication.instance.member == null)
                        return;

                    if (chargeType == 3 && !TextUtils.isEmpty(msg.msgAccessory)) {
                        PersonalWorker.activate(msg.msgAccessory,
                                MyApplication.instance.member.id,
                                msg.goods.id,
                                2,
                                msg.goods.companyId,
                                msg.goods.companyIdentifier,
                                msg.goods.identifier,
                                null);
                    } else {
                        msgClickListener.onMsgSeriesClick(msg);
                    }
                }
                break;
            case 3:
                msgClickListener.onMsgServiceClick(msg);
                break;
            case 4:
                msgClickListener.onMsgUrlClick(msg);
        }
    }

    /**
     * For example, a Book with charge 3 and msg.payed 2 gives 0; with any other payed value and a
     * non-empty msgAccessory it gives 3. A Book with charge 2 goes through the login check. A
     * message with no goods always ends in 3 or 2, depending on msgAccessory.
     */
    private void setBookChargeType() {
        if (msg.goods != null) {
            if (msg.msgType == 1) {
                int charge = ((Book) msg.goods).charge;
                if (charge == 3) {
                    setChargePayOrActivateOrFree();
                } else if (charge == 2) {
                    setChargeTypeLoginOrFree();
                } else {
                    chargeType = 0;
                }
            } else if (msg.msgType == 2) {
                int sellStatus = ((Series) msg.goods).sellStatus;
                if (ItemTypeWorker.isSellSeries(sellStatus)) {
                    setChargePayOrActivateOrFree();
                } else {
                    chargeType = 0;
                }
            }
        } else {
            setChargeActivateOrPay();
        }
    }

    /**
     * 1 only when the goods' payed is 1 and a member of type 2 is signed in; otherwise 0.
     */
    private void setChargeTypeLoginOrFree() {
        if (msg.goods.payed == 1 && MyApplication.instance.member != null && MyApplication.instance.member.type == 2) {
            chargeType = 1;
        } else {
            chargeType = 0;
        }
    }

    private void setChargePayOrActivateOrFree() {
        if (msg.payed == 2) {
            chargeType = 0;
        } else {
            setChargeActivateOrPay();
        }
    }

    /**
     * A non-empty msgAccessory means an activation code is available, giving 3; otherwise 2.
     */
    private void setChargeActivateOrPay() {
        if (!TextUtils.isEmpty(msg.msgAccessory)) {
            chargeType = 3;
        } else {
            chargeType = 2;
        }
    }

    /**
     * Implemented by the list's owner; each click path above ends in at most one of these
     * callbacks, apart from onMsgRead, which can precede another.
     */
    public interface OnMsgClickListener {
        void onMsgSeriesClick(Message msg);
        void onMsgBookClick(Message msg, int type);
        void onMsgPayClick(Message msg);
        void onMsgLoginClick(Message msg);
        void onMsgServiceClick(Message msg);
        void onMsgRead(int position, Message msg);
        void onMsgUrlClick(Message msg);
    }
}
