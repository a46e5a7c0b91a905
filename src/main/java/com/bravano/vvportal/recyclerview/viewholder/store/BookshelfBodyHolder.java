/*
 * Binds one bookshelf grid cell to a ShelfItem that holds either a single Book (item type 1) or a
 * Series (any other type), showing its cover, name, a price/progress/count line, a download
 * progress bar and an action strip along the bottom. bindModel drives each binding: it decides
 * whether the cover is square, loads the image, derives goodsFreeType from charge, payment, member
 * type and download status, and then both the bottom strip with its badge and the progress bar are
 * chosen from goodsFreeType. A long press reveals the delete button and the strip, records this in
 * item.longClick and in the supplied long-click listener, and posts a timed hide on the supplied
 * Handler. Taps are routed by view id to an OnBSItemClickListener, which has to be set before the
 * first click because onClick calls it without a null check.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.BookDownloadProgressBar;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.interfaces.OnBSLongClickListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.UIWorker;

public class BookshelfBodyHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Supplied by the owner; asked whether a long-click state is already showing and told whenever
     * this cell shows or hides one.
     */
    private final OnBSLongClickListener OnBSLongClickListener;

    /**
     * Cover size for ordinary books; media books reuse originalWidth as the height, so their cover
     * is square.
     */
    private final int originalWidth, originalHeight;

    private final int shadowB;

    /**
     * groupW and groupH size rlCover once in setRLSize, independent of the bound item.
     */
    private final int shadowH, groupW, groupH;

    /**
     * goodsFreeType is derived on every bind: 1 = charge 2, unpaid and member type 2; 2 = unpaid
     * and must be bought; 3 = downloaded (dStatus 3); 4 = available but not downloaded.
     */
    public int goodsFreeType, position;

    /**
     * Supplied by the owner; cancelLongClickHideRunnable clears every callback and message on this
     * handler, not only this cell's runnable.
     */
    private final Handler longClickHandler;
    private final LongClickHideRunnable longClickHideRunnable;
    private boolean doCancelRunnable;

    public BookDownloadProgressBar pb;

    private View viewPosition, rlCover, btnDelete, bgBottom;
    private TextView tvName, tvPrice, addCount;
    private ImageView flag;

    /**
     * Passed to onBSBottomClick: 1 download, 2 login, 3 buy, 4 downloading.
     */
    private int bottomType;
    /**
     * True when the cell has no bottom action; long-click code then leaves bgBottom hidden.
     */
    private boolean setBottomGoneFlag;

    private ImageView ivBottom;
    private TextView tvBottom;

    private NetworkImageView cover;

    private ShelfItem item;
    private int location;

    /**
     * isMedia is true only for single books of type 2 or 3 and sizes the cover; itemIsMedia also
     * looks at a series' first book and only picks the buy badge image.
     */
    private boolean isMedia, itemIsMedia;

    private OnBSItemClickListener mOnBSItemClickListener;

    public BookshelfBodyHolder(View itemView, OnBSLongClickListener OnBSLongClickListener, Handler longClickHandler,
                               int originalWidth, int originalHeight, int shadowB, int shadowH, int groupW, int groupH) {
        super(itemView);

        // Must run before the listeners below are attached, since btnDelete and bgBottom are null
        // until found.
        getViews(itemView);

        // All three views share onClick, which tells them apart by view id.
        itemView.setOnLongClickListener(this);
        itemView.setOnClickListener(this);

        btnDelete.setOnClickListener(this);
        bgBottom.setOnClickListener(this);

        this.OnBSLongClickListener = OnBSLongClickListener;

        this.longClickHandler = longClickHandler;
        this.longClickHideRunnable = new LongClickHideRunnable();

        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;

        this.shadowB = shadowB;
        this.shadowH = shadowH;

        this.groupW = groupW;
        this.groupH = groupH;

        setRLSize();
    }

    private void setRLSize() {
        ViewGroup.LayoutParams rlLP = rlCover.getLayoutParams();
        rlLP.width = groupW;
        rlLP.height = groupH;
        rlCover.setLayoutParams(rlLP);

        ViewGroup.LayoutParams positionLP = viewPosition.getLayoutParams();
        positionLP.width = originalWidth;
        positionLP.height = originalHeight;
        viewPosition.setLayoutParams(positionLP);

    }

    /**
     * With originalWidth 200 and originalHeight 280, a media book gets a 200x200 cover and
     * anything else 200x280.
     */
    private void setSize() {
        ViewGroup.LayoutParams layoutParams = cover.getLayoutParams();

        layoutParams.width = originalWidth;

        if (isMedia) {
            layoutParams.height = originalWidth;
        }
        else {
            layoutParams.height = originalHeight;
        }

        cover.setLayoutParams(layoutParams);
    }

    private void getViews(View view) {
        rlCover = view.findViewById(R.id.rl_bs_cover);

        viewPosition = view.findViewById(R.id.bs_text_position);

        cover = (NetworkImageView) view.findViewById(R.id.bs_book_cover);
        ivBottom = (ImageView) view.findViewById(R.id.iv_bs_bottom_btn);
        tvBottom = (TextView) view.findViewById(R.id.tv_bs_bottom_btn);
        bgBottom = view.findViewById(R.id.bs_bottom_bg);
        flag = (ImageView) view.findViewById(R.id.bs_book_flag);
        pb = (BookDownloadProgressBar) view.findViewById(R.id.bs_pb);
        btnDelete = view.findViewById(R.id.btn_bs_delete);
        tvName = (TextView) view.findViewById(R.id.tv_bs_book_name);
        tvPrice = (TextView) view.findViewById(R.id.tv_bs_book_price);
        addCount = (TextView) view.findViewById(R.id.tv_add_count);
    }

    /**
     * Holders are recycled, so every view is reset here from the item. The order matters:
     * setIsMedia must precede setSize and the page-number text, and setGoodsActionType must
     * precede the bottom and progress steps because both read goodsFreeType.
     */
    public void bindModel(ShelfItem item, int position, int location) {
        this.location = location;
        this.item = item;
        this.position = position;

        setIsMedia();

        setSize();

        setCover();

        TextTool.setText(tvName, item.goods.name);

        Resources res = MyApplication.instance.getResources();

        // 计算 goodsFreeType  点击打开按钮后下载时 使用
        setGoodsActionType(res);
        // 根据 goodsFreeType 设置底部按钮和角标
        setBottomAfterCheckCharge(res);

        // 根据下载状态设置进度条
        setProgress(res);

        // 未打开看书时 有内容更新标志
        setAddCount();

        // item.longClick survives recycling, so a cell scrolled back into view restores its
        // long-click look; delete is offered only at location 2.
        if (item.longClick) {
            btnDelete.setVisibility(location == 2 ? View.VISIBLE : View.INVISIBLE);
            bgBottom.setVisibility(setBottomGoneFlag ? View.INVISIBLE : View.VISIBLE);
            addCount.setVisibility(View.INVISIBLE);
        }
        else {
            hideLongClick();
        }

    }

    /**
     * For a series, the first book in mBooks is read, so the series must hold at least one book.
     */
    private void setIsMedia() {
        Book book;
        if (item.type == 1) {
            book = (Book) item.goods;
            isMedia = book.type == 3 || book.type == 2;
        }
        else {
            Series series = (Series) item.goods;
            book = series.mBooks.get(0);
            isMedia = false;
        }

        itemIsMedia = book.type == 3 || book.type == 2;
    }

    /**
     * Only series show the new-content counter, and only when it is non-zero.
     */
    private void setAddCount() {
        if (item.type == 2) {
            int addBookCount = ((Series) item.goods).addBookCount;
            if (addBookCount != 0) {
                addCount.setVisibility(View.VISIBLE);
                TextTool.setText(addCount, String.valueOf(addBookCount));
            }
            else {
                addCount.setVisibility(View.INVISIBLE);
            }
        }
        else {
            addCount.setVisibility(View.INVISIBLE);
        }
    }

    private void setCover() {
        // White is shown while the image loads and if it fails.
        cover.setDefaultImageResId(R.color.white);
        cover.setErrorImageResId(R.color.white);

        if (item.type == 1) {
            Book book = (Book) item.goods;

            // Pads request a cover size of 2, other devices 1.
            String coverUrl = ImageTool.getBookCoverUrl(book.type, item.goods.companyIdentifier, item.goods.identifier, item.goods.cover, DimensionTool.isPad() ? 2 : 1);

            ImageTool.setImageUrl(cover, coverUrl, true, book.type);
        }
        else {
            String coverUrl = ImageTool.getSeriesCoverUrl(item.goods.companyIdentifier, item.goods.identifier, ((Series) item.goods).thumb);
            // Series covers pass -1 where a book passes its type.
            ImageTool.setImageUrl(cover, coverUrl, true, -1);
        }
    }

    /**
     * Items the user does not own yet (goodsFreeType 1 or 2) always get the empty default bar.
     */
    private void setProgress(Resources res) {
        if (goodsFreeType != 2 && goodsFreeType != 1) {
            // Resetting first means a dStatus outside 0 to 4 still leaves a default bar rather
            // than the previous item's state.
            setProgressDef(res);

            int dStatus = item.goods.dStatus;
            int dProgress = item.goods.dProgress;

            if (dStatus == 0) {
                setProgressDef(res);
            }
            else if (dStatus == 3) {
                pb.setVisibility(View.INVISIBLE);
            }
            else if (dStatus == 1) {
                pb.setVisibility(View.VISIBLE);
                pb.setProgressColor(res.getColor(R.color.bs_progress_downloading));
                pb.setProgress(dProgress);
            }
            else if (dStatus == 2) {
                pb.setVisibility(View.VISIBLE);
                pb.setProgressColor(res.getColor(R.color.bs_progress_default));
                pb.setProgress(dProgress);
            }
            else if (dStatus == 4) {
                pb.setVisibility(View.VISIBLE);
                pb.setProgressColor(res.getColor(R.color.bs_progress_waiting));
                pb.setProgress(dProgress);
            }
        }
        else {
            setProgressDef(res);
        }
    }

    private void setProgressDef(Resources res) {
        pb.setVisibility(View.VISIBLE);
        pb.setProgressColor(res.getColor(R.color.bs_progress_default));
        pb.setProgress(0.0F);
    }

    private void setGoodsActionType(Resources res) {
        if (item.type == 1) {
            setBookActionType(res);
        }
        else {
            setSeriesActionType(res);
        }
    }

    /**
     * Besides goodsFreeType, this also fills tvPrice: the price for books still to buy, otherwise
     * the read percentage.
     */
    private void setBookActionType(Resources res) {
        int charge = ((Book) item.goods).charge;

        if (charge == 3) {
            if (item.goods.payed == 2) {
                setGoodsActionTypeOnDownload();
                setBookPageNo(res);
            }
            else {
                goodsFreeType = 2;
                setBookPrice(res);
            }
        }
        else if (charge == 2) {
            if (item.goods.payed == 2) {
                setGoodsActionTypeOnDownload();
            }
            else {
                // An unpaid charge 2 book needs login only for a member of type 2; everyone else
                // is treated as able to download.
                if (MyApplication.instance.member != null && MyApplication.instance.member.type == 2) {
                    goodsFreeType = 1;
                }
                else {
                    setGoodsActionTypeOnDownload();
                }
            }

            setBookPageNo(res);
        }
        else if (charge == 1) {
            setGoodsActionTypeOnDownload();
            setBookPageNo(res);
        }
    }

    /**
     * Any dStatus other than 3, including downloading or waiting, counts as not yet downloaded.
     */
    private void setGoodsActionTypeOnDownload() {
        if (item.goods.dStatus != 3) {
            goodsFreeType = 4;
        }
        else {
            goodsFreeType = 3;
        }
    }

    private void setSeriesActionType(Resources res) {
        // A series is buyable only when unpaid and sellStatus is 2; otherwise it shows its book
        // count.
        if (item.goods.payed == 2 || ((Series) item.goods).sellStatus != 2) {
            setGoodsActionTypeOnDownload();

            setSeriesCount(res);
        }
        else {
            goodsFreeType = 2;

            setSeriesPrice(res);
        }

    }

    private void setBottomAfterCheckCharge(Resources res) {
        // Resets the flag and hides the badge first; cases 3 and unknown values keep that state,
        // and the downloading case leaves the badge hidden.
        setBottomGone();

        switch (goodsFreeType) {
            case 2:
                setBottomBuy(res);
                break;
            case 1:
                setBottomLogin(res);
                break;
            case 4:
                // Downloading (1) and waiting (4) both show the downloading strip.
                if (item.goods.dStatus == 1 || item.goods.dStatus == 4) {
                    setBottomDownloading(res);
                }
                else {
                    setBottomDownload(res);
                }
                break;
            case 3:
                setBottomGone();
                break;
        }
    }

    private void setSeriesPrice(Resources res) {
        TextTool.setCurPrice(res, tvPrice, item.goods.curPrice);
    }

    private void setSeriesCount(Resources res) {
        TextTool.setText(tvPrice, String.format(res.getString(R.string.series_count), ((Series) item.goods).mBooks.size()));
    }

    private void setBookPrice(Resources res) {
        double price = TextTool.calculateDiscountPrice((Book) item.goods);

        TextTool.setCurPrice(res, tvPrice, price);
    }

    /**
     * Media books show no progress text; a book never opened (lastPageNo 0) shows the not-read
     * text.
     */
    private void setBookPageNo(Resources res) {
        Book book = (Book) item.goods;

        if (isMedia) {
            TextTool.setText(tvPrice, null);
        }
        else {
            int lastPageNo = book.lastPageNo;

            if (lastPageNo == 0) {
                TextTool.setText(tvPrice, res.getString(R.string.not_read));
            }
            else {

                int percent = 0;

                // For a non-zero type with page 4, lastPageNo 2 and lastSectionPercent 50:
                // (1/4*100) + 50/4 = 37.5, shown as 37; with page 1 or less it is just
                // lastSectionPercent.
                if (book.type != 0) {
                    if (book.page <= 1) {
                        percent = (int) book.lastSectionPercent;
                    }
                    else if (book.page > 1) {
                        percent = (int) ((lastPageNo - 1.0F) / book.page * 100.0F + book.lastSectionPercent / book.page);
                    }
                }
                else {
                    // Type 0 uses whole pages: lastPageNo 3 of page 10 gives 30.
                    percent = (int) (lastPageNo * 1.0 / book.page * 100.0);
                }

                // A started book that truncates to 0 shows 1 so it does not look unread.
                percent = percent == 0 ? 1 : percent;

                TextTool.setText(tvPrice, String.format(res.getString(R.string.has_read), percent));
            }
        }
    }

    /**
     * Only the flag and badge change here; bgBottom visibility is handled by the long-click code.
     */
    private void setBottomGone() {
        setBottomGoneFlag = true;
        flag.setVisibility(View.INVISIBLE);
    }

    private void setBottomBuy(Resources res) {
        setBottomGoneFlag = false;

        bottomType = 3;
        bgBottom.setBackgroundColor(res.getColor(R.color.bs_btn_bg_buy));
        TextTool.setText(tvBottom, res.getString(R.string.bs_btn_buy));
        ivBottom.setImageResource(R.mipmap.ic_bookshelf_buy);
        flag.setVisibility(View.VISIBLE);

        if (itemIsMedia) {
            flag.setImageResource(R.mipmap.ic_bs_flag_buy_meida);
        }
        else {
            flag.setImageResource(R.mipmap.ic_bs_flag_buy);
        }
    }

    private void setBottomLogin(Resources res) {
        setBottomGoneFlag = false;

        bottomType = 2;
        bgBottom.setBackgroundColor(res.getColor(R.color.bs_btn_bg_free));
        TextTool.setText(tvBottom, res.getString(R.string.bs_btn_login));
        ivBottom.setImageResource(R.mipmap.ic_bookshelf_member_free);
        flag.setVisibility(View.VISIBLE);
        flag.setImageResource(R.mipmap.ic_bs_flag_login);
    }

    /**
     * Leaves the badge as setBottomGone left it, hidden.
     */
    private void setBottomDownloading(Resources res) {
        setBottomGoneFlag = false;

        bottomType = 4;
        bgBottom.setBackgroundColor(res.getColor(R.color.bs_btn_bg_download));
        TextTool.setText(tvBottom, res.getString(R.string.bs_btn_downloading));
        ivBottom.setImageResource(R.mipmap.ic_bookshelf_downloading);
    }

    private void setBottomDownload(Resources res) {
        setBottomGoneFlag = false;

        bottomType = 1;
        bgBottom.setBackgroundColor(res.getColor(R.color.bs_btn_bg_download));
        TextTool.setText(tvBottom, res.getString(R.string.bs_btn_download));
        ivBottom.setImageResource(R.mipmap.ic_bookshelf_download);
        flag.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Taps arriving too quickly after a previous one are dropped.
        if (UITool.quickClick()) return;

        int id = v.getId();
        if (id == R.id.btn_bs_delete) {
            // The long-click overlay is dismissed before the delete or bottom action is reported.
            hideLongClick();

            mOnBSItemClickListener.onBSDeleteClick(v, position, item);
        }
        else if (id == R.id.bs_bottom_bg) {
            hideLongClick();

            mOnBSItemClickListener.onBSBottomClick(v, position, item, bottomType);
        }
        else {
            // While the listener reports a long-click state, a tap on the cell body does nothing.
            if (!OnBSLongClickListener.getIsShowAndHideWhileIsShow()) {
                if (item.type == 1) {
                    Book book = (Book) item.goods;

                    // Open status 0 is reported as a buy action (3), 1 as a login action (2),
                    // anything else opens the book; series always open.
                    int openStatus = UIWorker.getOpenStatus(goodsFreeType, book.trialPage);

                    if (openStatus == 0) {
                        mOnBSItemClickListener.onBSBottomClick(v, position, item, 3);
                    }
                    else if (openStatus == 1) {
                        mOnBSItemClickListener.onBSBottomClick(v, position, item, 2);
                    }
                    else {
                        mOnBSItemClickListener.onBSBookClick(v, position, item);
                    }
                }
                else {
                    mOnBSItemClickListener.onBSBookClick(v, position, item);
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // 位置 1 且底部按钮隐藏时不响应长按
        if ((location != 1 || !setBottomGoneFlag) && !OnBSLongClickListener.getIsShowAndHideWhileIsShow()) {
            showLongClick(position);
        }
        return true;
    }

    private void showLongClick(int position) {
        item.longClick = true;

        // Cancelling first stops an earlier timer from hiding this new overlay early.
        cancelLongClickHideRunnable();

        OnBSLongClickListener.setLongClickFlag(true, position);

        if (location == 2) {
            btnDelete.setVisibility(View.VISIBLE);
        }

        if (!setBottomGoneFlag) {
            bgBottom.setVisibility(View.VISIBLE);
        }

        addCount.setVisibility(View.INVISIBLE);

        // The overlay hides itself after the resource-defined dismiss time unless hidden sooner.
        longClickHandler.postDelayed(longClickHideRunnable, MyApplication.instance.getResources().getInteger(R.integer.bs_long_click_dismiss_time));

        doCancelRunnable = true;
    }

    /**
     * Clears the state on the item and the listener, hides both buttons and restores the counter
     * that showLongClick hid.
     */
    public void hideLongClick() {
        this.item.longClick = false;
        cancelLongClickHideRunnable();

        OnBSLongClickListener.setLongClickFlag(false, -1);

        bgBottom.setVisibility(View.INVISIBLE);
        btnDelete.setVisibility(View.INVISIBLE);

        setAddCount();
    }

    public void cancelLongClickHideRunnable() {
        doCancelRunnable = false;
        longClickHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs on the handler after the dismiss delay and hides only if the listener still reports a
     * long-click state.
     */
    class LongClickHideRunnable implements Runnable {
        @Override
        public void run() {
            boolean longClickFlag = OnBSLongClickListener.getLongClickIsShow();

            if (longClickFlag) {
                hideLongClick();
            }
        }
    }

    /**
     * bottomType carries the values described at the bottomType field.
     */
    public interface OnBSItemClickListener {
        void onBSBottomClick(View v, int position, ShelfItem item, int bottomType);

        void onBSDeleteClick(View v, int position, ShelfItem item);

        void onBSBookClick(View v, int position, ShelfItem item);
    }

    public void setOnBSItemClickListener(OnBSItemClickListener l) {
        this.mOnBSItemClickListener = l;
    }

}
