package com.tencent.android.tpush;

/**
 * Stand-in for the TPNS SDK's XGPushTextMessage (not served here): a pass-through (text) message, read by XGPushBaseReceiver from a PUSH_MESSAGE broadcast.
 */
public class XGPushTextMessage extends XGPushMessage {
    XGPushTextMessage(long msgId, String title, String content, String customContent) {
        super(msgId, title, content, customContent);
    }
}
