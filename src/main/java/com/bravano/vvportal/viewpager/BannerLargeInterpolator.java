/*
 * Maps animation progress steeply up to 0.9 by t = 0.17, then slowly to 1.0 at t = 1 (0.88 +
 * 0.12).
 */
package com.bravano.vvportal.viewpager;

import android.view.animation.Interpolator;

public class BannerLargeInterpolator implements Interpolator {
	@Override
	public float getInterpolation(float t) {
		// f(x) = 90 / 17 * x, (0 <= x <= 0.17)
		// f(x) = 88 / 100 + 6 / 50 * x, (0.17 < x <= 1)
		if (t <= 0.17) {
			return 90 / 17f * t;
		} else {
			return 88 / 100f + 6 / 50f * t;
		}
	}
}
