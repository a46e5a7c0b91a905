/*
 * Stand-in for the support library's android.support.v7.widget.RecyclerView, which no reachable registry serves.
 * The framework jar holds a working copy (com.android.internal.widget.RecyclerView); this class only gives it the
 * support package name and the constructors layouts and code use. Nested types (Adapter, ViewHolder, LayoutManager,
 * ItemDecoration, OnScrollListener, State, ...) are inherited.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class RecyclerView extends com.android.internal.widget.RecyclerView {

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
