package com.qiyukf.unicorn.api;

/**
 * Stand-in for the Qiyu customer service SDK's ConsultSource (not served here): where a
 * consultation was opened from, given to Unicorn.openServiceActivity.
 */
public class ConsultSource {

    /** The page the user came from. */
    public final String sourceUri;

    /** That page's title. */
    public final String sourceTitle;

    /** Free text the app attaches. */
    public final String custom;

    /** The product or order the user asks about; null when none. */
    public ProductDetail productDetail;

    public ConsultSource(String sourceUri, String sourceTitle, String custom) {
        this.sourceUri = sourceUri;
        this.sourceTitle = sourceTitle;
        this.custom = custom;
    }
}
