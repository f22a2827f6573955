// Stand-in for Baidu BCE's BLog: the switch for the SDK's own logging.
package com.baidubce.util;

public final class BLog {
    private static volatile boolean enabled = false;

    private BLog() {
    }

    public static void enableLog() {
        enabled = true;
    }
}
