package com.qiyukf.nimlib.sdk.msg;

import com.qiyukf.nimlib.sdk.msg.attachment.MsgAttachment;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;

import java.util.UUID;

/**
 * Stand-in for the Qiyu (NIM) SDK's MessageBuilder (not served here): makes the messages sent to
 * the customer service session (send them with Unicorn.sendMessage). Each gets a fresh uuid.
 */
public final class MessageBuilder {

    private MessageBuilder() {
    }

    public static IMMessage createTextMessage(String text) {
        return new Message(text, null);
    }

    /** A custom message carrying an attachment (a product or order card). */
    public static IMMessage createCustomMessage(MsgAttachment attachment) {
        return new Message(null, attachment);
    }

    private static final class Message implements IMMessage {
        private final String uuid = UUID.randomUUID().toString();
        private final String content;
        private final MsgAttachment attachment;

        Message(String content, MsgAttachment attachment) {
            this.content = content;
            this.attachment = attachment;
        }

        @Override
        public String getUuid() {
            return uuid;
        }

        @Override
        public String getContent() {
            return content;
        }

        @Override
        public MsgAttachment getAttachment() {
            return attachment;
        }

        @Override
        public String toString() {
            return "IMMessage [uuid=" + uuid + ", content=" + content
                    + ", attachment=" + (attachment == null ? null : attachment.toJson(false)) + "]";
        }
    }
}
