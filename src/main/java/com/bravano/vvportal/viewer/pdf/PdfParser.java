/*
 * Turns a book page, stored as an authorization file plus an encrypted body, into a readable PDF.
 * It then writes a screen-sized JPEG and a search XML for that page, and it can also render any
 * patch of a PDF on demand. parsePdf is the entry point. When no merged temp file exists, it
 * re-encrypts the authorization slice (reAuthPdf), fuses that slice into the body (mergePdf, which
 * moves the body file to the temp path) and then parses. Every parse goes through loadPdf, which
 * replaces the shared pdfDocument field; callers then work on page 1 and call enforcementClear and
 * free on that instance. pageWidth and pageHeight are set in analysisPdf and read by drawPage, so
 * drawing depends on that earlier successful load.
 */
package com.bravano.vvportal.viewer.pdf;

import android.graphics.Bitmap;

import com.SafetyFile.FDCDocument;
import com.SafetyFile.FRCDocument;
import com.SafetyFile.S_USERMAP_R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;
import com.bravano.vvportal.worker.FileWorker;
import com.stspdf.PDFDocument;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.lingala.zip4j.exception.ZipException;

public class PdfParser {

    /**
     * Holds the document opened by the latest loadPdf call; each load overwrites it, and the
     * caller releases it with enforcementClear and then free.
     */
    private PDFDocument pdfDocument;
    /**
     * Size of page 1 of the document parsed in analysisPdf; drawPage divides by these, so they
     * must be set first.
     */
    private float pageWidth;
    private float pageHeight;

    public boolean parsePdf(int bookId,
                            int pageId,
                            File pdfAuthFile,
                            int authStartPoint,
                            int authEndPoint,
                            File pdfBodyFile,
                            File pdfTmpFile,
                            File jpgFileHD,
                            String fontFileAbsolutePath) throws IOException, ZipException {
        boolean parseResult;
        // An existing temp file is taken as already merged, so only the parse runs.
        if (pdfTmpFile.exists()) {
            parseResult = analysisPdfHandler(bookId, pageId, pdfAuthFile, authStartPoint, authEndPoint,
                    pdfBodyFile, pdfTmpFile, jpgFileHD, fontFileAbsolutePath);
        } else {
            if (!pdfAuthFile.exists() || !pdfBodyFile.exists()) {
                throw new IOException("pdf auth file or body file not exist  bookId=" + bookId + "  pageNo=" + pageId + " authExists=" + pdfAuthFile.exists());
            } else {
                // mergeError is true when the merge succeeded and the body was moved to
                // pdfTmpFile.
                boolean mergeError = mergePdf(pdfBodyFile, pdfAuthFile.getAbsolutePath(), authStartPoint, authEndPoint, pdfTmpFile);
                if (!mergeError) {
                    throw new IOException("fail to merge pdf  bookId=" + bookId + "  pageNo=" + pageId);
                } else {
                    parseResult = analysisPdfHandler(bookId, pageId, pdfAuthFile, authStartPoint, authEndPoint, pdfBodyFile, pdfTmpFile, jpgFileHD, fontFileAbsolutePath);
                }
            }
        }
        return parseResult;
    }

    private boolean analysisPdfHandler(int bookId,
                                   int pageId,
                                   File pdfAuthFile,
                                   int authStartPoint,
                                   int authEndPoint,
                                   File pdfBodyFile,
                                   File pdfTmpFile,
                                   File jpgFileHD,
                                   String fontFileAbsolutePath) throws IOException, ZipException {
        // analysisPdf returns the open error code; 0 means the page opened and its XML and JPEG
        // steps ran.
        int result = analysisPdf(bookId, pageId, pdfTmpFile.getAbsolutePath(), fontFileAbsolutePath, jpgFileHD);
        boolean parseResult;
        switch (result) {
            case 0:
                parseResult = true;
                break;
            // For these two codes the temp file is rebuilt and parsed once more, and only that
            // second parse decides the outcome, with no further retry.
            case 70104:
            case 70107:
                mergePdf(pdfBodyFile, pdfAuthFile.getAbsolutePath(), authStartPoint, authEndPoint, pdfTmpFile);
                int rs = analysisPdf(bookId, pageId, pdfTmpFile.getAbsolutePath(), fontFileAbsolutePath, jpgFileHD);
                parseResult = rs == 0;
                break;
            // Any other nonzero code is returned as false rather than thrown.
            default:
                parseResult = false;
                break;
        }
        return parseResult;
    }

