/*
 * Wraps ViewPager so that a shared ViewerEpubState can freeze paging: while its disablePager flag
 * is set, touches are swallowed before the pager sees them. An IllegalArgumentException thrown by
 * the pager's own touch handling is printed and reported as unhandled instead of propagating.
 */
package com.bravano.vvportal.viewer.epub.turning;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bravano.vvportal.viewer.epub.variables.ViewerEpubState;

public class ViewerEpubPager extends ViewPager {
    private ViewerEpubState epubState;

    public void setBookState(ViewerEpubState bookState) {
        epubState = bookState;
    }

    public ViewerEpubPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (epubState != null) {
            // With disablePager true the OR short-circuits, so the event is consumed and neither
            // the pager nor its pages receive it.
            return epubState.disablePager || super.dispatchTouchEvent(ev);
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Returning false after a failure means no interception, so the event goes on to the
            // children rather than starting a drag.
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
