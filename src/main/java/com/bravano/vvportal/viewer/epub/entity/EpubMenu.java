/*
 * Holds one table-of-contents entry; being Serializable, it can be put into a Bundle or Intent.
 * The constructor takes its arguments in a different order from the field declarations.
 */
package com.bravano.vvportal.viewer.epub.entity;

import java.io.Serializable;

public class EpubMenu implements Serializable {
    public int menuLevel;
    public int menuSection;
    public int menuOrder;
    public String menuValue;
    public int menuBookId;

    public EpubMenu(int menuBookId, int menuOrder, int menuSection, String menuValue, int menuLevel) {
        this.menuBookId = menuBookId;
        this.menuOrder = menuOrder;
        this.menuSection = menuSection;
        this.menuValue = menuValue;
        this.menuLevel = menuLevel;
    }
}
