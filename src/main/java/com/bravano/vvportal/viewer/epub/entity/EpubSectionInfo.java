/*
 * Plain holder for one section's page range and page count; the constructor stores the values
 * without checking that start, end and count agree.
 */
package com.bravano.vvportal.viewer.epub.entity;

public class EpubSectionInfo {
    public int sectionNo;
    public int startPageNo;
    public int endPageNo;
    public int pageSumInSection;

    public EpubSectionInfo(int sectionNo, int startPageNo, int endPageNo, int pageSumInSection) {
        this.sectionNo = sectionNo;
        this.startPageNo = startPageNo;
        this.endPageNo = endPageNo;
        this.pageSumInSection = pageSumInSection;
    }
}
