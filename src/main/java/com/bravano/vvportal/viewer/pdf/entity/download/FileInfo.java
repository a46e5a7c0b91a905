/*
 * Serializable description of one downloadable file tied to a book: its type, page, media id,
 * size, URL, download status, and an optional link event type and link id. Value equality and
 * hashing cover all nine fields, while toString shows only the URL.
 */
package com.bravano.vvportal.viewer.pdf.entity.download;

import java.io.Serializable;

public class FileInfo implements Serializable {
    public int fileBookId;
    public int fileType;
    public int filePageNo;
    public int fileMediaId;
    public long fileSize;
    public String fileDownloadUrl;
    public int downloadStatus;
    public int linkEventType;
    public int linkId;

    /**
     * Shorter form for files not tied to a link; linkEventType and linkId are both set to 0.
     */
    public FileInfo(int fileBookId, int fileType, int filePageNo, int fileMediaId, long fileSize, String url, int downloadStatus) {
        this(fileBookId, fileType, filePageNo, fileMediaId, fileSize, url, downloadStatus, 0, 0);
    }

    public FileInfo(int fileBookId, int fileType, int filePageNo, int fileMediaId, long fileSize, String url, int downloadStatus, int linkEventType, int linkId) {
        this.fileBookId = fileBookId;
        this.fileType = fileType;
        this.filePageNo = filePageNo;
        this.fileMediaId = fileMediaId;
        this.fileSize = fileSize;
        this.fileDownloadUrl = url;
        this.downloadStatus = downloadStatus;
        this.linkEventType = linkEventType;
        this.linkId = linkId;
    }

    @Override
    public String toString() {
        // Only the URL appears, so two files on different pages with the same URL print
        // identically.
        return "FileInfo{" +
                "url='" + fileDownloadUrl + '\'' +
                '}';
    }

    /**
     * All nine fields must match, including downloadStatus, so the same file before and after a
     * status change compares unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileInfo fileInfo = (FileInfo) o;

        if (fileBookId != fileInfo.fileBookId) return false;
        if (fileType != fileInfo.fileType) return false;
        if (filePageNo != fileInfo.filePageNo) return false;
        if (fileMediaId != fileInfo.fileMediaId) return false;
        if (fileSize != fileInfo.fileSize) return false;
        if (downloadStatus != fileInfo.downloadStatus) return false;
        if (linkEventType != fileInfo.linkEventType) return false;
        if (linkId != fileInfo.linkId) return false;
        return fileDownloadUrl != null ? fileDownloadUrl.equals(fileInfo.fileDownloadUrl) : fileInfo.fileDownloadUrl == null;

    }

    @Override
    public int hashCode() {
        int result = fileBookId;
        result = 31 * result + fileType;
        result = 31 * result + filePageNo;
        result = 31 * result + fileMediaId;
        // Folds the 64-bit size into an int by XOR-ing its high and low halves; for example,
        // 4294967297 (high 1, low 1) folds to 0.
        result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
        result = 31 * result + (fileDownloadUrl != null ? fileDownloadUrl.hashCode() : 0);
        result = 31 * result + downloadStatus;
        result = 31 * result + linkEventType;
        result = 31 * result + linkId;
        return result;
    }

}
