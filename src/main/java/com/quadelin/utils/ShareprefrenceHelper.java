/*
 * Reads and writes app and user values in SharedPreferences through the application context, so
 * callers need no Context. Most values live in the "app_info" file; free-form strings go to
 * "common_staff", and clicked-button markers go to their own file. Setters use commit(), which
 * writes synchronously, while isFirstOpen uses apply(). Getters return fixed defaults when a key
 * is absent: "" for strings, -1 for the ignored version, 0 for the H5 count, false for privacy
 * flags.
 */
package com.quadelin.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadelin.shiji.MyApplication;

public class ShareprefrenceHelper {

    /**
     * Name of the preference file that holds most keys below; the other constants are keys inside
     * it, except common_staff and unicorn_custom_msg_order_msg_btn_clicked, which are file names.
     */
    public static final String app_info = "app_info";
    public static final String is_first_open = "is_first_open";
    public static final String app_device_id = "device_id";
    public static final String app_user_id = "user_id";
    public static final String app_user_mobile = "user_mobile";
    public static final String app_registration_id = "registration_id";
    public static final String app_version = "app_version";
    public static final String common_staff = "common_staff";
    public static final String h5_update_count = "h5_update_count";
    public static final String unicorn_custom_msg_order_msg_btn_clicked = "unicorn_custom_msg_order_msg_btn_clicked";

    /**
     * 获取是否第一次打开应用
     *
     * @return 第一次打开应用--> true
     */
    public static boolean isFirstOpen() {
        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences(app_info, Context.MODE_PRIVATE);
        // Reads before writing, so only the first call after install, or after setFirstOpen(true),
        // returns true; every later call returns false.
        boolean isFirst = preferences.getBoolean(is_first_open, true);
        // apply() saves asynchronously, so the false flag is seen at once in memory even before it
        // reaches disk.
        preferences.edit().putBoolean(is_first_open, false).apply();
        return isFirst;
    }

    public static void setFirstOpen(boolean isFirst) {
        MyApplication.getAppContext().getSharedPreferences(app_info, Context.MODE_PRIVATE).edit().putBoolean(is_first_open, isFirst).commit();
    }

    public static String getUserId(){
        return MyApplication.getAppContext().getSharedPreferences(app_info, Context.MODE_PRIVATE).getString(app_user_id, "");
    }

    public static String getUserPhoneNumber(){
        return MyApplication.getAppContext().getSharedPreferences(app_info, Context.MODE_PRIVATE).getString(app_user_mobile, "");
    }

    public static String getDevicedId(){
        return MyApplication.getAppContext().getSharedPreferences(app_info, Context.MODE_PRIVATE).getString(app_device_id, "");
    }


    public static void setUserId(String userId){
        MyApplication.getAppContext().getSharedPreferences(app_info , Context.MODE_PRIVATE).edit().putString(app_user_id, userId).commit();
    }

    public static void setUserPhoneNumber(String phoneNumber){
        MyApplication.getAppContext().getSharedPreferences(app_info , Context.MODE_PRIVATE).edit().putString(app_user_mobile, phoneNumber).commit();
    }

    public static void setDeviceId(String deviceId){
        MyApplication.getAppContext().getSharedPreferences(app_info , Context.MODE_PRIVATE).edit().putString(app_device_id, deviceId).commit();
    }

    public static String getRegistrationId(){
        return MyApplication.getAppContext().getSharedPreferences(app_info, Context.MODE_PRIVATE).getString(app_registration_id, "");
    }

    public static void setRegistrationId(String registrationId){
        MyApplication.getAppContext().getSharedPreferences(app_info , Context.MODE_PRIVATE).edit().putString(app_registration_id, registrationId).commit();
    }


    /**
     * 保存忽略升级的版本号，版本号是可排序的整数
     */
    public static void setIgnoreVersion(int version) {
        // Stored under the key "app_version", even though it is the ignored upgrade version rather
        // than the installed one.
        MyApplication.getAppContext().getSharedPreferences(app_info, Context.MODE_PRIVATE).edit().putInt(app_version, version).commit();
    }

    /**
     * 获取用户选择忽略升级的版本号，默认为-1
     */
    public static int getIgnoreVersion() {
        return MyApplication.getAppContext().getSharedPreferences(app_info, Context.MODE_PRIVATE).getInt(app_version, -1);
    }

    /**
     * 保存H5更新次数
     */
    public static void setH5UpdateCount(int count){
        MyApplication.getAppContext().getSharedPreferences(app_info, Context.MODE_PRIVATE).edit().putInt(h5_update_count, count).commit();
    }

    /**
     * 获取H5更新次数
     * @return 默认为0
     */
    public static int getH5UpdateCount(){
        return MyApplication.getAppContext().getSharedPreferences(app_info, Context.MODE_PRIVATE).getInt(h5_update_count, 0);
    }

    /**
     * 设置个常用的存value
     */
    public static void setStringContent(String key, String value){
        // Uses the separate "common_staff" file, so keys here cannot clash with the fixed keys in
        // "app_info"; a missing key reads back as "".
        MyApplication.getAppContext().getSharedPreferences(common_staff, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String getStringContent(String key){
        return MyApplication.getAppContext().getSharedPreferences(common_staff, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Gives direct access to the "app_info" file for keys that have no accessor here.
     */
    public static SharedPreferences getPreferences(){
        return MyApplication.getAppContext().getSharedPreferences(app_info, Context.MODE_PRIVATE);
    }

    public static void setPrivacyShow(String key, boolean value){
        // The key is chosen by the caller and lands in "app_info", so it must not reuse a fixed
        // key name such as "user_id".
        MyApplication.getAppContext().getSharedPreferences(app_info, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public static boolean getPrivacyShow(String key){
        return MyApplication.getAppContext().getSharedPreferences(app_info, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static String getUserId(Context context) {
        // Same lookup as getUserId(), but through the given context instead of the application
        // context.
        return context.getSharedPreferences(app_info, Context.MODE_PRIVATE).getString(app_user_id, "");
    }

    /**
     * 记录客服自定义消息订单按钮的点击状态
     */
    public static SharedPreferences getUnicornCustomMsgOrderMsgBtnSp() {
        return MyApplication.getAppContext().getSharedPreferences(unicorn_custom_msg_order_msg_btn_clicked, Context.MODE_PRIVATE);
    }

    public static boolean getUnicornCustomMsgOrderMsgBtnClicked(String key) {
        // contains() means any stored value counts as clicked, including 0; the stored long is
        // never read here.
        return getUnicornCustomMsgOrderMsgBtnSp().contains(key);
    }

    public static void setUnicornCustomMsgOrderMsgBtnClicked(String key, long value) {
        // Creates the marker that getUnicornCustomMsgOrderMsgBtnClicked looks for; the value
        // itself is free for the caller to choose.
        getUnicornCustomMsgOrderMsgBtnSp().edit().putLong(key, value).commit();
    }
}
