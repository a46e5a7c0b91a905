package com.bravano.vvportal.viewer.pdf.entity.download;

/**
 * 大文件中的一页：字节范围 [start, end]（含两端）及其md5
 */
public class BigFilePage {
    public int pageNo;
    public long start;
    public long end;
    public String md5;

    public BigFilePage(int pageNo, long start, long end, String md5) {
        this.pageNo = pageNo;
        this.start = start;
        this.end = end;
        this.md5 = md5;
    }
}
