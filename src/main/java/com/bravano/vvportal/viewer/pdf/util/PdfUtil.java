/*
 * Static, stateless page-layout and page-numbering helpers for a PDF book viewer. getDisplayRect
 * fits either one page (portrait) or a two-page spread (landscape) onto the screen. The numbering
 * methods map a page number to its spread's left/right pair and its spread position, clamping
 * input that is out of range, and decide whether a turn is possible and where it lands. In
 * landscape with a cover the spreads are (0,1),(2,3)… with page 0 as the cover; without a cover
 * they are (1,2),(3,4)…; portrait shows one page per position. The validity checks and
 * checkNeedLoadPages use imageExists to test for a page image file on the mounted SD card.
 */
package com.bravano.vvportal.viewer.pdf.util;

import android.util.DisplayMetrics;

import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.uidimension.DimensionTool;

import java.io.File;
import java.util.ArrayList;

public class PdfUtil {
    
    /**
     * Both layouts take the smaller of the width and height scales so the content fits without
     * cropping, then centre it. Example: screen 1080x1920 and page 600x800 give portrait scale
     * min(1.8, 2.4)=1.8, size 1080x1440 at (0, 240). The spread is 1200 wide, giving scale
     * min(0.9, 2.4)=0.9, size 1080x720 at (0, 600).
     */
    public static float[] getDisplayRect(int pdfWidth, int pdfHeight) {
        float portraitPageScale;
        float portraitPageWidth, portraitPageHeight, portraitPageX, portraitPageY;

        float landscapeTwoPageX, landscapeTwoPageY, landscapeTwoPageWidth, landscapeTwoPageHeight;
        float landscapeTwoPageScale;

        DisplayMetrics dm = DimensionTool.getDisplayMetrics();

        float screenWidth = dm.widthPixels;
        float screenHeight = dm.heightPixels;

        float oneWidthScale = 1.0f * screenWidth / pdfWidth;
        float oneHeightScale = 1.0f * screenHeight / pdfHeight;

        if (oneWidthScale > oneHeightScale) {
            portraitPageScale = oneHeightScale;
            portraitPageWidth = 1.0f * portraitPageScale * pdfWidth;
            portraitPageHeight = 1.0f * portraitPageScale * pdfHeight;
        } else {
            portraitPageScale = oneWidthScale;
            portraitPageWidth = 1.0f * portraitPageScale * pdfWidth;
            portraitPageHeight = 1.0f * portraitPageScale * pdfHeight;
        }

        portraitPageX = (screenWidth - portraitPageWidth) / 2f;
        portraitPageY = (screenHeight - portraitPageHeight) / 2f;

        float twoWidthScale = 1.0f * screenWidth / (2 * pdfWidth);
        float twoHeightScale = 1.0f * screenHeight / pdfHeight;

        if (twoWidthScale > twoHeightScale) {
            landscapeTwoPageScale = twoHeightScale;
            landscapeTwoPageWidth = 1.0f * landscapeTwoPageScale * 2 * pdfWidth;
            landscapeTwoPageHeight = 1.0f * landscapeTwoPageScale * pdfHeight;
        } else {
            landscapeTwoPageScale = twoWidthScale;
            landscapeTwoPageWidth = 1.0f * landscapeTwoPageScale * 2 * pdfWidth;
            landscapeTwoPageHeight = 1.0f * landscapeTwoPageScale * pdfHeight;
        }

        landscapeTwoPageX = (screenWidth - landscapeTwoPageWidth) / 2f;
        landscapeTwoPageY = (screenHeight - landscapeTwoPageHeight) / 2f;

        float[] result = {
            portraitPageX, portraitPageY, portraitPageWidth, portraitPageHeight, // idx 0-3
            landscapeTwoPageX, landscapeTwoPageY, landscapeTwoPageWidth, landscapeTwoPageHeight, // idx 4-7
            screenWidth, screenHeight, // idx 8-9
            portraitPageScale, landscapeTwoPageScale // idx 10-11
        };

        return result;
    }

