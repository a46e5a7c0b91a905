/*
 * Renders one purchase record in a list row: cover image, title, author, validity period and a
 * download button whose look follows the download status. bindModel must run before any click,
 * because it stores the purchase and position, sets isExpire by comparing the expiration time in
 * seconds with the clock, and sets btnType. onClick then routes cover and button taps to the
 * PurchaseClickListener set through setOnPurchaseAddCollClickListener. Rapid repeat taps are
 * filtered by UITool.quickClick before any routing happens.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.UIWorker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PurchaseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Button states kept in btnType; only DOWNLOAD lets a button tap reach the listener.
     */
    public static final int DOWNLOADED = 1;
    public static final int DOWNLOADING = 2;
    public static final int DOWNLOAD = 3;

    private TextView tvName;
    private TextView tvAuthor;
    private TextView tvPeriod;
    private NetworkImageView cover;
    private TextView btnDownload;

    private PurchaseClickListener purchaseClickListener;

    /**
     * Cover width and height in pixels, supplied by whoever creates the holder; setIVSize uses w
     * for both sides of media items.
     */
    private final int w;
    private final int h;

    private Purchase purchase;

    /**
     * Set in bindModel and true from the exact second the expiration time is reached.
     */
    private boolean isExpire;

    private int btnType;

    /**
     * Position captured at bind time and passed back in every listener callback.
     */
    public int position;

    public PurchaseHolder(View itemView, int w, int h) {
        super(itemView);

        getViews(itemView);
        this.w = w;
        this.h = h;
        setListeners();
    }

    private void setListeners() {
        btnDownload.setOnClickListener(this);
        cover.setOnClickListener(this);
        setBtnClickable(true);
    }

    private void getViews(View v) {
        cover = (NetworkImageView) v.findViewById(R.id.purchase_cover);
        tvName = (TextView) v.findViewById(R.id.tv_purchase_book_name);
        tvAuthor = (TextView) v.findViewById(R.id.tv_purchase_book_author);
        tvPeriod = (TextView) v.findViewById(R.id.tv_purchase_valid_period);
        btnDownload = (TextView) v.findViewById(R.id.btn_purchase_download);
    }

    /**
     * Media covers become a w by w square and every other item is w wide and h tall; the existing
     * layout params object is edited in place.
     */
    private void setIVSize() {
        boolean isMedia = UIWorker.isMedia(purchase.type, purchase.goodsType);
        ViewGroup.LayoutParams lp = cover.getLayoutParams();
        if (isMedia) {
            lp.height = w;
        } else {
            lp.height = h;
        }
        lp.width = w;
    }

    public void bindModel(Purchase purchase, int position) {
        this.purchase = purchase;
        this.position = position;
        // expirationTime is in seconds, so the clock is divided by 1000; for example an
        // expirationTime of 5000 counts as expired once currentTimeMillis reaches 5,000,000.
        long curT = System.currentTimeMillis() / 1000;
        isExpire = curT >= purchase.expirationTime;
        setIVSize();

        String coverUrl;

        // Type 1 items use the book cover URL, requesting size variant 2 on a pad and 1 otherwise;
        // any other type uses the series cover URL.
        if (purchase.type == 1) {
            coverUrl = ImageTool.getBookCoverUrl(purchase.goodsType, purchase.companyIdentifier, purchase.identifier, purchase.cover, DimensionTool.isPad() ? 2 : 1);
        } else {
            coverUrl = ImageTool.getSeriesCoverUrl(purchase.companyIdentifier, purchase.identifier, purchase.cover);
        }

        // White default and error images mean the cover area shows white while the new image loads
        // or if it fails, instead of an arbitrary picture.
        cover.setDefaultImageResId(R.color.white);
        cover.setErrorImageResId(R.color.white);
        ImageTool.setImageUrl(cover, coverUrl, true, purchase.goodsType);

        TextTool.setText(tvName, purchase.name);

        Resources res = MyApplication.instance.getResources();
        if (isExpire) {
            //已过期
            TextTool.setText(tvPeriod, res.getString(R.string.buy_record_invalid_text));
        }
        else if(purchase.expirationTime == 9999999999L){
            //期限为"无限"
            TextTool.setText(tvPeriod, null);
        } else {
            // The stored seconds are turned into milliseconds for Date, formatted with the app's
            // date pattern, and inserted into the valid-until string.
            SimpleDateFormat format = new SimpleDateFormat(MyApplication.instance.getString(R.string.date_format_str), Locale.CHINA);
            String s = format.format(new Date(purchase.expirationTime * 1000L));
            TextTool.setText(tvPeriod, res.getString(R.string.buy_record_valid_text, s));
        }

        // The author label is cleared explicitly so a recycled row does not keep the previous
        // purchase's author.
        if (!TextUtils.isEmpty(purchase.author)) {
            TextTool.setText(tvAuthor, res.getString(R.string.book_detail_book_author) + purchase.author);
        } else {
            TextTool.setText(tvAuthor, null);
        }

        setBtnDownload(purchase, res);
    }

    private void setBtnDownload(Purchase purchase, Resources res) {

        // INVISIBLE rather than GONE keeps the button's space, so expired rows keep the same
        // layout as valid ones.
        if (isExpire) {
            btnDownload.setVisibility(View.INVISIBLE);
        } else {
            btnDownload.setVisibility(View.VISIBLE);
        }

        // dStatus 3 maps to DOWNLOADED, 1 or 4 to DOWNLOADING, and any other value to DOWNLOAD;
        // each branch sets clickability, text color, background and label together so a recycled
        // row is fully reset.
        if (purchase.dStatus == 3) {
            //已下载

            btnType = DOWNLOADED;

            btnDownload.setClickable(false);

            btnDownload.setTextColor(res.getColor(R.color.book_detail_book_mark_border));
            btnDownload.setBackground(res.getDrawable(R.drawable.bg_corner_purchase_downloaded));
            btnDownload.setText(res.getString(R.string.downloaded));
        } else if (purchase.dStatus == 1 || purchase.dStatus == 4) {
            //下载中
            btnType = DOWNLOADING;

            // The button stays clickable while downloading, but onClick ignores it because btnType
            // is not DOWNLOAD.
            btnDownload.setClickable(true);

            btnDownload.setTextColor(res.getColor(R.color.white));
            btnDownload.setBackground(res.getDrawable(R.drawable.bg_corner_purchase_downloading));
            btnDownload.setText(res.getString(R.string.downloading));

        } else {
            btnType = DOWNLOAD;

            btnDownload.setClickable(true);

            btnDownload.setTextColor(res.getColor(R.color.white));
            btnDownload.setBackground(res.getDrawable(R.drawable.bg_corner_purchase_download));
            btnDownload.setText(res.getString(R.string.download));
        }
    }

    public void setOnPurchaseAddCollClickListener(PurchaseClickListener purchaseClickListener) {
        this.purchaseClickListener = purchaseClickListener;
    }

    /**
     * Called once from the constructor with true; after that only setBtnDownload changes the
     * button's clickability.
     */
    private void setBtnClickable(boolean b) {
        btnDownload.setClickable(b);
        cover.setClickable(b);
    }

    @Override
    public void onClick(View v) {
        // Taps rejected by quickClick are dropped entirely, so neither the cover nor the button
        // reaches the listener.
        if (!UITool.quickClick()) {
            switch (v.getId()) {
                case R.id.purchase_cover:
                    // An expired purchase reports onExpire instead of onCoverClick, leaving the
                    // listener to handle lapsed access.
                    if (isExpire) {
                        purchaseClickListener.onExpire(v, purchase, position);
                    } else {
                        purchaseClickListener.onCoverClick(v, purchase, position);
                    }
                    break;
                case R.id.btn_purchase_download:
                    if (btnType == DOWNLOAD) {
                        purchaseClickListener.onDownloadClick(v, purchase, position);
                    }
                    break;
            }
        }
    }

    public interface PurchaseClickListener {
        void onExpire(View v, Purchase purchase, int position);

        void onDownloadClick(View v, Purchase purchase, int position);

        void onCoverClick(View v, Purchase purchase, int position);
    }
}