    public Bitmap getPageRectBitmap(String pdf_docId,
                                    String fontFileAbsolutePath,
                                    int viewWidth,
                                    int viewHeight,
                                    int patchX,
                                    int patchY,
                                    int patchW,
                                    int patchH) {
        Bitmap rectBitmap = null;
        // A negative origin or an empty size returns null without opening the document.
        if (patchX < 0 || patchY < 0 || patchW < 1 || patchH < 1) {
            return rectBitmap;
        }
        int errCode;
        try {
            errCode = loadPdf(pdf_docId, fontFileAbsolutePath);
        } catch (Exception e) {
            if (pdfDocument != null) {
                pdfDocument.enforcementClear();
                pdfDocument.free();
            }
            e.printStackTrace();
            return rectBitmap;
        }
        boolean loadResult = errCode == 0;
        if (loadResult) {
            // 根据pdf的大小计算出 page在View中的位置
            int pageSrcWidth = pdfDocument.getPageWidth(1);
            int pageSrcHeight = pdfDocument.getPageHeight(1);
            float pagePercentInView;
            // The smaller ratio fits the whole page inside the view while keeping its aspect: a
            // 1000x800 view and a 500x500 page give 2 and 1.6, so the scale is 1.6 and the page is
            // 800x800.
            float widthPercent = (float) viewWidth / pageSrcWidth;
            float heightPercent = (float) viewHeight / pageSrcHeight;
            pagePercentInView = widthPercent < heightPercent ? widthPercent : heightPercent;
            float pageWidthInView = pageSrcWidth * pagePercentInView;
            float pageHeightInView = pageSrcHeight * pagePercentInView;
            // 在view中pdf到图片
            int left = (int) (patchX * pageWidthInView / viewWidth);
            // The patch is mapped into page pixels at that scale; continuing the example, patch
            // (100,100,200,200) gives left 80, top 100, width 160, height 200.
            int top = (int) (patchY * pageHeightInView / viewHeight);
            // A very small patch can truncate to 0 here, so each side is kept at least 1 for createBitmap.
            int width = Math.max(1, (int) (patchW * pageWidthInView / viewWidth));
            int height = Math.max(1, (int) (patchH * pageHeightInView / viewHeight));
            pdfDocument.openPage(1);
            rectBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            // Drawing at the fitted scale, shifted by -left and -top, puts only the patch region
            // into the small bitmap.
            pdfDocument.drawPage(1, pagePercentInView, -left, -top, rectBitmap);
            pdfDocument.enforcementClear();
            pdfDocument.free();
            if (null != rectBitmap) {
                // The rendered patch is stretched back to the requested size, for example from
                // 160x200 to 200x200.
                rectBitmap = Bitmap.createScaledBitmap(rectBitmap, patchW, patchH, true);
            }
        } else {
            // The document is released even when open fails, because loadPdf has already created
            // it.
            pdfDocument.enforcementClear();
            pdfDocument.free();
        }
        return rectBitmap;
    }

