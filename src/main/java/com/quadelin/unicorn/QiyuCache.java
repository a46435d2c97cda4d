package com.quadelin.unicorn;

import android.content.Context;

import com.qiyukf.unicorn.api.YSFOptions;

/**
 * @desc Used to hold the context and options for Qiyu SDK
 */
public class QiyuCache {

    /**
     * Static and mutable; null until assigned, so readers must check first.
     */
    public static Context context;
    public static YSFOptions ysfOptions;
}
