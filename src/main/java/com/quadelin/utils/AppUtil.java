package com.quadelin.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

/**
 * Facts about this app and the device maker, the launcher badge, and a log time stamp.
 */
public class AppUtil {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * versionName from the manifest, "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * versionCode from the manifest (the low 32 bits of the long version code), 0 when it cannot
     * be read.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        if (info == null) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return (int) info.getLongVersionCode();
        }
        return info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Huawei phones (brand or maker "HUAWEI"); these get HMS push.
     */
    public static boolean isBrandHuawei() {
        return "huawei".equalsIgnoreCase(Build.BRAND) || "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Redmi phones. Their maker is Xiaomi, so only the brand tells them apart.
     */
    public static boolean isBrandRedmi() {
        return "redmi".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * Xiaomi-branded phones (brand "Xiaomi"); Redmi phones give false here.
     */
    public static boolean isBrandXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isBrandVivo() {
        return "vivo".equalsIgnoreCase(Build.BRAND) || "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isBrandOppo() {
        return "oppo".equalsIgnoreCase(Build.BRAND) || "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Shows count on the app icon (0 clears it) through the launcher's own interface: Huawei's
     * badge provider, OPPO's badge provider, vivo's broadcast, or the BADGE_COUNT_UPDATE broadcast
     * that Samsung, LG, Sony and others read. Xiaomi launchers take the count only from a posted
     * notification, so nothing is sent there. Failures (no such launcher, missing permission)
     * are logged and ignored.
     */
    public static void setBadgeNum(int count, Context context) {
        if (context == null) {
            return;
        }
        int num = Math.max(0, count);
        String packageName = context.getPackageName();
        String launcherClass = getLauncherClassName(context);
        if (launcherClass == null) {
            LogUtil.d("setBadgeNum: no launcher activity");
            return;
        }
        try {
            if (isBrandHuawei() || "honor".equalsIgnoreCase(Build.BRAND)) {
                Bundle extra = new Bundle();
                extra.putString("package", packageName);
                extra.putString("class", launcherClass);
                extra.putInt("badgenumber", num);
                context.getContentResolver().call(
                        Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                        "change_badge", null, extra);
            } else if (isBrandOppo()) {
                Bundle extra = new Bundle();
                extra.putInt("app_badge_count", num);
                context.getContentResolver().call(Uri.parse("content://com.android.badge/badge"),
                        "setAppBadgeCount", null, extra);
            } else if (isBrandVivo()) {
                Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
                intent.putExtra("packageName", packageName);
                intent.putExtra("className", launcherClass);
                intent.putExtra("notificationNum", num);
                context.sendBroadcast(intent);
            } else if (isBrandXiaomi() || isBrandRedmi()) {
                LogUtil.d("setBadgeNum: MIUI shows badges from notifications only");
            } else {
                Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                intent.putExtra("badge_count", num);
                intent.putExtra("badge_count_package_name", packageName);
                intent.putExtra("badge_count_class_name", launcherClass);
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            LogUtil.e("setBadgeNum failed: " + e.getMessage());
        }
    }

    private static String getLauncherClassName(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return null;
        }
        ComponentName component = launch.getComponent();
        return component == null ? null : component.getClassName();
    }

    /**
     * The millisecond time stamp as "yyyy-MM-dd HH:mm:ss.SSS" in the device's time zone.
     */
    public static String convertStampToDateTime(long timeMillis) {
        return DateUtils.convertStamptoDate(timeMillis, "yyyy-MM-dd HH:mm:ss.SSS");
    }
}
