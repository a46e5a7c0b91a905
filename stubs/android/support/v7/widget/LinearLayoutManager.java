/*
 * Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: the framework's working copy
 * (com.android.internal.widget.LinearLayoutManager) under the support name, with the constructors the code calls.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends com.android.internal.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context) {
        super(context);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
