package com.tencent.android.tpush;

/**
 * Stand-in for the TPNS SDK's XGPushShowedResult (not served here): a notification that was shown, read by XGPushBaseReceiver from a NOTIFICATION_SHOWED broadcast.
 */
public class XGPushShowedResult extends XGPushMessage {
    XGPushShowedResult(long msgId, String title, String content, String customContent) {
        super(msgId, title, content, customContent);
    }
}
