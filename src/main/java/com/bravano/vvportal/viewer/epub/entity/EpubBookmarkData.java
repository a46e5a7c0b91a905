/*
 * Holds one bookmark: section number, percent scaled by 100000, text, and addTime in epoch
 * seconds, as the bookmark list reads them.
 */
package com.bravano.vvportal.viewer.epub.entity;

public class EpubBookmarkData {
    public int sectionNo;
    public int percent;
    public String text;
    public int addTime;

    public EpubBookmarkData(int sectionNo, int percent, String text, int addTime){
        this.sectionNo = sectionNo;
        this.percent = percent;
        this.text = text;
        this.addTime = addTime;
    }
}
