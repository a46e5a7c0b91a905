/*
 * Serializable record of one book's download state for a member: book and member ids, separate
 * progress and status values for the media and PDF parts, book-info and update statuses, a
 * download time, offline and open flags, and the book and company identifiers. Equality and
 * hashing are value-based but cover only some fields, which matters when instances are used as set
 * members or map keys.
 */
package com.bravano.vvportal.viewer.pdf.entity.download;

import java.io.Serializable;

/**
 * 下载表
 */
public class DownloadInfo implements Serializable {
    public int bookId;
    public int bookType;
    public int memberId;
    public int mediaProgress;
    public int pdfProgress;
    public int mediaStatus;
    public int pdfStatus;
    public int bookInfoStatus;
    public int updateStatus;
    public long downloadTime;

    public boolean isOffline;
    public boolean openFlag;

    public String bookIdentifier;
    public String bookCompanyIdentifier;
    public int bookCompanyId;

    /**
     * Parameter order differs from field order: updateStatus comes before bookInfoStatus here, so
     * these two ints must be passed in that order.
     */
    public DownloadInfo(int bookId, int bookType, int memberId, int mediaProgress, int pdfProgress,
                        int mediaStatus, int pdfStatus, int updateStatus, int bookInfoStatus,
                        long downloadTime, boolean isOffline, boolean openFlag,
                        String bookIdentifier, String bookCompanyIdentifier, int bookCompanyId) {
        this.bookType = bookType;
        this.bookId = bookId;
        this.memberId = memberId;
        this.mediaProgress = mediaProgress;
        this.pdfProgress = pdfProgress;
        this.mediaStatus = mediaStatus;
        this.pdfStatus = pdfStatus;
        this.updateStatus = updateStatus;
        this.bookInfoStatus = bookInfoStatus;
        this.downloadTime = downloadTime;
        this.isOffline = isOffline;
        this.openFlag = openFlag;
        this.bookIdentifier = bookIdentifier;
        this.bookCompanyIdentifier = bookCompanyIdentifier;
        this.bookCompanyId = bookCompanyId;
    }

    /**
     * Compares bookId, memberId, both progress and status pairs, bookInfoStatus, updateStatus,
     * downloadTime, both flags and both identifier strings. bookType and bookCompanyId are
     * ignored, so two records differing only in those are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadInfo that = (DownloadInfo) o;

        if (bookId != that.bookId) return false;
        if (memberId != that.memberId) return false;
        if (mediaProgress != that.mediaProgress) return false;
        if (pdfProgress != that.pdfProgress) return false;
        if (mediaStatus != that.mediaStatus) return false;
        if (pdfStatus != that.pdfStatus) return false;
        if (bookInfoStatus != that.bookInfoStatus) return false;
        if (updateStatus != that.updateStatus) return false;
        if (downloadTime != that.downloadTime) return false;
        if (isOffline != that.isOffline) return false;
        if (openFlag != that.openFlag) return false;
        // Null-safe string comparison: two nulls match, and null never matches a non-null value.
        if(bookIdentifier != null ? !bookIdentifier.equals(that.bookIdentifier) : that.bookIdentifier != null)
            return false;
        return bookCompanyIdentifier != null ?
                bookCompanyIdentifier.equals(that.bookCompanyIdentifier) : that.bookCompanyIdentifier == null;

    }

    /**
     * Hashes exactly the fields that equals compares, so equal objects get equal hashes. Because
     * the progress and status fields are public and mutable, changing one after the object is
     * placed in a hash-based collection changes its hash.
     */
    @Override
    public int hashCode() {
        int result = bookId;
        result = 31 * result + memberId;
        result = 31 * result + mediaProgress;
        result = 31 * result + pdfProgress;
        result = 31 * result + mediaStatus;
        result = 31 * result + pdfStatus;
        result = 31 * result + bookInfoStatus;
        result = 31 * result + updateStatus;
        result = 31 * result + (int) (downloadTime ^ (downloadTime >>> 32));
        result = 31 * result + (isOffline ? 1 : 0);
        result = 31 * result + (openFlag ? 1 : 0);
        result = 31 * result + (bookIdentifier != null ? bookIdentifier.hashCode() : 0);
        result = 31 * result + (bookCompanyIdentifier != null ? bookCompanyIdentifier.hashCode() : 0);
        return result;
    }
}
