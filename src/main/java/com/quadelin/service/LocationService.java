/*
 * Started service that obtains a device location and either caches it locally or uploads it.
 * onStartCommand reads "type" and "token" into fields, picks a provider with a low-power,
 * medium-accuracy Criteria, and handles the last known fix if there is one. It then registers
 * MyLocationListener, whose onLocationChanged applies the same cache-or-upload rule to a fresh
 * fix. Both paths call stopSelf after handling a location, and onDestroy unregisters the listener.
 * Because the type and token fields are shared with the listener, a later start command changes
 * what pending callbacks send.
 */
package com.quadelin.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.shiji.MyApplication;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.SpUtils;

public class LocationService extends Service {
    private LocationManager locationManager;
    private MyLocationListener listener;
    /**
     * These defaults apply until a start intent supplies values. A null intent, such as on a
     * sticky restart, keeps whatever the fields already hold.
     */
    private int type = 1;
    private String token = "";

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //删除所有的定位事件
        locationManager.removeUpdates(listener);
    }

    /**
     * 启动Service的方法
     */
    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VdsAgent.onServiceStartCommand(this, intent, flags, startId);
        if (intent != null) {
            type = intent.getIntExtra("type", 1);
            // getStringExtra returns null when the extra is absent, so every later check handles
            // both a null token and an empty one.
            token = intent.getStringExtra("token");
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // On a repeated start command, the previous listener is unregistered first, so only one
        // listener stays registered.
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        listener = new MyLocationListener();
        /**
         * Criteria  对象用于筛选出合适的服务提供者
         * 参见
         * getAllProviders（）  返回所有服务提供者列表
         * getBestProvider()  返回最符合条件的provider
         * getProviders()  返回符合条件的provider列表
         */
        Criteria criteria = new Criteria();
        // 粗略的
        criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
        // 不要求海拔
        criteria.setAltitudeRequired(false);
        // 不要求方位
        criteria.setBearingRequired(false);
        // 允许计费
        criteria.setCostAllowed(true);
        // 耗电低
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // 获取最方便的服务提供者
        String bestProvider = locationManager.getBestProvider(criteria, true);
        // With enabledOnly set to true, getBestProvider returns null when no matching provider is
        // enabled. In that case nothing is read or registered, and the service keeps running until
        // something stops it.
        if (bestProvider != null) {
            // 获取最后一次知道的地理位置
            Location location = locationManager.getLastKnownLocation(bestProvider);
            if (location != null) {
                String longitude = "Longitude:" + location.getLongitude();
                String latitude = "Latitude:" + location.getLatitude();
                LogUtil.w("getLastKnownLocation:" + longitude + "-" + latitude);
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "获取到经纬度信息2");
                String locationInfo = location.getLongitude() + "," + location.getLatitude();
                LogUtil.d("token--------------" + (token != null && !token.isEmpty() ? "***" : token));
                // Only type 1 with no token caches "longitude,latitude" (for example
                // "121.47,31.23") under key_location. Any non-empty token uploads instead,
                // whatever the type.
                if (type == 1 && (token == null || token.length() == 0)) {
                    //未登录
                    LogUtil.d("缓存经纬度到本地2");
                    SpUtils.putString(MyApplication.getAppContext(), "key_location", locationInfo);
                }
                if (token != null && !token.isEmpty()) {
                    AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "开始上传经纬度2");
                    //上传到服务器
                    MyApplication.getApplication().uploadLationInfo(token, locationInfo, type);
                }
                // stopSelf only asks the system to stop the service later and does not return from
                // this method. The listener below is still registered, and onDestroy removes it.
                stopSelf();//停掉服务自身
            }
            // 绑定监听，有4个参数
            // 参数1，设备：有GPS_PROVIDER和NETWORK_PROVIDER两种
            // 参数2，位置信息更新周期，单位毫秒
            // 参数3，位置变化最小距离：当位置距离变化超过此值时，将更新位置信息
            // 参数4，监听

            // 3秒更新一次，或最小位移变化超过5米更新一次
            locationManager.requestLocationUpdates(bestProvider, 3000, 5, listener);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * As an inner class, the listener reads the service's current type and token fields and calls
     * stopSelf on the service.
     */
    class MyLocationListener implements LocationListener {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            LogUtil.w("onStatusChanged - provider:" + provider + " status:" + status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            LogUtil.w("GPS开启了");
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户开启GPS");
        }

        @Override
        public void onProviderDisabled(String provider) {
            LogUtil.w("GPS关闭了");
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户关闭GPS");
        }

        @Override
        @Instrumented
        public void onLocationChanged(Location location) {
            VdsAgent.onLocationChanged(this, location);
            String longitude = "Longitude:" + location.getLongitude();
            String latitude = "Latitude:" + location.getLatitude();
            LogUtil.w("onLocationChanged:" + longitude + "-" + latitude);
            LogUtil.w("getLastKnownLocation:" + longitude + "-" + latitude);
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "获取到经纬度信息3");
            String locationInfo = location.getLongitude() + "," + location.getLatitude();
            // Same cache-or-upload rule as in onStartCommand, applied to each fresh fix.
            if (type == 1 && (token == null || token.length() == 0)) {
                //未登录
                SpUtils.putString(MyApplication.getAppContext(), "key_location", locationInfo);
            }
            if (token != null && !token.isEmpty()) {
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "开始上传经纬度3");
                //上传到服务器
                MyApplication.getApplication().uploadLationInfo(token, locationInfo, type);
            }

            // After this, the service's onDestroy unregisters this listener, so normally only the
            // first fresh fix is handled.
            stopSelf();//停掉服务自身
            stopSelf();//停掉服务自身
        }
    }

}
