package com.quadelin.shiji.location.module;

import android.content.Context;
import android.text.TextUtils;

import com.quadelin.utils.SpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One location fix and its address. The last fix is kept in SpUtils' file under KEY_LOCATION
 * ("key_location", Constants.KEY_LOCATION). LocationService writes that key as
 * "longitude,latitude"; saveToLocal writes it as this class's JSON. restoreFromLocal reads both.
 */
public class LocationInfo {

    public static final String KEY_LOCATION = "key_location";

    private double latitude;
    private double longitude;
    private String provider = "";
    private long time;
    private String country = "";
    private String province = "";
    private String city = "";
    private String area = "";
    private String address = "";

    public LocationInfo() {
    }

    public LocationInfo(double latitude, double longitude, String provider) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.provider = provider == null ? "" : provider;
        this.time = System.currentTimeMillis();
    }

    /**
     * The stored fix as JSON. From a "longitude,latitude" value only "longitude" and "latitude"
     * are present (as strings); from saveToLocal every field is. Nothing stored, or an unreadable
     * value, gives an empty object, so getString on a missing field throws JSONException.
     */
    public static JSONObject restoreFromLocal(Context context) {
        String stored = SpUtils.getString(context, KEY_LOCATION, "");
        if (TextUtils.isEmpty(stored)) {
            return new JSONObject();
        }
        String text = stored.trim();
        try {
            if (text.startsWith("{")) {
                return new JSONObject(text);
            }
            String[] parts = text.split(",");
            if (parts.length >= 2) {
                JSONObject json = new JSONObject();
                json.put("longitude", parts[0].trim());
                json.put("latitude", parts[1].trim());
                return json;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * The stored fix as an object; null when nothing usable is stored.
     */
    public static LocationInfo restoreInfoFromLocal(Context context) {
        JSONObject json = restoreFromLocal(context);
        if (!json.has("latitude") || !json.has("longitude")) {
            return null;
        }
        return fromJson(json);
    }

    /**
     * Stores this fix (JSON) under KEY_LOCATION, replacing what was there.
     */
    public void saveToLocal(Context context) {
        SpUtils.putString(context, KEY_LOCATION, toJson().toString());
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", String.valueOf(latitude));
            json.put("longitude", String.valueOf(longitude));
            json.put("provider", provider);
            json.put("time", time);
            json.put("country", country);
            json.put("province", province);
            json.put("city", city);
            json.put("area", area);
            json.put("address", address);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static LocationInfo fromJson(JSONObject json) {
        LocationInfo info = new LocationInfo();
        info.latitude = parseDouble(json.optString("latitude"));
        info.longitude = parseDouble(json.optString("longitude"));
        info.provider = json.optString("provider");
        info.time = json.optLong("time");
        info.country = json.optString("country");
        info.province = json.optString("province");
        info.city = json.optString("city");
        info.area = json.optString("area");
        info.address = json.optString("address");
        return info;
    }

    private static double parseDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * "longitude,latitude", the form the location upload takes.
     */
    public String toLngLatString() {
        return longitude + "," + latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
