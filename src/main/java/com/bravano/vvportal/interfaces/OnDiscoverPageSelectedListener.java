/*
 * Argument-less callback fired when the discover page becomes selected.
 */
package com.bravano.vvportal.interfaces;

public interface OnDiscoverPageSelectedListener {
    void onDiscoverPageSelected();
}
