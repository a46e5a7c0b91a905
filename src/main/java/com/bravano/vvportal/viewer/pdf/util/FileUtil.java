/*
 * Stores and loads page images and cached copies of book files for the viewer. saveJpgFile
 * compresses a Bitmap to JPEG and writes it through an AESEncrypter keyed by a uuid, and
 * getLocalAESEncryptImage reads it back with the same uuid, decrypting and downsampling it via
 * calculateInSampleSize. getCacheFile fills a per-book media cache directory with natively
 * decrypted copies, and delCacheFile clears that directory in the background. The synchronized
 * static methods all share the class lock, so image saves and decodes run one at a time.
 */
package com.bravano.vvportal.viewer.pdf.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.SafetyFile.StsFSCNativeClass;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.crypt.AESEncrypter;
import com.bravano.vvportal.viewer.crypt.CryptoUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /**
     * 保存jpg文件同时进行了AES加密
     *
     * @param imgPath 图片路径
     * @param bitmap  Bitmap
     * @param uuid    加密密钥
     */
    synchronized public static void saveJpgFile(String imgPath, Bitmap bitmap, String uuid) {
        File file = new File(imgPath);
        FileOutputStream fileOutputStream = null;
        ByteArrayOutputStream baos = null;
        ByteArrayInputStream bais = null;
        AESEncrypter encrypter;
        try {
            fileOutputStream = new FileOutputStream(file);
            baos = new ByteArrayOutputStream();
            // JPEG at quality 70 is built fully in memory before encryption, so the whole
            // compressed image is held as one byte array.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            byte[] partBytes = baos.toByteArray();
            bais = new ByteArrayInputStream(partBytes);
            encrypter = CryptoUtil.getEncrypterInstance(uuid);
            encrypter.encryptPartFile(bais, fileOutputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bitmap != null) {
                // 回收
                bitmap.recycle();
            }
        }
    }

    /**
     * The file is decrypted twice. The first pass only fills options.outWidth and outHeight, and
     * the second decodes pixels at the computed sample size. Returns null when the file is missing
     * or decoding fails.
     */
    synchronized public static Bitmap getLocalAESEncryptImage(String imagePath, String uuid, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;

        File file = new File(imagePath);
        if (file.exists()) {
            final BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;
            decodePageFromFile(uuid, options, file);

            options.inJustDecodeBounds = false;
            // RGB_565 uses two bytes per pixel instead of four, with no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
            bitmap = decodePageFromFile(uuid, options, file);
        }
        return bitmap;
    }

    /**
     * Reads the whole file and decrypts it into memory with the uuid's encrypter, then decodes the
     * bytes. When options has inJustDecodeBounds set, this returns null and only fills options. An
     * IOException is logged and yields null.
     */
    synchronized private static Bitmap decodePageFromFile(String uuid, BitmapFactory.Options options, File file) {
        Bitmap data = null;
        FileInputStream fis = null;
        try {
            AESEncrypter encrypter = CryptoUtil.getEncrypterInstance(uuid);
            fis = new FileInputStream(file);
            byte bytes[] = encrypter.decryptPartFile(fis);
            if (options != null) {
                data = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            } else {
                data = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (IOException e) {
            LogTool.error(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    LogTool.error(e);
                }
            }
        }
        return data;
    }

    synchronized public static Bitmap getBookPageDef() {
        return BitmapFactory.decodeResource(MyApplication.instance.getResources(), R.mipmap.viewer_bg_blank_page);
    }

    synchronized public static Bitmap getBookThumbnailPageDef() {
        return BitmapFactory.decodeResource(MyApplication.instance.getResources(), R.mipmap.viewer_bg_blank_thumbnail_page);
    }

    /**
     * Same two-pass decode as getLocalAESEncryptImage, but reads the unencrypted file directly.
     */
    synchronized public static Bitmap getLocalImage(String imagePath, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;

        File file = new File(imagePath);
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
            bitmap = BitmapFactory.decodeFile(imagePath, options);
        }
        return bitmap;
    }

    /**
     * Doubles the sample size while both halved dimensions still exceed half the request. For
     * example, a 4000x3000 bitmap with a 1000x750 request gives ratios 2000 and 1500 against 500
     * and 375. The size goes 1→2→4, then stops because 1500/4 = 375 is not above 375. Returns 1 if
     * either request is zero or negative, or if the bitmap already fits.
     */
    public static int calculateInSampleSize(
            int bitW, int bitH, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0 && (bitH > reqHeight || bitW > reqWidth)) {
            final int heightRatio = bitH / 2;
            final int widthRatio = bitW / 2;
            while ((heightRatio / inSampleSize) > (reqHeight / 2) && (widthRatio / inSampleSize) > (reqWidth / 2)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Opens the file's bytes exactly as stored, with no decryption step. Returns null when the
     * file is missing, and the caller must close the returned stream.
     */
    public static InputStream decryptXml(File file) {
        InputStream inputStream = null;
        if (!file.exists()) {
            Log.w("cache", "file cache don't hit!");
        } else {
            try {
                inputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return inputStream;
    }

    /**
     * Reads only the first byte and maps it to a MIME type. Returns an empty string for an empty
     * file, an unmatched byte or a read error.
     */
    public static String checkImageType(String filePath) {
        String formatString = "";
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            byte[] buffer = new byte[1];
            if (-1 != fis.read(buffer) && buffer.length == 1) {
                switch (buffer[0] & 0xFF) {
                    case 71:
                        //gif
                        formatString = "image/gif";
                        break;

                    case 77:
                    case 73:
                        //tiff
                        formatString = "image/tiff";
                        break;

                    case 255:
                        //jpeg
                        formatString = "image/jpeg";
                        break;

                    case 137:
                        //png
                        formatString = "image/png";
                        break;

                    default:
                        break;
                }
            }
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return formatString;
    }

    /**
     * Requires a slash after position 0, otherwise it returns null. The cached name keeps the
     * leading slash from substring, giving a doubled separator that File collapses. The cache is
     * matched by file name alone, so two sources with the same name in one book share one cached
     * copy.
     */
    public static String getCacheFile(int bookId, String filePath, String aesKey) {
        if (!TextUtils.isEmpty(filePath)) {
            int index = filePath.lastIndexOf("/");
            if (index > 0) {
                File decodedFile = new File(FileTool.getMediaCacheDir(bookId) + "/" + filePath.substring(index));
                if (decodedFile.exists()) {
                    return decodedFile.getAbsolutePath();
                } else {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // Decrypts into the cache path with the caller's key. The path is returned
                        // afterwards without checking what the native call produced.
                        StsFSCNativeClass.SimpleDeCryptByBigFile(filePath, decodedFile.getAbsolutePath(), aesKey, 0, 0, true, true);
                        return decodedFile.getAbsolutePath();
                    }

                }
            }
        }
        return null;
    }

    /**
     * Deletion runs on the application's executor, so this returns before the directory is gone. A
     * getCacheFile call racing with it may see a file that is about to be removed.
     */
    public static void delCacheFile(int bookId) {
        final File cacheDir = FileTool.getMediaCacheDir(bookId);
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                FileTool.deleteDir(cacheDir);
            }
        });
    }

    /**
     * The decrypted copy sits next to the source with a ".decode" suffix and is reused if it
     * already exists. Returns null for an empty path or a missing source.
     */
    public static File decodeFile(String filePath) {
        File cacheFile = null;
        if (!TextUtils.isEmpty(filePath)) {
            String decodePath = filePath + ".decode";
            File file = new File(filePath);

            if (file.exists()) {
                cacheFile = new File(decodePath);
                if (!cacheFile.exists()) {
                    StsFSCNativeClass.SimpleDeCryptByBigFile(filePath, cacheFile.getAbsolutePath(), "DECRYPT_KEY_PLACEHOLDER", 0, 0, true, true);
                }
            }
        }
        return cacheFile;
    }

    /**
     * Lines are joined without separators. A missing file gives an empty string, and a read error
     * is printed and returns whatever was read so far. Only a failure to close propagates as
     * IOException.
     */
    public static String readJsonFile(File localFilePath) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            if (localFilePath.exists()) {
                br = new BufferedReader(new FileReader(localFilePath));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                br.close();
            }
        }
        return sb.toString();
    }

    /**
     * Always appends a trailing slash, even when the deepest entry found is the base itself.
     */
    public static String findZipDeepPath(File baseFile) {
        File deepPathFile = fontPathEnumerator(baseFile);
        return deepPathFile.getAbsolutePath() + "/";
    }

    /**
     * 递归找到最下层的目录
     */
    public static File fontPathEnumerator(File baseFile) {
        File deepestPathFile = baseFile;
        if (baseFile.isDirectory()) {
            File[] files = baseFile.listFiles();
            if (files.length > 0) {
                File firstFile = files[0];
                if (!firstFile.isFile()) {
                    deepestPathFile = fontPathEnumerator(firstFile);
                }
            }
        }
        return deepestPathFile;
    }

    /**
     * Returns false for a null or empty path and for a path that does not exist. Directories count
     * as existing.
     */
    public static boolean checkFileExist(String localPath){
        if(TextUtils.isEmpty(localPath)){
            return false;
        }
        File file = new File(localPath);
        if(!file.exists()){
            return false;
        }
        return true;
    }
}
