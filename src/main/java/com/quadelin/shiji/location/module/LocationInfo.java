package com.quadelin.shiji.location.module;

import android.content.Context;

import com.quadelin.shiji.Constants;
import com.quadelin.utils.SpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One location fix. The last fix is kept in SpUtils' file under Constants.KEY_LOCATION, written
 * by LocationService as "longitude,latitude".
 */
public class LocationInfo {

    private final double latitude;
    private final double longitude;
    private final String provider;

    public LocationInfo(double latitude, double longitude, String provider) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.provider = provider == null ? "" : provider;
    }

    /**
     * The stored fix as JSON with "longitude" and "latitude" (as strings). Nothing stored, or an
     * unreadable value, gives an empty object, so getString on a missing field throws
     * JSONException.
     */
    public static JSONObject restoreFromLocal(Context context) {
        JSONObject json = new JSONObject();
        String[] parts = SpUtils.getString(context, Constants.KEY_LOCATION, "").split(",");
        if (parts.length >= 2) {
            try {
                json.put("longitude", parts[0].trim());
                json.put("latitude", parts[1].trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvider() {
        return provider;
    }
}
