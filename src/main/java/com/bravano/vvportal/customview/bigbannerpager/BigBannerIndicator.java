/*
 * Draws one dot per real series of the banner adapter, evenly spaced and centred, with the
 * selected dot opaque and the rest half-transparent white. The dot count changes only in
 * refreshIndicator, so it must be called after the adapter's data changes. setSelectedPosition
 * maps raw pager positions through the adapter, and does nothing until an adapter is set.
 */
package com.bravano.vvportal.customview.bigbannerpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots, one per series of the banner adapter, with the dot of the current series
 * highlighted. Positions given are raw pager positions and are mapped to series by the adapter.
 */
public class BigBannerIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;

    private BigBannerViewPagerAdapter adapter;
    private int count;
    private int selected;

    public BigBannerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // The radius is 3 dp and the spacing between dot centres is 12 dp. At density 2 that gives
        // a 6 px radius and 24 px spacing.
        radius = 3 * density;
        spacing = 12 * density;
    }

    public void setViewPagerAdapter(BigBannerViewPagerAdapter adapter) {
        this.adapter = adapter;
    }

    public void refreshIndicator() {
        count = adapter == null ? 0 : adapter.getRealCount();
        // When the data shrinks below the selected index, the selection resets to the first dot.
        if (selected >= count) selected = 0;
        requestLayout();
        invalidate();
    }

    public void setSelectedPosition(int rawPosition) {
        if (adapter != null) {
            selected = adapter.getRealPosition(rawPosition);
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot takes one spacing of width. Five dots at 24 px ask for 120 px plus padding, and
        // zero dots ask for the padding only.
        int w = (int) (count * spacing) + getPaddingLeft() + getPaddingRight();
        int h = (int) (radius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The first centre is the left end of the centred dot row plus half a spacing. Width 200
        // with five dots at 24 px: (200 - 120) / 2 + 12 = 52, then 76, 100, 124 and 148.
        float startX = (getWidth() - count * spacing) / 2f + spacing / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selected ? Color.WHITE : 0x80FFFFFF);
            canvas.drawCircle(startX + i * spacing, cy, radius, paint);
        }
    }
}
