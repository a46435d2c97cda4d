package com.qiyukf.unicorn.api;

/**
 * Stand-in for the Qiyu customer service SDK's ConsultSource (not served here): where a
 * consultation was opened from, given to Unicorn.openServiceActivity.
 */
public class ConsultSource {

    /** The title of the page the user came from. */
    public final String sourceTitle;

    /** The product or order the user asks about; null when none. */
    public ProductDetail productDetail;

    public ConsultSource(String sourceUri, String sourceTitle, String custom) {
        this.sourceTitle = sourceTitle;
    }
}
