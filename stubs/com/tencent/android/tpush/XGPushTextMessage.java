package com.tencent.android.tpush;

/**
 * Stand-in for the TPNS SDK's XGPushTextMessage (not served here): a pass-through (text) message, read by XGPushBaseReceiver from a PUSH_MESSAGE broadcast.
 */
public class XGPushTextMessage {
    private final long msgId;
    private final String title;
    private final String content;
    private final String customContent;

    XGPushTextMessage(long msgId, String title, String content, String customContent) {
        this.msgId = msgId;
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }

    public long getMsgId() {
        return msgId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /** The custom key-value content sent with the push, as JSON text. */
    public String getCustomContent() {
        return customContent;
    }

    @Override
    public String toString() {
        return "XGPushTextMessage [msgId=" + msgId + ", title=" + title + ", content=" + content
                + ", customContent=" + customContent + "]";
    }
}