    /**
     * Clamps pageNo to the range covered by the first and last spreads, then returns {left, right}
     * of the spread holding it. With a cover and pageCounts 10, pageNo 5 gives {4, 5}, and pageNo
     * 15 is clamped to 11, giving {10, 11}. The upper clamp keeps the final pair complete, so the
     * right number can be pageCounts+1. Without a cover, pageNo 6 gives {5, 6}.
     */
    public static int[] getLeftRightPageNoByPageNo(boolean isLand, boolean haveCover, int pageCounts, int pageNo) {
        int leftNo = pageNo;
        int rightNo;

        if (isLand) {
            if (haveCover) {
                // 封面
                if (pageNo < 0) {
                    leftNo = 0;
                } else if (pageCounts % 2 == 0 && pageNo > pageCounts + 1) {
                    leftNo = pageCounts + 1;
                } else if (pageCounts % 2 == 1 && pageNo > pageCounts) {
                    leftNo = pageCounts;
                }

                if (leftNo % 2 == 0) {
                    rightNo = leftNo + 1;
                } else {
                    rightNo = leftNo;
                    leftNo = leftNo - 1;
                }
            } else {
                // 非封面
                if (pageNo < 1) {
                    leftNo = 1;
                } else if (pageCounts % 2 == 0 && pageNo > pageCounts) {
                    leftNo = pageCounts;
                } else if (pageCounts % 2 == 1 && pageNo > pageCounts + 1) {
                    leftNo = pageCounts + 1;
                }

                if (leftNo % 2 == 0) {
                    rightNo = leftNo;
                    leftNo = leftNo - 1;
                } else {
                    rightNo = leftNo + 1;
                }
            }
        } else {
            // 竖屏
            if (pageNo < 1) {
                leftNo = 1;
            } else if (pageNo > pageCounts) {
                leftNo = pageCounts;
            }
            // The portrait right number only fills the pair; checkShowPage ignores it in portrait.
            rightNo = leftNo + 1;
        }

        return new int[] { leftNo, rightNo };
    }

    /**
     * Maps a position to its pair with no clamping. Position 2 gives {4, 5} with a cover, {5, 6}
     * without, and {3, 4} in portrait.
     */
    public static int[] getLeftRightPageNoByPosition(boolean isLand, boolean haveCover, int position) {
        int leftNo;
        int rightNo;
        if (isLand) {
            if (haveCover) {
                leftNo = position * 2;
                rightNo = position * 2 + 1;
            } else {
                leftNo = position * 2 + 1;
                rightNo = position * 2 + 2;
            }
        } else {
            leftNo = position + 1;
            rightNo = leftNo + 1;
        }

        return new int[] { leftNo, rightNo };
    }

    /**
     * Uses the same clamps as getLeftRightPageNoByPageNo and returns the zero-based spread index,
     * so both pages of a spread share one position. With a cover, pages 4 and 5 both give 2.
     * Without one, (5-1)/2 and (6-2)/2 both give 2.
     */
    public static int getPositionByPageNo(boolean isLand, boolean haveCover, int pageCounts, int pageNo) {
        int position;

        if (isLand) {
            if (haveCover) {
                // 封面
                if (pageNo < 0) {
                    pageNo = 0;
                } else if (pageCounts % 2 == 0 && pageNo > pageCounts + 1) {
                    pageNo = pageCounts + 1;
                } else if (pageCounts % 2 == 1 && pageNo > pageCounts) {
                    pageNo = pageCounts;
                }

                if (pageNo % 2 == 0) {
                    position = pageNo / 2;
                } else {
                    position = (pageNo - 1) / 2;
                }
            } else {
                // 非封面
                if (pageNo < 1) {
                    pageNo = 1;
                } else if (pageCounts % 2 == 0 && pageNo > pageCounts) {
                    pageNo = pageCounts;
                } else if (pageCounts % 2 == 1 && pageNo > pageCounts + 1) {
                    pageNo = pageCounts + 1;
                }

                if (pageNo % 2 == 1) {
                    position = (pageNo - 1) / 2;
                } else {
                    position = (pageNo - 2) / 2;
                }
            }
        } else {
            // 竖屏
            if (pageNo < 1) {
                pageNo = 1;
            } else if (pageNo > pageCounts) {
                pageNo = pageCounts;
            }
            position = pageNo - 1;
        }

        return position;
    }

