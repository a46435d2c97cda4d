package com.qiyukf.unicorn.api.msg.attachment;

import com.qiyukf.nimlib.sdk.msg.attachment.MsgAttachment;

/**
 * Stand-in for the Qiyu SDK's UnicornAttachmentBase (not served here): a custom message payload
 * kept as its raw JSON text.
 */
public class UnicornAttachmentBase implements MsgAttachment {

    /** The raw JSON text of the attachment. */
    protected String attach;

    public UnicornAttachmentBase(String attach) {
        this.attach = attach;
    }

    public String getContent() {
        return attach;
    }

    @Override
    public String toJson(boolean send) {
        return attach;
    }
}
