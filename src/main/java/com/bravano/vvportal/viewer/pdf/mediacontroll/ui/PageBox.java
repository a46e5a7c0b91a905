/*
 * An abstract RelativeLayout for one link area drawn over a page. Subclasses supply placement, hit
 * testing, blinking, status images, audio highlights and embedded-video handling. The base class
 * only holds the media entity in a public field. It declares View.OnClickListener without
 * implementing onClick, so each concrete subclass must supply it.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.ui;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;

/**
 * 链接层
 */
public abstract class PageBox extends RelativeLayout implements View.OnClickListener {

    //多媒体对象
    public MediaBaseEntity mMediaEntity;

    public PageBox(Context context) {
        super(context);
    }

    /**
     * Binds the entity, host activity, book state and orientation flag to this link.
     */
    public abstract void initLink(MediaBaseEntity mediaEntity, BookActivity activity, ViewerBookState bookState, boolean isLand);

    //需要各自设置的内容(Button Image)
    public abstract void setLinkPosition();

    /**
     * Reports whether the point (x, y) falls inside this link's area.
     */
    public abstract boolean checkInLinkRect(float x, float y);

    public abstract void resetLinkStyle();

    public abstract void startBlink();

    public abstract void stopBlink();

    public abstract void refreshLinkImage(int buttonStatus, int playStatus);

    public abstract void showAudioAnimRectColorByUrlIndex(int animUrlIndex);

    public abstract void hiddenAudioAnimRectColor();

    public abstract void clickLink(View v);

    /**
     * Takes the same arguments as initLink, so a subclass can reuse an existing box for a
     * different entity.
     */
    public abstract void resetParam(MediaBaseEntity mediaEntity, BookActivity activity, ViewerBookState bookState, boolean isLand);

    public abstract void pauseVideoMedia();

    public abstract void showEmbedVideoView();

    public abstract void hiddenEmbedVideoView();

    public abstract void resetEmbedVideo(int width, int height, boolean isLand);
}
