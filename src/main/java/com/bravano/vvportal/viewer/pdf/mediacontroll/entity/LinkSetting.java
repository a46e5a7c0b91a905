/*
 * A serializable record of how a media link is drawn and behaves: a book id, a type, a display
 * mode, border and fill colours held as strings, an opacity for each, and a blink value. The
 * constructor fills all eight fields, and each field has a plain getter and setter. It is carried
 * in MediaBaseEntity.linkShowSetting. Because that entity is put into an Intent extra, this class
 * must stay Serializable or putting that extra fails.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.entity;

import java.io.Serializable;

public class LinkSetting implements Serializable {

    private int linkBookId;
    private int linkType;
    private int linkDisplay;
    /**
     * Colours are kept as raw strings and no format is checked here.
     */
    private String linkBorderColor;
    private String linkFillColor;
    private int linkBorderOpacity;
    private int linkFillOpacity;
    private int linkBlink;

    /**
     * Arguments are assigned in field order with no range checks, so an opacity or blink value of
     * any int is accepted as given.
     */
    public LinkSetting(int linkBookId, int linkType, int linkDisplay, String linkBorderColor, String linkFillColor, int linkBorderOpacity, int linkFillOpacity, int linkBlink) {
        this.linkBookId = linkBookId;
        this.linkType = linkType;
        this.linkDisplay = linkDisplay;
        this.linkBorderColor = linkBorderColor;
        this.linkFillColor = linkFillColor;
        this.linkBorderOpacity = linkBorderOpacity;
        this.linkFillOpacity = linkFillOpacity;
        this.linkBlink = linkBlink;
    }

    public int getLinkBookId() {
        return linkBookId;
    }

    public void setLinkBookId(int linkBookId) {
        this.linkBookId = linkBookId;
    }

    public int getLinkType() {
        return linkType;
    }

    public void setLinkType(int linkType) {
        this.linkType = linkType;
    }

    public int getLinkDisplay() {
        return linkDisplay;
    }

    public void setLinkDisplay(int linkDisplay) {
        this.linkDisplay = linkDisplay;
    }

    public String getLinkBorderColor() {
        return linkBorderColor;
    }

    public void setLinkBorderColor(String linkBorderColor) {
        this.linkBorderColor = linkBorderColor;
    }

    public String getLinkFillColor() {
        return linkFillColor;
    }

    public void setLinkFillColor(String linkFillColor) {
        this.linkFillColor = linkFillColor;
    }

    public int getLinkBorderOpacity() {
        return linkBorderOpacity;
    }

    public void setLinkBorderOpacity(int linkBorderOpacity) {
        this.linkBorderOpacity = linkBorderOpacity;
    }

    public int getLinkFillOpacity() {
        return linkFillOpacity;
    }

    public void setLinkFillOpacity(int linkFillOpacity) {
        this.linkFillOpacity = linkFillOpacity;
    }

    public int getLinkBlink() {
        return linkBlink;
    }

    public void setLinkBlink(int linkBlink) {
        this.linkBlink = linkBlink;
    }
}
