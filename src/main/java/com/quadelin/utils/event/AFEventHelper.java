/*
 * Sends named analytics events to AppsFlyer through a lazily created singleton. Each upload is
 * tagged with environment "production", and its success or failure is logged with the event name.
 */
package com.quadelin.utils.event;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.quadelin.shiji.MyApplication;
import com.quadelin.utils.LogUtil;

import java.util.Map;

public class AFEventHelper {

    private static AFEventHelper instance;

    public static AFEventHelper getInstance() {
        return SingletonHolder.instance;
    }

    private AFEventHelper() {
    }

    /**
     * Creates the instance on first getInstance call, using the JVM's class initialisation, which
     * is thread-safe.
     */
    private static class SingletonHolder {
        private static AFEventHelper instance = new AFEventHelper();
    }

    /**
     * The map must be non-null and mutable because it is changed in place. "environment"
     * overwrites any value the caller set, and the caller can see that change.
     */
    public void postEvent(final String eventName, Map<String, Object> map) {
        map.put("environment", "production");
        AppsFlyerLib.getInstance().logEvent(MyApplication.getAppContext(), eventName, map, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                LogUtil.d(eventName + "上传成功");
            }

            @Override
            public void onError(int i, @NonNull String s) {
                LogUtil.d(eventName + "-----上传失败" + i + "  msg:" + s);
            }
        });
    }

}
