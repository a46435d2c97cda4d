package com.qiyukf.nimlib.sdk.msg.model;

import com.qiyukf.nimlib.sdk.msg.attachment.MsgAttachment;

/**
 * Stand-in for the Qiyu (NIM) SDK's IMMessage (not served here): one message of the customer
 * service session. MessageBuilder makes them.
 */
public interface IMMessage {

    /** The message's unique id. */
    String getUuid();

    /** The text of a text message; null for a custom message. */
    String getContent();

    /** The payload of a custom message; null for a text message. */
    MsgAttachment getAttachment();
}
