/*
 * Shows one book card in the store slider strip: the cover, the name, a current price and a
 * struck-through original price. The constructor reads three pixel sizes once. Each bind chooses a
 * square media size or the normal book width and height, loads the cover URL and fills in the
 * price labels according to the book's charge type. A tap sends the bound book to the listener
 * that setOnSliderItemClickListener stored.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.content.res.Resources;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.ItemTypeWorker;

public class BannerSliderItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final TextView bookName;
    private final TextView oriPrice;
    private final TextView curPrice;
    private final NetworkImageView bookCover;

    private OnBookItemClickListener mOnBookItemClickListener;
    private Book book;
    private int bookW;
    private int bookH;
    private int bookMediaSize;

    public BannerSliderItemHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);

        bookCover = itemView.findViewById(R.id.slider_book_cover);

        bookName = itemView.findViewById(R.id.tv_slider_book_name);
        oriPrice = itemView.findViewById(R.id.tv_slider_book_original_price);
        curPrice = itemView.findViewById(R.id.tv_slider_book_current_price);
        // setFlags replaces all of the paint's flags, so anti-aliasing is set again here together
        // with strike-through.
        oriPrice.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);

        Resources res = MyApplication.instance.getResources();
        // The dimension resources are resolved into pixels once per holder, not on every bind.
        bookW = res.getDimensionPixelSize(R.dimen.slider_book_width);
        bookH = res.getDimensionPixelSize(R.dimen.slider_book_height);
        bookMediaSize = res.getDimensionPixelSize(R.dimen.slider_book_height_media);
    }

    public void bindModel(Book book) {
        this.book = book;
        boolean isMedia = ItemTypeWorker.isMedia(book.type);
        // The size is set on every bind, because a recycled holder can switch between a media book
        // and an ordinary book.
        setCoverDimension(isMedia);

        Resources res = MyApplication.instance.getResources();

        // cover size: 2 on pad, 1 on phone
        String coverUrl = ImageTool.getBookCoverUrl(
                book.type
                , book.companyIdentifier
                , book.identifier
                , book.cover
                , DimensionTool.isPad() ? 2 : 1);
        ImageTool.setImageUrl(bookCover, coverUrl, true, book.type);

        TextTool.setText(bookName, book.name);

        setPrice(book, res);
    }

    private void setCoverDimension(boolean isMedia) {
        int w, h;

        if (isMedia) {
            // Media covers are square, bookMediaSize on each side, while other covers use the
            // separate width and height.
            w = bookMediaSize;
            h = bookMediaSize;
        } else {
            w = bookW;
            h = bookH;
        }

        ViewGroup.LayoutParams layoutParams = bookCover.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = h;
        bookCover.setLayoutParams(layoutParams);
    }

    private void setPrice(Book book, Resources res) {
        // 当前书为打折书时 设置为特定价格 否则为原价
        double price = TextTool.calculateDiscountPrice(book);

        // Charge 1 and charge 2 show a fixed label in place of a current price and keep the price
        // only as the original. Any other charge value, including 0, goes to the last branch.
        if (book.charge == 1) {
            //免费
            //不为现金和云币 显示原价
            TextTool.setText(curPrice, res.getString(R.string.book_charge_free));
            TextTool.setOriPriceWithRmb(res, oriPrice, price);
        } else if (book.charge == 2) {
            //会员免费
            TextTool.setText(curPrice, res.getString(R.string.book_charge_member_free));
            TextTool.setOriPriceWithRmb(res, oriPrice, price);
        } else {
            //价格不为0(现金或者云币)
            TextTool.setCurPrice(res, curPrice, price);
            // Here the current price is compared with book.oriPrice, so the original-price label
            // depends on both values.
            TextTool.setOriPricePriceWithRmbAndCompare(res, oriPrice, book.oriPrice, price);
        }
    }

    public void setOnSliderItemClickListener(OnBookItemClickListener mOnBookItemClickListener) {
        // A null listener is ignored, so any listener set earlier is kept.
        if (mOnBookItemClickListener != null) {
            this.mOnBookItemClickListener = mOnBookItemClickListener;
        }
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick()) {
            return;
        }
        // Without a listener a tap is ignored, but it still counts toward quickClick.
        if (mOnBookItemClickListener != null) {
            mOnBookItemClickListener.onSliderItemClick(book);
        }
    }
}
