/*
 * Callback to open search, passing the text to search with.
 */
package com.bravano.vvportal.interfaces;

public interface OnOpenSearchListener {
    void onOpenSearch(String txt);
}
