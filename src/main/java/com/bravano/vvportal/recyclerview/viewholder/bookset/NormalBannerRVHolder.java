/*
 * Shows one series as a banner image in a grid of a book set channel, and hands the series to the
 * listener when the banner is tapped. The constructor fixes the margins and the cover size, finds
 * the image and sizes it. bindModel sets this cell's margins from its position, line count and
 * span count through UIWorker. It then builds the cover URL from the app's company identifier, the
 * channel identifier passed in at construction and the series identifier. The series is null until
 * the first bind, so onClick depends on bindModel having run.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.UIWorker;

public class NormalBannerRVHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private int spanCount;
    private int channelLineCount;
    private final String identifier;
    private final int marginB;
    private final int marginH;
    private final float ivW;
    private final float ivH;

    private final BookSetChannelClickListener channelClickListener;

    private NetworkImageView ivCover;
    /**
     * This private field hides the inherited itemView and holds the same view, and it is the view
     * whose margins are set on each bind.
     */
    private View itemView;

    private Series series;

    public NormalBannerRVHolder(View itemView,
                                String identifier,
                                int channelLineCount,
                                int spanCount,
                                float marginH, float marginB,
                                float itemH, float bookW,
                                BookSetChannelClickListener channelClickListener) {
        super(itemView);
        this.itemView = itemView;
        // Only half the horizontal margin is kept, and it is truncated, so 25f becomes 12.
        this.marginH = (int) (marginH / 2f);
        this.spanCount = spanCount;
        this.channelLineCount = channelLineCount;
        this.identifier = identifier;
        this.marginB = (int) marginB;
        // bookW becomes the banner width and itemH its height, and both are applied once in
        // setViews.
        this.ivW = bookW;
        this.ivH = itemH;
        this.channelClickListener = channelClickListener;

        getViews(itemView);
        setViews();
    }

    private void setViews() {
        ViewGroup.LayoutParams layoutParams = ivCover.getLayoutParams();
        layoutParams.width = (int) ivW;
        layoutParams.height = (int) ivH;
        ivCover.setLayoutParams(layoutParams);

        ivCover.setOnClickListener(this);
    }

    private void getViews(View itemView) {
        ivCover = itemView.findViewById(R.id.iv_normal_banner);
    }

    public void bindModel(int position, Series series, String channelCover) {
        this.series = series;
        // 设置间距
        UIWorker.setMargin(position, itemView, spanCount, channelLineCount, marginH, marginB);

        //设置图片
        String coverUrl = ImageTool.getChannelCoverUrl(MyApplication.instance.appInfo.companyIdentifier, identifier, series.identifier, channelCover);
        ImageTool.setImageUrl(ivCover, coverUrl, true, -1);
    }

    @Override
    public void onClick(View v) {
        //外部链接
        channelClickListener.onClickSeriesDetailWithUrl(series);
    }
}
