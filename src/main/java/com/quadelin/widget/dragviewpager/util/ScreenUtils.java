package com.quadelin.widget.dragviewpager.util;

import android.content.Context;

import com.quadelin.utils.UIUtil;

/**
 * Screen size in pixels, as UIUtil gives it (the app window's area, which can exclude the
 * navigation bar).
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return UIUtil.getScreenWidth(context);
    }

    public static int getScreenHeight(Context context) {
        return UIUtil.getScreenHeight(context);
    }
}
