/*
 * Copies the values of the top-level "data" object of a JSON reply into public string fields
 * through parse. Any parse error is caught and an AppInfo is still returned, with the fields read
 * before the failure set and the rest null.
 */
package com.quadelin.model;

import org.json.JSONObject;

public class AppInfo {

    public String androidUpdateSwitch;
    public String h5DownloadUrl;
    public String h5Version;
    public String updateDescription;
    public String updateTitle;
    public String iosVersion;
    public String forceUpdateApp;
    public String androidDownloadUrl;
    public String androidVersion;
    public String androidForceUpdateApp;
    public String androidUpdateDescription;
    public String androidImmediatelyUpdate;
    public String currentGrayscaleConfigId;
    public String rnUpdate;

    /**
     * 秒杀开关
     */
    public String seckillSwitch;
    /**
     * 秒杀活动开始时间
     */
    public String secStartedAt;
    /**
     * 秒杀活动结束时间
     */
    public String secStoppedAt;


    public static AppInfo parse(String json){
        AppInfo appInfo = new AppInfo();
        try {
            JSONObject jsonObject = new JSONObject(json);

            // optJSONObject gives null when "data" is missing or not an object; the next access
            // then throws NullPointerException, which the catch below absorbs.
            JSONObject data = jsonObject.optJSONObject("data");

            // Guarded by has(), so this field stays null when the key is absent, unlike the
            // unguarded fields below, which get an empty string.
            if (data.has("androidUpdateSwitch"))
                appInfo.androidUpdateSwitch = data.optString("androidUpdateSwitch");

            // optString turns non-string values into text, so true becomes "true" and 2 becomes
            // "2", and it gives "" for a missing key.
            appInfo.h5DownloadUrl = data.optString("h5DownloadUrl");
            appInfo.h5Version = data.optString("h5Version");

            appInfo.updateDescription = data.optString("updateDescription");
            appInfo.updateTitle = data.optString("updateTitle");

            appInfo.iosVersion = data.optString("iosVersion");
            appInfo.forceUpdateApp = data.optString("forceUpdateApp");

            appInfo.androidDownloadUrl = data.optString("androidDownloadUrl");
            appInfo.androidVersion = data.optString("androidVersion");
            appInfo.androidForceUpdateApp = data.optString("androidForceUpdateApp");
            appInfo.androidUpdateDescription = data.optString("androidUpdateDescription");

            appInfo.androidImmediatelyUpdate = data.optString("androidImmediatelyUpdate");
            appInfo.currentGrayscaleConfigId = data.optString("currentGrayscaleConfigId");
            appInfo.rnUpdate = data.optString("rnUpdate");

            if (data.has("seckillSwitch")) {
                appInfo.seckillSwitch = data.optString("seckillSwitch");
            }
            if (data.has("secStartedAt")) {
                appInfo.secStartedAt = data.optString("secStartedAt");
            }
            if (data.has("secStoppedAt")) {
                appInfo.secStoppedAt = data.optString("secStoppedAt");
            }
        } catch (Exception e) {
            // Catches bad-JSON errors and the NullPointerException above alike; the caller gets a
            // partly filled object rather than an exception.
            e.printStackTrace();
        }
        return appInfo;
    }

}
