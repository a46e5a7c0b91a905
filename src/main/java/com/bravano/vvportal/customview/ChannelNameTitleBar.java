/*
 * Custom title bar that inflates its own layout into itself and shows a channel name in one text
 * view.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.R;

public class ChannelNameTitleBar extends RelativeLayout {
    private TextView tvName;

    public ChannelNameTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as the root attaches the inflated children directly under this
        // RelativeLayout, so setChannelName works only after this constructor has run.
        View v = View.inflate(context, R.layout.layout_channel_name_title_bar, this);
        getViews(v);
    }

    private void getViews(View v) {
        tvName = (TextView) v.findViewById(R.id.tv_channel_name_bar);
    }

    public void setChannelName(String title) {
        tvName.setText(title);
    }
}
