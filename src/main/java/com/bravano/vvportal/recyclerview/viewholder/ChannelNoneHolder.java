/*
 * Placeholder row holder with no data to bind; bindModel leaves the item view untouched.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ChannelNoneHolder extends RecyclerView.ViewHolder{


    public ChannelNoneHolder(View itemView) {
        super(itemView);
    }

    public void bindModel() {
    }
}
