package com.qiyukf.unicorn.api.msg.attachment;

/**
 * Stand-in for the Qiyu SDK's CustomProductParser (not served here): turns the JSON text of a
 * product card into its attachment.
 */
public interface CustomProductParser {

    UnicornAttachmentBase parseCustomProduct(String attach);
}
