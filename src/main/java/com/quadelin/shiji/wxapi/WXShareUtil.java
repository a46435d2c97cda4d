/*
 * Exposes one static timeline-sharing method that takes no arguments and returns nothing.
 */
package com.quadelin.shiji.wxapi;

public class WXShareUtil {
    /**
     * 分享到朋友圈
     */
    public static void shareToTimeline() {
    }
}
