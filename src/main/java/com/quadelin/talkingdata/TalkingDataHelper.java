/*
 * Wraps the TalkingData SDK behind a lazily created shared instance: initTalkingDataSDK sets it up
 * and starts it, and the other methods report order placement, payment and add-to-cart events or
 * read the SDK's device id. The report methods catch any Exception and log it, so SDK errors do
 * not reach the caller.
 */
package com.quadelin.talkingdata;

import com.quadelin.shiji.MyApplication;
import com.quadelin.utils.LogUtil;
import com.tendcloud.tenddata.TalkingDataOrder;
import com.tendcloud.tenddata.TalkingDataSDK;
import com.tendcloud.tenddata.TalkingDataSDKConfig;

public class TalkingDataHelper {
    private static volatile TalkingDataHelper instance;
    private static final String TALKING_DATA_APP_KEY = "YOUR_TALKING_DATA_APP_KEY";
    public static synchronized TalkingDataHelper getInstance() {
        if (instance == null) {
            instance = new TalkingDataHelper();
        }
        return instance;
    }
    public void initTalkingDataSDK() {
        LogUtil.d("initTalkingData");
        TalkingDataSDK.initSDK(MyApplication.getAppContext(), TALKING_DATA_APP_KEY, "tencent", "");
        TalkingDataSDKConfig config = new TalkingDataSDKConfig();
        // Turns off IMEI/MEID, MAC, installed-app-list and location collection; applied after
        // initSDK and before startA.
        config.setIMEIAndMEIDEnabled(false).setMACEnabled(false).setAppListEnabled(false).setLocationEnabled(false);
        TalkingDataSDK.setConfig(config);
        TalkingDataSDK.startA(MyApplication.getAppContext());
    }

    public void uploadPayOrder(String userId, String orderId) {
        try {
            LogUtil.d("TalkingData上报支付订单数据, userId: " + userId + " orderId: ", orderId);
            // The order amount is 0 in CNY, so only the order id, the fixed "Alipay" label and the
            // user are reported.
            TalkingDataSDK.onOrderPaySucc(TalkingDataOrder.createOrder(orderId, 0, "CNY"), "Alipay", userId);
        } catch (Exception e) {
            LogUtil.e("TalkingData上报支付订单数据, error, " + e.getMessage());
        }
    }

    public void uploadSubmitOrder(String userId, String orderId) {
        try {
            LogUtil.d("TalkingData上报创建订单数据, orderId: " + orderId + ", userId: " + userId);
            TalkingDataSDK.onPlaceOrder(TalkingDataOrder.createOrder(orderId, 0, "CNY"), userId);
        } catch (Exception e) {
            LogUtil.e("TalkingData上报创建订单数据, error, " + e.getMessage());
        }
    }

    public void uploadAddItemToShoppingCart(String spuId) {
        try {
            LogUtil.d("TalkingData上报商品加购数据, spuId: " + spuId);
            // Only the item id is sent; the other text fields are blank and the numbers 0.
            TalkingDataSDK.onAddItemToShoppingCart(spuId, "", "", 0, 0);
        } catch (Exception e) {
            LogUtil.e("TalkingData上报商品加购数据, error, " + e.getMessage());
        }
    }

    public String getTalkingDataId() {
        return TalkingDataSDK.getDeviceId(MyApplication.getAppContext());
    }

}
