/*
 * Swallows throwables unless the static DEBUG flag, false here, turns on stack-trace printing.
 */
package com.bravano.vvportal.logs;

public class LogTool {
    private static boolean DEBUG = false;

    public static void error(final Throwable throwable) {
        if(DEBUG) {
            throwable.printStackTrace();
        }
    }
}
