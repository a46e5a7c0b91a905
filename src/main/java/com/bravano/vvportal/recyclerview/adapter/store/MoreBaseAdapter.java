/*
 * Base for book-cell adapters. It reads the cell width and height in pixels once, at construction,
 * from the application's resources, so MyApplication.instance must already be set.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;

public abstract class MoreBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final int w, h;

    public MoreBaseAdapter () {
        Resources res = MyApplication.instance.getResources();
        w = res.getDimensionPixelSize(R.dimen.series_detail_book_width);
        h = res.getDimensionPixelSize(R.dimen.series_detail_book_height);
    }
}
