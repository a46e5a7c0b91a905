/*
 * Shows one book of a series as a grid cell with a sized cover and a name, and sends a tap on the
 * cover to payment, login or the book viewer. The constructor stores the sizes, the series and the
 * listener, finds the views, then sizes the cover and attaches the click handler. bindModel stores
 * the book, aligns the card by its column, works out the free type and loads the cover and name.
 * onClick reads the book and freeType set there, so a holder must be bound before it is tapped.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

public class BookSetPackageContentRVHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private int spanCount;
    /**
     * Cast to int once, truncating, and then used as the bottom margin by each of the three
     * alignment setters.
     */
    private final int marginB;
    /**
     * Fixed for the life of the holder and used only for the payment callback, so a payment always
     * covers this series, not the tapped book.
     */
    private final Series series;
    private final float ivW;
    private final float ivH;

    private BookSetChannelClickListener channelClickListener;

    private NetworkImageView ivBook;
    private TextView tvName;
    private View card;
    private View rlItem;

    private Activity mActivity;
    private Book book;

    /**
     * Worked out from the book's charge and payed fields on each bind, and read back by onClick to
     * decide what a tap does.
     */
    private int freeType;

    public BookSetPackageContentRVHolder(View itemView, Activity mActivity,
                                         int spanCount, float marginH, float marginB,
                                         float ivH, float ivW, Series series,
                                         BookSetChannelClickListener channelClickListener) {
        super(itemView);
        this.mActivity = mActivity;
        this.spanCount = spanCount;
        this.marginB = (int) marginB;
        this.ivW = ivW;
        this.ivH = ivH;
        this.series = series;
        this.channelClickListener = channelClickListener;

        // getViews must run first, because setViews reads ivBook and would fail on null.
        getViews(itemView);
        setViews();
    }

    private void setViews() {
        ViewGroup.LayoutParams layoutParams = ivBook.getLayoutParams();
        // Float sizes are truncated toward zero, so 120.7f becomes 120 pixels.
        layoutParams.height = (int) ivH;
        layoutParams.width = (int) ivW;
        ivBook.setLayoutParams(layoutParams);

        ivBook.setOnClickListener(this);
    }

    private void getViews(View itemView) {
        rlItem = itemView;
        ivBook = itemView.findViewById(R.id.iv_package_content);
        card = itemView.findViewById(R.id.card_package_content);
        tvName = itemView.findViewById(R.id.tv_book_package_content);
    }

    public void bindModel(int position, Book book) {
        this.book = book;

        setMargin(position);

        freeType = UIWorker.getFreeType(book.charge, book.payed);
        // cover size: 2 on pad, 1 on phone
        String coverUrl = ImageTool.getBookCoverUrl(
                book.type
                , book.companyIdentifier
                , book.identifier
                , book.cover
                , DimensionTool.isPad() ? 2 : 1);
        // The cover is loaded by URL, with size variant 2 on a tablet and 1 on a phone.
        ImageTool.setImageUrl(ivBook, coverUrl, true, book.type);

        TextTool.setText(tvName, book.name);
    }

    private void setMargin(int position) {
        RecyclerView.LayoutParams rlLP = (RecyclerView.LayoutParams) rlItem.getLayoutParams();
        RelativeLayout.LayoutParams cardLP = (RelativeLayout.LayoutParams) card.getLayoutParams();

        // The column comes from the 1-based position. With spanCount 3, positions 0, 1 and 2 give
        // 1, 2 and 0, so left, middle and right. With spanCount 2 the cells alternate left and
        // right. A remainder above 2 matches no case, which leaves the previous rules in place,
        // and a spanCount of 0 throws ArithmeticException.
        int i = (position + 1) % spanCount;

        switch (i) {
            case 0:
                setRight(rlLP, cardLP);
                break;
            case 1:
                setLeft(rlLP, cardLP);
                break;
            case 2:
                setMiddle(rlLP, cardLP);
                break;
        }

        // Writing the params back makes the new bottom margin take effect on the item view.
        rlItem.setLayoutParams(rlLP);
    }

    private void setMiddle(RecyclerView.LayoutParams rlLP, RelativeLayout.LayoutParams cardLP) {
        rlLP.setMargins(0, 0, 0, marginB);
        cardLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Each setter removes the other two alignment rules, because a recycled holder still
        // carries the rules from its previous position.
        cardLP.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cardLP.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
    }

    private void setLeft(RecyclerView.LayoutParams rlLP, RelativeLayout.LayoutParams cardLP) {
        rlLP.setMargins(0, 0, 0, marginB);
        cardLP.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        cardLP.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cardLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    }

    private void setRight(RecyclerView.LayoutParams rlLP, RelativeLayout.LayoutParams cardLP) {
        rlLP.setMargins(0, 0, 0, marginB);
        cardLP.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        cardLP.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cardLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    }

    @Override
    public void onClick(View v) {
        // 0: needs payment, 1: needs login, otherwise open the book
        int openStatus = UIWorker.getOpenStatus(freeType, book.trialPage);
        if (openStatus == 0) {
            // The status comes from freeType and the book's trial pages, and a status of 0 passes
            // the series' details, not the book's, to the listener.
            channelClickListener.onClickToPay(series.id, 2, -1, series.name, series.companyIdentifier, series.identifier, series.companyId, series.thumb);
        } else if (openStatus == 1) {
            channelClickListener.onClickToLogin();
        } else {
            // Any status other than 0 or 1 opens the bound book directly in the viewer activity.
            BookViewerWorker.getInstance().
                    openBookLoadingAct(mActivity, book.id, false,
                            book.companyId, book.companyIdentifier, book.identifier, book.type);
        }
    }
}
