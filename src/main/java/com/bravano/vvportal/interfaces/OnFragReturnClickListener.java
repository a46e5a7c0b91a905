/*
 * Argument-less callback for a return click inside a fragment.
 */
package com.bravano.vvportal.interfaces;

public interface OnFragReturnClickListener {
    void onReturnClick();
}
