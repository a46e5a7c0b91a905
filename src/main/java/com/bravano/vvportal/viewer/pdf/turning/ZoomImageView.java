package com.bravano.vvportal.viewer.pdf.turning;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.bravano.vvportal.viewer.pdf.constants.ViewerBookConstants;
import com.bravano.vvportal.viewer.pdf.util.PdfUtil;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;

/**
 * Zoomed page: turns zoom gestures into page scale and offset and draws the sharp patch rendered
 * for the visible part of the page.
 * <p>
 * Coordinates: at scale s and offset (tx, ty) the page's top-left corner is on screen at (-tx, -ty)
 * and the page is pageW * s by pageH * s (the page images scale from their top-left corner and
 * their layout is scrolled by the offset). The unzoomed page, at (pageX, pageY), is scale 1 with
 * offset (-pageX, -pageY). The scale is written to bookState.zoomScale; the offset is written to
 * bookState by the callback's scrollLayout and zoomLayout.
 */
public class ZoomImageView extends View {

    public interface ZoomImageCallback {
        void scrollLayout(float distanceX, float distanceY);

        void zoomLayout(float scale, float distanceX, float distanceY);

        void switchZoomToNormal();

        void turnPageToNext(int leftNo, int startX, int endX);

        void turnPageToPrevious(int leftNo, int startX, int endX);
    }

    // A drag this far (fraction of the view width) past a page edge turns the page.
    private static final float TURN_PAGE_DRAG_RATE = 0.2f;

    private ZoomImageCallback callback;
    private ViewerBookState bookState;
    private boolean isLand;

    private Bitmap rectBitmap;
    private int rectX;
    private int rectY;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(ZoomImageCallback callback, ViewerBookState bookState, boolean isLand) {
        this.callback = callback;
        this.bookState = bookState;
        this.isLand = isLand;
    }

    // region patch

    /**
     * Visible part of the zoomed page: {pageWidth, pageHeight, zoomX, zoomY, patchX, patchY,
     * patchW, patchH}. Page sizes are at the current scale, zoomX/zoomY is where the patch goes
     * in this view and patchX/patchY its origin inside the scaled page. Null when no part of the
     * page is visible.
     */
    public int[] calculateRect() {
        float scale = bookState.zoomScale;
        int pageWidth = (int) (bookState.pageW * scale);
        int pageHeight = (int) (bookState.pageH * scale);
        int pageLeft = (int) -bookState.zoomTranslationX;
        int pageTop = (int) -bookState.zoomTranslationY;
        int left = Math.max(0, pageLeft);
        int top = Math.max(0, pageTop);
        int right = Math.min((int) viewWidth(), pageLeft + pageWidth);
        int bottom = Math.min((int) viewHeight(), pageTop + pageHeight);
        if (right <= left || bottom <= top) return null;
        return new int[]{pageWidth, pageHeight, left, top, left - pageLeft, top - pageTop, right - left, bottom - top};
    }

    /**
     * Shows a patch made by calculateRect's values. A patch rendered for another scale (page width
     * no longer matches) is dropped.
     */
    public void showRectZoomImage(int zoomX, int zoomY, int pageWidth, int pageHeight, Bitmap bitmap) {
        if (pageWidth != (int) (bookState.pageW * bookState.zoomScale)) return;
        rectBitmap = bitmap;
        rectX = zoomX;
        rectY = zoomY;
        invalidate();
    }

