package com.bravano.vvportal.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Flat download progress bar: a background track and a bar filled left to right, progress 0..100.
 * Holders recolour the bar per download state (downloading, paused, waiting).
 */
public class BookDownloadProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progressColor = 0xFF1E88E5;
    private int bgProgressColor = Color.LTGRAY;
    private float progress;

    public BookDownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public void setBgProgressColor(int color) {
        bgProgressColor = color;
        invalidate();
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(float progress) {
        // For example, 120 becomes 100 and -5 becomes 0, so the fill never leaves the track.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /**
     * Puts the bar back to its starting value (the loading screen starts at 0).
     */
    public void setDefProgress(float progress) {
        setProgress(progress);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        paint.setColor(bgProgressColor);
        // The track is drawn first, then the bar over it.
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setColor(progressColor);
        // The fill is the padded width times progress/100: 40 on a 200 px track fills 80 px.
        canvas.drawRect(left, top, left + (right - left) * progress / 100f, bottom, paint);
    }
}
