/*
 * Holds the fields of a WeChat payment request parsed from a JSON object.
 */
package com.quadelin.model;

import org.json.JSONObject;

public class WechatPament {
    public String appid;
    public String partnerId;
    public String pkg;
    public String timeStamp;
    public String prepayId;
    public String nonceStr;
    public String sign;

    /**
     * Returns null for null input; each absent key becomes an empty string, since optString does
     * not return null for a missing key, and the lowercase JSON keys map to camelCase fields, with
     * "package" stored in pkg because it is a Java keyword.
     */
    public static WechatPament parse(JSONObject jsonObject){
        if(jsonObject == null)
            return null;
        WechatPament pament = new WechatPament();
        pament.appid = jsonObject.optString("appid");
        pament.nonceStr = jsonObject.optString("noncestr");
        pament.pkg = jsonObject.optString("package");
        pament.partnerId = jsonObject.optString("partnerid");
        pament.prepayId = jsonObject.optString("prepayid");
        pament.sign = jsonObject.optString("sign");
        pament.timeStamp = jsonObject.optString("timestamp");
        return pament;
    }
}
