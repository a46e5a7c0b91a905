/*
 * Turns a ViewPager swipe into a page-turn effect. The page leaving on the left scrolls away
 * normally. The page entering from the right gets a translation equal to minus its scroll offset,
 * so it stays fixed underneath and is uncovered. Pages more than one position away are hidden with
 * alpha 0. An optional listener gets the leaving page's pixel offset while it moves, and an end
 * call when it settles.
 */
package com.bravano.vvportal.viewer.pdf.turning;

import android.support.v4.view.ViewPager;
import android.view.View;

public class BookPageTransformer implements ViewPager.PageTransformer {
    private static final boolean TURN_PAGE_MOVE = true;

    private PageMoveListener observer;

    /**
     * Holds one listener, and each call replaces the previous one. Null means no callbacks.
     */
    public void registerPageMoveObserver(PageMoveListener pageMoveObserver){
        this.observer = pageMoveObserver;
    }

    @Override
    public void transformPage(View view, float position) {
        int relativeLayoutWidth = view.getWidth();
        if (position < -1) {
            view.setAlpha(0);
        } else if (position <= 0) {
            view.setAlpha(1);
            view.setTranslationX(0);
            if(observer != null){
                // -1 and 0 are the settled positions, where the page is fully off to the left or
                // fully in place.
                if(position == -1 || position == 0){
                    observer.onPageEndMove();
                }
                else{
                    // The offset is width times position. For example, width 1080 at position
                    // -0.25 gives -270 px.
                    observer.onPageMoving(view, relativeLayoutWidth * position);
                }
            }
        } else if (position <= 1) {
            view.setAlpha(1);
            view.setTranslationX(relativeLayoutWidth * -position);
        } else {
            view.setAlpha(0);
        }
    }

    public interface PageMoveListener{
        void onPageEndMove();
        void onPageMoving(View view, float offsetX);
    }
}