    /**
     * Re-encrypts the authorization bytes for this device and returns them, throwing IOException
     * unless reCryptFile reports 1.
     */
    private byte[] reAuthPdf(String pdfAuthPath, int authStartPoint, int authEndPoint) throws IOException {
        FRCDocument frcDocument = new FRCDocument();
        // The end offset is inclusive: start 0 and end 99 cover 100 bytes.
        frcDocument.setReDocFilePath(pdfAuthPath, authStartPoint, authEndPoint - authStartPoint + 1);
        frcDocument.setReDocCreator("vendorsoft");
        // This device token is the same one loadPdf passes to setFC when opening the merged file.
        frcDocument.setDocReDeviceinfo(MyApplication.instance.appInfo.deviceToken);
        frcDocument.setDocReEnCryptmode('2');
        frcDocument.setReDocCompanyinfo("vendorsoft.inc");
        frcDocument.setDefDocReBeginReadTime();
        frcDocument.setDefReDocEndReadTime();
        // A single user entry, with printing and dispensing off and extraction on, is attached to
        // the re-encrypted data.
        S_USERMAP_R userMap_r = new S_USERMAP_R();
        userMap_r.setUserName("vendor");
        userMap_r.setIsPrint(false);
        userMap_r.setIsDispense(false);
        userMap_r.setIsExtract(true);
        userMap_r.setTime(32535104399L);
        userMap_r.setReadCounts(0);
        ArrayList<S_USERMAP_R> userMapList = new ArrayList<>();
        userMapList.add(userMap_r);
        frcDocument.setDocReUsermap(userMapList);
        int flag = frcDocument.reCryptFile();
        // The bytes are fetched before freeFileRecrypt, and the free runs whatever the flag is.
        byte[] recrypt_file = frcDocument.getRecryptFile();
        frcDocument.freeFileRecrypt();

        if (flag == 1) {
            return recrypt_file;
        } else {
            throw new IOException("fail to re auth pdf  authFilePath=" + pdfAuthPath + "  fileStartPos=" + authStartPoint);
        }
    }

    /**
     * Fuses the re-encrypted data into the body file and, when fileRebirth returns 0, renames the
     * body to pdfTmpFile, so the body path no longer exists afterwards. Null or empty data, or a
     * nonzero code, logs an error and returns false.
     */
    private boolean mergePdf(File pdfBodyFile, String pdfAuthPath, int authStartPoint, int authEndPoint, File pdfTmpFile) throws IOException {
        byte[] recrypt_file = reAuthPdf(pdfAuthPath, authStartPoint, authEndPoint);
        boolean isRename;
        if (recrypt_file != null && recrypt_file.length > 0) {
            FDCDocument fdcdoc = new FDCDocument(pdfBodyFile.getAbsolutePath());
            int ret = fdcdoc.fileRebirth(recrypt_file, recrypt_file.length);
            // Native resources are freed before the result is checked.
            fdcdoc.freeFildcrypt();
            if (ret == 0) {
                isRename = pdfBodyFile.renameTo(pdfTmpFile);
            } else {
                isRename = false;
                LogTool.error(new IllegalStateException("合并错误：code=" + ret + "  pdfBodyPath=" + pdfBodyFile.getAbsolutePath()));
            }
        } else {
            isRename = false;
            LogTool.error(new IllegalStateException("合并错误 分发数据不存在： pdfBodyPath=" + pdfBodyFile.getAbsolutePath()));
        }
        return isRename;
    }

    /**
     * 合并Epub
     */
    public void mergeEpub(File pdfBodyFile, File pdfAuthFile, File pdfTmpFile) throws IOException {
        // Merges an EPUB the same way, using the whole authorization file as the slice: a
        // 4096-byte file gives start 0 and end 4095. It throws when either input is missing or the
        // merge fails.
        if (!pdfAuthFile.exists() || !pdfBodyFile.exists()) {
            throw new IOException("epub auth file or body file not exist  ");
        } else {
            boolean mergeError = mergePdf(pdfBodyFile, pdfAuthFile.getAbsolutePath(), 0, (int) pdfAuthFile.length() - 1, pdfTmpFile);
            if (!mergeError) {
                throw new IOException("fail to merge Epub ");
            }
        }
    }

    /**
     * Opens the merged file, writes the search XML and the JPEG for page 1, and returns the open
     * error code. On failure it deletes the merged file, so the next parsePdf call no longer finds
     * it and takes the merge branch.
     */
    private int analysisPdf(int bookId, int pageNo, String fileAbsolutePath, String fontFileAbsolutePath, File jpgFileHD) throws IOException, ZipException {
        int errCode = loadPdf(fileAbsolutePath, fontFileAbsolutePath);
        if (errCode == 0) {
            pageWidth = pdfDocument.getPageWidth(1);
            pageHeight = pdfDocument.getPageHeight(1);
            int[] mPageSize = new int[]{(int) pageWidth, (int) pageHeight};
            // The page is opened before the text extraction and drawing below.
            pdfDocument.openPage(1);
            // 生成搜索XML
            getXml(bookId, pageNo);
            // 生成HD图像
            getPage(jpgFileHD, mPageSize);

            pdfDocument.enforcementClear();
            pdfDocument.free();
        } else {
            File pdfFile = new File(fileAbsolutePath);
            if (pdfFile.exists()) {
                pdfFile.delete();
            }
            pdfDocument.enforcementClear();
            pdfDocument.free();
        }
        return errCode;
    }

