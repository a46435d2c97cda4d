package com.quadelin.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * dp/px conversion and screen facts.
 */
public class UIUtil {

    public static int dp2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }

    public static int px2dp(Context context, float pxValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / density + 0.5f);
    }

    /**
     * Width in pixels of the app's display area.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * Height in pixels of the app's display area (without a visible navigation bar).
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * Whether a bottom navigation bar with buttons takes space on screen. The system's "no
     * navigation bar" config, gesture navigation (AOSP navigation_mode 2, MIUI force_fsg_nav_bar)
     * and a zero bar height all count as not shown; otherwise the bar is shown when the display's
     * real size is larger than the area apps get.
     */
    public static boolean isBottomMenuShowed(Context context) {
        Resources res = context.getResources();
        int showId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (showId != 0 && !res.getBoolean(showId)) {
            return false;
        }
        int heightId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (heightId == 0 || res.getDimensionPixelSize(heightId) <= 0) {
            return false;
        }
        try {
            if (Settings.Secure.getInt(context.getContentResolver(), "navigation_mode", 0) == 2) {
                return false;
            }
            if (Settings.Global.getInt(context.getContentResolver(), "force_fsg_nav_bar", 0) != 0) {
                return false;
            }
        } catch (Exception e) {
            // Settings unreadable: fall through to the size comparison.
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return false;
        }
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        Point realSize = new Point();
        display.getSize(size);
        display.getRealSize(realSize);
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return realSize.x > size.x || realSize.y > size.y;
        }
        return realSize.y > size.y;
    }
}
