package com.qiyukf.unicorn.api;

/**
 * Stand-in for the Qiyu customer service SDK's YSFUserInfo (not served here): who the user is,
 * given to Unicorn.setUserInfo.
 */
public class YSFUserInfo {

    /** The app's id for the user. */
    public String userId;

    /** Extra user fields as JSON text. */
    public String data;
}
