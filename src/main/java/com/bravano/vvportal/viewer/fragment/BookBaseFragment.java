/*
 * Shows one page, or two side by side in landscape, and loads their images off the UI thread. A
 * full-page pass decrypts the stored page images at page size and falls back to a cached or
 * bundled default image when decryption yields nothing. A zoom pass renders only a rectangle of
 * the page PDF and hands the result to a caller-supplied callback. Both passes run as AsyncTasks
 * on the application's shared executor, and starting either one cancels the earlier task of the
 * same kind. bookState, leftPageNo and the image views are read directly by these tasks, so they
 * must be set before the loads start.
 */
package com.bravano.vvportal.viewer.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.PdfParser;
import com.bravano.vvportal.viewer.pdf.entity.download.FileInfo;
import com.bravano.vvportal.viewer.pdf.util.CommonUtil;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;
import com.bravano.vvportal.viewer.pdf.util.PdfUtil;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;

import java.io.File;
import java.util.ArrayList;

public class BookBaseFragment extends Fragment {
    /**
     * Pending full-page task; onPostExecute sets it back to null, and so do the cancel paths.
     */
    protected LoadHDPageBitmapTask loadHDPageTask;
    protected LoadDrawRectBitmapTask loadDrawRectTask;
    /**
     * Receives the next zoom result; it is replaced only when getDrawRectPageImage actually starts
     * a task.
     */
    private ZoomPageDrawRectCallBack drawRectCallBack;
    /**
     * Cast in onAttach, so attaching this fragment to any other Activity throws
     * ClassCastException.
     */
    protected BookActivity mActivity;
    protected ViewerBookState bookState;
    /**
     * First visible page, numbered from 1, with -1 meaning none chosen yet; in landscape the right
     * page is leftPageNo + 1.
     */
    protected int leftPageNo = -1;
    /**
     * Written by the full-page task in the background: true when any shown page had to use the
     * default image.
     */
    protected boolean isLoadHDFail;

    protected RelativeLayout rlPage;
    protected ImageView ivPageLeft;
    protected ImageView ivPageRight;

    protected RelativeLayout rlTrialView;
    protected TextView tvTrialTitle;
    protected TextView tvTrialMessage;
    protected Button btnTrialConfirm;

    public static BookBaseFragment newInstance() {
        BookBaseFragment frag = new BookBaseFragment();
        return frag;
    }

