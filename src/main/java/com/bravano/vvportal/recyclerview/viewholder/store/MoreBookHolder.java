/*
 * Binds one book to a list row: cover image, name, author, intro, and a current and original
 * price. The cover size comes from the width and height given to the constructor, and books of
 * type 2 or 3 are shown square. Tapping anywhere on the row passes the bound book to an
 * OnOpenBookDetailListener, which must be set before the first tap.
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
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.DimensionTool;

public class MoreBookHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private OnOpenBookDetailListener mOnOpenBookDetailListener;
    private NetworkImageView ivCover;
    private TextView tvName;
    private TextView tvAuthor;
    private TextView tvIntro;
    private TextView tvCurPrice;

    private TextView tvOriPrice;

    private Book book;
    private boolean isMedia;
    private final int width;
    private final int height;

    public MoreBookHolder(View itemView, int w, int h) {
        super(itemView);
        itemView.setOnClickListener(this);
        getViews(itemView);

        this.width = w;
        this.height = h;
    }

    private void getViews(View view) {
        ivCover = (NetworkImageView) view.findViewById(R.id.item_book_cover);
        tvName = (TextView) view.findViewById(R.id.more_book_book_name);
        tvIntro = (TextView) view.findViewById(R.id.more_book_book_intro);
        tvOriPrice = (TextView) view.findViewById(R.id.tv_more_book_original_price);
        tvCurPrice = (TextView) view.findViewById(R.id.tv_more_book_current_price);
        // The original price is drawn struck through, with antialiasing kept.
        tvOriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        tvAuthor = (TextView) view.findViewById(R.id.more_book_book_author);
    }

    public void bindModel(int position, Book book) {
        this.book = book;
        this.isMedia = book.type == 2 || book.type == 3;

        setCoverSize();

        final Resources res = MyApplication.instance.getResources();

        TextTool.setText(tvAuthor, book.author);

        TextTool.setText(tvName, book.name);

        TextTool.setText(tvIntro, book.intro);

        String coverUrl = ImageTool.getBookCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, DimensionTool.isPad() ? 2 : 1);

        ImageTool.setImageUrl(ivCover, coverUrl, true, book.type);

        setPrice(book, res);
    }

    private void setCoverSize() {
        ViewGroup.LayoutParams layoutParams = ivCover.getLayoutParams();
        // Books of type 2 or 3 get a height equal to the width; all others use the height from the
        // constructor.
        layoutParams.height = isMedia ? width : height;
        layoutParams.width = width;
        ivCover.setLayoutParams(layoutParams);
    }

    private void setPrice(Book book, Resources res) {
        // The discounted price from TextTool is used on every branch below.
        double price = TextTool.calculateDiscountPrice(book);

        // Charges 1 and 2 replace the current price with a free or member-free label and still
        // show the discounted price as the original. Any other charge shows the discounted price
        // as current and compares it with the book's own oriPrice.
        if (book.charge == 1) {
            TextTool.setText(tvCurPrice, res.getString(R.string.book_charge_free));
            TextTool.setOriPriceWithRmb(res, tvOriPrice, price);
        } else if (book.charge == 2) {
            TextTool.setText(tvCurPrice, res.getString(R.string.book_charge_member_free));
            TextTool.setOriPriceWithRmb(res, tvOriPrice, price);
        } else {
            TextTool.setCurPrice(res, tvCurPrice, price);
            TextTool.setOriPricePriceWithRmbAndCompare(res, tvOriPrice, book.oriPrice, price);
        }
    }

    public void setOnItemClickListener(OnOpenBookDetailListener onOpenBookDetailListener) {
        // A null argument leaves any earlier listener in place.
        if (onOpenBookDetailListener != null) {
            mOnOpenBookDetailListener = onOpenBookDetailListener;
        }
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick()) return;

        // Uses the book stored by the last bindModel.
        mOnOpenBookDetailListener.onOpenBookDetail(book);
    }
}
