/*
 * Wraps a native EPUB engine so the viewer can open a book, push layout and color settings, count
 * pages per section, and render single pages as bitmaps or text. A page is addressed as a section
 * number plus a page inside that section; page counts are computed lazily through
 * getSectionPagesByNo and switchSection and cached in epubSectionMap. firstPageData and
 * lastPageData bound the readable range and must be filled, by changeSpaceParam or
 * refreshParseRange, before the methods that read them. sectionInfoList gives continuous page
 * numbers to a window of sections around the current page and is rebuilt by checkSectionMapping.
 * The expected order is openEpubFile, then view size and font setters, then changeSpaceParam, then
 * page requests.
 */
package com.bravano.vvportal.viewer.epub.parserepub;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.viewer.epub.entity.EpubPageData;
import com.bravano.vvportal.viewer.epub.entity.EpubSectionInfo;
import com.bravano.vvportal.viewer.epub.variables.ViewerEpubState;
import com.bravano.vvportal.viewer.pdf.util.CommonUtil;
import com.stsepub.Abbreviation;
import com.stsepub.EPUBNativeClass;
import com.stsepub.EpubToc;
import com.stsepub.LinkValue;

import java.util.ArrayList;

public class EpubParser {

    //书籍阅读页面的宽度高度（文字显示区域尺寸）
    private int viewWidth;
    private int viewHeight;
    //阅读页的左右、上下边距
    private int leftRightBorder;
    private int topBottomBorder;
    //字体相关的参数
    private int fontSize;
    private int charSpace;
    private int lineSpace;
    private int paragraphSpace;
    private int fontColor = 0;
    private String fontPath;
    //背景颜色
    private int pageColor;
    //epub文档解析范围内的小节总数
    private int epubSectionTotalCount;
    //保存已解析的每小节的页数（小节号 -> 页数）
    private SparseArray<Integer> epubSectionMap = new SparseArray<>();
    //首页页面数据
    private EpubPageData firstPageData;
    //尾页页面数据
    private EpubPageData lastPageData;
    //阅读页中，每个小节的页码对应表，和阅读页显示中的小节不是一一对应的，而是显示中的小节的前后若干小节的映射表
    public SparseArray<EpubSectionInfo> sectionInfoList = new SparseArray<>();
    /**
     * End page number of the last entry in sectionInfoList, i.e. the page count of the mapped
     * window; reset to 0 whenever the caches are cleared.
     */
    private int totalPageInSectionInfoList;
    /**
     * Only refreshed when getTotalPageInMap is called.
     */
    private int totalPageInMap;

    /**
     * Creates the native document instance and passes the safety info before opening; on success
     * the section total comes from the native side, so the parse range starts as the whole book.
     */
    public boolean openEpubFile(String epubFilePath) {
        EPUBNativeClass.CreateStsEpubDocInstance();
        EPUBNativeClass.setSafetyFileInfo("startia", MyApplication.instance.appInfo.deviceToken, "");
        boolean ret = EPUBNativeClass.openEpubFile(epubFilePath);
        if(ret) {
            epubSectionTotalCount = EPUBNativeClass.getEpubSectionSum();
        }else {freeEpubLib();}
        return ret;
    }

    /**
     * 设置解析范围
     * 当设置且小节数小于总数时：解析范围限定在前sectionCount节
     * 否则解析全部小节
     * @param isShortParse
     * @param sectionCount
     */
    public void setParseRange(boolean isShortParse, int sectionCount) {
        // Only a shorter range is applied. A count at or above the native total restores the full
        // native section count.
        if(isShortParse && sectionCount < EPUBNativeClass.getEpubSectionSum()){epubSectionTotalCount = sectionCount;}
        else {epubSectionTotalCount = EPUBNativeClass.getEpubSectionSum();}
    }

