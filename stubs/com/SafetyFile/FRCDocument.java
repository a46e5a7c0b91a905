// Stand-in for the protected-file library's re-crypt of a page's auth header (com.SafetyFile.FRCDocument).
// The served content is unprotected: reCryptFile hands back the auth file's byte range followed by a binding
// line (FDCDocument.BINDING, the device info, the end read time in seconds: the user map's time, 0 for none).
package com.SafetyFile;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class FRCDocument {
    private String path;
    private int start;
    private int length;
    private byte[] result;
    private String deviceInfo;
    private long endTime;

    public void setReDocFilePath(String path, int start, int length) {
        this.path = path;
        this.start = start;
        this.length = length;
    }

    public void setReDocCreator(String creator) {
    }

    public void setDocReDeviceinfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setDocReEnCryptmode(char mode) {
    }

    public void setReDocCompanyinfo(String companyInfo) {
    }

    public void setDefDocReBeginReadTime() {
    }

    public void setDefReDocEndReadTime() {
    }

    public void setDocReUsermap(ArrayList<S_USERMAP_R> userMap) {
        endTime = userMap.isEmpty() ? 0 : userMap.get(0).time;
    }

    /** 1 when the byte range could be read, 0 otherwise. */
    public int reCryptFile() {
        result = null;
        if (path == null || start < 0 || length <= 0) {
            return 0;
        }
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            if (start + (long) length > f.length()) {
                return 0;
            }
            byte[] data = new byte[length];
            f.seek(start);
            f.readFully(data);
            byte[] binding = ("\n" + FDCDocument.BINDING + deviceInfo + " " + endTime + "\n").getBytes(StandardCharsets.UTF_8);
            result = Arrays.copyOf(data, length + binding.length);
            System.arraycopy(binding, 0, result, length, binding.length);
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    public byte[] getRecryptFile() {
        return result;
    }

    public void freeFileRecrypt() {
        result = null;
    }
}
