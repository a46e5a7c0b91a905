/*
 * Lazily created singleton that wraps one EpubParser and drives it with settings read from a
 * ViewerEpubState. setEpubState must be called before initEpubBook or any method that reads the
 * state. initEpubBook opens the file, then pushes the trial-read range, colours and spacing into
 * the parser. Most other methods forward straight to the parser, and page lookups first turn a
 * whole-book page number into a section and in-section page pair. release frees the native library
 * and drops the singleton.
 */
package com.bravano.vvportal.viewer.epub.parserepub;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bravano.vvportal.viewer.epub.entity.EpubMenu;
import com.bravano.vvportal.viewer.epub.entity.EpubPageData;
import com.bravano.vvportal.viewer.epub.variables.ViewerEpubState;
import com.stsepub.EpubToc;
import com.stsepub.LinkValue;

import java.util.ArrayList;

public class EpubParserManager {

    /**
     * Volatile is needed for double-checked locking, so another thread never sees a partly built
     * manager.
     */
    private static volatile EpubParserManager instance = null;
    public EpubParser epubParser = new EpubParser();
    /**
     * Stays null until setEpubState is called; methods that read it would throw before then.
     */
    private ViewerEpubState epubState;

    public static EpubParserManager getInstance() {
        // The first check skips locking once the instance exists, and the second check inside the
        // lock stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (EpubParserManager.class) {
                if (instance == null) {
                    instance = new EpubParserManager();
                }
            }
        }
        return instance;
    }

    private EpubParserManager() {
    }

    public void setEpubState(ViewerEpubState epubState) {
        this.epubState = epubState;
    }

    public ViewerEpubState getEpubState() {
        return this.epubState;
    }

    /**
     * Epub初始化
     */
    public boolean initEpubBook() {
        boolean result = false;
        try {
            // A null state or path throws here, and the catch turns that into false.
            result = epubParser.openEpubFile(epubState.epubFilePath);

            if (result) {
                // The range, colours and spacing are only applied after the file opened
                // successfully.
                epubParser.setParseRange(epubState.shidu, epubState.shiduSectionNum);

                // 设置颜色参数并刷新
                epubColorParamChange();

                // 设置间隔参数并刷新
                epubSpaceParamChange();
            }
        } catch (Exception ex) {
            // Any exception, including an unparseable colour string from epubColorParamChange,
            // makes initialisation report false.
            result = false;
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * 设置颜色参数并刷新
     */
    public void epubColorParamChange() {
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse; both
        // colours are stored before changeColorParam applies them.
        epubParser.setPageColor(Color.parseColor(epubState.pageColor));
        epubParser.setFontColor(Color.parseColor(epubState.fontColor));
        epubParser.changeColorParam();
    }

    /**
     * 设置间隔参数并刷新
     */
    public void epubSpaceParamChange() {
        int pageWidth;
        // 横向双页显示
        if (epubState.isLand) {
            // Landscape shows two pages side by side, so each page gets half the width, e.g. 1600
            // gives 800; integer division drops an odd pixel, so 1601 also gives 800.
            pageWidth = epubState.epubPageWidth / 2;
        } else {
            pageWidth = epubState.epubPageWidth;
        }
        // This receives the new values before the setters below store them, and changeSpaceParam
        // runs last to apply them, so the order of these calls should be kept.
        epubParser.checkSpaceParamChange(pageWidth, epubState.epubPageHeight, epubState.pageBorderTopBottom, epubState.pageBorderLeftRight, epubState.fontSize, epubState.epubFontPath);
        epubParser.setViewSizeAndBorder(pageWidth, epubState.epubPageHeight, epubState.pageBorderTopBottom, epubState.pageBorderLeftRight);
        epubParser.setFontPath(epubState.epubFontPath);
        epubParser.setFontSize(epubState);
        epubParser.changeSpaceParam();
    }

    /**
     * 初始化EPUB页码相关信息
     */
    public int parseSwitchSection(int jumpSectionNo) {
        return epubParser.parseSwitchSection(jumpSectionNo);
    }

    public void refreshParseRange(boolean shidu, int shiduSectionNum, EpubPageData netTimePageData, int readNetMap) {
        epubParser.refreshParseRange(shidu, shiduSectionNum, netTimePageData, readNetMap, epubState);
    }

    /**
     * 获取有效的SECTION
     *
     * @param sectionNo 目标SECTION
     * @return 有效的SECTION
     */
    public int getValidSection(int sectionNo) {
        return epubParser.getValidSection(sectionNo);
    }

    /**
     * 检查是否是有效页码
     *
     * @param sectionNo 要检查的页码
     * @return 是否是有效页码
     */
    public boolean checkValidSectionNo(int sectionNo) {
        return epubParser.checkValidSectionNo(sectionNo);
    }

    public int getLastPageNo() {
        return epubParser.getLastPageNo();
    }

    /**
     * 目录
     */
    public void getMenuList() {
        ArrayList<EpubToc> tocList = epubParser.getMenuList();
        // 遍历所有目录加各电子书目录中
        for (int i = 0; i < tocList.size(); i++) {
            EpubToc epubToc = tocList.get(i);
            epubState.epubMenuArray.add(new EpubMenu(epubState.bookId, epubToc.m_nPlayOrder, epubToc.m_nChapter, epubToc.m_text, epubToc.m_nLevel));
        }
    }

    public boolean checkSectionMappingByPageData(EpubPageData netTimePageData, int readNetMap) {
        return epubParser.checkSectionMapping(netTimePageData, readNetMap, epubState);
    }

    public EpubPageData getPrevSection(int sectionNo) {
        return epubParser.getPrevSection(sectionNo);
    }

    public EpubPageData getNextSection(int sectionNo) {
        return epubParser.getNextSection(sectionNo);
    }

    public EpubPageData getEpubDataBySectionNo(int sectionNo) {
        return epubParser.getEpubDataBySectionNo(sectionNo);
    }

    public void calculatePageSumInSection(int spineNo) {
        // The parser's return value is discarded; only its side effect on the parser is used.
        epubParser.getSectionPagesByNo(spineNo);
    }

    public int getEpubSectionTotalCount() {
        return epubParser.getEpubSectionTotalCount();
    }

    /**
     * 获取页面内容图片
     *
     * @param pageNo 页码
     * @return 图片
     */
    public Bitmap getEpubPageImageByPageNo(int pageNo, ArrayList<LinkValue> linkList) {
        // The whole-book page number is converted to a section and in-section page before
        // rendering, e.g. book page 12 might map to page 3 of section 2 depending on the parser's
        // page counts.
        EpubPageData epubTempPageData = pageNoToPageData(pageNo);
        return epubParser.getEpubPageImage(epubTempPageData.sectionNo, epubTempPageData.pageNo, linkList);
    }

    /**
     * 获取页面内容(文字版EPUB)
     *
     * @param pageNo 页码
     * @return 页面内容
     */
    public String getEpubPageStringByPageNo(int pageNo) {
        EpubPageData epubTempPageData = pageNoToPageData(pageNo);
        return epubParser.getEpubPageString(epubTempPageData.sectionNo, epubTempPageData.pageNo);
    }

    public int getTotalPageInSectionInfoList() {
        return epubParser.getTotalPageInSectionInfoList();
    }


    /**
     * 统一计算方式
     */
    public int pageDataToBookPageNo(EpubPageData epubPageData) {
        return epubParser.pageDataToBookPageNo(epubPageData);
    }


    public EpubPageData pageNoToPageData(int pageNo) {
        return epubParser.bookPageNoToPageData(pageNo);
    }


    public EpubPageData progressToPageData(int sectionNum, float progress) {
        return epubParser.progressToPageData(sectionNum, progress);
    }

    public int getTotalPageInMap() {
        return epubParser.getTotalPageInMap();
    }

    public int pageDataToMapPageNo(EpubPageData epubPageData) {
        return epubParser.pageDataToMapPageNo(epubPageData);
    }

    public EpubPageData mapPageNoToPageData(int mapPageNo) {
        return epubParser.mapPageNoToPageData(mapPageNo);
    }

    public boolean isLastPageData(EpubPageData tempPageData) {
        return epubParser.isLastPageData(tempPageData);
    }

    /**
     * 释放EPUB库
     */
    public void release() {
        // 关闭EPUB电子书文件句柄
        epubParser.freeEpubLib();
        // The next getInstance builds a fresh manager with a new parser, while callers still
        // holding this one keep the released parser.
        instance = null;
    }
}