    /**
     * 解析范围变化时，重新设定解析范围
     * @param isShortParse
     * @param sectionCount
     * @param pageData
     * @param splitRange
     */
    public synchronized void refreshParseRange(boolean isShortParse, int sectionCount, EpubPageData pageData, int splitRange, ViewerEpubState epubState) {
        // The range must be set first because getFirstAndLastPageData scans up to
        // epubSectionTotalCount; firstPageData is only computed once, so only the last page
        // follows a range change before the window is rebuilt.
        setParseRange(isShortParse,sectionCount);
        getFirstAndLastPageData();
        checkSectionMapping(pageData, splitRange, epubState);
    }

    /**
     * 输入章节页数，范围内返回自身，范围外返回可用范围值
     * @param prmSectionNo
     * @return
     */
    public int getValidSection(int prmSectionNo) {
        // Clamps into the readable range; with first section 2 and last section 9, an input of 0
        // becomes 2 and 12 becomes 9.
        if(prmSectionNo < firstPageData.sectionNo) {
            prmSectionNo = firstPageData.sectionNo;
        }else if(prmSectionNo > lastPageData.sectionNo) {
            prmSectionNo = lastPageData.sectionNo;
        }
        return prmSectionNo;
    }

    /**
     * Same bounds as getValidSection, but reports instead of clamping; both need firstPageData and
     * lastPageData to be set.
     */
    public boolean checkValidSectionNo(int prmSectionNo) {
        if(prmSectionNo < firstPageData.sectionNo || prmSectionNo > lastPageData.sectionNo){
            return false;
        }
        return true;
    }

    public boolean checkSpaceParamChange(int viewWidth, int viewHeight, int topBottomBorder, int leftRightBorder, int fontSize, String fontPath){
        // Returns true when any of these layout inputs differs from the stored value; colors are
        // left out since they are pushed separately by changeColorParam.
        if(viewWidth != this.viewWidth
                || viewHeight != this.viewHeight
                || topBottomBorder != this.topBottomBorder
                || leftRightBorder != this.leftRightBorder
                || fontSize != this.fontSize
                || fontPath != this.fontPath
                ){
            return true;
        }
        return false;
    }

