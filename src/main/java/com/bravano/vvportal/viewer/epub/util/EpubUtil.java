/*
 * Maps between page numbers and pager positions for single- and double-page layouts.
 * getPositionByEpubPageNo clamps a page number into range and finds the spread that shows it.
 * getLeftRightPageNoByEpubPosition gives the two page numbers shown at a position. In double mode,
 * isOddLeft decides whether spreads start on odd pages (1|2, 3|4) or on even pages (0|1, 2|3).
 */
package com.bravano.vvportal.viewer.epub.util;

public class EpubUtil {
    // 获得当前页在epub里的位置
    public static int getPositionByEpubPageNo(boolean isUseDoublePager, boolean isOddLeft, int pageCount, int currentPageNo) {
        int currentPosition;
        if (isUseDoublePager) {
            if (!isOddLeft) {
                // Pages here count from 0, and the top clamp is pageCount+1 when pageCount is even
                // or pageCount when it is odd; for example, pageCount 10 allows page 11. Pages 4
                // and 5 both give position 2.
                if (currentPageNo < 0) {
                    currentPageNo = 0;
                } else if (pageCount % 2 == 0 && currentPageNo > pageCount + 1) {
                    currentPageNo = pageCount + 1;
                } else if (pageCount % 2 == 1 && currentPageNo > pageCount) {
                    currentPageNo = pageCount;
                }

                if (currentPageNo % 2 == 0) {
                    currentPosition = currentPageNo / 2;
                } else {
                    currentPosition = (currentPageNo - 1) / 2;
                }
            } else {
                // Pages here count from 1, and pageCount 9 allows page 10; page 3 gives (3-1)/2 =
                // 1 and page 4 gives (4-2)/2 = 1.
                if (currentPageNo < 1) {
                    currentPageNo = 1;
                } else if (pageCount % 2 == 0 && currentPageNo > pageCount) {
                    currentPageNo = pageCount;
                } else if (pageCount % 2 == 1 && currentPageNo > pageCount + 1) {
                    currentPageNo = pageCount + 1;
                }

                if (currentPageNo % 2 == 1) {
                    currentPosition = (currentPageNo - 1) / 2;
                } else {
                    currentPosition = (currentPageNo - 2) / 2;
                }
            }
        } else {
            // Single mode counts from 1, so page 7 is position 6; with pageCount 0, any page above
            // 0 clamps to 0 and yields -1.
            if (currentPageNo < 1) {
                currentPageNo = 1;
            } else if (currentPageNo > pageCount) {
                currentPageNo = pageCount;
            }

            currentPosition = currentPageNo - 1;
        }
        return currentPosition;
    }

    public static int[] getLeftRightPageNoByEpubPosition(boolean isUseDoublePager, boolean isOddLeft, int epubPos) {
        int leftPage;
        int rightPage;
        if (isUseDoublePager) {
            if (!isOddLeft) {
                // Position 2 gives pages 4 and 5, the inverse of the even-start mapping above.
                leftPage = epubPos * 2;
                rightPage = epubPos * 2 + 1;
            } else {
                leftPage = epubPos * 2 + 1;
                rightPage = epubPos * 2 + 2;
            }
        } else {
            leftPage = epubPos + 1;
            // Single mode still fills the second slot, with the page after the left one: position
            // 6 gives {7, 8}.
            rightPage = leftPage + 1;
        }

        return new int[]{leftPage, rightPage};
    }
}
