/*
 * Serializable reader state for one open book, extending the shared base state. It holds book
 * metadata and file locations, the current page pair, on-screen layout rectangles, bar visibility
 * and zoom state. The constructor sets defaults for both its own fields and inherited ones.
 * setPageRect takes a 12-value array laid out like PdfUtil.getDisplayRect's result and copies the
 * rectangle and scale for the current orientation into the active fields. Orientation is read live
 * from DimensionTool rather than stored.
 */
package com.bravano.vvportal.viewer.pdf.variables;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewer.ViewerBaseState;
import com.bravano.vvportal.viewer.pdf.entity.BookMenu;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.LinkSetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ViewerBookState extends ViewerBaseState implements Serializable {
    /**
     * The constructor leaves bookmarks, linkSettingArray, bookMenuArray and bookMenuPageIndex
     * null.
     */
    public ArrayList<Integer> bookmarks;

    public int pdfTotalPages;
    public int bookFreePages;
    public int pageCounts;
    public int pdfWidth;
    public int pdfHeight;

    public String bookFileBaseUrl;
    public String bookBigPdfFileUrl;
    public String bookFontFileUrl;

    public HashMap<Integer, LinkSetting> linkSettingArray;
    public int lastReadPage;
    public ArrayList<BookMenu> bookMenuArray;
    // 书籍图片根目录
    public String imgPath;

    public boolean isShowAudioControl;

    // 页面
    public int leftPageNo;
    public int rightPageNo;
    public float portraitPageX;
    public float portraitPageY;
    public float portraitPageWidth;
    public float portraitPageHeight;
    public float landscapeTwoPageX;
    public float landscapeTwoPageY;
    public float landscapeTwoPageWidth;
    public float landscapeTwoPageHeight;

    /**
     * Active page rectangle: a copy of either the portrait or the landscape spread rectangle,
     * chosen by setPageRect.
     */
    public float pageX;
    public float pageY;
    public float pageW;
    public float pageH;

    public boolean moreBarVisible;

    // 搜索关键字
    public String searchKeyWord;

    // 缩放状态
    public boolean isZoomState;
    // 缩放倍率
    public float zoomScale;

    public float zoomTranslationX;
    public float zoomTranslationY;

    public float zoomPivotX;
    public float zoomPivotY;

    /**
     * Screen size in pixels, filled from indices 8-9 by setPageRect.
     */
    public float screenWidth;
    public float screenHeight;

    public boolean isZoomTurning;
    /**
     * Zoom steps; zoomScale starts at 1.0, the first entry.
     */
    public final float[] zoomValues = {1.0f, 2.0f, 4.0f};

    /**
     * Page-to-screen scale of the active layout; it stays 1 until setPageRect runs.
     */
    public float pageScale;

    public boolean isDragAction;

    public HashMap<Integer, Integer> bookMenuPageIndex;

    @Override
    public String toString() {
        // Lists every field declared here, but none of the inherited ones. zoomValues goes through
        // Arrays.toString because concatenating the array directly prints only its type and hash.
        // Null collections print as "null".
        return "ViewerBookState{" +
                "bookmarks=" + bookmarks +
                ", pdfTotalPages=" + pdfTotalPages +
                ", bookFreePages=" + bookFreePages +
                ", pageCounts=" + pageCounts +
                ", pdfWidth=" + pdfWidth +
                ", pdfHeight=" + pdfHeight +
                ", bookFileBaseUrl='" + bookFileBaseUrl + '\'' +
                ", bookBigPdfFileUrl='" + bookBigPdfFileUrl + '\'' +
                ", bookFontFileUrl='" + bookFontFileUrl + '\'' +
                ", linkSettingArray=" + linkSettingArray +
                ", lastReadPage=" + lastReadPage +
                ", bookMenuArray=" + bookMenuArray +
                ", imgPath='" + imgPath + '\'' +
                ", leftPageNo=" + leftPageNo +
                ", rightPageNo=" + rightPageNo +
                ", portraitPageX=" + portraitPageX +
                ", portraitPageY=" + portraitPageY +
                ", portraitPageWidth=" + portraitPageWidth +
                ", portraitPageHeight=" + portraitPageHeight +
                ", landscapeTwoPageX=" + landscapeTwoPageX +
                ", landscapeTwoPageY=" + landscapeTwoPageY +
                ", landscapeTwoPageWidth=" + landscapeTwoPageWidth +
                ", landscapeTwoPageHeight=" + landscapeTwoPageHeight +
                ", pageX=" + pageX +
                ", pageY=" + pageY +
                ", pageW=" + pageW +
                ", pageH=" + pageH +
                ", moreBarVisible=" + moreBarVisible +
                ", searchKeyWord='" + searchKeyWord + '\'' +
                ", isZoomState=" + isZoomState +
                ", zoomScale=" + zoomScale +
                ", zoomTranslationX=" + zoomTranslationX +
                ", zoomTranslationY=" + zoomTranslationY +
                ", zoomPivotX=" + zoomPivotX +
                ", zoomPivotY=" + zoomPivotY +
                ", screenWidth=" + screenWidth +
                ", screenHeight=" + screenHeight +
                ", isZoomTurning=" + isZoomTurning +
                ", zoomValues=" + Arrays.toString(zoomValues) +
                ", pageScale=" + pageScale +
                ", isDragAction=" + isDragAction +
                ", isShowAudioControl=" + isShowAudioControl +
                ", bookMenuPageIndex=" + bookMenuPageIndex +
                '}';
    }

    public ViewerBookState() {
        serialNo = 0;

        isBuy = false;

        bookId = -1;
        // Falls back to -1 when the application instance has no member.
        userId = MyApplication.instance.member != null ? MyApplication.instance.member.id : -1;

        isOffLineRead = false;
        shidu = true;
        pdfTotalPages = 0;
        bookFreePages = 0;
        pageCounts = 0;
        pdfWidth = 0;
        pdfHeight = 0;

        isShowMenu = false;

        haveCover = false;
        bookFileBaseUrl = "";
        bookBigPdfFileUrl = "";
        bookFontFileUrl = "";
        // lastReadPage and both page numbers start at the first book page.
        lastReadPage = 1;

        imgPath = "";
        leftPageNo = 1;
        rightPageNo = 1;

        portraitPageX = 0f;
        portraitPageY = 0f;
        portraitPageWidth = 0f;
        portraitPageHeight = 0f;
        landscapeTwoPageX = 0f;
        landscapeTwoPageY = 0f;
        landscapeTwoPageWidth = 0f;
        landscapeTwoPageHeight = 0f;

        pageX = 0f;
        pageY = 0f;
        pageW = 0f;
        pageH = 0f;

        toolBarVisible = false;
        searchBarVisible = false;
        moreBarVisible = false;
        searchKeyWord = "";

        isZoomState = false;
        zoomScale = 1.0f;

        zoomTranslationX = 0f;
        zoomTranslationY = 0f;

        zoomPivotX = 0f;
        zoomPivotY = 0f;

        screenWidth = 0f;
        screenHeight = 0f;

        isZoomTurning = false;

        pageScale = 1f;

        disablePager = false;

        isDragAction = false;

        deviceDensity = 0f;
    }

    public boolean isLandscape() {
        return DimensionTool.isLandscape();
    }

    /**
     * Any array whose length is not 12 is ignored and every field stays unchanged; a null array
     * throws NullPointerException. Both layouts are stored, but only the one for the current
     * orientation is copied into pageX, pageY, pageW, pageH and pageScale, so this must be called
     * again after a rotation to switch them.
     */
    public void setPageRect(float[] pagePosition) {
        if (pagePosition.length == 12) {
            portraitPageX = pagePosition[0];
            portraitPageY = pagePosition[1];
            portraitPageWidth = pagePosition[2];
            portraitPageHeight = pagePosition[3];
            landscapeTwoPageX = pagePosition[4];
            landscapeTwoPageY = pagePosition[5];
            landscapeTwoPageWidth = pagePosition[6];
            landscapeTwoPageHeight = pagePosition[7];
            screenWidth = pagePosition[8];
            screenHeight = pagePosition[9];

            // Neither scale is kept as its own field; only the selected one survives, as
            // pageScale.
            float portraitPageScale = pagePosition[10];
            float landscapeTwoPageScale = pagePosition[11];

            boolean isLand = isLandscape();
            if (isLand) {
                pageX = landscapeTwoPageX;
                pageY = landscapeTwoPageY;
                pageW = landscapeTwoPageWidth;
                pageH = landscapeTwoPageHeight;

                pageScale = landscapeTwoPageScale;
            } else {
                pageX = portraitPageX;
                pageY = portraitPageY;
                pageW = portraitPageWidth;
                pageH = portraitPageHeight;

                pageScale = portraitPageScale;
            }
        }
    }

}
