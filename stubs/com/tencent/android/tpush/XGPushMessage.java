package com.tencent.android.tpush;

/**
 * Stand-in base of the TPNS SDK's push results (not served here): what XGPushBaseReceiver reads from
 * a push broadcast.
 */
public class XGPushMessage {
    private final long msgId;
    private final String title;
    private final String content;
    private final String customContent;

    XGPushMessage(long msgId, String title, String content, String customContent) {
        this.msgId = msgId;
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }

    /** The custom key-value content sent with the push, as JSON text. */
    public String getCustomContent() {
        return customContent;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [msgId=" + msgId + ", title=" + title + ", content=" + content
                + ", customContent=" + customContent + "]";
    }
}
