/*
 * Callbacks for the bookshelf page gaining or losing selection, with a search flag.
 */
package com.bravano.vvportal.interfaces;

public interface OnBookshelfPageSelectedListener {
    void onBookshelfPageSelected(boolean fromSearch, int index0, int index1);
    void onBookshelfPageNotSelected();
}
