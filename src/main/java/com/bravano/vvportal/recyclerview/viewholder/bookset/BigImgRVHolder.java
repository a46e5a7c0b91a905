/*
 * Shows one book as a cover-and-text cell in a RecyclerView, sized for one of four layouts picked
 * by isList and isBig, using one of two dimension sets picked by whether the book is media. The
 * constructor looks up the child views and wires click handling once. Each bindModel call then
 * resizes the cover, sets the item margins, places the action button, sets the text margins, loads
 * the cover image, and fills in the name, price and, outside list mode, author and intro.
 * bindModel also stores the book and the freeType that UIWorker.setBtnAction returns, and onClick
 * reads both, so clicks rely on a bind having run first.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.app.Activity;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.ChannelDimension;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.ItemTypeWorker;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

public class BigImgRVHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final Activity mActivity;
    private View itemView;
    /**
     * isList and isBig together pick one of four size groups in every sizing helper; isList also
     * decides whether the author and intro views are looked up at all.
     */
    private final boolean isList;
    private final boolean isBig;
    private boolean isSinglePackage;
    /**
     * In store mode the button is hidden with INVISIBLE, so it still takes up layout space, and
     * the whole item opens the book detail instead.
     */
    private final boolean isStore;
    private int spanCount;
    private int channelLineCount;

    /**
     * mDimension supplies sizes for non-media books and mMediaDimension for media books, as chosen
     * per bind by ItemTypeWorker.isMedia.
     */
    private final ChannelDimension mDimension;
    private final ChannelDimension mMediaDimension;

    private NetworkImageView ivCover;
    private TextView tvName;
    private TextView tvAuthor;
    private TextView tvIntro;
    private TextView tvCurPrice;
    private TextView tvOriPrice;
    private ImageView btnAction;

    private Book book;
    /**
     * Set on every bind; actionClick maps 0 to opening the book, 1 to login and 2 to payment, and
     * the cover click passes it to UIWorker.getOpenStatus.
     */
    private int freeType;
    private final BookSetChannelClickListener channelClickListener;

    public BigImgRVHolder(View itemView, Activity activity, boolean isBig, boolean isList, boolean isSinglePackage, boolean isStore, int channelLineCount, int spanCount,
                          ChannelDimension dimension, ChannelDimension mediaDimension, BookSetChannelClickListener channelClickListener) {
        super(itemView);

        this.mActivity = activity;
        this.itemView = itemView;
        this.isList = isList;
        this.isBig = isBig;
        this.isSinglePackage = isSinglePackage;
        this.isStore = isStore;
        this.spanCount = spanCount;
        this.channelLineCount = channelLineCount;
        this.mDimension = dimension;
        this.mMediaDimension = mediaDimension;

        this.channelClickListener = channelClickListener;

        getViews(itemView);
        setViews();
    }

    private void getViews(View itemView) {
        ivCover = (NetworkImageView) itemView.findViewById(R.id.iv_big_img);
        tvName = (TextView) itemView.findViewById(R.id.tv_big_img_name);
        tvCurPrice = (TextView) itemView.findViewById(R.id.tv_big_img_cur_price);
        tvOriPrice = (TextView) itemView.findViewById(R.id.tv_big_img_ori_price);
        btnAction = (ImageView) itemView.findViewById(R.id.btn_big_img_action);


        // In list layouts tvAuthor and tvIntro stay null, so every later use of them is guarded by
        // isList.
        if (!isList) {
            tvAuthor = (TextView) itemView.findViewById(R.id.tv_big_img_author);
            tvIntro = (TextView) itemView.findViewById(R.id.tv_big_img_intro);
        }
    }

    private void setViews() {
        // setFlags replaces the paint's whole flag set, so ANTI_ALIAS_FLAG is passed along with
        // the strike-through to keep smoothing on.
        tvOriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        // onClick dispatches by view id, so in store mode the item root must carry the id
        // root_big_img for its clicks to reach the book-detail branch.
        if (isStore) {
            btnAction.setVisibility(View.INVISIBLE);
            itemView.setOnClickListener(this);
        } else {
            btnAction.setVisibility(View.VISIBLE);
            ivCover.setOnClickListener(this);
            btnAction.setOnClickListener(this);
        }
    }

    public void bindModel(int position, Book book) {
        this.book = book;
        boolean isMedia = ItemTypeWorker.isMedia(book.type);

        // The layout steps repeat on every bind because a recycled holder may last have shown a
        // book of the other media kind, with different sizes and margins.
        setIVCoverSize(isMedia);
        setItemMargin(position, isMedia);
        setBtnAction(isMedia);
        setTVMargin(isMedia);

        String coverUrl = ImageTool.getBookCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, 3);

        ImageTool.setImageUrl(ivCover, coverUrl, true, book.type);

        TextTool.setText(tvName, book.name);

        UIWorker.setListPrice(book, MyApplication.instance.getResources(), tvCurPrice, tvOriPrice);

        // The returned freeType is kept so that later clicks follow the same open, login or pay
        // choice the button was drawn for.
        freeType = UIWorker.setBtnAction(isSinglePackage, book, btnAction, isStore);

        if (!isList) {
            TextTool.setText(tvAuthor, book.author);
            TextTool.setText(tvIntro, book.intro);
        }
    }

    private void setIVCoverSize(boolean isMedia) {
        ViewGroup.LayoutParams layoutParams = ivCover.getLayoutParams();

        float ivW, ivH;

        if (isList) {
            if (isBig) {
                ivW = isMedia ? mMediaDimension.bigListItemWidth : mDimension.bigListItemWidth;
                ivH = isMedia ? mMediaDimension.bigListItemHeight : mDimension.bigListItemHeight;
            } else {
                ivW = isMedia ? mMediaDimension.smallListItemWidth : mDimension.smallListItemWidth;
                ivH = isMedia ? mMediaDimension.smallListItemHeight : mDimension.smallListItemHeight;
            }
        } else {
            if (isBig) {
                ivW = isMedia ? mMediaDimension.bigImgWidth : mDimension.bigImgWidth;
                ivH = isMedia ? mMediaDimension.bigImgHeight : mDimension.bigImgHeight;
            } else {
                ivW = isMedia ? mMediaDimension.smallImgWidth : mDimension.smallImgWidth;
                ivH = isMedia ? mMediaDimension.smallImgHeight : mDimension.smallImgHeight;
            }
        }

        // The float dimensions are truncated, not rounded, so a width of 120.7 becomes 120 pixels.
        layoutParams.width = (int) ivW;
        layoutParams.height = (int) ivH;

        ivCover.setLayoutParams(layoutParams);
    }

    private void setItemMargin(int position, boolean isMedia) {
        float marginH, marginB;

        if (isList) {
            if (isBig) {
                marginH = isMedia ? mMediaDimension.bigListItemMarginH : mDimension.bigListItemMarginH;
                marginB = isMedia ? mMediaDimension.bigListItemMarginV : mDimension.bigListItemMarginV;
            } else {
                marginH = isMedia ? mMediaDimension.smallListItemMarginH : mDimension.smallListItemMarginH;
                marginB = isMedia ? mMediaDimension.smallListItemMarginV : mDimension.smallListItemMarginV;
            }
        } else {
            if (isBig) {
                // Big non-list cells get no horizontal margin; for the other layouts marginH is
                // halved below before being passed on.
                marginH = 0;
                marginB = isMedia ? mMediaDimension.bigImgMarginV : mDimension.bigImgMarginV;
            } else {
                marginH = isMedia ? mMediaDimension.smallImgMarginH : mDimension.smallImgMarginH;
                marginB = isMedia ? mMediaDimension.smallImgMarginV : mDimension.smallImgMarginV;
            }
        }

        // For example, a marginH of 25 becomes 12.5 here and then 12 after the int cast in the
        // next call.
        marginH = marginH / 2;

        UIWorker.setMargin(position, itemView, spanCount, channelLineCount, (int) marginH, (int) marginB);
    }

    private void setBtnAction(boolean isMedia) {
        // The cast requires the button's parent to be a RelativeLayout, since rules are added to
        // these params.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) btnAction.getLayoutParams();
        float marginT;

        if (isList) {
            if (isBig) {
                marginT = isMedia ? mMediaDimension.btnBigListMargin : mDimension.btnBigListMargin;
            } else {
                marginT = isMedia ? mMediaDimension.btnSmallListMargin : mDimension.btnSmallListMargin;
            }
        } else {
            if (isBig) {
                marginT = isMedia ? mMediaDimension.btnBigImgMargin : mDimension.btnBigImgMargin;
            } else {
                marginT = isMedia ? mMediaDimension.btnSmallImgMargin : mDimension.btnSmallImgMargin;
            }
        }

        // On a pad in big image mode the button sits to the right of the original price, with a
        // left margin read from resources; otherwise it is pinned to the parent's right edge. Each
        // branch removes the other's rule first because recycled params keep the rules set by the
        // previous bind.
        if (!isList && isBig && DimensionTool.isPad()) {
            lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.tv_big_img_ori_price);

            lp.setMargins((int) mActivity.getResources().getDimension(R.dimen.btn_big_img_margin_l), (int) marginT, 0, 0);
        } else {
            lp.removeRule(RelativeLayout.RIGHT_OF);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            lp.setMargins(0, (int) marginT, 0, 0);
        }

        btnAction.setLayoutParams(lp);
    }

    private void setTVMargin(boolean isMedia) {
        float nameMargin, authorMargin, introMargin, priceMarginT, priceMarginL;

        // Unlike the other values, priceMarginL is read from mMediaDimension whatever isMedia is,
        // and in list mode priceMarginT comes from mDimension.
        priceMarginL = mMediaDimension.priceMarginL;

        if (isList) {
            // List cells put no top margin on the name, and their author and intro margins are
            // never applied because of the early return below.
            nameMargin = authorMargin = introMargin = 0;

            priceMarginT = mDimension.listPriceMargin;
        } else if (isBig) {
            nameMargin = isMedia ? mMediaDimension.bigImgNameMargin : mDimension.bigImgNameMargin;
            authorMargin = isMedia ? mMediaDimension.bigImgAuthorMargin : mDimension.bigImgAuthorMargin;
            introMargin = isMedia ? mMediaDimension.bigImgIntroMargin : mDimension.bigImgIntroMargin;
            priceMarginT = isMedia ? mMediaDimension.bigImgPriceMargin : mDimension.bigImgPriceMargin;
        } else {
            nameMargin = isMedia ? mMediaDimension.smallImgNameMargin : mDimension.smallImgNameMargin;
            authorMargin = isMedia ? mMediaDimension.smallImgAuthorMargin : mDimension.smallImgAuthorMargin;
            introMargin = isMedia ? mMediaDimension.smallImgIntroMargin : mDimension.smallImgIntroMargin;
            priceMarginT = isMedia ? mMediaDimension.smallImgPriceMargin : mDimension.smallImgPriceMargin;
        }

        RelativeLayout.LayoutParams nameLP = (RelativeLayout.LayoutParams) tvName.getLayoutParams();
        RelativeLayout.LayoutParams oriPriceLP = (RelativeLayout.LayoutParams) tvOriPrice.getLayoutParams();
        RelativeLayout.LayoutParams curPriceLP = (RelativeLayout.LayoutParams) tvCurPrice.getLayoutParams();

        nameLP.setMargins(0, (int) nameMargin, 0, 0);
        oriPriceLP.setMargins((int) priceMarginL, (int) priceMarginT, 0, 0);
        curPriceLP.setMargins(0, (int) priceMarginT, 0, 0);

        tvName.setLayoutParams(nameLP);
        tvOriPrice.setLayoutParams(oriPriceLP);
        tvCurPrice.setLayoutParams(curPriceLP);

        // Stops before touching tvAuthor and tvIntro, which are null in list mode.
        if (isList) return;

        RelativeLayout.LayoutParams authorLP = (RelativeLayout.LayoutParams) tvAuthor.getLayoutParams();
        RelativeLayout.LayoutParams introLP = (RelativeLayout.LayoutParams) tvIntro.getLayoutParams();

        authorLP.setMargins(0, (int) authorMargin, 0, 0);
        introLP.setMargins(0, (int) introMargin, 0, 0);

        tvAuthor.setLayoutParams(authorLP);
        tvIntro.setLayoutParams(introLP);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.root_big_img:
                channelClickListener.onClickBookDetail(book);
                break;
            case R.id.iv_big_img: {
                // A status of 0 sends the user to pay, 1 to login, and any other value opens the
                // book.
                int openStatus = UIWorker.getOpenStatus(freeType, book.trialPage);
                if (openStatus == 0) {
                    buyClick();
                } else if (openStatus == 1) {
                    channelClickListener.onClickToLogin();
                } else {
                    openBook();
                }
                break;
            }
            case R.id.btn_big_img_action:
                actionClick();
                break;
        }
    }

    private void openBook() {
        BookViewerWorker.getInstance().openBookLoadingAct(mActivity,
                book.id, false, book.companyId, book.companyIdentifier, book.identifier, book.type);
    }

    /**
     * Any freeType other than 0, 1 or 2 makes the button do nothing.
     */
    private void actionClick() {
        switch (freeType) {
            case 0:
                //open book
                openBook();
                break;
            case 1:
                //login
                channelClickListener.onClickToLogin();
                break;
            case 2:
                //buy
                buyClick();
                break;
        }
    }

    private void buyClick() {
        // A single book is paid for with 1 as the second argument, where the package holders pass
        // 2 along with series data.
        channelClickListener.onClickToPay(book.id, 1, book.type, book.name, book.companyIdentifier,
                book.identifier, book.companyId, book.cover);
    }
}
