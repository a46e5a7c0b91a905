package com.bravano.vvportal.viewer.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.VideoView;

/**
 * VideoView for the course, PDF-video and page-link players. VideoView already fits the video into
 * its bounds keeping the aspect ratio; this view adds a single-tap callback (show/hide controls) and
 * reports each new size and position, so subtitles can follow the video's top edge.
 */
public class FullScreenVideoView extends VideoView {

    public interface FSVVGestureListener {
        void onSingleTap();
    }

    public interface OnVideoSizeChangeListener {
        void onVideoSizeChange();
    }

    private final GestureDetector gestureDetector;
    private FSVVGestureListener fsvvGestureListener;
    private OnVideoSizeChangeListener onVideoSizeChangeListener;

    public FullScreenVideoView(Context context) {
        this(context, null);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the rest of the gesture coming. Without it,
                // onSingleTapConfirmed would never fire.
                return true;
            }

            // This fires only after the double-tap timeout, so a double tap does not toggle the
            // controls twice.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (fsvvGestureListener != null) {
                    fsvvGestureListener.onSingleTap();
                }
                return true;
            }
        });
    }

    public void setFSVVGestureListener(FSVVGestureListener listener) {
        fsvvGestureListener = listener;
    }

    public void setOnVideoSizeChangeListener(OnVideoSizeChangeListener listener) {
        onVideoSizeChangeListener = listener;
    }

    /**
     * Every touch goes to the detector, and VideoView's own touch handling is not called.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return gestureDetector.onTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The super layout runs first so the listener sees the new bounds. A relayout with
        // unchanged bounds does not notify.
        super.onLayout(changed, left, top, right, bottom);
        // getY() is final here, which is what the listeners read.
        if (changed && onVideoSizeChangeListener != null) {
            onVideoSizeChangeListener.onVideoSizeChange();
        }
    }
}
