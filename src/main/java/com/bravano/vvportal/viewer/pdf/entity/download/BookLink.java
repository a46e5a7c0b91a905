/*
 * Describes one hyperlink on a book page: which book and page it sits on, its rectangle given as
 * X, Y, width and height, how it is shown and opened, the text and target strings, font colours
 * and sizes for both states, and an associated audio number. Fields are private and reached only
 * through getter and setter pairs that store and return values with no checks, so any int,
 * including a negative size, and any string, including null, is accepted.
 */
package com.bravano.vvportal.viewer.pdf.entity.download;

/**
 * 图书超链接
 */
public class BookLink {
    /** 书籍超链接主键 **/
    private int linkId;
    /** 书籍主键 **/
    private int linkBookId;
    /** 页号 **/
    private int linkPage;
    /** x坐标 **/
    private int linkPositionX;
    /** y坐标 **/
    private int linkPositionY;
    /** 宽度 **/
    private int linkPositionW;
    /** 高度 **/
    private int linkPositionH;
    /** 链接显示形式 **/
    private int linkShowType;
    /** 链接打开方式 **/
    private int linkEventType;
    /** 链接显示内容 **/
    private String linkShowValue;
    /** 链接打开地址 **/
    private String linkEventValue;
    /** 链接的显示字体颜色 **/
    private String linkShowFontColor;
    /** 链接的显示字体大小 **/
    private int linkShowFontSize;
    /** 链接的打开字体颜色 **/
    private String linkEventFontColor;
    /** 链接的打开字体大小 **/
    private int linkEventFontSize;
    /** 关联的音频编号 **/
    private int linkAudioOrder;

    /**
     * Full constructor whose parameter order follows field declaration order; because twelve of
     * the sixteen parameters are ints, a positional mix-up compiles without warning.
     */
    public BookLink(int linkId, int linkBookId, int linkPage, int linkPositionX, int linkPositionY, int linkPositionW, int linkPositionH, int linkShowType, int linkEventType, String linkShowValue, String linkEventValue, String linkShowFontColor, int linkShowFontSize, String linkEventFontColor, int linkEventFontSize, int linkAudioOrder) {
        this.linkId = linkId;
        this.linkBookId = linkBookId;
        this.linkPage = linkPage;
        this.linkPositionX = linkPositionX;
        this.linkPositionY = linkPositionY;
        this.linkPositionW = linkPositionW;
        this.linkPositionH = linkPositionH;
        this.linkShowType = linkShowType;
        this.linkEventType = linkEventType;
        this.linkShowValue = linkShowValue;
        this.linkEventValue = linkEventValue;
        this.linkShowFontColor = linkShowFontColor;
        this.linkShowFontSize = linkShowFontSize;
        this.linkEventFontColor = linkEventFontColor;
        this.linkEventFontSize = linkEventFontSize;
        this.linkAudioOrder = linkAudioOrder;
    }

    /**
     * Shortcut for a link known only by its page and display text.
     */
    public BookLink(int linkPage, String linkShowValue) {
        // Every other int becomes 0 and the three remaining strings become empty rather than null.
        // For example, BookLink(5, "Intro") yields linkPage 5, linkShowValue "Intro",
        // linkEventValue "" and a zero-sized rectangle at 0,0, so code reading colours or targets
        // can call string methods without a null check.
        this(0, 0, linkPage, 0, 0, 0, 0, 0, 0, linkShowValue, "", "", 0, "", 0, 0);
    }

    public int getLinkId() {
        return linkId;
    }

    public void setLinkId(int linkId) {
        this.linkId = linkId;
    }

    public int getLinkBookId() {
        return linkBookId;
    }

    public void setLinkBookId(int linkBookId) {
        this.linkBookId = linkBookId;
    }

    public int getLinkPage() {
        return linkPage;
    }

    /**
     * linkPage is not range-checked against the book's page count here.
     */
    public void setLinkPage(int linkPage) {
        this.linkPage = linkPage;
    }

    public int getLinkPositionX() {
        return linkPositionX;
    }

    public void setLinkPositionX(int linkPositionX) {
        this.linkPositionX = linkPositionX;
    }

    public int getLinkPositionY() {
        return linkPositionY;
    }

    public void setLinkPositionY(int linkPositionY) {
        this.linkPositionY = linkPositionY;
    }

    public int getLinkPositionW() {
        return linkPositionW;
    }

    /**
     * Width and height are stored as given, so zero or negative values are possible.
     */
    public void setLinkPositionW(int linkPositionW) {
        this.linkPositionW = linkPositionW;
    }

    public int getLinkPositionH() {
        return linkPositionH;
    }

    public void setLinkPositionH(int linkPositionH) {
        this.linkPositionH = linkPositionH;
    }

    public int getLinkShowType() {
        return linkShowType;
    }

    public void setLinkShowType(int linkShowType) {
        this.linkShowType = linkShowType;
    }

    public int getLinkEventType() {
        return linkEventType;
    }

    public void setLinkEventType(int linkEventType) {
        this.linkEventType = linkEventType;
    }

    public String getLinkShowValue() {
        return linkShowValue;
    }

    /**
     * Unlike the short constructor, setters can store null.
     */
    public void setLinkShowValue(String linkShowValue) {
        this.linkShowValue = linkShowValue;
    }

    public String getLinkEventValue() {
        return linkEventValue;
    }

    public void setLinkEventValue(String linkEventValue) {
        this.linkEventValue = linkEventValue;
    }

    public String getLinkShowFontColor() {
        return linkShowFontColor;
    }

    /**
     * The colour is kept as a raw string; no parsing or format check happens here.
     */
    public void setLinkShowFontColor(String linkShowFontColor) {
        this.linkShowFontColor = linkShowFontColor;
    }

    public int getLinkShowFontSize() {
        return linkShowFontSize;
    }

    public void setLinkShowFontSize(int linkShowFontSize) {
        this.linkShowFontSize = linkShowFontSize;
    }

    public String getLinkEventFontColor() {
        return linkEventFontColor;
    }

    public void setLinkEventFontColor(String linkEventFontColor) {
        this.linkEventFontColor = linkEventFontColor;
    }

    public int getLinkEventFontSize() {
        return linkEventFontSize;
    }

    public void setLinkEventFontSize(int linkEventFontSize) {
        this.linkEventFontSize = linkEventFontSize;
    }

    public int getLinkAudioOrder() {
        return linkAudioOrder;
    }

    /**
     * linkAudioOrder is 0 when the two-argument constructor is used.
     */
    public void setLinkAudioOrder(int linkAudioOrder) {
        this.linkAudioOrder = linkAudioOrder;
    }
}
