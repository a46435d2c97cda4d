/*
 * Holds an app's iOS and Android IDs as strings and a numeric info ID that stays 0 until
 * setAppInfoId is called; the fields are package-private, so other packages use the accessors.
 */
package com.quadelin.model;

public class AppListInfo {
    String iosAppId; /* 应用的ios版本ID */
    String androidAppId; /* 应用的android版本ID */
    int appInfoId = 0;

    public String getAndroidAppId() {
        return androidAppId;
    }

    public int getAppInfoId() {
        return appInfoId;
    }

    public String getIosAppId() {
        return iosAppId;
    }

    public void setAndroidAppId(String androidAppId) {
        this.androidAppId = androidAppId;
    }

    public void setAppInfoId(int appInfoId) {
        this.appInfoId = appInfoId;
    }

    public void setIosAppId(String iosAppId) {
        this.iosAppId = iosAppId;
    }
}
