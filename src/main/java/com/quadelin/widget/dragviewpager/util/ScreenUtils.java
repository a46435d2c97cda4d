package com.quadelin.widget.dragviewpager.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels from the context's display metrics (the app window's area, which can
 * exclude the navigation bar).
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }
}
