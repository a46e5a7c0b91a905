package com.bravano.vvportal.viewer.pdf.entity;

import java.io.Serializable;

/**
 * A book's contents entry (table book_menu). Serializable, because the menu list travels inside
 * ViewerBookState.
 */
public class BookMenu implements Serializable {
    public int menuBookId;
    public int menuLevel;
    public int menuPage;
    public int menuOrder;
    public String menuValue;

    public BookMenu(int menuBookId, int menuLevel, int menuPage, int menuOrder, String menuValue) {
        this.menuBookId = menuBookId;
        this.menuLevel = menuLevel;
        this.menuPage = menuPage;
        this.menuOrder = menuOrder;
        this.menuValue = menuValue;
    }
}
