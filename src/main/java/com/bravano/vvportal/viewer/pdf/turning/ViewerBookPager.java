package com.bravano.vvportal.viewer.pdf.turning;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;

/**
 * The PDF reader's page-turning ViewPager. A disabled pager (zoom state) does not swipe, and while a
 * programmatic turn runs (disablePager) touches are swallowed. Touch IllegalArgumentExceptions are
 * ignored.
 */
public class ViewerBookPager extends ViewPager {
    private ViewerBookState bookState;

    public ViewerBookPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBookState(ViewerBookState bookState) {
        this.bookState = bookState;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (bookState != null && bookState.disablePager) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean canSwipe() {
        return isEnabled() && (bookState == null || !bookState.isZoomState);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canSwipe()) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canSwipe()) {
            return false;
        }
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
