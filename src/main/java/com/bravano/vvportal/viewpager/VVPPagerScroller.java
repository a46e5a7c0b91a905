/*
 * Scroller in which every scroll, whichever startScroll overload runs, lasts mScrollDuration
 * milliseconds, whatever duration the caller passes.
 */
package com.bravano.vvportal.viewpager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * ViewPager的Scroller(通过反射替换mScroller): 翻页滚动时间固定为mScrollDuration
 */
public class VVPPagerScroller extends Scroller {

    /** 滚动时间(毫秒) */
    public int mScrollDuration = 250;

    public VVPPagerScroller(Context context) {
        super(context);
    }

    public VVPPagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The caller's duration is discarded, and a change to mScrollDuration reaches only scrolls
        // started after the change.
        super.startScroll(startX, startY, dx, dy, mScrollDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mScrollDuration);
    }
}
