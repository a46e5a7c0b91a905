package com.bravano.vvportal.viewer.pdf.turning;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;

/**
 * Overlay that turns touches into reader actions: the left and right fifths of the width turn
 * pages, the middle toggles the tool bar, a pinch or double tap zooms, and in zoom state a drag
 * moves the zoomed page. Events always continue to the children (pager, media links).
 */
public class ViewerBookGestureDetectorView extends RelativeLayout {
    private final float TURN_PAGE_RECT_WIDTH = 0.2f;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private ViewerBookGestureListener viewerBookGestureListener;
    private ViewerBookState bookState;

    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean isScaling;

    public ViewerBookGestureDetectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new BookGestureListener());
        scaleGestureDetector = new ScaleGestureDetector(context, new BookScaleListener());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setFocusable(true);
        setClickable(true);
        setEnabled(true);
        setLongClickable(true);
    }

    public void setViewerBookGestureListener(ViewerBookGestureListener listener) {
        this.viewerBookGestureListener = listener;
    }

    public void setBookState(ViewerBookState bookState) {
        this.bookState = bookState;
    }

    public interface ViewerBookGestureListener {
        void onDownCallBack(float x, float y);

        void zoomDraggingCallBack(float distanceX, float distanceY);

        void startShowZoomCallBack(float x, float y);

        void zoomingCallBack(float zoomScale, float x, float y);

        void endZoomCallBack();

        void doubleTapCallBack(float x, float y);

        void onUpCallBack();

        void onLongPressCallBack(MotionEvent e);

        boolean onCheckConfirmButton(float x, float y);

        void turnPageToPrevious();

        void turnPageToNext();

        void switchToolBar();
    }

    private boolean isZoomState() {
        return bookState != null && bookState.isZoomState;
    }

    private class BookGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if (viewerBookGestureListener != null) {
                viewerBookGestureListener.onDownCallBack(e.getX(), e.getY());
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            float x = e.getX();
            int width = getWidth();
            if (viewerBookGestureListener == null || isScaling) {
                return false;
            }
            if (x < width * TURN_PAGE_RECT_WIDTH) {
                if (!viewerBookGestureListener.onCheckConfirmButton(x, e.getY())) {
                    viewerBookGestureListener.turnPageToPrevious();
                    return true;
                }
            } else if (x > width * (1 - TURN_PAGE_RECT_WIDTH)) {
                if (!viewerBookGestureListener.onCheckConfirmButton(x, e.getY())) {
                    viewerBookGestureListener.turnPageToNext();
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            float x = e.getX();
            int width = getWidth();
            if (viewerBookGestureListener != null
                    && width * TURN_PAGE_RECT_WIDTH <= x && x <= width * (1 - TURN_PAGE_RECT_WIDTH)
                    && !viewerBookGestureListener.onCheckConfirmButton(x, e.getY())) {
                viewerBookGestureListener.switchToolBar();
                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (viewerBookGestureListener != null) {
                viewerBookGestureListener.doubleTapCallBack(e.getX(), e.getY());
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (viewerBookGestureListener != null && isZoomState() && !isScaling) {
                viewerBookGestureListener.zoomDraggingCallBack(distanceX, distanceY);
                return true;
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A swipe that began on a media link never reached the pager (the link takes the touch and
            // ignores the click that ends a drag), so the pager still rests on its page: it is turned here.
            ViewerBookPager pager = (ViewerBookPager) findViewById(R.id.vp_viewer_book);
            if (viewerBookGestureListener == null || isZoomState() || isScaling || Math.abs(velocityX) < Math.abs(velocityY)
                    || pager.getScrollX() != pager.getCurrentItem() * pager.getWidth()) {
                return false;
            }
            if (velocityX < 0) {
                viewerBookGestureListener.turnPageToNext();
            } else {
                viewerBookGestureListener.turnPageToPrevious();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (viewerBookGestureListener != null && !isScaling) {
                viewerBookGestureListener.onLongPressCallBack(e);
            }
        }
    }

    private class BookScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            isScaling = true;
            if (viewerBookGestureListener != null) {
                viewerBookGestureListener.startShowZoomCallBack(detector.getFocusX(), detector.getFocusY());
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (viewerBookGestureListener != null) {
                viewerBookGestureListener.zoomingCallBack(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (viewerBookGestureListener != null) {
                viewerBookGestureListener.endZoomCallBack();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            isScaling = false;
            if (bookState != null) {
                bookState.isDragAction = false;
            }
        } else if (action == MotionEvent.ACTION_MOVE && bookState != null && !bookState.isDragAction) {
            if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                bookState.isDragAction = true;
            }
        }
        scaleGestureDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && viewerBookGestureListener != null && isZoomState()) {
            viewerBookGestureListener.onUpCallBack();
        }
        return super.dispatchTouchEvent(ev);
    }
}
