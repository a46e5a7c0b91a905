/*
 * Plain holder pairing a SparseArray of BigFilePage entries, keyed by int, with a page count, a
 * file size and an md5Value string.
 */
package com.bravano.vvportal.viewer.pdf.entity.download;

import android.util.SparseArray;

/**
 * 大文件映射关系
 */
public class  BigFileMap {
    public SparseArray<BigFilePage> pages;
    public int pageNum;
    public long fileSize;
    public String md5Value;

    public BigFileMap(SparseArray<BigFilePage> pages, int pageNum, long fileSize, String md5Value) {
        this.pages = pages;
        this.pageNum = pageNum;
        this.fileSize = fileSize;
        this.md5Value = md5Value;
    }
}
