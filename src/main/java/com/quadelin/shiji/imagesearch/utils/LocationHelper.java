/*
 * Looks up the device's current location and turns it into an address. getDeviceInfo checks the
 * fine-location permission and starts a GeocodingManager. On success it passes the coordinates to
 * ReverseAddress, which asks a Google-backed GeoReverser and forwards the outcome to the caller's
 * OnReverseResult. A location failure or missing permission shows a toast and reports through
 * OnReverseFail. getAddressByApi runs the same kind of reverse lookup through Nominatim and only
 * logs the result as JSON.
 */
package com.quadelin.shiji.imagesearch.utils;

import android.Manifest;
import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.quadelin.shiji.location.GeocodingManager;
import com.quadelin.shiji.location.IGeocoding;
import com.quadelin.shiji.location.geocode.GoogleGeocoding;
import com.quadelin.shiji.location.module.LocationInfo;
import com.quadelin.shiji.location.reverse.GeoReverser;
import com.quadelin.shiji.location.reverse.OnReverseResult;
import com.quadelin.shiji.location.reverse.RevImpl.RevGoogle;
import com.quadelin.shiji.location.reverse.RevImpl.RevOsmNominatim;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.ToastUtil;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;

public class LocationHelper {

    /**
     * Builds a new RevGoogle and GeoReverser on every call, and hands the caller's callback
     * straight to the reverser so success and failure reach the caller unchanged.
     */
    private static void ReverseAddress(Activity activity, LocationInfo locationInfo, OnReverseResult result) {
        RevGoogle revGoogle = new RevGoogle(activity);
        GeoReverser reverser2 = new GeoReverser(revGoogle);
        reverser2.getGeoRevserAddress(locationInfo.getLatitude(), locationInfo.getLongitude(), result);
    }

    /**
     * The result only goes to the debug log as JSON, and the failure callback is empty, so nothing
     * reaches any caller.
     */
    private static void getAddressByApi(Activity activity, LocationInfo locationInfo) {
        RevOsmNominatim revOsmNominatim = new RevOsmNominatim();
        GeoReverser reverser1 = new GeoReverser(revOsmNominatim);
        reverser1.getGeoRevserAddress(locationInfo.getLatitude(), locationInfo.getLongitude(), new OnReverseResult() {
            @Override
            public void OnReverseSuccess(Object o) {
                LogUtil.d("getAddressByApi---" + new Gson().toJson(o));
            }

            @Override
            public void OnReverseFail(String s) {

            }
        });
    }

    public static void getDeviceInfo(CordovaPlugin plugin, final Activity activity, OnReverseResult result) {
        // Without the permission no location request is made; the caller gets OnReverseFail with
        // an empty message, then the toast is shown.
        if (PermissionHelper.hasPermission(plugin, Manifest.permission.ACCESS_FINE_LOCATION)) {
            GeocodingManager.GeoOption option =
                    new GeocodingManager.GeoOption()
                            .setGeoType(4)
                            .setOption(new GoogleGeocoding.SiLoOption().setGpsFirst(false));
            GeocodingManager siLoGeoManager = new GeocodingManager(activity, option);
            siLoGeoManager.start(new IGeocoding.ISiLoResponseListener() {
                @Override
                public void onSuccess(LocationInfo locInfo) {
                    Log.d("QuadeLin", "latlng:" + locInfo.getLatitude() + "\n"
                            + ",long:" + locInfo.getLongitude() + "\n"
                            + ",provider:" + locInfo.getProvider());
                    ReverseAddress(activity, locInfo, result);
                    // The manager is stopped only after a fix has been handed to ReverseAddress;
                    // the onFail path below does not stop it.
                    siLoGeoManager.stop();
                }

                @Override
                public void onFail(String errMsg) {
                    ToastUtil.show("获取位置信息失败，请确认是否开启定位功能");
                    // The manager's error text is passed through unchanged after the toast.
                    result.OnReverseFail(errMsg);
                }
            });
        } else {
            result.OnReverseFail("");
            ToastUtil.show("您尚未开启定位权限");
        }
    }

}
