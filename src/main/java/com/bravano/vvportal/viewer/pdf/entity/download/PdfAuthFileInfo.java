/*
 * Records where one page's data lies: a slice file path plus start and end positions for the given
 * page number.
 */
package com.bravano.vvportal.viewer.pdf.entity.download;

/**
 * 加密PDF文件信息
 */
public class PdfAuthFileInfo {
    public String sliceFilePath;
    public int pageNo;
    public long fileStart;
    public long fileEnd;

    public PdfAuthFileInfo(String sliceFilePath, int pageNo, long fileStart,
                           long fileEnd) {
        this.sliceFilePath = sliceFilePath;
        this.pageNo = pageNo;
        this.fileStart = fileStart;
        this.fileEnd = fileEnd;
    }

    @Override
    public String toString() {
        return "pageNo=" + pageNo + ",";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PdfAuthFileInfo that = (PdfAuthFileInfo) o;

        // Identity rests on pageNo alone; the path and positions are ignored, so a set keeps one
        // entry per page.
        return pageNo == that.pageNo;

    }

    @Override
    public int hashCode() {
        return pageNo;
    }
}
