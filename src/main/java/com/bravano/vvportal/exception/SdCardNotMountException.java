/*
 * Exception of the IOException kind, raised with a fixed message saying the SD card is not
 * mounted.
 */
package com.bravano.vvportal.exception;

import java.io.IOException;

public class SdCardNotMountException extends IOException {

    public SdCardNotMountException() {
        super("sd card is not mount");
    }

}
