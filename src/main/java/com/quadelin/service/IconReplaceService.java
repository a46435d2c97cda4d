/*
 * IntentService that switches the enabled state of two of the app's own components. Each start
 * intent carries an int "type", which defaults to 2. onHandleIntent runs on the IntentService
 * worker thread and passes the type to switchIcon. switchIcon first saves the type and the current
 * time as JSON in shared preferences under "replaceIconInfo", then enables or disables the
 * "Normal" and "Special" components through PackageManager. The other lifecycle overrides add
 * debug logging and GrowingIO VdsAgent service hooks before delegating to IntentService.
 */
package com.quadelin.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.quadelin.shiji.MyApplication;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.SpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IconReplaceService extends IntentService {

    public IconReplaceService() {
        super("IconReplaceService");
    }

    public IconReplaceService(String name) {
        super(name);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        LogUtil.d("Service onBind");
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d("Service onCreate");
    }

    @Deprecated
    @Override
    public void onStart(@Nullable final Intent intent, int startId) {
        VdsAgent.onServiceStart(this, intent, startId);
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(@Nullable final Intent intent, int flags, int startId) {
        VdsAgent.onServiceStartCommand(this, intent, flags, startId);
        LogUtil.d("Service onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d("Service onDestory");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // If the extra is missing, the type falls back to 2, which leaves Normal enabled and
        // Special disabled.
        int type = intent.getIntExtra("type", 2);
        LogUtil.d("Service onHandleIntent" + type);
        switchIcon(type);
    }

    private void switchIcon(int type) {
        long time = System.currentTimeMillis();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("replaceType",type);
            jsonObject.put("replaceTime",System.currentTimeMillis());
            // The JSON is saved before any component change, so type 3 is recorded too, even
            // though it changes no component.
            SpUtils.putString(MyApplication.getAppContext(),"replaceIconInfo",jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Type to target states: 1 gives Normal disabled and Special enabled. 2 gives Normal
            // enabled and Special disabled. Any other value except 3, for example 0, gives both
            // disabled. 3 changes nothing.
            if (type != 3) {
                PackageManager pm = getPackageManager();
                ComponentName normal = new ComponentName(getBaseContext(), "com.quadelin.shiji.Normal");
                // A component is written only when its current setting differs from the target,
                // and a component still in its default state counts as different. DONT_KILL_APP
                // keeps the process alive after the change.
                if (pm.getComponentEnabledSetting(normal) != (type != 2 ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED)) {
                    pm.setComponentEnabledSetting(normal, type != 2 ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                }
                ComponentName special = new ComponentName(getBaseContext(), "com.quadelin.shiji.Special");
                if (pm.getComponentEnabledSetting(special) != (type == 1 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED)) {
                    pm.setComponentEnabledSetting(special, type == 1 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
            }
        } catch (Exception e) {
            // Package manager failures are only printed, so the preference written above stays
            // even when the components were not switched.
            e.printStackTrace();

        }
    }


}
