/*
 * Serializable reading state shared by the PDF and EPUB viewers: which book and user are open, the
 * loaded book and series, purchase flags, toolbar and search bar visibility, and the device
 * density.
 */
package com.bravano.vvportal.viewer;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;

import java.io.Serializable;

public abstract class ViewerBaseState implements Serializable {

    public int bookId;
    public int userId;

    /**
     * Both objects start empty, so their fields can be read before any load replaces them.
     */
    public Book book = new Book();
    public Series series = new Series();

    public long serialNo;

    public boolean isBuy;
    public boolean shidu;
    public boolean isShowMenu;
    public boolean disablePager;
    public boolean isOffLineRead;
    public boolean haveCover;

    public boolean searchBarVisible;
    public boolean toolBarVisible;

    public float deviceDensity;

}