    public void clearRectZoomImage() {
        rectBitmap = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rectBitmap != null && !rectBitmap.isRecycled()) {
            canvas.drawBitmap(rectBitmap, rectX, rectY, null);
        }
    }
    // endregion

    // region gestures
    public void touchDown(float x, float y) {
    }

    /**
     * Start of a pinch. Coming from the normal page, the offset is first set to where that page is.
     */
    public void startZoom(float midPointX, float midPointY) {
        checkFromNormal();
    }

    /**
     * One pinch step; scale is the factor since the previous step. The point under (x, y) stays
     * put. The scale may go down to half of the minimum while pinching; endZoom settles it.
     */
    public void zooming(float scale, float x, float y) {
        float[] t = applyScaleByPoint(Math.max(ViewerBookConstants.MIN_ZOOM_VALUE / 2f, bookState.zoomScale * scale), x, y);
        callback.zoomLayout(bookState.zoomScale, t[0], t[1]);
    }

    /**
     * Zooms to an absolute scale (at most the maximum) keeping the point under (x, y) in place, then
     * keeps the page on screen.
     */
    public void zoomToScaleByPoint(float scale, float x, float y) {
        float[] t = applyScaleByPoint(scale, x, y);
        t = clampTranslation(t[0], t[1]);
        callback.zoomLayout(bookState.zoomScale, t[0], t[1]);
    }

    /**
     * End of a pinch: at or below the minimum scale the page goes back to normal; otherwise the
     * page is pulled back inside the screen.
     */
    public void endZoom() {
        if (bookState.zoomScale <= ViewerBookConstants.MIN_ZOOM_VALUE) {
            backToNormal();
        } else {
            float[] t = clampTranslation(bookState.zoomTranslationX, bookState.zoomTranslationY);
            callback.zoomLayout(bookState.zoomScale, t[0], t[1]);
        }
    }

    /**
     * Drag step by (distanceX, distanceY), the finger's movement reversed. Horizontally the page
     * may be dragged past its edge (touchUp may turn the page); vertically it stays on screen.
     */
    public void dragging(float distanceX, float distanceY) {
        if (bookState.isZoomTurning || bookState.zoomScale <= ViewerBookConstants.MIN_ZOOM_VALUE) return;
        float tx = bookState.zoomTranslationX + distanceX;
        float ty = clampTranslation(tx, bookState.zoomTranslationY + distanceY)[1];
        callback.scrollLayout(tx, ty);
    }

    /**
     * Double tap steps through bookState.zoomValues (1, 2, 4) about the tapped point; after the
     * largest it goes back to normal.
     */
    public void doubleTap(float x, float y) {
        checkFromNormal();
        float target = -1;
        for (float value : bookState.zoomValues) {
            if (value > bookState.zoomScale + 0.01f) {
                target = value;
                break;
            }
        }
        if (target < 0) {
            backToNormal();
        } else {
            zoomToScaleByPoint(target, x, y);
        }
    }

    /**
     * End of a touch. Returns true when it already handled the page (turned it, or went back to
     * normal), so no patch is to be drawn now; false when the page was only moved back inside
     * the screen.
     */
    public boolean touchUp() {
        if (bookState.isZoomTurning) return true;
        if (bookState.zoomScale <= ViewerBookConstants.MIN_ZOOM_VALUE) {
            backToNormal();
            return true;
        }
        float tx = bookState.zoomTranslationX;
        float[] t = clampTranslation(tx, bookState.zoomTranslationY);
        float overDrag = tx - t[0];
        float turnDistance = viewWidth() * TURN_PAGE_DRAG_RATE;
        boolean isNext = overDrag > turnDistance;
        if ((isNext || overDrag < -turnDistance)
                && PdfUtil.checkTurnPage(isNext, isLand, bookState.haveCover, bookState.pageCounts, bookState.leftPageNo)) {
            int leftNo = PdfUtil.getWillLeftPageNo(isNext, isLand, bookState.leftPageNo);
            // The new page ends at its left edge (next) or right edge (previous) and slides in from
            // one screen width away on that side.
            float endX = isNext ? clampTranslation(Float.NEGATIVE_INFINITY, t[1])[0] : clampTranslation(Float.POSITIVE_INFINITY, t[1])[0];
            int startX = (int) (isNext ? endX - viewWidth() : endX + viewWidth());
            callback.scrollLayout(endX, t[1]);
            if (isNext) {
                callback.turnPageToNext(leftNo, startX, (int) endX);
            } else {
                callback.turnPageToPrevious(leftNo, startX, (int) endX);
            }
            return true;
        }
        callback.scrollLayout(t[0], t[1]);
        return false;
    }
    // endregion

    private void checkFromNormal() {
        if (bookState.zoomScale <= ViewerBookConstants.MIN_ZOOM_VALUE) {
            bookState.zoomScale = ViewerBookConstants.MIN_ZOOM_VALUE;
            bookState.zoomTranslationX = -bookState.pageX;
            bookState.zoomTranslationY = -bookState.pageY;
        }
    }

    /**
     * Sets the new scale (at most the maximum) and returns the offset that keeps the page point
     * under (x, y) in place.
     */
    private float[] applyScaleByPoint(float newScale, float x, float y) {
        newScale = Math.min(ViewerBookConstants.MAX_ZOOM_VALUE, newScale);
        float ratio = newScale / bookState.zoomScale;
        bookState.zoomScale = newScale;
        return new float[]{(x + bookState.zoomTranslationX) * ratio - x, (y + bookState.zoomTranslationY) * ratio - y};
    }

    /**
     * Lays the page out as unzoomed again, resets the scale to 1 and leaves zoom state.
     */
    private void backToNormal() {
        bookState.zoomScale = ViewerBookConstants.MIN_ZOOM_VALUE;
        clearRectZoomImage();
        callback.zoomLayout(bookState.zoomScale, -bookState.pageX, -bookState.pageY);
        callback.switchZoomToNormal();
    }

    /**
     * Offset that keeps the page covering the screen on each axis where it is larger than the
     * screen, and centred where it is smaller.
     */
    private float[] clampTranslation(float tx, float ty) {
        return new float[]{clampAxis(tx, bookState.pageW * bookState.zoomScale, viewWidth()),
                clampAxis(ty, bookState.pageH * bookState.zoomScale, viewHeight())};
    }

    private static float clampAxis(float t, float pageSize, float viewSize) {
        if (pageSize <= viewSize) return -(viewSize - pageSize) / 2f;
        return Math.max(0, Math.min(pageSize - viewSize, t));
    }

    // Before the first layout (restoring a zoom) the screen size stands in for the view size.
    private float viewWidth() {
        return getWidth() > 0 ? getWidth() : bookState.screenWidth;
    }

    private float viewHeight() {
        return getHeight() > 0 ? getHeight() : bookState.screenHeight;
    }
}
