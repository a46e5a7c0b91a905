/*
 * Plain data holder for one book's settings: page counts, size, dimensions, background-music
 * options, display flags, font and file URLs, type, update time and a set of big-file URLs. All
 * fields are public and mutable, so readers see whatever value was last assigned.
 */
package com.bravano.vvportal.viewer.pdf.entity.download;

/**
 * 书籍信息
 */
public class BookInfo {
    public int bookId;

    public int bookPage;
    public int bookFreePage;
    public long bookSize;

    public int bookWidth;
    public int bookHeight;

    public int bookBGM;
    public String bookBgmStart;
    public String bookBgmEnd;
    public int bookBgmLoop;
    public int pageBgmLoop;

    public int bookDisplay;
    public int bookMenuVisible;

    public String bookFontUrl;
    public String bookFileUrl;

    public int bookType;
    public long bookUpdateTime;

    /**
     * These six URL strings are kept exactly as passed, including null.
     */
    public String bookBigZipUrl;
    public String bookBigPdfUrl;
    public String bookFirstPdfUrl;
    public String bookBigPdfMapUrl;
    public String bookBigAuthUrl;
    public String bookBigAuthMapUrl;

    /**
     * Takes every field positionally in declaration order and stores it without checks. Many
     * neighbours share a type, such as bookWidth and bookHeight or the six big-file URL strings,
     * so a swapped argument still compiles and silently lands in the wrong field.
     */
    public BookInfo(int bookId, int bookPage, int bookFreePage, long bookSize, int bookWidth, int bookHeight, int bookBGM, String bookBgmStart, String bookBgmEnd, int bookBgmLoop, int pageBgmLoop, int bookDisplay, int bookMenuVisible, String bookFontUrl, String bookFileUrl, int bookType, long bookUpdateTime, String bookBigZipUrl, String bookBigPdfUrl, String bookFirstPdfUrl, String bookBigPdfMapUrl, String bookBigAuthUrl, String bookBigAuthMapUrl) {
        this.bookId = bookId;

        this.bookPage = bookPage;
        this.bookFreePage = bookFreePage;
        this.bookSize = bookSize;

        this.bookWidth = bookWidth;
        this.bookHeight = bookHeight;

        this.bookBGM = bookBGM;
        this.bookBgmStart = bookBgmStart;
        this.bookBgmEnd = bookBgmEnd;
        this.bookBgmLoop = bookBgmLoop;
        this.pageBgmLoop = pageBgmLoop;

        this.bookDisplay = bookDisplay;
        this.bookMenuVisible = bookMenuVisible;

        this.bookFontUrl = bookFontUrl;
        this.bookFileUrl = bookFileUrl;

        this.bookType = bookType;
        this.bookUpdateTime = bookUpdateTime;

        this.bookBigZipUrl = bookBigZipUrl;
        this.bookBigPdfUrl = bookBigPdfUrl;
        this.bookFirstPdfUrl = bookFirstPdfUrl;
        this.bookBigPdfMapUrl = bookBigPdfMapUrl;
        this.bookBigAuthUrl = bookBigAuthUrl;
        this.bookBigAuthMapUrl = bookBigAuthMapUrl;
    }
}
