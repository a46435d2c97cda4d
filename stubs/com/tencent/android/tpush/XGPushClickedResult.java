package com.tencent.android.tpush;

/**
 * Stand-in for the TPNS SDK's XGPushClickedResult (not served here): a notification the user tapped, read by XGPushBaseReceiver from a NOTIFICATION_CLICKED broadcast.
 */
public class XGPushClickedResult extends XGPushMessage {
    XGPushClickedResult(long msgId, String title, String content, String customContent) {
        super(msgId, title, content, customContent);
    }
}
