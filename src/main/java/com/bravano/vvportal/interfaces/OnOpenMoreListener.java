/*
 * Opens a "more" fragment from a type, bsids string, last index and package id.
 */
package com.bravano.vvportal.interfaces;

public interface OnOpenMoreListener {
    void onOpenMoreFragment(int type, String bsids, int lastIndex, String packageId);
}
