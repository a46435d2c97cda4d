package com.qiyukf.unicorn.api;

/**
 * Stand-in for the Qiyu customer service SDK's YSFOptions (not served here): the options given to
 * Unicorn.init. The stand-in reads none of them, so it has no fields.
 */
public class YSFOptions {
}
