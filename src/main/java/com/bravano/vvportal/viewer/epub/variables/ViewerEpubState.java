/*
 * Holds the EPUB viewer's session state on top of ViewerBaseState. It covers page geometry and
 * borders, reading position by section, appearance settings, the table of contents and bookmarks.
 * Fields are public and read or written directly; ViewerEpubPager, for one, reads disablePager on
 * every touch. The constructor gives most fields a starting value, and the class is Serializable,
 * so the whole object, lists included, can be written out as one unit.
 */
package com.bravano.vvportal.viewer.epub.variables;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.viewer.ViewerBaseState;
import com.bravano.vvportal.viewer.epub.entity.EpubBookmarkData;
import com.bravano.vvportal.viewer.epub.entity.EpubMenu;

import java.io.Serializable;
import java.util.ArrayList;

public class ViewerEpubState extends ViewerBaseState implements Serializable {
    public long serialNo = 0;//序列号
    public int shiduSectionNum;// 设置在哪一个章节显示试读
    public boolean isOddLeft;// 单双页在左边显示
    public boolean isLand;// 是否横向
    public boolean settingBarVisible;// 设置栏显示

    // 页面数据
    public int epubPageX;
    /**
     * All six geometry fields start at 0 and describe no layout until they are assigned.
     */
    public int epubPageY;
    public int epubPageWidth;
    public int epubPageHeight;
    public int pageBorderTopBottom;
    public int pageBorderLeftRight;

    public int readSection;// 阅读至第几章
    public int totalSection;// 总章节数
    public float readProgressInSection;// 当前页所在章节进度
    public String epubFilePath;// 电子书文件路径

    // 设置
    public int pageBrightness;
    public int fontSize;
    public String fontName;
    public String pageColor;
    public String fontColor;
    public String epubFontPath;// 字体文件路径

    public ArrayList<EpubMenu> epubMenuArray;//目录

    public ArrayList<EpubBookmarkData> epubBookmarks;

    public ViewerEpubState() {
        isBuy = false;
        bookId = -1;
        // The id is read from MyApplication's member when one exists, otherwise -1, and is fixed
        // at construction, so later changes to that member are not reflected here.
        userId = MyApplication.instance.member != null ? MyApplication.instance.member.id : -1;
        isOffLineRead = false;
        shidu = true;
        shiduSectionNum = 0;
        isShowMenu = false;
        haveCover = false;
        isOddLeft = false;
        isLand = false;
        toolBarVisible = false;
        settingBarVisible = false;
        searchBarVisible = false;
        epubPageX = 0;
        epubPageY = 0;
        epubPageWidth = 0;
        epubPageHeight = 0;
        pageBorderTopBottom = 0;
        pageBorderLeftRight = 0;
        // ViewerEpubPager swallows all touches while this is true, so it starts false to allow
        // paging.
        disablePager = false;
        readSection = 0;
        totalSection = 0;
        readProgressInSection = 0;
        // 设置的各个参数
        pageBrightness = 50;
        fontSize = 24;
        fontName = "DroidSansFallback.ttf";
        pageColor = "#f6f5f1";
        fontColor = "#333333";
        epubFontPath = "";
        epubFilePath = "";
        // The contents list starts empty rather than null, while epubBookmarks is not assigned
        // here and stays null until set.
        epubMenuArray = new ArrayList<>();
        deviceDensity = 0;
    }

    public void initOddLeft() {
        // With a cover, isOddLeft is false, so in EpubUtil's double-page mapping spreads start on
        // even pages; without a cover they start on odd pages.
        isOddLeft = !haveCover;
    }

    public void switchOddLeft() {
        // Flips the parity, so every page moves to the other side of its spread; with isOddLeft
        // true, page 3 opens the spread 3|4, but after a switch it closes the spread 2|3.
        isOddLeft = !isOddLeft;
    }

    @Override
    public String toString() {
        // Values are joined by string concatenation, so a null field such as an unset
        // epubBookmarks prints as the text null instead of throwing.
        return "ViewerEpubState{" +
                "serialNo=" + serialNo +
                ", shiduSectionNum=" + shiduSectionNum +
                ", isOddLeft=" + isOddLeft +
                ", isLand=" + isLand +
                ", settingBarVisible=" + settingBarVisible +
                ", epubPageX=" + epubPageX +
                ", epubPageY=" + epubPageY +
                ", epubPageWidth=" + epubPageWidth +
                ", epubPageHeight=" + epubPageHeight +
                ", pageBorderTopBottom=" + pageBorderTopBottom +
                ", pageBorderLeftRight=" + pageBorderLeftRight +
                ", readSection=" + readSection +
                ", totalSection=" + totalSection +
                ", readProgressInSection=" + readProgressInSection +
                ", epubFilePath='" + epubFilePath + '\'' +
                ", pageBrightness=" + pageBrightness +
                ", fontSize=" + fontSize +
                ", fontName='" + fontName + '\'' +
                ", pageColor='" + pageColor + '\'' +
                ", fontColor='" + fontColor + '\'' +
                ", epubFontPath='" + epubFontPath + '\'' +
                ", epubMenuArray=" + epubMenuArray +
                ", epubBookmarks=" + epubBookmarks +
                '}';
    }
}