    private int loadPdf(String fileAbsolutePath, String fontFileAbsolutePath) throws IOException, ZipException {
        // Before each open, FileWorker copies and unzips the basefont asset under the book
        // directory, and its "/0" folder is registered with the PDF library; failures propagate as
        // IOException or ZipException.
        String basefontDir = FileWorker.copyAndUnzipFileFromAssets(FileTool.getBookDir().getAbsolutePath(), "basefont");
        PDFDocument.initFontFileResource(basefontDir + "/0", '/');
        pdfDocument = new PDFDocument(true);
        pdfDocument.setFontFilePath(fontFileAbsolutePath);
        pdfDocument.setFC("vendor", MyApplication.instance.appInfo.deviceToken, "");
        int errCode = pdfDocument.open(fileAbsolutePath);
        if (errCode != 0) {
            LogTool.error(new IllegalStateException("pdf 解析错误：" + errCode + "  pdfPath=" + fileAbsolutePath));
        }
        return errCode;
    }

    /**
     * Writes page 1's text as XML only when none exists for this book and page; a nonzero write
     * code deletes any partial file so a later parse tries again.
     */
    private void getXml(int bookId, int pageNo) throws SdCardNotMountException {
        File xmlSaveFile = FileTool.getSearchXmlFile(bookId, pageNo);
        if (!xmlSaveFile.exists()) {
            pdfDocument.extractTextXml(1);
            int errCode = pdfDocument.textToXMLFile(xmlSaveFile.getAbsolutePath());
            if (errCode != 0 && xmlSaveFile.exists()) {
                xmlSaveFile.delete();
            }
        }
    }

    /**
     * Renders page 1 once, fitted to the screen; an existing JPEG is left untouched.
     */
    private void getPage(File jpgFileHD, int[] mPageSize) {
        Bitmap bm;
        if (!jpgFileHD.exists()) {
            int widthPX = DimensionTool.getWidthPX();
            int heightPX = DimensionTool.getHeightPX();
            // When the screen's aspect is narrower than the page's, width limits the fit: a
            // 1080x1920 screen (0.5625) and a 600x800 page (0.75) give scale 1.8 and a 1080x1440
            // bitmap.
            if ((float) widthPX / heightPX < (float) mPageSize[0] / mPageSize[1]) {
                float imgSizeWide = widthPX / (float) mPageSize[0];
                bm = drawPage(widthPX, (int) (mPageSize[1] * imgSizeWide), widthPX, (int) (mPageSize[1] * imgSizeWide));
            } else {
                float imgSizeWide = heightPX / (float) mPageSize[1];
                bm = drawPage((int) (mPageSize[0] * imgSizeWide), heightPX, (int) (mPageSize[0] * imgSizeWide), heightPX);
            }
            FileUtil.saveJpgFile(jpgFileHD.getAbsolutePath(), bm, "JPG_KEY_PLACEHOLDER");
        }
    }

    /**
     * Returns null when either patch side is not positive. Otherwise it draws page 1 from the
     * top-left at the zoom that fits pageW x pageH into the stored page size; for 1080x1440 over
     * 600x800 that is min(1.8, 1.8) = 1.8.
     */
    private Bitmap drawPage(int pageW, int pageH, int patchW, int patchH) {
        Bitmap bm = null;
        if (patchW > 0 && patchH > 0) {
            bm = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
            // 按pdf页面高宽计算缩放比例
            float zoomPatchWidth = pageW / pageWidth;
            float zoomPatchHeight = pageH / pageHeight;
            float zoom = zoomPatchWidth < zoomPatchHeight ? zoomPatchWidth : zoomPatchHeight;
            pdfDocument.drawPage(1, zoom, 0, 0, bm);
        }
        return bm;
    }
}
