/*
 * Shows a book package as one channel cover image with an action button. The constructor sizes the
 * cover once from the given dimensions and wires both clicks. bindModel takes the first series and
 * the first channel cover, loads the image and sets the button type. A cover click is handed to
 * PackageCoverClickListener, while the button either does the same (type 0) or starts payment for
 * the series (type 2).
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.UIWorker;

public class BookPackageCoverHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private NetworkImageView ivCover;
    private ImageView btnAction;

    private Series series;
    private final BookSetChannelClickListener channelClickListener;
    private PackageCoverClickListener packageCoverClickListener;

    private float ivRealHeight;
    private float ivRealWidth;

    /**
     * Starts at 2 and is replaced on each bind by UIWorker.setPackageBtnAction; clickActionBtn
     * reads it.
     */
    private int btnActionType = 2;

    public BookPackageCoverHolder(View itemView, BookSetChannelClickListener channelClickListener, float ivRealHeight, float ivRealWidth,
                                  PackageCoverClickListener packageCoverClickListener) {
        super(itemView);

        this.channelClickListener = channelClickListener;
        this.packageCoverClickListener = packageCoverClickListener;
        this.ivRealHeight = ivRealHeight;
        this.ivRealWidth = ivRealWidth;

        getViews(itemView);
        setViews();
    }

    private void getViews(View itemView) {
        ivCover = (NetworkImageView) itemView.findViewById(R.id.iv_book_package_cover);
        btnAction = (ImageView) itemView.findViewById(R.id.btn_book_package_action);
    }

    private void setViews() {
        btnAction.setOnClickListener(this);
        ivCover.setOnClickListener(this);

        ViewGroup.LayoutParams lp = ivCover.getLayoutParams();
        // The size is set once in the constructor because it does not vary between binds.
        lp.height = (int) ivRealHeight;
        lp.width = (int) ivRealWidth;
        ivCover.setLayoutParams(lp);
    }

    public void bindModel(Channel channel) {
        // With no series, or when the first series has no books, bindModel returns without
        // changing any view.
        if (channel.seriesList.isEmpty())
            return;

        series = channel.seriesList.get(0);
        // Read before the book check, so seriesChannelCovers must have an entry whenever
        // seriesList does.
        String channelCover = channel.seriesChannelCovers.get(0);

        if (series.mBooks.isEmpty())
            return;

        String coverUrl = ImageTool.getChannelCoverUrl(series.companyIdentifier, channel.identifier, series.identifier, channelCover);

        ImageTool.setImageUrl(ivCover, coverUrl, false, -1);

        btnActionType = UIWorker.setPackageBtnAction(series, btnAction);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_book_package_action:
                clickActionBtn();
                break;

            case R.id.iv_book_package_cover:
                clickCover();
                break;
        }
    }

    private void clickActionBtn() {
        // Type 0 behaves like a cover click, type 2 pays for the series, and any other type does
        // nothing.
        switch (btnActionType) {
            case 0:
                clickCover();
                break;
            case 2:
                channelClickListener.onClickToPay(series.id, 2, -1, series.name, series.companyIdentifier,
                        series.identifier, series.companyId, series.thumb);
                break;
        }
    }

    private void clickCover() {
        packageCoverClickListener.packageCoverClick();
    }

    /**
     * Implemented by the owner to react to a cover click, or to a button click of type 0.
     */
    public interface PackageCoverClickListener {
        void packageCoverClick();
    }
}
