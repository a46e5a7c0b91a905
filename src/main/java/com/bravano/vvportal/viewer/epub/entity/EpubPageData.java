/*
 * Mutable position holder for one page: 1-based section and page numbers plus the page count of
 * that section.
 */
package com.bravano.vvportal.viewer.epub.entity;

public class EpubPageData {
    public int sectionNo;
    public int pageNo;
    public int pageSumInSection;

    public EpubPageData() {
    }

    public void setData(int secNo, int pgNo, int pgSum) {
        sectionNo = secNo;
        pageNo = pgNo;
        pageSumInSection = pgSum;
    }

    /**
     * A null source leaves the current values unchanged.
     */
    public void setDataObj(EpubPageData dataObj) {
        if (dataObj != null) {
            sectionNo = dataObj.sectionNo;
            pageNo = dataObj.pageNo;
            pageSumInSection = dataObj.pageSumInSection;
        }
    }

    /**
     * Any field below 1 makes it invalid, so a newly constructed object (all zeros) is invalid;
     * {2,0,5} is invalid, {2,1,5} is not.
     */
    public boolean isInvalid() {
        return sectionNo < 1 || pageNo < 1 || pageSumInSection < 1;
    }

    @Override
    public String toString() {
        return "EpubPageData{" +
                "sectionNo=" + sectionNo +
                ", pageNo=" + pageNo +
                ", pageSumInSection=" + pageSumInSection +
                '}';
    }
}
