/*
 * Callback that receives the Book of a clicked slider item.
 */
package com.bravano.vvportal.interfaces;

import com.bravano.vvportal.entity.Book;

public interface OnBookItemClickListener {
    void onSliderItemClick(Book book);
}