    /**
     * 设置epub阅读页中，文字显示的区域宽度和高度，以及阅读页的左右、上下边距
     * @param viewWidth
     * @param viewHeight
     * @param topBottomBorder
     * @param leftRightBorder
     */
    public void setViewSizeAndBorder(int viewWidth,int viewHeight,int topBottomBorder,int leftRightBorder) {
        // Only stores the values; the native side sees them when changeSpaceParam runs or when
        // switchSection and parseSwitchSection pass the width and height.
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.topBottomBorder = topBottomBorder;
        this.leftRightBorder = leftRightBorder;
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    /**
     * Looks up line and paragraph spacing for the listed point sizes; any other size keeps the
     * spacing from the previous call, while the font size itself is still taken.
     */
    public void setFontSize(ViewerEpubState state) {
        switch (state.fontSize) {
            case 18:
                lineSpace = 10;
                paragraphSpace = 30;
                break;
            case 20:
                lineSpace = 10;
                paragraphSpace = 40;
                break;
            case 22:
                lineSpace = 12;
                paragraphSpace = 40;
                break;
            case 24:
                lineSpace = 14;
                paragraphSpace = 50;
                break;
            case 26:
                lineSpace = 14;
                paragraphSpace = 50;
                break;
            case 28:
                lineSpace = 16;
                paragraphSpace = 60;
                break;
            case 30:
                lineSpace = 20;
                paragraphSpace = 60;
                break;
            default:
                break;
        }
        fontSize = state.fontSize;
        // Character spacing is derived from the point size before conversion; for 24 pt it is 24 /
        // 8 + 1 = 4 pt.
        charSpace = fontSize / 8 + 1;
        // From here on fontSize, charSpace, lineSpace and paragraphSpace hold pixel values for the
        // device density, which checkValidViewSize relies on.
        fontSize = CommonUtil.pt2px(fontSize, state.deviceDensity);
        charSpace = CommonUtil.pt2px(charSpace, state.deviceDensity);
        lineSpace = CommonUtil.pt2px(lineSpace, state.deviceDensity);
        paragraphSpace = CommonUtil.pt2px(paragraphSpace, state.deviceDensity);
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public void setPageColor(int pageColor) {
        this.pageColor = pageColor;
    }

    public int getEpubSectionTotalCount() {
        return epubSectionTotalCount;
    }

    /**
     * 改变阅读页面的字体相关的参数
     */
    public synchronized void changeSpaceParam() {
        // Pushes every layout value to the native engine; it must run after the setters, because
        // it reads the stored fields.
        EPUBNativeClass.setFontFilePath(fontPath);
        EPUBNativeClass.setEpubFontSize(fontSize);
        EPUBNativeClass.setEpubCharSpace(charSpace);
        EPUBNativeClass.setEpubLineSpace(lineSpace);
        EPUBNativeClass.setEpubParagraphSpace(paragraphSpace);
        EPUBNativeClass.setEpubBorder(topBottomBorder, leftRightBorder);
        //设置解析文字的链接，链接颜色参数对应红绿蓝透明度
        EPUBNativeClass.setEpubParseLink(true);
        EPUBNativeClass.setEpubLinkColor(32, 89, 255, 255);
        //调用此函数释放以前预加载的book
        EPUBNativeClass.freeEpubPage();

        //清空已解析的小节 下次要用一定要再次设置Parse
        EPUBNativeClass.clearSection();
        // The Java caches are cleared along with the native sections, so every page count is
        // recomputed with the new layout.
        epubSectionMap.clear();
        sectionInfoList.clear();
        totalPageInSectionInfoList = 0;
        totalPageInMap = 0;
        // Recomputes the range with the new layout before any page counts are cached again.
        getFirstAndLastPageData();
        // Pre-counts at most sections 1 to 4 because the loop bound is exclusive; with last
        // section 3 only sections 1 and 2 are counted.
        int len = lastPageData.sectionNo > 5 ? 5 : lastPageData.sectionNo;
        for(int i = 1;i < len;i++){
            getSectionPagesByNo(i);
        }
    }

    /**
     * 改变阅读页面的颜色
     */
    public void changeColorParam() {
        //设置font color
        EPUBNativeClass.setEpubFontColor(Color.red(fontColor),
                Color.green(fontColor),
                Color.blue(fontColor),
                Color.alpha(fontColor));
        //设置背景色
        EPUBNativeClass.setEpubBackColor(Color.red(pageColor),
                Color.green(pageColor),
                Color.blue(pageColor),
                Color.alpha(pageColor));
    }

    /**
     * 获取首页与尾页的页面数据
     */
    private void getFirstAndLastPageData() {
        // The first page is computed only once per parser, while the last page is recomputed on
        // every call.
        if(firstPageData==null){
            EpubPageData firstData = new EpubPageData();
            // Finds the lowest section with at least one page and points at its page 1; each probe
            // goes through the cache and may trigger a native page computation.
            for(int i = 1;i <= epubSectionTotalCount;i++){
                int sectionPageSum = getSectionPagesByNo(i);
                if(sectionPageSum > 0){
                    firstData.setData(i, 1, sectionPageSum);
                    break;
                }
            }
            firstPageData = firstData;
        }

        EpubPageData lastData = new EpubPageData();
        // Scans downward for the highest non-empty section and points at its last page; if none
        // has pages, lastPageData stays a freshly constructed object.
        for(int i = epubSectionTotalCount;i > 0;i--){
            int sectionPageSum = getSectionPagesByNo(i);
            if(sectionPageSum > 0){
                lastData.setData(i, sectionPageSum, sectionPageSum);
                break;
            }
        }
        lastPageData = lastData;
    }

    /**
     * 获取目录列表数据
     * @return
     */
    public ArrayList<EpubToc> getMenuList() {
        ArrayList<EpubToc> tocDataList = EPUBNativeClass.getEpubTocList();
        return tocDataList;
    }

    /**
     * 获取某个小节中包含的页数
     * @param sectionNo
     */
    public int getSectionPagesByNo(int sectionNo) {
        // Returns 0 for section numbers outside 1 to epubSectionTotalCount; otherwise a cached
        // count is reused and a missing one is computed and stored by switchSection.
        int pageSum = 0;
        if(sectionNo > 0 && sectionNo <= epubSectionTotalCount) {
            Integer integerObj = epubSectionMap.get(sectionNo);
            if(integerObj!=null){
                pageSum = integerObj;
            }else {
                pageSum = switchSection(sectionNo);
            }
        }
        return pageSum;
    }

    /**
     * 切换到某个小节，设置book，并解析面数
     * @param switchSection
     * @return
     */
    private synchronized int switchSection(int switchSection) {
        // Counts pages only when the view is usable; otherwise it returns 0 without caching, so a
        // later call retries once the view size is valid.
        int pageSum = 0;
        if(checkValidViewSize()){
            pageSum = EPUBNativeClass.computeEpubPage(viewWidth, viewHeight, switchSection);
            epubSectionMap.put(switchSection, pageSum);
        }
        return pageSum;
    }

    /**
     * 检查阅读区域是否满足条件
     * @return
     */
    private boolean checkValidViewSize() {
        // Compares against fontSize in pixels after setFontSize, so a width or height smaller than
        // one character is rejected.
        if(viewWidth >= fontSize && viewHeight >= fontSize) {
            return true;
        }
        return false;
    }

    /**
     * 阅读页中小节变化的时候，检查阅读页面的小节有没有在小节映射表（sectionInfoList）中，其中prmData为当前显示的页面
     * @param prmData       当前阅读页显示的小节页面数据
     * @param splitRange    刷新映射表的跨度（页数），映射表包含prmData前后各splitRange页所在的小节
     * @param state         epub相关状态
     * @return              若需要重新生成小节映射表，返回true，否则返回false
     */
    public boolean checkSectionMapping(EpubPageData prmData, int splitRange, ViewerEpubState state) {
        // The window spans splitRange pages before and after the current page, possibly crossing
        // several sections.
        EpubPageData startData = getSectionNumByStep(prmData, -1 * splitRange);
        EpubPageData endData = getSectionNumByStep(prmData, splitRange);
        boolean ret = resetSectionInfoListByPageData(startData, endData, state);
        return ret;
    }

    /**
     * 从阅读页中的小节和页号数据为参考点（prmData），根据步进值stepValue，用于返回阅读页小节映射的中心点、首尾点数据
     * @param prmData   阅读页面的数据为参考点
     * @param stepValue 步进值，当为负数时，在小节映射中向前步进，当为正数值时，向后步进，用于返回阅读页小节映射的中心点、首尾点数据
     * @return          返回阅读页小节映射的中心点、首尾点数据
     */
    private EpubPageData getSectionNumByStep(EpubPageData prmData, int stepValue) {
        // Walks section by section through page counts, skipping empty sections; if the step runs
        // past the range end, the result stays at lastPageData or firstPageData.
        EpubPageData destPageData = new EpubPageData();
        int pageSum = 0;
        if(stepValue > 0){
            destPageData.setDataObj(lastPageData);
            for(int i = prmData.sectionNo;i <= lastPageData.sectionNo;i++){
                if(i == prmData.sectionNo) {
                    // Forward example: on page 2 of 5 in section 3 with step 6, the 3 remaining
                    // pages leave step 3; section 4 with 2 pages leaves step 1; the result is page
                    // 1 of section 5.
                    if(stepValue <= prmData.pageSumInSection - prmData.pageNo) {
                        destPageData.setData(prmData.sectionNo, prmData.pageNo + stepValue, prmData.pageSumInSection);
                        break;
                    }else {
                        stepValue -= prmData.pageSumInSection - prmData.pageNo;
                        continue;
                    }
                }
                pageSum = getSectionPagesByNo(i);
                if(pageSum <= 0){
                    continue;
                }
                if(stepValue <= pageSum){
                    destPageData.setData(i, stepValue, pageSum);
                    break;
                }else {
                    stepValue -= pageSum;
                }
            }
        }else {
            // Backward example: on page 4 of section 3 with step 5, the 3 earlier pages leave step
            // 2; section 2 with 6 pages gives page 6 - 2 + 1 = 5.
            stepValue *= -1;
            destPageData.setDataObj(firstPageData);
            for(int i = prmData.sectionNo;i >= firstPageData.sectionNo;i--){
                if(i == prmData.sectionNo){
                    if(stepValue <= prmData.pageNo - 1){
                        destPageData.setData(prmData.sectionNo, prmData.pageNo - stepValue, prmData.pageSumInSection);
                        break;
                    }else {
                        stepValue -= prmData.pageNo - 1;
                        continue;
                    }
                }
                pageSum = getSectionPagesByNo(i);
                if(pageSum <= 0){
                    continue;
                }
                if(stepValue <= pageSum){
                    destPageData.setData(i, pageSum - stepValue + 1, pageSum);
                    break;
                }else {
                    stepValue -= pageSum;
                }
            }
        }
        return destPageData;
    }

    /**
     * Returns true when the window was rebuilt and false when both ends and every section between
     * them are already mapped.
     */
    private boolean resetSectionInfoListByPageData(EpubPageData startData, EpubPageData endData,ViewerEpubState state) {
        EpubSectionInfo startSectionInfo = sectionInfoList.get(startData.sectionNo);
        EpubSectionInfo endSectionInfo = sectionInfoList.get(endData.sectionNo);
        if(startSectionInfo == null || endSectionInfo == null){
            // When one end is missing, the present end's info is passed on so resetSectionInfoList
            // can keep the mapped side and only extend the window.
            return resetSectionInfoList(startData.sectionNo, endData.sectionNo, startSectionInfo, endSectionInfo, state);
        }
        boolean needReset = false;
        for (int i = startData.sectionNo + 1; i < endData.sectionNo; i++) {
            EpubSectionInfo sectionInfo = sectionInfoList.get(i);
            if (sectionInfo == null) {
                needReset = true;
                break;
            }
        }
        if(needReset) {
            // A gap inside the window forces a full rebuild, which is signalled by passing both
            // infos as null.
            startSectionInfo = null;
            endSectionInfo = null;
            return resetSectionInfoList(startData.sectionNo, endData.sectionNo, startSectionInfo, endSectionInfo, state);
        }
        return false;
    }

    /**
     * 重置小节映射表
     * @param startSec
     * @param endSec
     */
    private synchronized boolean resetSectionInfoList(int startSec, int endSec, EpubSectionInfo lastSection, EpubSectionInfo nextSection, ViewerEpubState state) {
        // Rebuilds sectionInfoList: with both infos null it maps startSec to endSec; with only the
        // start known it keeps the current first section and extends to endSec; with only the end
        // known it starts at startSec and keeps the current last section.
        boolean odd = false;
        boolean even = false;
        // Remembers the old window page count so the parity change can be measured after a
        // backward extension.
        int delta = totalPageInSectionInfoList;
        int start = 0,end = 0;
        int pageCountSum = 0;
        EpubSectionInfo sectionInfo;

        if(lastSection == null && nextSection == null){
            start = startSec;
            end = endSec;
            odd = true;
        }else if(lastSection != null && nextSection == null){
            start = sectionInfoList.valueAt(0).sectionNo;
            end = endSec;
        }else if(lastSection == null && nextSection != null){
            start = startSec;
            end = sectionInfoList.valueAt(sectionInfoList.size() - 1).sectionNo;
            even = true;
        }

        totalPageInSectionInfoList = 0;
        sectionInfoList.clear();
        for(int i = start;i <= end;i++){
            int pageSumInSection = getSectionPagesByNo(i);
            if (pageSumInSection > 0) {
                // Pages are numbered from 1 across the window; sections 4 (3 pages), 5 (0 pages)
                // and 6 (2 pages) map to 1-3, 0-0 and 4-5, total 5.
                int startNo = pageCountSum + 1;
                int endNo = startNo + pageSumInSection - 1;
                sectionInfo = new EpubSectionInfo(i, startNo, endNo, pageSumInSection);
                pageCountSum += pageSumInSection;
            }else {
                sectionInfo = new EpubSectionInfo(i, 0, 0, 0);
            }
            sectionInfoList.put(i, sectionInfo);
        }
        int size = sectionInfoList.size();
        if (size > 0) {
            sectionInfo = sectionInfoList.valueAt(size - 1);
            if (sectionInfo != null) {
                totalPageInSectionInfoList = sectionInfo.endPageNo;
            }
        }
        // A full rebuild resets the odd-left layout; after extending the window backward,
        // prepended pages shift every page number, so the layout is flipped when the total grew by
        // an odd number, e.g. from 10 to 13.
        if(odd) {
            state.initOddLeft();
        }else if(even) {
            if((totalPageInSectionInfoList - delta) % 2 == 1) {
                state.switchOddLeft();
            }
        }
        return true;
    }

    public int getTotalPageInSectionInfoList() {
        return totalPageInSectionInfoList;
    }

    //将书籍的小节号+小节内页数 信息转换为阅读页实际页号
    public int pageDataToBookPageNo(EpubPageData pageData) {
        // Converts to the continuous window number; with section start page 4, page 2 becomes 5,
        // and a section outside the window gives 0.
        int bookPageNo = 0;
        EpubSectionInfo sectionInfo = sectionInfoList.get(pageData.sectionNo);
        if (sectionInfo != null) {
            bookPageNo = sectionInfo.startPageNo + pageData.pageNo - 1;
        }
        return bookPageNo;
    }

    //显示阅读页实际页号转换成书籍的小节号+小节内页数 信息
    public EpubPageData bookPageNoToPageData(int bookPageNo) {
        // Linear scan over the window; a page number matching no section returns a freshly
        // constructed object. With section 6 covering 4-5, page 5 becomes page 2 of 2 in section
        // 6.
        EpubPageData pageData = new EpubPageData();
        EpubSectionInfo sectionInfo;
        int size = sectionInfoList.size();
        for (int i = 0; i < size; i++) {
            sectionInfo = sectionInfoList.valueAt(i);
            if (sectionInfo != null && sectionInfo.startPageNo <= bookPageNo && bookPageNo <= sectionInfo.endPageNo) {
                pageData.setData(sectionInfo.sectionNo, bookPageNo - sectionInfo.startPageNo + 1, sectionInfo.pageSumInSection);
                break;
            }
        }
        return pageData;
    }

    /**
     * progress is a fraction of the section; with 10 pages, 0.34 rounds to page 3 and 0.02 rounds
     * to 0, which is raised to page 1. A section without pages falls back to the first page.
     */
    public EpubPageData progressToPageData(int sectionNo, float progress) {
        EpubPageData pageData = new EpubPageData();
        int pageSum = getSectionPagesByNo(sectionNo);
        if (pageSum > 0) {
            int pgNo = Math.round(pageSum * progress);
            if (pgNo < 1) {
                pgNo = 1;
            }
            if (pgNo > pageSum) {
                pgNo = pageSum;
            }
            pageData.setData(sectionNo, pgNo, pageSum);
        } else {
            pageData.setDataObj(firstPageData);
        }
        return pageData;
    }

    /**
     * 获取尾页页号
     *
     * @return
     */
    public int getLastPageNo() {
        // Gives 0 when the last section lies outside the current window.
        return pageDataToBookPageNo(lastPageData);
    }

    /**
     * Sums every cached section count, including sections outside the window, so the total grows
     * as more sections get counted.
     */
    public int getTotalPageInMap() {
        int sum = 0;
        Integer valueObj = 0;
        for(int i = 0;i < epubSectionMap.size();i++) {
            valueObj =  epubSectionMap.valueAt(i);
            sum += valueObj.intValue();
        }
        totalPageInMap = sum;
        return totalPageInMap;
    }

    /**
     * Numbers pages from the first section using only cached counts; with counts 3 and 4 before
     * it, page 2 of the third section is 3 + 4 + 2 = 9. If an earlier count is not cached, the sum
     * so far is returned without pageNo.
     */
    public int pageDataToMapPageNo(EpubPageData pageData) {
        int pageNo = 0;
        Integer integerObj;
        for(int i = firstPageData.sectionNo;i < pageData.sectionNo;i++){
            integerObj = epubSectionMap.get(i);
            if(integerObj==null){
                return pageNo;
            }
            pageNo += integerObj;
        }
        pageNo += pageData.pageNo;
        return pageNo;
    }

    /**
     * Inverse of pageDataToMapPageNo; the walk stops at the first uncached section, and a page
     * number beyond the cached sections returns a freshly constructed object.
     */
    public EpubPageData mapPageNoToPageData(int pageNo) {
        EpubPageData pageData = new EpubPageData();
        int count = 0;
        Integer integerObj;
        int data;
        for(int i = firstPageData.sectionNo;i <= lastPageData.sectionNo;i++){
            integerObj = epubSectionMap.get(i);
            if(integerObj==null){
                break;
            }
            data = integerObj;
            if(pageNo <= count + data){
                pageData.setData(i, pageNo - count , data);
                break;
            }else {
                count += data;
            }
        }
        return pageData;
    }

    /**
     * 判断是不是尾页
     *
     * @param pageData
     * @return
     */
    public boolean isLastPageData(EpubPageData pageData) {
        // Compares both section and page against lastPageData, which must already be set.
        if(pageData != null) {
            if(pageData.sectionNo == lastPageData.sectionNo && pageData.pageNo == lastPageData.pageNo) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取阅读页面的位图，用于阅读页翻动的绘制
     * 页面不存在时返回null
     * @param sectionNo         阅读页的小节的序号
     * @param pageNo            阅读页面小节中的页序号
     * @param embedLinks        阅读页面中的链接列表(传入值，页面中的链接会添加到其中)
     * @return
     */
    public synchronized Bitmap getEpubPageImage(int sectionNo, int pageNo, ArrayList<LinkValue> embedLinks) {
        // Returns null when the section has no pages or pageNo exceeds its count; the section's
        // links are appended to the caller's embedLinks list.
        Bitmap     bmp = null;
        ArrayList<LinkValue> epubLinkList = null;
        int        pageSum = getSectionPagesByNo(sectionNo);
        if(pageSum <= 0 || pageNo > pageSum) {
            return null;
        }
        // If the native engine already holds this section with parsed pages, the page is rendered
        // directly; otherwise the section is parsed first.
        if(EPUBNativeClass.getEpubSectionNum() == sectionNo && EPUBNativeClass.getEpubPageSum() > 0) {
            bmp = EPUBNativeClass.getEpubBitmap(pageNo, 0, 0);
            epubLinkList = EPUBNativeClass.getEpubLinkList();
        } else {
            if(checkValidViewSize()){
                parseSwitchSection(sectionNo);
                bmp = EPUBNativeClass.getEpubBitmap(pageNo, 0, 0);
                epubLinkList = EPUBNativeClass.getEpubLinkList();
            }
        }

        if(epubLinkList!=null){
            if(!epubLinkList.isEmpty()){embedLinks.addAll(epubLinkList);}
        }
        return bmp;
    }

    /**
     * Text counterpart of getEpubPageImage; returns an empty string instead of null when the page
     * does not exist.
     */
    public synchronized String getEpubPageString(int sectionNo, int pageNo) {
        String str = "";
        int pageSum = getSectionPagesByNo(sectionNo);
        if(pageSum <= 0 || pageNo > pageSum){
            return str;
        }
        if(EPUBNativeClass.getEpubSectionNum() == sectionNo  && EPUBNativeClass.getEpubPageSum() > 0) {
            str = parsePageString(pageNo);
        } else {
            if(checkValidViewSize()) {
                parseSwitchSection(sectionNo);
                str = parsePageString(pageNo);
            }
        }
        return str;
    }

    /**
     * 根据Native中的文字列表生成相应的string
     * @param pageNo
     * @return
     */
    private String parsePageString(int pageNo) {
        // Returns an empty string when the native call reports failure.
        String str = "";
        Abbreviation contentAbbreviation = new Abbreviation();
        boolean r = EPUBNativeClass.getEpubPageString(pageNo, 30, contentAbbreviation);
        if(r) {
            StringBuilder sb = new StringBuilder();
            for (int i : contentAbbreviation.wordlist) {
                // Each int is cast to a 16-bit char, so only its low 16 bits are kept.
                sb.append((char) i);
            }
            str = sb.toString();
        }
        return str;
    }

    /**
     * 切换或者重新解析书籍的小节(不论当前阅读区域宽度、高度和字体参数是不是和解析符合)
     * @param sectionNo
     * @return
     */
    public synchronized int parseSwitchSection(int sectionNo) {
        // Makes the section current in the native engine and parses it with the stored view size;
        // the returned count is not written into epubSectionMap.
        EPUBNativeClass.setEpubSectionNum(sectionNo);
        EPUBNativeClass.parseEpubPage(viewWidth, viewHeight);
        int pageSum = EPUBNativeClass.getEpubPageSum();
        return pageSum;
    }

    /**
     * At or before the first section the first page is returned, past the last section the last
     * page; otherwise the nearest earlier non-empty section is opened at page 1.
     */
    public EpubPageData getPrevSection(int prmSectionNo) {
        EpubPageData destData = new EpubPageData();
        if(prmSectionNo <= firstPageData.sectionNo){
            destData.setDataObj(firstPageData);
        }else if(lastPageData.sectionNo >= prmSectionNo){
            for(int i= prmSectionNo - 1;i > 0;i--){
                int loopPageSum = getSectionPagesByNo(i);
                if(loopPageSum > 0){
                    destData.setData(i, 1, loopPageSum);
                    break;
                }
            }
        }else {
            destData.setDataObj(lastPageData);
        }
        return destData;
    }

    /**
     * Mirror of getPrevSection, searching forward for the nearest later non-empty section, from
     * page 1.
     */
    public EpubPageData getNextSection(int prmSectionNo){
        EpubPageData destData = new EpubPageData();
        if(prmSectionNo >= lastPageData.sectionNo){
            destData.setDataObj(lastPageData);
        }else if(prmSectionNo >= firstPageData.sectionNo) {
            int endSec = lastPageData.sectionNo;
            for (int i = prmSectionNo + 1; i <= endSec; i++) {
                int loopPageSum = getSectionPagesByNo(i);
                if (loopPageSum > 0) {
                    destData.setData(i, 1, loopPageSum);
                    break;
                }
            }
        }else {
            destData.setDataObj(firstPageData);
        }
        return destData;
    }

    /**
     * Page 1 of the section, or a freshly constructed object if the section has no pages or is out
     * of range.
     */
    public EpubPageData getEpubDataBySectionNo(int sectionNo) {
        EpubPageData destData = new EpubPageData();
        int loopPageSum = getSectionPagesByNo(sectionNo);
        if(loopPageSum > 0){
            destData.setData(sectionNo, 1, loopPageSum);
        }
        return destData;
    }

    /**
     * 释放内存中的lib资源，并释放缓存中的资源
     */
    public synchronized void freeEpubLib() {
        // Releases preloaded pages, text data and the document on the native side; the Java caches
        // and page data are left as they are.
        EPUBNativeClass.preClearKeepedEpubPage();
        EPUBNativeClass.freeTextInfo();
        EPUBNativeClass.freeEpub();
    }
}
