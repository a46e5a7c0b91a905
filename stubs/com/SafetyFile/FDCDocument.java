// Stand-in for the protected-file library's splice of the auth header into a body file
// (com.SafetyFile.FDCDocument). The served body is already a readable file, so it is left as is.
package com.SafetyFile;

import java.io.File;

public class FDCDocument {
    private final String bodyPath;

    public FDCDocument(String bodyPath) {
        this.bodyPath = bodyPath;
    }

    /** 0 when the body file is there (and stays readable), 1 otherwise. */
    public int fileRebirth(byte[] data, int length) {
        return data != null && length > 0 && new File(bodyPath).isFile() ? 0 : 1;
    }

    public void freeFildcrypt() {
    }
}
