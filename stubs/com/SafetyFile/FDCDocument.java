// Stand-in for the protected-file library's splice of the auth header into a body file
// (com.SafetyFile.FDCDocument). The served body is already a readable file: the re-crypted header, which ends
// in its binding line (FRCDocument), is appended to it, and the PDF and EPUB engine stand-ins check that line.
package com.SafetyFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FDCDocument {
    /** Starts the binding line of a re-crypted header. */
    static final String BINDING = "%STS-BIND ";

    private final String bodyPath;

    public FDCDocument(String bodyPath) {
        this.bodyPath = bodyPath;
    }

    /** 0 when the header is appended to the body file (which stays readable), 1 otherwise. */
    public int fileRebirth(byte[] data, int length) {
        if (data == null || length <= 0 || !new File(bodyPath).isFile()) {
            return 1;
        }
        try (FileOutputStream out = new FileOutputStream(bodyPath, true)) {
            out.write(data, 0, length);
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }

    public void freeFildcrypt() {
    }

    /**
     * For the PDF and EPUB engine stand-ins: 0 when the file's last binding line names deviceToken and its end
     * read time has not passed, 1 otherwise (also for a file that has no binding line or cannot be read).
     */
    public static int checkBinding(String path, String deviceToken) {
        try {
            String s = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            int at = s.lastIndexOf("\n" + BINDING);
            String line = at < 0 ? "" : s.substring(at + 1 + BINDING.length()).trim();
            long end = Long.parseLong(line.substring(line.lastIndexOf(' ') + 1));
            return line.substring(0, line.lastIndexOf(' ')).equals(deviceToken)
                    && (end == 0 || end >= System.currentTimeMillis() / 1000) ? 0 : 1;
        } catch (IOException | RuntimeException e) {
            return 1;
        }
    }
}
