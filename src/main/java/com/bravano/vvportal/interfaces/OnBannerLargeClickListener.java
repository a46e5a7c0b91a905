/*
 * Callback that receives a Series when a large banner is clicked.
 */
package com.bravano.vvportal.interfaces;

import com.bravano.vvportal.entity.Series;

public interface OnBannerLargeClickListener {
    void onBannerLargeClick(Series series);
}
