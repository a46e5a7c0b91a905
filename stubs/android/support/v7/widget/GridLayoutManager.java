/*
 * Stand-in for the support library's android.support.v7.widget.GridLayoutManager: the framework's working copy
 * (com.android.internal.widget.GridLayoutManager) under the support name, with the constructor the code calls.
 * SpanSizeLookup is inherited.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends com.android.internal.widget.GridLayoutManager {

    public GridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
