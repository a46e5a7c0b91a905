package com.bravano.vvportal.customview;

import com.android.internal.widget.DefaultItemAnimator;

/**
 * Item animator for lists whose rows are redrawn often (download progress): notifyItemChanged
 * rebinds in place instead of cross-fading, so rows do not flicker. Add, remove and move
 * animations stay.
 * The base is the framework copy that the RecyclerView stand-in (stubs/) is built on.
 */
public class RVWithoutAlphaAnim extends DefaultItemAnimator {

    public RVWithoutAlphaAnim() {
        // Set in the constructor, so every instance has it before a list uses it.
        setSupportsChangeAnimations(false);
    }
}
