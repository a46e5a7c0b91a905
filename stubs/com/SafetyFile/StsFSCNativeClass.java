// Stand-in for the protected-file library's file decrypter (com.SafetyFile.StsFSCNativeClass).
// The served media, text and subtitle files are unprotected: the "decrypted" copy is a plain copy.
package com.SafetyFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StsFSCNativeClass {

    /**
     * Writes a readable copy of src at dst; 0 on success, -1 on failure (no partial dst is left).
     * The key and the last four arguments (the app passes 0, 0, true, true) are not used.
     */
    public static int SimpleDeCryptByBigFile(String src, String dst, String key, int arg4, int arg5,
                                             boolean arg6, boolean arg7) {
        File out = new File(dst);
        try (InputStream in = new FileInputStream(src); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
            return 0;
        } catch (IOException e) {
            out.delete();
            return -1;
        }
    }
}
