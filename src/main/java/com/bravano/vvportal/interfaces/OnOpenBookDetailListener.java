/*
 * Callback asking the implementer to open the detail of the given Book.
 */
package com.bravano.vvportal.interfaces;

import com.bravano.vvportal.entity.Book;

public interface OnOpenBookDetailListener {
    void onOpenBookDetail(Book book);
}
