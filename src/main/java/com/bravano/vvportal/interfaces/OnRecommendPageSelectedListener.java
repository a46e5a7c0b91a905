/*
 * Argument-less callback fired when the recommend page becomes selected.
 */
package com.bravano.vvportal.interfaces;

public interface OnRecommendPageSelectedListener {
    void onRecommendPageSelected();
}
