package com.bravano.vvportal.customview.pullrefreshlayout;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Pull-to-refresh layout around its own RecyclerView (getRefreshView). The list's top padding can
 * be changed so the first item clears an overlaid title bar or is centred.
 */
public class PullRefreshRecyclerView extends RefreshLayout {

    private final RecyclerView rv;
    private final int defPaddingTop;

    public PullRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rv = new RecyclerView(context);
        // Items scroll through the padding area instead of being cut off at it.
        rv.setClipToPadding(false);
        rv.setOverScrollMode(OVER_SCROLL_NEVER);
        // Read right after creation, so resetRVPadding restores the RecyclerView's own initial top
        // padding.
        defPaddingTop = rv.getPaddingTop();
        setRefreshView(rv);
    }

    public void resetRVPadding() {
        changeRVPadding(defPaddingTop);
    }

    public void changeRVPadding(int paddingTop) {
        // Only the top changes; the other sides are kept.
        rv.setPadding(rv.getPaddingLeft(), paddingTop, rv.getPaddingRight(), rv.getPaddingBottom());
    }
}
