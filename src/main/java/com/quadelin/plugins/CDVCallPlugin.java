/*
 * Cordova plugin that opens customer service from the web layer: on the contactCustomerService
 * action it logs the click, reads the stored user ID and phone number from the SecureLocalStorage
 * plugin, and hands them with the caller's parameters to UnicornHelper. Any other action returns
 * false, telling Cordova the plugin does not handle it.
 */
package com.quadelin.plugins;

import android.text.TextUtils;

import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.shiji.MyApplication;
import com.quadelin.unicorn.UnicornHelper;
import com.quadelin.utils.LogUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.storage.CommonLocalStorage;
import org.json.JSONException;
import org.json.JSONObject;

public class CDVCallPlugin extends CordovaPlugin {
    /**
     * Fetched from the plugin manager on the first handled call and reused on later calls.
     */
    CommonLocalStorage secureStorage;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    }
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        LogUtil.dl("CDVCall----" + args.getBaseArgs());
        if (TextUtils.equals("contactCustomerService", action)) {
            try {
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户点击客服，参数：" + args.toJSONString());
                if(secureStorage==null){
                    secureStorage = (CommonLocalStorage)webView.getPluginManager().getPlugin("SecureLocalStorage");
                }
                // Stays null when the first argument is missing or JSON null, so onLogin then
                // receives null parameters.
                JSONObject params=null;
                if(!args.isNull(0)){
                    params = args.getJSONObject(0);
                }
                String userId=secureStorage.getItem(MyApplication.getAppContext(),"userId");
                String telephone=secureStorage.getItem(MyApplication.getAppContext(),"telephone");
                JSONObject info=new JSONObject();
                info.put("myUserId",userId);
                info.put("telephone",telephone);
                UnicornHelper.getInstance().onLogin(this.cordova.getActivity(),info,params);
            } catch (CommonLocalStorage.SecureLocalStorageException e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
            return true;
        }
        return false;
    }
}
