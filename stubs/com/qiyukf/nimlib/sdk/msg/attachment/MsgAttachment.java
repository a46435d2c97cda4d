package com.qiyukf.nimlib.sdk.msg.attachment;

/**
 * Stand-in for the Qiyu (NIM) SDK's MsgAttachment (not served here): the payload of a custom
 * message.
 */
public interface MsgAttachment {

    /** The attachment as the JSON text that travels with the message. */
    String toJson(boolean send);
}
