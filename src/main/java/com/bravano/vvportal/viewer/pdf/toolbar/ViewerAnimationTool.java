/*
 * Slides a toolbar bar in from, or out to, the left with a 200 ms horizontal TranslateAnimation
 * and sets its visibility. The show methods make the view visible first and then animate it from
 * off the left edge back to its laid-out spot, slowing as it arrives. The hide methods animate
 * only when the bar is currently shown, then set it INVISIBLE at once. The "more" variants also
 * swap the footer button icons so the button reflects whether the bar is open.
 */
package com.bravano.vvportal.viewer.pdf.toolbar;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.bravano.vvportal.R;

public class ViewerAnimationTool {
    public static void showSettingBar(View moreBar, boolean withAnim){
        moreBar.setVisibility(View.VISIBLE);
        if(withAnim){
            int width = moreBar.getWidth();
            float x = moreBar.getX();
            // The start offset -(x + width) is relative to the view's own position and puts its
            // right edge at screen x 0. For example, a bar at x 0 and 300 wide starts at -300 and
            // slides to 0.
            startTranslationAnim(moreBar, -(x + width), 0, 200, new DecelerateInterpolator());
        }
    }

    public static void hideSettingBar(View moreBar,  boolean withAnim){
        int visibility = moreBar.getVisibility();
        // A bar that is already INVISIBLE or GONE is not animated, so hiding twice does not replay
        // the exit slide.
        if(withAnim && visibility != View.INVISIBLE && visibility != View.GONE){
            int width = moreBar.getWidth();
            float x = moreBar.getX();
            startTranslationAnim(moreBar, 0, -(x + width), 200, new AccelerateInterpolator());
        }
        // Visibility changes right after the animation starts, but a view with a running animation
        // is still drawn by its parent, so the slide-out stays visible until it ends.
        moreBar.setVisibility(View.INVISIBLE);
    }

    public static void showMoreBar(View moreBar, boolean withAnim, ImageView btnFooterMore,
                            ImageView btnFooterMenu){
        moreBar.setVisibility(View.VISIBLE);
        if(withAnim){
            int width = moreBar.getWidth();
            float x = moreBar.getX();
            startTranslationAnim(moreBar, -(x + width), 0, 200, new DecelerateInterpolator());
        }
        // Opening the more bar marks the more button as selected and resets the menu button to its
        // normal icon.
        btnFooterMore.setImageResource(R.mipmap.viewer_btn_footer_more_selected);
        btnFooterMenu.setImageResource(R.mipmap.viewer_btn_footer_menu);
    }

    public static void hideMoreBar(View moreBar,  boolean withAnim, ImageView btnFooterMore){
        int visibility = moreBar.getVisibility();
        if(withAnim && visibility != View.INVISIBLE && visibility != View.GONE){
            int width = moreBar.getWidth();
            float x = moreBar.getX();
            startTranslationAnim(moreBar, 0, -(x + width), 200, new AccelerateInterpolator());
        }
        moreBar.setVisibility(View.INVISIBLE);
        btnFooterMore.setImageResource(R.mipmap.viewer_btn_footer_more);
    }

    /**
     * A null interpolator keeps the animation's default. Only the drawn position moves along X,
     * not the layout bounds or touch area.
     */
    private static void startTranslationAnim(View v, float fromX, float toX, long time, Interpolator interpolator){
        TranslateAnimation animation = new TranslateAnimation(fromX, toX, 0, 0);
        if(interpolator != null){
            animation.setInterpolator(interpolator);
        }
        animation.setDuration(time);
        v.startAnimation(animation);
    }
}