    /**
     * In landscape, either page of the spread counts; in portrait only leftPageNo does.
     */
    public static boolean checkShowPage(boolean isLand, int leftPageNo, int rightPageNo, int pageNo) {
        boolean isShowPage = false;
        if (isLand) {
            if (pageNo == leftPageNo || pageNo == rightPageNo) {
                isShowPage = true;
            }
        } else {
            if (pageNo == leftPageNo) {
                isShowPage = true;
            }
        }

        return isShowPage;
    }

    /**
     * A forward turn needs the next left page (leftNo+2 in landscape, leftNo+1 in portrait) to be
     * at most pageCounts. A backward turn needs leftNo-2 to be at least 0 with a cover or 1
     * without, or leftNo-1 to be at least 1 in portrait. With a cover and pageCounts 10, a turn
     * from leftNo 8 to {10, 11} passes, and a turn from leftNo 10 fails.
     */
    public static boolean checkTurnPage(boolean isNext, boolean isLand, boolean haveCover, int pageCounts, int leftNo) {
        boolean couldTurn = true;

        if (isLand) {
            if (haveCover) {
                if (isNext) {
                    if (leftNo + 2 > pageCounts) {
                        couldTurn = false;
                    }
                } else {
                    if (leftNo - 2 < 0) {
                        couldTurn = false;
                    }
                }
            } else {
                if (isNext) {
                    if (leftNo + 2 > pageCounts) {
                        couldTurn = false;
                    }
                } else {
                    if (leftNo - 2 < 1) {
                        couldTurn = false;
                    }
                }
            }
        } else {
            if (isNext) {
                if (leftNo + 1 > pageCounts) {
                    couldTurn = false;
                }
            } else {
                if (leftNo - 1 < 1) {
                    couldTurn = false;
                }
            }
        }

        return couldTurn;
    }

    /**
     * Steps by one spread (2) in landscape or one page in portrait and does no range check, so
     * checkTurnPage should be called first.
     */
    public static int getWillLeftPageNo(boolean isNext, boolean isLand, int leftNo) {
        int willPageNo;
        if (isLand) {
            if (isNext) {
                willPageNo = leftNo + 2;
            } else {
                willPageNo = leftNo - 2;
            }
        } else {
            if (isNext) {
                willPageNo = leftNo + 1;
            } else {
                willPageNo = leftNo - 1;
            }
        }

        return willPageNo;
    }

