/*
 * Reports cart, first-open, login, register, order and payment events to analytics. Each builds a
 * map with the user id (omitted for first open), the device id from CommonUtils.getUUID and a date
 * string, then posts it through AFEventHelper. Login and register also report to TalkingData and
 * record a GrowingIO visit, and payment also reports an order to TalkingData. setEventUserId sets
 * the GrowingIO user id. The single instance comes from a holder class.
 */
package com.quadelin.utils.event;

import com.growingio.android.sdk.collection.AbstractGrowingIO;
import com.quadelin.shiji.MyApplication;
import com.quadelin.utils.CommonUtils;
import com.quadelin.utils.DateUtils;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.ShareprefrenceHelper;
import com.tendcloud.tenddata.TalkingDataOrder;
import com.tendcloud.tenddata.TalkingDataProfile;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.util.HashMap;
import java.util.Map;

public class AdvEventUtil {

    private static AdvEventUtil instance;

    public static AdvEventUtil getInstance() {
        return SingletonHolder.instance;
    }

    private AdvEventUtil() {
    }

    private static class SingletonHolder {
        private static AdvEventUtil instance = new AdvEventUtil();
    }

    public void postAddToCart(String userId, String sku) {
        Map<String, Object> map = new HashMap<>();
        map.put("user_id", userId);
        map.put("device_id", CommonUtils.getUUID());
        map.put("created_at", DateUtils.getStringDate());
        AFEventHelper.getInstance().postEvent("addShoppingBagSuccess", map);
    }

    /**
     * The map carries the device id and Android id but no user id. "environment" is set here and
     * set again by postEvent.
     */
    public void postFirstOpen() {
        LogUtil.d("postFirstOpen");
        String deviceId = CommonUtils.getUUID();
        String androidId = CommonUtils.getAndroidID();
        ShareprefrenceHelper.getUserId(MyApplication.getAppContext());
                Map<String, Object> map1 = new HashMap<>();
                map1.put("device_id", deviceId);
                map1.put("created_at", DateUtils.getStringDate());
                map1.put("Android_id", androidId);
                map1.put("environment", "production");
                AFEventHelper.getInstance().postEvent("firstOpen", map1);
                LogUtil.d("td 上送单日首次打开app");
            }

    public void postFirstPayEvent(String userId) {
        Map<String, Object> map = new HashMap<>();
        map.put("user_id", userId);
        map.put("device_id", CommonUtils.getUUID());
        map.put("created_at", DateUtils.getStringDate());
        AFEventHelper.getInstance().postEvent("firstOrderSuccess", map);
    }

    /**
     * TalkingData gets a profile named after userId, and GrowingIO gets the raw type. The
     * AppsFlyer "type" field is "2" for type 0 and "1" for any other value.
     */
    public void postLoginEvent(String userId, int type) {
        TalkingDataProfile profile = TalkingDataProfile.createProfile();
        profile.setName(userId);
        TalkingDataSDK.onLogin(userId, profile);
        LogUtil.d("td 上送登录数据");
        GrowingIOHelper.gioVisit(type);
        Map<String, Object> map = new HashMap<>();
        map.put("user_id", userId);
        map.put("created_at", DateUtils.getStringDate());
        map.put("device_id", CommonUtils.getUUID());
        map.put("type", type == 0 ? "2" : "1");
        AFEventHelper.getInstance().postEvent("login", map);
    }

    public void postMakeOrderEvent(String userId, String orderNumber) {
        Map<String, Object> map = new HashMap<>();
        map.put("user_id", userId);
        map.put("device_id", CommonUtils.getUUID());
        map.put("created_at", DateUtils.getStringDate());
        AFEventHelper.getInstance().postEvent("submitOrder", map);

    }

    /**
     * The TalkingData order always carries amount 0, currency "CNY" and the same fixed
     * payment-method string, whatever was actually paid.
     */
    public void postPaySuccessEvent(String userId, String orderNumber) {
        TalkingDataOrder order = TalkingDataOrder.createOrder(orderNumber, 0, "CNY");
        TalkingDataSDK.onOrderPaySucc(order, "Alipay", userId);
        LogUtil.d("td 上送生支付订单数据");

        Map<String, Object> map = new HashMap<>();
        map.put("user_id", userId);
        map.put("device_id", CommonUtils.getUUID());
        map.put("created_at", DateUtils.getStringDate());
        AFEventHelper.getInstance().postEvent("payOrderSuccess", map);
    }


    /**
     * One map is posted as both "register" and "login". postEvent adds "environment" during the
     * first post, so the second post already has it. Unlike postLoginEvent, this login event has
     * no "type" field.
     */
    public void postRegisterEvent(String userId, int type) {
        GrowingIOHelper.gioVisit(type);
        TalkingDataProfile profile = TalkingDataProfile.createProfile();
        profile.setName(userId);
        TalkingDataSDK.onRegister(userId, profile, "");
        TalkingDataSDK.onLogin(userId, profile);
        LogUtil.d("td 上送注册和登录数据");

        Map<String, Object> map = new HashMap<>();
        map.put("user_id", userId);
        map.put("created_at", DateUtils.getStringDate());
        map.put("device_id", CommonUtils.getUUID());
        AFEventHelper.getInstance().postEvent("register", map);
        AFEventHelper.getInstance().postEvent("login", map);
    }

    /**
     * Any exception from GrowingIO is printed and logged, so this call never throws.
     */
    public void setEventUserId(String userId) {
        try {
            AbstractGrowingIO.getInstance().setUserId(userId);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("setEventUserId:" + e.getMessage());
        }
    }

}
