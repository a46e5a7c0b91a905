/*
 * Turns raw touches on an EPUB page into reading gestures. Every event that reaches this layout is
 * fed to a GestureDetector before normal dispatch, and the detector's callbacks become calls on an
 * OnViewerEpubGestureListener. The view's width, read lazily on the first touch, splits the page
 * into three zones: the left fifth turns back, the right fifth turns forward, and the middle
 * toggles the toolbar. A tap that the listener reports as over a confirm button or an embedded
 * link turns no page and toggles nothing.
 */
package com.bravano.vvportal.viewer.epub.turning;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ViewerEpubGestureDetectorView extends RelativeLayout {
    /**
     * Fraction of the width given to each page-turn zone; with a width of 1000 px the left zone is
     * x < 200 and the right zone is x > 800.
     */
    private final float TURN_PAGE_RECT_WIDTH = 0.2f;

    private GestureDetector gestureDetector;
    /**
     * Cached width in pixels; it stays 0 until a touch arrives after layout has given the view a
     * size.
     */
    private int epubGestureViewWidth;
    private OnViewerEpubGestureListener viewerEpubGestureListener;

    public ViewerEpubGestureDetectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new BookGestureListener());
        // Being clickable and long-clickable makes the layout's own onTouchEvent claim the gesture
        // when no child does, so MOVE and UP events keep arriving after DOWN.
        setFocusable(true);
        setClickable(true);
        setEnabled(true);
        setLongClickable(true);
    }

    public void setViewerEpubGestureListener(OnViewerEpubGestureListener listener) {
        this.viewerEpubGestureListener = listener;
    }

    public interface OnViewerEpubGestureListener {
        void onDownCallBack(float x, float y);

        void turnPageToNext();

        void turnPageToPrevious();

        void switchToolBar();

        void onLongPressCallBack(MotionEvent e);

        boolean onCheckConfirmButton(float x, float y);

        boolean onCheckEmbedLink(float x, float y);
    }

    private class BookGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if (viewerEpubGestureListener != null) {
                viewerEpubGestureListener.onDownCallBack(e.getX(), e.getY());
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            boolean flag = false;
            float downX = e.getX();
            // Edge taps are acted on at tap-up, without waiting to rule out a double tap, so page
            // turns react at once; a tap exactly on a boundary, such as x = 200 of 1000, matches
            // neither branch.
            if (downX < (epubGestureViewWidth * TURN_PAGE_RECT_WIDTH)) {
                // A tap on a confirm button or embedded link is left to that element, and false is
                // returned so the tap counts as unhandled here.
                if (!checkClickWidget(e.getX(), e.getY())) {
                    if (viewerEpubGestureListener != null) {
                        viewerEpubGestureListener.turnPageToPrevious();
                    }
                    flag = true;
                }
            } else if (downX > (epubGestureViewWidth * (1 - TURN_PAGE_RECT_WIDTH))) {
                if (!checkClickWidget(e.getX(), e.getY())) {
                    if (viewerEpubGestureListener != null) {
                        viewerEpubGestureListener.turnPageToNext();
                    }
                    flag = true;
                }
            }
            return flag;
        }

        /**
         * 点击时候运行 主要目的是用户长按时候禁止点击生效
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean flag = false;
            // Only the middle zone toggles the toolbar, because edge taps were already used for
            // turning in onSingleTapUp.
            if (isMiddleRect(e.getX())) {
                if (!checkClickWidget(e.getX(), e.getY())) {
                    if (viewerEpubGestureListener != null) {
                        viewerEpubGestureListener.switchToolBar();
                    }
                    flag = true;
                }
            }
            return flag;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (viewerEpubGestureListener != null) {
                viewerEpubGestureListener.onLongPressCallBack(e);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A width of 0 means the view is not measured yet; the read is retried on each touch until
        // it is nonzero, and after that it is never refreshed.
        if (epubGestureViewWidth == 0) {
            // we need the width of this view
            epubGestureViewWidth = getWidth();
        }
        // Feeding the detector here, before children get the event, lets it see every event even
        // when a child consumes them; its result does not change what this method returns.
        touchHandler(ev);
        return super.dispatchTouchEvent(ev);
    }

    private boolean touchHandler(MotionEvent event) {
        boolean resultValue;
        resultValue = gestureDetector.onTouchEvent(event);
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return resultValue;
    }

    private boolean checkClickWidget(float x, float y) {
        // The OR short-circuits, so onCheckEmbedLink is asked only when the point is not on a
        // confirm button.
        return viewerEpubGestureListener.onCheckConfirmButton(x, y) || viewerEpubGestureListener.onCheckEmbedLink(x, y);
    }

    /**
     * 是否在中部
     */
    private boolean isMiddleRect(float x) {
        // Both bounds are strict, mirroring the edge tests in onSingleTapUp; for width 1000, x
        // must lie strictly between 200 and 800.
        return epubGestureViewWidth * TURN_PAGE_RECT_WIDTH < x && x < epubGestureViewWidth * (1 - TURN_PAGE_RECT_WIDTH);
    }
}