    /**
     * Accepts exactly the range that the clamps in getLeftRightPageNoByPageNo and
     * getPositionByPageNo allow. With a cover that is 0..pageCounts+1 for an even count and
     * 0..pageCounts for an odd one. Without a cover it is 1..pageCounts for even and
     * 1..pageCounts+1 for odd. Portrait allows 1..pageCounts.
     */
    public static boolean checkValidTurnPageNo(boolean isLand, boolean haveCover, int pageCounts, int pageNo) {
        boolean isValid = true;
        if (isLand) {
            if (haveCover) {
                if (pageCounts % 2 == 0 && (pageNo < 0 || pageNo > pageCounts + 1)) {
                    isValid = false;
                } else if (pageCounts % 2 == 1 && (pageNo < 0 || pageNo > pageCounts)) {
                    isValid = false;
                }
            } else {
                if (pageCounts % 2 == 0 && (pageNo < 1 || pageNo > pageCounts)) {
                    isValid = false;
                } else if (pageCounts % 2 == 1 && (pageNo < 1 || pageNo > pageCounts + 1)) {
                    isValid = false;
                }
            }
        } else {
            if (pageNo < 1 || pageNo > pageCounts) {
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * Every turn range contains 1..pageCounts, so the result is true exactly for 1 <= pageNo <=
     * pageCounts. The cover page 0 and the padding page pageCounts+1 are rejected.
     */
    public static boolean checkValidPageNo(boolean isLand, boolean haveCover, int pageCounts, int pageNo) {
        boolean isValid = checkValidTurnPageNo(isLand, haveCover, pageCounts, pageNo);
        // 书本页码范围
        if (pageNo < 1 || pageNo > pageCounts) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * The checks short-circuit in order: first the range, then under isFreeRead any page at or
     * past pageCounts is refused, and only after both pass is the file system checked.
     */
    public static boolean checkMediaValidPage(boolean isLand, boolean haveCover, int pageCounts, int bookId, int pageNo, boolean isFreeRead) {
        boolean isValid = true;
        if (!checkValidPageNo(isLand, haveCover, pageCounts, pageNo)) {
            isValid = false;
        } else if (isFreeRead && pageNo >= pageCounts) {
            isValid = false;
        } else if (!imageExists(bookId, pageNo)) {
            isValid = false;
        }

        return isValid;
    }

    /**
     * Uses the same rules as checkMediaValidPage but does not require a local image.
     */
    public static boolean checkContentValidPage(boolean isLand, boolean haveCover, int pageCounts, int pageNo, boolean isFreeRead) {
        boolean isValid = true;

        if (!checkValidPageNo(isLand, haveCover, pageCounts, pageNo)) {
            isValid = false;
        } else if (isFreeRead && pageNo >= pageCounts) {
            isValid = false;
        }

        return isValid;
    }

    // 返回需要加载的页码集合(1. 当前页 2. 后面的页 3. 前面的页 4. 已有本地图片的页)
    public static ArrayList<ArrayList<Integer>> checkNeedLoadPages(int bookId, int leftNo, int pageCounts) {
        ArrayList<ArrayList<Integer>> needLoadPageArr = new ArrayList<ArrayList<Integer>>();
        ArrayList<Integer> prevNeedLoadList = new ArrayList<Integer>();
        ArrayList<Integer> crtNeedLoadList = new ArrayList<Integer>();
        ArrayList<Integer> nextNeedLoadList = new ArrayList<Integer>();
        ArrayList<Integer> needLoadImageTxtList = new ArrayList<Integer>();

        int startPg;
        int endPg;
        // The window covers the previous, current and next spreads in landscape, or one page on
        // each side in portrait, clamped to 1..pageCounts. Example: landscape, leftNo 4,
        // pageCounts 10 gives window 2..7. If no images exist, 2 and 3 go to previous, 4 and 5 to
        // current, 6 and 7 to next.
        if (DimensionTool.isLandscape()) {
            startPg = leftNo - 2;
            endPg = leftNo + 3;
        } else {
            startPg = leftNo - 1;
            endPg = leftNo + 1;
        }

        if (startPg < 1) {
            startPg = 1;
        }

        if (endPg > pageCounts) {
            endPg = pageCounts;
        }

        // With pageCounts 0, endPg is 0, below startPg 1, so the loop never runs and four empty
        // lists are returned.
        for (int iLoop = startPg; iLoop <= endPg; iLoop++) {
            if(iLoop <= 0 || iLoop > pageCounts){
                continue;
            }

            boolean isExist = imageExists(bookId, iLoop);

            if (!isExist) {
                boolean isLand = DimensionTool.isLandscape();
                if (iLoop < leftNo) {
                    prevNeedLoadList.add(iLoop);
                } else if ((isLand && iLoop > leftNo + 1) || (!isLand && iLoop > leftNo)) {
                    nextNeedLoadList.add(iLoop);
                } else {
                    crtNeedLoadList.add(iLoop);
                }
            } else {
                needLoadImageTxtList.add(iLoop);
            }
        }

        // The outer list always has these four entries in this order, even when some are empty.
        needLoadPageArr.add(crtNeedLoadList);
        needLoadPageArr.add(nextNeedLoadList);
        needLoadPageArr.add(prevNeedLoadList);
        needLoadPageArr.add(needLoadImageTxtList);
        return needLoadPageArr;
    }

    /**
     * Returns false if the SD card is not mounted, if resolving the HD path throws (its stack
     * trace is printed), if the path is null, or if no file exists there.
     */
    public static boolean imageExists(int bookId, int pageNo) {
        boolean exists = false;
        if (FileTool.sdCardIsMounted()) {
            File file = null;
            try {
                file = FileTool.getJpgFilePathHD(bookId, pageNo);
            } catch (SdCardNotMountException e) {
                e.printStackTrace();
                return exists;
            }
            if (file != null && file.exists()) {
                exists = true;
            }
        }

        return exists;
    }

}
