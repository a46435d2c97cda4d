package com.qiyukf.nimlib.sdk.msg.attachment;

/**
 * Stand-in for the Qiyu (NIM) SDK's MsgAttachmentParser (not served here): turns the JSON text of
 * a custom message back into its attachment.
 */
public interface MsgAttachmentParser {

    MsgAttachment parse(String attach);
}