    public BookBaseFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BookActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels unfinished loads and drops the bitmaps, so no task result is written into views
        // that are being torn down.
        clearPageImage();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.viewer_fragment_book_page, container, false);
    }

    /**
     * 开启高清加载图片线程
     */
    public void setHDPageImage() {
        // Any earlier run is cancelled first, so only the result for the latest page number
        // reaches the views.
        if (loadHDPageTask != null) {
            loadHDPageTask.cancel(true);
            loadHDPageTask = null;
        }
        loadHDPageTask = new LoadHDPageBitmapTask();
        // The page number is passed by value, so changing leftPageNo after this call does not
        // change which pages this run loads.
        loadHDPageTask.executeOnExecutor(MyApplication.instance.executorService, leftPageNo);
    }

    /**
     * rectParams must hold eight values in this order: page width, page height, zoomX, zoomY,
     * patchX, patchY, patchW, patchH. A null or empty array only cancels the previous task.
     */
    public void getDrawRectPageImage(ZoomPageDrawRectCallBack zoomPageDrawRectCallBack, int[] rectParams) {
        if (loadDrawRectTask != null) {
            loadDrawRectTask.cancel(true);
            loadDrawRectTask = null;
        }
        if (rectParams != null && rectParams.length != 0) {
            // Puts the page number in front, e.g. leftPageNo 5 and {1200, 800, …} become {5, 1200,
            // 800, …}; drawHDRect accepts only exactly nine values.
            int params[] = new int[rectParams.length + 1];
            params[0] = leftPageNo;
            for (int i = 0; i < rectParams.length; i++) {
                params[i + 1] = rectParams[i];
            }
            this.drawRectCallBack = zoomPageDrawRectCallBack;
            loadDrawRectTask = new LoadDrawRectBitmapTask();
            loadDrawRectTask.executeOnExecutor(MyApplication.instance.executorService, params);
        }
    }

    /**
     * 取消高清图的加载
     */
    public void cancelDrawRectPageImage() {
        if (loadDrawRectTask != null) {
            loadDrawRectTask.cancel(true);
            loadDrawRectTask = null;
        }
    }


    public void clearPageImage() {
        // Only unfinished tasks are cancelled and dropped; a finished task keeps its reference
        // until its onPostExecute clears it.
        if (loadHDPageTask != null && loadHDPageTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadHDPageTask.cancel(true);
            loadHDPageTask = null;
        }
        if (loadDrawRectTask != null && loadDrawRectTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadDrawRectTask.cancel(true);
            loadDrawRectTask = null;
        }
        // 清空ImageView 图片资源
        CommonUtil.clearImageView(ivPageLeft);

        // The right view may be absent, so it is checked before being cleared.
        if (ivPageRight != null) {
            CommonUtil.clearImageView(ivPageRight);
        }
    }

    /**
     * 检测下载翻页文件逻辑
     */
    protected void checkPageLoad() {
        // Runs on a plain thread because it queries the database and checks files; any exception
        // is logged and swallowed, so a failure here never reaches the UI.
        new Thread() {
            public void run() {
                try {
                    // The result holds four lists in this order: current, next and previous pages
                    // to download, then the page numbers whose jump text images are needed.
                    ArrayList<ArrayList<Integer>> needLoadPageArr = PdfUtil.checkNeedLoadPages(bookState.bookId, leftPageNo, bookState.pageCounts);
                    ArrayList<Integer> crtNeedLoadList = needLoadPageArr.get(0);
                    ArrayList<Integer> nextNeedLoadList = needLoadPageArr.get(1);
                    ArrayList<Integer> prevNeedLoadList = needLoadPageArr.get(2);
                    ArrayList<Integer> needLoadImageTextList = needLoadPageArr.get(3);


                    // Turns the page numbers that need jump text images into file records for the
                    // downloader.
                    ArrayList<FileInfo> jumpTextImgFileList = ViewerDAO.getInstance().getPdfJumpTextImgFileInfo(bookState.bookId, needLoadImageTextList);

                    // A download is requested only when at least one of the four lists is
                    // non-empty.
                    if (crtNeedLoadList.size() + nextNeedLoadList.size() + prevNeedLoadList.size() + jumpTextImgFileList.size() > 0) {
                        DownloadManager.getInstance().pdfJump(bookState.bookId, bookState.book.type, bookState.isOffLineRead, crtNeedLoadList, nextNeedLoadList, prevNeedLoadList, jumpTextImgFileList);
                    }

                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        }.start();
    }


    /**
     * 高清页面图片加载任务
     */
    class LoadHDPageBitmapTask extends AsyncTask<Integer, Void, Bitmap[]> {

        /**
         * These hide the fragment's leftPageNo, so onPostExecute works with the pages this run
         * actually loaded; loadHDPageBitmap also uses them to decide which failure flag to set.
         */
        private int leftPageNo = -1;
        private int rightPageNo = -1;
        private boolean leftHDLoadFail = false;
        private boolean rightHDLoadFail = false;

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Bitmap[] bitmaps) {
            super.onCancelled(bitmaps);
        }

        @Override
        protected Bitmap[] doInBackground(Integer... params) {
            int leftPgNo = params[0];
            // Returns null when the task was cancelled before it started; onPostExecute then
            // leaves the views alone.
            return isCancelled() ? null : loadHDPage(leftPgNo);
        }

        private Bitmap[] loadHDPage(int leftNo) {
            Bitmap leftBitmap = null;
            Bitmap rightBitmap = null;
            // In landscape each page gets half the width, e.g. pageW 2048, pageH 1536, leftNo 3
            // decodes pages 3 and 4 at 1024x1536 each.
            if (DimensionTool.isLandscape()) {
                leftPageNo = leftNo;
                rightPageNo = leftPageNo + 1;
                leftHDLoadFail = false;
                rightHDLoadFail = false;
                int landPageWidth = (int) bookState.pageW / 2;

                // Valid pages are 1 to pageCounts; with pageCounts 10 and leftNo 10, page 11 stays
                // null and is later shown as blank.
                if (leftPageNo > 0 && leftPageNo < bookState.pageCounts + 1) {
                    leftBitmap = loadHDPageBitmap(leftPageNo, landPageWidth, (int) bookState.pageH);
                }
                if (rightPageNo > 0 && rightPageNo < bookState.pageCounts + 1) {
                    rightBitmap = loadHDPageBitmap(rightPageNo, landPageWidth, (int) bookState.pageH);
                }

                // The fragment-wide flag reflects only the most recent run.
                if (leftHDLoadFail || rightHDLoadFail) {
                    isLoadHDFail = true;
                } else {
                    isLoadHDFail = false;
                }
            } else {
                leftPageNo = leftNo;
                leftHDLoadFail = false;
                if (leftPageNo > 0 && leftPageNo < bookState.pageCounts + 1) {
                    leftBitmap = loadHDPageBitmap(leftPageNo, (int) bookState.pageW, (int) bookState.pageH);
                }

                if (leftHDLoadFail) {
                    isLoadHDFail = true;
                } else {
                    isLoadHDFail = false;
                }
            }
            // Always two elements; the right one is null in portrait.
            return new Bitmap[]{leftBitmap, rightBitmap};
        }

        /**
         * Returns the decrypted page image. If decryption yields nothing, it marks that side as
         * failed and returns the shared default image instead. The result is null only when the
         * task is cancelled or no default image can be read.
         */
        private Bitmap loadHDPageBitmap(int pgNo, int reqWidth, int reqHeight) {
            Bitmap bitmap;
            if (isCancelled()) {
                bitmap = null;
            } else {
                // imgPath is a format pattern, and the page number is substituted into it.
                bitmap = FileUtil.getLocalAESEncryptImage(String.format(bookState.imgPath, pgNo), "JPG_KEY_PLACEHOLDER", reqWidth, reqHeight);
                if (bitmap == null) {
                    // The page number is compared with this run's left and right pages to tell
                    // which side failed.
                    if (pgNo == leftPageNo) {
                        leftHDLoadFail = true;
                    } else if (pgNo == rightPageNo) {
                        rightHDLoadFail = true;
                    }
                    //获取缓存加载图片
                    bitmap = MyApplication.instance.mMemoryCache.getBitmapFromCache("default_page_image_key");
                    //若无缓存,读默认文件加载
                    if (bitmap == null) {
                        // The default image is stored under a shared cache key, so later failures
                        // reuse it without reading it again.
                        bitmap = FileUtil.getBookPageDef();
                        if (bitmap != null)
                            MyApplication.instance.mMemoryCache.addToLruCache("default_page_image_key", bitmap);
                    }
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap[] resultBitmapArray) {
            super.onPostExecute(resultBitmapArray);
            // Cleared before any other check, so a new load can start whatever the outcome of this
            // one.
            loadHDPageTask = null;
            if (!isCancelled() && resultBitmapArray != null) {
                // The orientation is read again here; portrait updates only the left view.
                if (DimensionTool.isLandscape()) {
                    if (resultBitmapArray.length == 2) {
                        setBitmapByLoadStatus(ivPageLeft, resultBitmapArray[0], leftHDLoadFail);
                        setBitmapByLoadStatus(ivPageRight, resultBitmapArray[1], rightHDLoadFail);
                    }
                } else {
                    setBitmapByLoadStatus(ivPageLeft, resultBitmapArray[0], leftHDLoadFail);
                }
            }
        }

        /**
         * There are three outcomes. A null bitmap gives a blank-coloured view. The default image
         * (loadStatus true) is drawn unscaled and centred on white. A real page is stretched to
         * fill the view.
         */
        private void setBitmapByLoadStatus(ImageView iv, Bitmap bmp, boolean loadStatus) {
            if (iv != null) {
                if (bmp == null) {
                    CommonUtil.clearImageView(iv);
                    iv.setBackgroundColor(getResources().getColor(R.color.viewer_blank_page_color));
                } else {
                    if (loadStatus) {
                        iv.setBackgroundColor(getResources().getColor(R.color.white));
                        iv.setScaleType(ImageView.ScaleType.CENTER);
                    } else {
                        iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                    iv.setImageBitmap(bmp);
                }
            }
        }
    }

    /**
     * Renders one rectangle of a page PDF at a given page size. In landscape, the patch
     * coordinates span both pages across the combined width and are split between them.
     */
    class LoadDrawRectBitmapTask extends AsyncTask<int[], Void, Bitmap> {

        /**
         * Unpacked from the parameters; zoomX may be shifted in drawHDRect, and the shifted value
         * is what the callback receives.
         */
        private int leftPgNo;
        private int pageWidth;
        private int pageHeight;
        private int zoomX;
        private int zoomY;
        private int patchX;
        private int patchY;
        private int patchW;
        private int patchH;


        @Override
        protected Bitmap doInBackground(int[]... params) {
            int intParam[] = params[0];
            return isCancelled() ? null : drawHDRect(intParam);
        }

        private Bitmap drawHDRect(int[] intParam) {
            Bitmap bitmap = null;
            // Any length other than nine gives a null result, and then no callback is made.
            if (intParam != null && intParam.length == 9) {
                leftPgNo = intParam[0];
                pageWidth = intParam[1];
                pageHeight = intParam[2];
                zoomX = intParam[3];
                zoomY = intParam[4];
                patchX = intParam[5];
                patchY = intParam[6];
                patchW = intParam[7];
                patchH = intParam[8];

                if (DimensionTool.isLandscape()) {
                    int rightPgNo = leftPgNo + 1;
                    int halfWidth = pageWidth / 2;
                    boolean isLeftInvalid = checkInvalidPage(leftPgNo);
                    boolean isRightInvalid = checkInvalidPage(rightPgNo);
                    // The patch lies entirely on the left page, e.g. pageWidth 2000 (half 1000),
                    // patchX 200 and patchW 500 end at 700.
                    if (patchX + patchW <= halfWidth) {
                        if (!isLeftInvalid)
                            bitmap = drawHDRectBitmap(bookState.bookId, bookState.bookFontFileUrl, bookState.bookBigPdfFileUrl, leftPgNo, halfWidth, pageHeight, patchX, patchY, patchW, patchH);
                    } else if (patchX < halfWidth && patchX + patchW > halfWidth) {
                        // The patch crosses the middle, e.g. patchX 800 and patchW 400 cover 200
                        // pixels on each page; when both pages are invalid the result is null.
                        if (isLeftInvalid && !isRightInvalid) {
                            // Only the right page can be drawn, so the left part is cut off:
                            // patchW 400 becomes 200, zoomX grows by 200 so the callback places
                            // the bitmap where it actually starts, and patchX becomes 0.
                            patchW = patchW - (halfWidth - patchX);
                            zoomX = zoomX + (halfWidth - patchX);
                            patchX = 0;
                            bitmap = drawHDRectBitmap(bookState.bookId, bookState.bookFontFileUrl, bookState.bookBigPdfFileUrl, rightPgNo, halfWidth, pageHeight, patchX, patchY, patchW, patchH);
                        } else if (!isLeftInvalid && isRightInvalid) {
                            // Only the left page can be drawn, so the width is clipped at the page
                            // edge: 1000 − 800 = 200.
                            patchW = halfWidth - patchX;
                            bitmap = drawHDRectBitmap(bookState.bookId, bookState.bookFontFileUrl, bookState.bookBigPdfFileUrl, leftPgNo, halfWidth, pageHeight, patchX, patchY, patchW, patchH);
                        } else if (!isLeftInvalid && !isRightInvalid) {
                            // Each half is rendered in its own page's coordinates; the right half
                            // starts at 0 and is 400 − 200 = 200 wide.
                            Bitmap leftRectBitmap = drawHDRectBitmap(bookState.bookId, bookState.bookFontFileUrl, bookState.bookBigPdfFileUrl, leftPgNo, halfWidth, pageHeight, patchX, patchY, halfWidth - patchX, patchH);
                            Bitmap rightRectBitmap = drawHDRectBitmap(bookState.bookId, bookState.bookFontFileUrl, bookState.bookBigPdfFileUrl, rightPgNo, halfWidth, pageHeight, 0, patchY, patchW - (halfWidth - patchX), patchH);
                            // If either half fails the result stays null; otherwise the halves are
                            // pasted into one patchW x patchH bitmap and recycled after drawing.
                            if (leftRectBitmap != null && rightRectBitmap != null) {
                                bitmap = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_4444);
                                Canvas canvas = new Canvas(bitmap);
                                Rect srcRect = new Rect(0, 0, leftRectBitmap.getWidth(), leftRectBitmap.getHeight());
                                canvas.drawBitmap(leftRectBitmap, srcRect, srcRect, null);
                                CommonUtil.recyleBitmap(leftRectBitmap);
                                srcRect = new Rect(0, 0, rightRectBitmap.getWidth(), rightRectBitmap.getHeight());
                                // The right half is offset by the width of the left half, 200 in
                                // the example.
                                Rect desRect = new Rect(halfWidth - patchX, 0, (halfWidth - patchX) + rightRectBitmap.getWidth(), rightRectBitmap.getHeight());
                                canvas.drawBitmap(rightRectBitmap, srcRect, desRect, null);
                                CommonUtil.recyleBitmap(rightRectBitmap);
                            }
                        }
                    } else if (patchX > halfWidth) {
                        if (!isRightInvalid) {
                            // Converts to right-page coordinates, e.g. patchX 1300 becomes 300.
                            patchX = patchX - halfWidth;
                            bitmap = drawHDRectBitmap(bookState.bookId, bookState.bookFontFileUrl, bookState.bookBigPdfFileUrl, rightPgNo, halfWidth, pageHeight, patchX, patchY, patchW, patchH);
                        }
                    }

                } else {
                    if (!checkInvalidPage(leftPgNo))
                        bitmap = drawHDRectBitmap(bookState.bookId, bookState.bookFontFileUrl, bookState.bookBigPdfFileUrl, leftPgNo, pageWidth, pageHeight, patchX, patchY, patchW, patchH);
                }
            }
            return bitmap;
        }

        /**
         * A page is unusable when it is outside 1 to pageCounts, when bookState.shidu is set and
         * it is the last page, or when its merged PDF file is missing. A storage exception leaves
         * file null, so the page also counts as unusable.
         */
        private boolean checkInvalidPage(int pageNo) {
            boolean isInvalidPage = false;
            if (pageNo < 1 || pageNo > bookState.pageCounts)
                isInvalidPage = true;
            if (bookState.shidu) {
                if (pageNo == bookState.pageCounts)
                    isInvalidPage = true;
            }
            File file = null;
            try {
                file = FileTool.getMergePdfFile(bookState.bookId, pageNo, bookState.bookBigPdfFileUrl);
            } catch (SdCardNotMountException e) {
                e.printStackTrace();
            }
            if (file == null || !file.exists())
                isInvalidPage = true;
            return isInvalidPage;
        }

        /**
         * Builds a new PdfParser for each call. The font path is looked up inside the book's font
         * file with findZipDeepPath. An unmounted SD card yields null.
         */
        private Bitmap drawHDRectBitmap(int bookId, String fontFileUrl, String bigPdfFileUrl, int pgNo, int pageWidth, int pageHeight, int patchX, int patchY, int patchW, int patchH) {
            Bitmap bitmap;
            if (isCancelled()) {
                bitmap = null;
            } else {
                String pdfPath = "";
                try {
                    pdfPath = FileTool.getMergePdfFile(bookId, pgNo, bigPdfFileUrl).getAbsolutePath();
                    File fontFile = FileTool.getLocalFileByUrl(bookId, fontFileUrl);
                    String fontPath = FileUtil.findZipDeepPath(fontFile);
                    PdfParser parser = new PdfParser();
                    bitmap = parser.getPageRectBitmap(pdfPath, fontPath, pageWidth, pageHeight, patchX, patchY, patchW, patchH);
                } catch (SdCardNotMountException e) {
                    e.printStackTrace();
                    bitmap = null;
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap resultBitmap) {
            super.onPostExecute(resultBitmap);
            loadDrawRectTask = null;
            // The callback gets the zoom position and the page size rather than the patch size; a
            // null or cancelled result makes no call, so the caller keeps whatever it showed
            // before.
            if (!isCancelled() && resultBitmap != null) {
                if (BookBaseFragment.this.drawRectCallBack != null) {
                    drawRectCallBack.onRectPageImageDrawEnd(zoomX, zoomY, pageWidth, pageHeight, resultBitmap);
                }
            }
        }
    }

    /**
     * Called on the UI thread from onPostExecute with the finished zoom patch.
     */
    public interface ZoomPageDrawRectCallBack {
        void onRectPageImageDrawEnd(int zoomX, int zoomY, int rectWidth, int rectHeight, Bitmap rectBitmap);
    }
}
