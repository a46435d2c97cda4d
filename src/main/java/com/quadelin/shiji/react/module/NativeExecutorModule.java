/*
 * Bridges React Native JavaScript to native Android features: opening activities, reading and
 * writing key-value storage, pushing events into a Cordova web view, uploading logs, downloading
 * images, showing dialogs and running WeChat login. Almost every call arrives through execute,
 * which switches on a type string and hands the ReadableMap and Promise to a private handler;
 * gioClickPv, gioSetEver and doCheckVersion are separate bridge methods. Handlers that need the
 * web view only work when the current activity is a BaseReactActivity or MainActivity, because
 * those two expose a CordovaWebView. The image-picker and image-upload calls park their Promise in
 * mPromise and start ImageSelectorActivity for a result. mActivityEventListener, which the context
 * constructor registers, later settles that Promise.
 */
package com.quadelin.shiji.react.module;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.jpush.android.api.JPushInterface;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.authlogin.tencent.TencentLogin;
import com.quadelin.authlogin.tencent.cos.TencentCosUpload;
import com.quadelin.model.AppInfo;
import com.quadelin.share.DownloadResultDialogFragment;
import com.quadelin.shiji.BaseCordovaActivity;
import com.quadelin.shiji.CommonCordovaActivity;
import com.quadelin.shiji.Constants;
import com.quadelin.shiji.MainActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.imagesearch.ImageSelectorActivity;
import com.quadelin.shiji.react.BaseReactActivity;
import com.quadelin.shiji.web.NetworkUtil;
import com.quadelin.shiji.web.OnNetworkResponse;
import com.quadelin.unicorn.UnicornHelper;
import com.quadelin.utils.AppUtil;
import com.quadelin.utils.CheckVersionHelper;
import com.quadelin.utils.CommonUtils;
import com.quadelin.utils.ImageDownLoadUtil;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.MD5;
import com.quadelin.utils.NetUtils;
import com.quadelin.utils.PermissionUtil;
import com.quadelin.utils.ShareprefrenceHelper;
import com.quadelin.utils.SpUtils;
import com.quadelin.utils.ToastUtil;
import com.quadelin.utils.event.AdvEventUtil;
import com.quadelin.utils.event.GrowingIOHelper;
import com.quadelin.widget.dragviewpager.page.ADDragImageActivity;
import com.microsoft.codepush.react.CodePushUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.yanzhenjie.permission.Action;

import io.paperdb.Paper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.storage.CommonLocalStorage;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeExecutorModule extends ReactContextBaseJavaModule {
    private Activity crtActivity;

    /**
     * Promise waiting for an ImageSelectorActivity result: set by the uploadIdCardImage (request
     * 104) and uploadBigImage (request 105) cases and cleared by mActivityEventListener when it
     * answers. A second upload call made before the first result arrives replaces the stored
     * promise.
     */
    private Promise mPromise;

    /**
     * Assigned only by the ReactApplicationContext constructor. checkDeviceHasNavigationBar reads
     * resources through it, and getUnreadCount passes it to AppUtil.setBadgeNum.
     */
    private ReactApplicationContext mReactContext;

    /**
     * Does not call super with a context and does not register mActivityEventListener, so the
     * upload cases and the context-dependent methods rely on the other constructor being used.
     */
    public NativeExecutorModule() {
    }

    /**
     * Used by the asyncAliLog case when the map has one entry or none; only the "msg" string is
     * uploaded, always with log type 1.
     */
    private void asyncAliLog(ReadableMap map) {
        String msg = map.getString("msg");
        LogUtil.d("asyncAliLog");
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, msg);
    }

    /**
     * Each value is flattened with toString before upload. JavaScript numbers come out of
     * toHashMap as Double, so {page:"home", count:3} uploads page→"home" and count→"3.0".
     */
    private void asyncAliLog(int logType, ReadableMap map) {
        ArrayMap<String, String> params = new ArrayMap<>();
        for (Map.Entry<String, Object> entry : map.toHashMap().entrySet()) {
            params.put(entry.getKey(), entry.getValue().toString());
        }
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(logType, params);
    }

    /**
     * check weixin installed
     * @param promise
     */
    private void checkWeixin(Promise promise) {
        // Applies the same installed-and-API-level test as weixinLogin, so JavaScript can hide the
        // WeChat button before calling WEIXIN_LOGIN. The answer is the string "1" or "0", not a
        // boolean.
        IWXAPI iwxapi = MyApplication.getIWXAPI();
        LogUtil.d("checkW:" + iwxapi);
        WritableMap res = Arguments.createMap();
        if(iwxapi.isWXAppInstalled() && iwxapi.getWXAppSupportAPI() >= 0x22000001) {
            res.putString("wxLogin", "1");
        } else {
            res.putString("wxLogin", "0");
        }
        LogUtil.d("checkW res:"+ res.toString());
        promise.resolve(res);
    }

    private void finishWithResult(ReadableMap map) {
        if (getCurrentActivity() == null) {
            return;
        }
        if (map == null) {
            return;
        }
        // Reuses the activity's own launch intent as the result data and adds the "result" string
        // to it. The result code is RESULT_CANCELED whatever the content, so the caller has to
        // read the "result" extra rather than the code. No promise is settled here.
        final Activity current = getCurrentActivity();

        try {
            String result = map.getString("result");
            LogUtil.d("finishWithResult:" + result);
            final Intent intent = current.getIntent();
            intent.putExtra("result", result);
            current.setResult(Activity.RESULT_CANCELED, intent);
            current.finish();
        } catch (Exception e) {
            LogUtil.d("start activity error!");
            e.printStackTrace();
        }
    }

    /**
     * start webview page
     */
    private void startWebPage(ReadableMap map) {
        LogUtil.d("activity isH5Update:" + MyApplication.getApplication().isH5Update());
        if (getCurrentActivity() == null) {
            return;
        }
        if (map == null) {
            return;
        }

        final Activity current = getCurrentActivity();
        // While isH5Update() is true the request is dropped without any feedback. Otherwise the
        // route from the map is rewritten by getRealUrl before CommonCordovaActivity is opened.
        if (!MyApplication.getApplication().isH5Update()) {
            try {
                final Intent intent = new Intent(current, CommonCordovaActivity.class);
                String url = map.getString("url");
                LogUtil.d("页面启动统计用户点击跳转url: "+ url+ "|" + System.currentTimeMillis());
                // Turns a bare route into a full launch URL; see getRealUrl for how the base is
                // chosen.
                url = getRealUrl(url);
                intent.putExtra("url", url);
                current.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public String getRealUrl(String url) {
        String trueurl = "";
        // The downloaded local bundle wins only when its version is strictly greater than the
        // asset version. Example: asset 5 and local 7 give getLocalUrl()+"#"+url, while asset 7
        // and local 7 give getAssetLanchUrl()+"#"+url. The incoming url is appended unchanged
        // after "#", so "/order" becomes base#/order.
        if (CheckVersionHelper.getInstance().getAssetVersion() < CheckVersionHelper.getInstance().getLocalVersion()) {
            trueurl = CheckVersionHelper.getInstance().getLocalUrl() + "#" + url;
        } else {
            trueurl = CheckVersionHelper.getInstance().getAssetLanchUrl() + "#" + url;
        }
        LogUtil.d("trueurl::" + trueurl);
        return trueurl;
    }

    private void startWebActivity(String url) {
        // Unlike startWebPage, the url is used exactly as passed and is not routed through
        // getRealUrl. The activity is started from the UI thread via runOnUiThread.
        if (!MyApplication.getApplication().isH5Update() && getCurrentActivity() != null) {
            getCurrentActivity().runOnUiThread(()-> {
                final Intent intent = new Intent(getCurrentActivity(), CommonCordovaActivity.class);
                intent.putExtra("url", url);
                getCurrentActivity().startActivity(intent);
            });
        }
    }

    /**
     * start new rn page
     */
     private void gotoRNMainPage(ReadableMap map) {
         if (getCurrentActivity() == null) {
             return;
         }
         if (map == null) {
             return;
         }
         // Works like startPage, but finishes the current activity after the start so the new
         // BaseReactActivity takes its place in the back stack.
         final Activity current = getCurrentActivity();
         final Intent intent = new Intent(current, BaseReactActivity.class);
         HashMap<String, Object> params = (HashMap<String, Object>) map.toHashMap();

         Bundle bundle = new Bundle();
         Iterator iter = params.entrySet().iterator();
         while (iter.hasNext()) {
             Map.Entry entry = (Map.Entry) iter.next();
             String key = (String) entry.getKey();
             LogUtil.d("start page: key:" + key + "  value:" + entry.getValue());
             // Every value becomes a string: true → "true", the number 2 → "2.0" (toHashMap yields
             // Double), and a nested map → its toString form.
             bundle.putString(key, entry.getValue().toString());
         }
         intent.putExtra("data", bundle);
         current.startActivity(intent);
         current.finish();
    }

    /**
     * go to mainpage
     * @param map
     */
    private void gotoMainPage(ReadableMap map) {
        if (getCurrentActivity() == null) {
            return;
        }
        // Without a current activity there is no context for the intent, so nothing happens.
        final Intent intent = new Intent(getCurrentActivity(), MainActivity.class);
        // Mirrors the version test in getRealUrl: launchUrl is added only when the local H5 bundle
        // is newer than the asset one. Otherwise no launchUrl extra is sent.
        if (CheckVersionHelper.getInstance().getAssetVersion() < CheckVersionHelper.getInstance().getLocalVersion()) {
            intent.putExtra("launchUrl", CheckVersionHelper.getInstance().getLocalUrl());
        }
        // Only keys present in the map are forwarded, so MainActivity sees missing extras rather
        // than empty strings. The current activity is finished after MainActivity is started.
        if (map.hasKey("banner_pos_id")) {
            intent.putExtra("banner_pos_id", map.getString("banner_pos_id"));
        }
        if (map.hasKey("type")) {
            intent.putExtra("type", map.getString("type"));
        }
        if (map.hasKey("forwardurl")) {
            intent.putExtra("forwardurl", map.getString("forwardurl"));
        }
        getCurrentActivity().startActivity(intent);
        getCurrentActivity().finish();
    }


    private void gotoServicePage(ReadableMap map) {
        // Restricted to the two activity types that expose a CordovaWebView, because userId and
        // telephone are read from that view's SecureLocalStorage plugin.
        final Activity current = getCurrentActivity();
        if (current == null
                || (!(current instanceof BaseReactActivity)
                && !(current instanceof MainActivity))) {
            return;
        }

        CordovaWebView appView = null;
        if (current instanceof BaseReactActivity) {
            BaseReactActivity activity = (BaseReactActivity) getCurrentActivity();
            appView = activity.getWebView();

        }
        if (current instanceof MainActivity) {
            MainActivity activity = (MainActivity) getCurrentActivity();
            appView = activity.getWebView();
        }
        try {
            // A failure here (missing plugin, storage error or JSON error) is only printed; the
            // customer-service screen is not opened and JavaScript gets no answer.
            CommonLocalStorage storage = (CommonLocalStorage) appView.getPluginManager()
                    .getPlugin("SecureLocalStorage");

            String userId = storage.getItem(MyApplication.getAppContext(),"userId");
            String telephone = storage.getItem(MyApplication.getAppContext(),"telephone");
            // Customer info always carries myUserId and telephone. The whole incoming map is also
            // converted to JSON and passed as the extra parameters when the map is non-null.
            JSONObject custominfos = new JSONObject();
            custominfos.put("myUserId", userId);
            custominfos.put("telephone", telephone);
            if (map != null) {
                JSONObject extroParams = CodePushUtils.convertReadableToJsonObject(map);
                UnicornHelper.getInstance().onLogin(current, custominfos, extroParams);
            } else {
                UnicornHelper.getInstance().onLogin(current, custominfos, null);
            }
        } catch (CommonLocalStorage.SecureLocalStorageException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * goto mainpage rn
     */
    private void reLaunch(ReadableMap map) {
        if (getCurrentActivity() == null) {
            return;
        }
        // Both keys are required. getInt fails when "index" is missing or not a number.
        String tab = map.getString("selectedTab");
        int index = map.getInt("index");

        final Intent intent = new Intent(getCurrentActivity(), MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP closes the activities stacked above an existing MainActivity in
        // the task. The current activity is not finished explicitly here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("selectedTab", tab);
        intent.putExtra("index", index);
        getCurrentActivity().startActivity(intent);
    }

    /**
     * start page, activity
     * @param map
     */
    private void startPage(ReadableMap map) {
        if (getCurrentActivity() == null) {
            return;
        }
        if (map == null) {
            return;
        }

        // The new BaseReactActivity receives every map entry as a string inside the Bundle stored
        // under "data". Example: {page:"detail", id:12} arrives as page→"detail" and id→"12.0".
        final Activity current = getCurrentActivity();
        final Intent intent = new Intent(current, BaseReactActivity.class);
        HashMap<String, Object> params = (HashMap<String, Object>) map.toHashMap();

        Bundle bundle = new Bundle();
        Iterator iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            LogUtil.d("start page: key:" + key + "  value:" + entry.getValue());
            bundle.putString(key, entry.getValue().toString());
        }
        intent.putExtra("data", bundle);
        current.startActivity(intent);
    }

    /**
     * start page, activity
     * @param map
     */
    private void startPageforResult(ReadableMap map) {
        // Uses request code 0. mActivityEventListener ignores every code except 104 and 105, so
        // the result is left to the calling activity's own onActivityResult.
        LogUtil.d("startPageforResult");
        if (getCurrentActivity() == null) {
            return;
        }
        if (map == null) {
            return;
        }

        final Activity current = getCurrentActivity();
        final Intent intent = new Intent(current, BaseReactActivity.class);
        HashMap<String, Object> params = (HashMap<String, Object>) map.toHashMap();

        Bundle bundle = new Bundle();
        Iterator iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            LogUtil.d("start page: key:" + key + "  value:" + entry.getValue());
            bundle.putString(key, entry.getValue().toString());
        }
        intent.putExtra("data", bundle);
        current.startActivityForResult(intent, 0);
    }

    /**
     * finish page, active
     */
    private void finishPage() {
        // Closes whichever activity React Native currently reports; nothing is passed back to the
        // caller.
        if (getCurrentActivity() != null) {
            getCurrentActivity().finish();
        }
    }

    private void checkWebVersion() {
        // Only a BaseCordovaActivity can supply rnVersion and userId, which are read from its
        // Cordova data. In the other two branches empty strings are passed, and in the first
        // branch a null activity is passed too.
        Log.d("QuadeLin", "TakeView 走原有更新逻辑");
        if (getCurrentActivity() == null) {
            MyApplication.getApplication().checkVersion(getCurrentActivity(), "", "");
        } else if (!(getCurrentActivity() instanceof BaseCordovaActivity)) {
            MyApplication.getApplication().checkVersion(getCurrentActivity(), "", "");
        } else {
            final Activity current = getCurrentActivity();
            BaseCordovaActivity activity = (BaseCordovaActivity) current;
            String rnVersion = activity.getCordovaData("rnVersion");
            String userId = activity.getCordovaData("userId");
            MyApplication.getApplication().checkVersion(current, rnVersion, userId);
        }

    }

    /**
     * set local info to web view
     * @param map
     * @param promise
     */
    private void setItemIntoWebStorage(ReadableMap map, Promise promise) {
        // Writes into the page's own localStorage, not into SecureLocalStorage, so it pairs with
        // getItemFromWebStorage and not with getLocalItem.
        if (getCurrentActivity() == null
                || (!(getCurrentActivity() instanceof BaseReactActivity)
                && !(getCurrentActivity() instanceof MainActivity))) {
            return;
        }

        CordovaWebView appView = null;
        if (getCurrentActivity() instanceof BaseReactActivity) {
            BaseReactActivity activity = (BaseReactActivity) getCurrentActivity();
            appView = activity.getWebView();
        }
        if (getCurrentActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getCurrentActivity();
            appView = activity.getWebView();
        }
        String key = map.getString("key");
        String value = "";
        // A JavaScript number makes getString throw, so the fallback reads it with getInt, which
        // truncates. Example: 3 gives "3" and 2.5 gives "2".
        try {
            value = map.getString("value");
        } catch (Exception e) {
            value = String.valueOf(map.getInt("value"));
            e.printStackTrace();
        }
        final String valueText = value;

        final CordovaWebView finalAppView = appView;
        // loadUrl on the web view has to run on the UI thread. The promise is resolved with
        // "success" only when a web view was found.
        getCurrentActivity().runOnUiThread(()-> {
            // JSONObject.quote turns key and value into escaped JavaScript string literals, so
            // quotes or newlines cannot break the injected script. Example: a"b becomes "a\"b".
            String cmd = "javascript:localStorage.setItem("
                    + JSONObject.quote(key) + ","
                    + JSONObject.quote(valueText) + ");";
            LogUtil.d("cmd-----" + cmd);
            if (finalAppView == null) {
                LogUtil.d("appview is null");
            } else {
                finalAppView.loadUrl(cmd);
                promise.resolve("success");
            }
        });
    }

    /**
     * native env name
     * @param promise
     */
    private void getNativeEnv(Promise promise) {
        // Always resolves with the same fixed environment name, whatever the device.
        String method = "Tencent";
        LogUtil.d("getNativeEnv---" + method);
        promise.resolve(method);
    }

    private String getItem(String key) {
        // Reads the default Paper book twice and returns "" when nothing is stored. The cast means
        // the stored value must be a String.
        return (String) (Paper.book().read(key) != null ? Paper.book().read(key) : "");
    }

    private void setLocalItem(ReadableMap map, Promise promise) {
        Activity current = getCurrentActivity();
        // When React Native has no current activity, the application's tracked activity is used
        // instead, so the storage write can still happen during transitions.
        if (getCurrentActivity() == null) {
            current = MyApplication.getApplication().getCrtActivity();
        } else {
            current = getCurrentActivity();
        }
        if (current == null) {
            promise.reject("error");
            return;
        }
        CordovaWebView appView = null;
        if (current instanceof BaseReactActivity) {
            BaseReactActivity activity = (BaseReactActivity) current;
            appView = activity.getWebView();
        }
        if (current instanceof MainActivity) {
            MainActivity activity = (MainActivity) current;
            appView = activity.getWebView();
        }

        // If the activity is neither BaseReactActivity nor MainActivity, appView stays null. The
        // resulting NullPointerException is caught below and rejects with "error".
        try {
            CommonLocalStorage storage = (CommonLocalStorage) appView.getPluginManager()
                    .getPlugin("SecureLocalStorage");
            // Only the first map entry is used: its name is the key and its value, through
            // toString, is stored. Each getEntryIterator() call starts a fresh iterator, so both
            // next() calls return that same first entry. Example: {token:"abc"} stores token →
            // "abc", and an empty map stores nothing.
            if (map.getEntryIterator().hasNext()) {
                String key = map.getEntryIterator().next().getKey();
                String value = map.getEntryIterator().next().getValue().toString();
                LogUtil.d("setItem key---" + key);
                storage.setItem(MyApplication.getAppContext(), key, value);
                promise.resolve(true);
            }
        } catch (CommonLocalStorage.SecureLocalStorageException e) {
            LogUtil.d("setLocalItem-- SecureLocalStorageException--" + e.getMessage());
            promise.reject("error");
            e.printStackTrace();
        } catch (NullPointerException exception) {
            LogUtil.d("setLocalItem----" + exception.getMessage());
            exception.printStackTrace();
            promise.reject("error");
        }
    }

    private void getItemFromWebStorage(ReadableMap map, Promise promise) {
        String key = map.getString("key");
        LogUtil.d("getLocalItem key:" + key);
        // The web view is reached through the page's JavaScript, so the lookup cannot happen
        // without an activity.
        Activity current = getCurrentActivity();
        if (current == null) {
            return;
        }
        // evaluateJavascript needs API 19
        if (Build.VERSION.SDK_INT >= 19) {
            current.runOnUiThread(()-> {
                CordovaWebView appView = null;
                if (current instanceof BaseReactActivity) {
                    BaseReactActivity activity = (BaseReactActivity) current;
                    appView = activity.getWebView();
                }
                if (current instanceof MainActivity) {
                    MainActivity activity = (MainActivity) current;
                    appView = activity.getWebView();
                }
                String cmd = "window.localStorage.getItem(" + JSONObject.quote(key) + ");";
                ((WebView) appView.getView()).evaluateJavascript(cmd, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        WritableMap res = Arguments.createMap();
                        if (s == null) {
                            s = "";
                        }
                        res.putString(key, s);
                        promise.resolve(res);
                    }
                });
            });

        }
    }

    private void getLocalItem(ReadableMap map, Promise promise) {
        String key = map.getString("key");
        LogUtil.d("getLocalItem key:" + key);
        Activity current = getCurrentActivity();
        if (current == null) {
            LogUtil.d("Current activity is null!!!");
            return;
        }
        CordovaWebView appView = null;
        if (current instanceof BaseReactActivity) {
            BaseReactActivity activity = (BaseReactActivity) current;
            appView = activity.getWebView();
        }
        if (current instanceof MainActivity) {
            MainActivity activity = (MainActivity) current;
            appView = activity.getWebView();
        }

        try {
            CommonLocalStorage storage = (CommonLocalStorage) appView.getPluginManager()
                    .getPlugin("SecureLocalStorage");
            String result = storage.getItem(MyApplication.getAppContext(), key);
            LogUtil.d("key--" + key);
            // A null or empty stored value becomes "" so the resolved map always holds a string
            // under the requested key.
            if (!TextUtils.isEmpty(result)) {
                WritableMap res = Arguments.createMap();
                res.putString(key, result);
                promise.resolve(res);
            } else {
                WritableMap res = Arguments.createMap();
                res.putString(key, "");
                promise.resolve(res);
            }
        } catch (CommonLocalStorage.SecureLocalStorageException e) {
            LogUtil.d("SecureLocalStorageException---"+ e.getMessage());
            e.printStackTrace();
            promise.reject("error");
        } catch (JSONException e) {
            LogUtil.d("JSONException---"+ e.getMessage());
            e.printStackTrace();
            promise.reject("error");
        }

    }

    private void removeLocalItem(ReadableMap map, Promise promise) {
        // Uses the same activity fallback and web-view lookup as setLocalItem.
        Activity current = getCurrentActivity();
        if (getCurrentActivity() == null) {
            current = MyApplication.getApplication().getCrtActivity();
        } else {
            current = getCurrentActivity();
        }
        if (current == null) {
            promise.reject("error");
            return;
        }
        CordovaWebView appView = null;
        if (current instanceof BaseReactActivity) {
            BaseReactActivity activity = (BaseReactActivity) current;
            appView = activity.getWebView();
        }
        if (current instanceof MainActivity) {
            MainActivity activity = (MainActivity) current;
            appView = activity.getWebView();
        }

        try {
            CommonLocalStorage storage = (CommonLocalStorage) appView.getPluginManager()
                    .getPlugin("SecureLocalStorage");
            // Deletes the key named by the first map entry; that entry's value is ignored.
            // Example: {token:0} removes "token".
            if (map.getEntryIterator().hasNext()) {
                String key = map.getEntryIterator().next().getKey();
                storage.removeItem(MyApplication.getAppContext(), key);
                promise.resolve(true);
            }
        } catch (CommonLocalStorage.SecureLocalStorageException e) {
            LogUtil.d("setLocalItem-- SecureLocalStorageException--" + e.getMessage());
            promise.reject("error");
            e.printStackTrace();
        } catch (NullPointerException exception) {
            LogUtil.d("setLocalItem----" + exception.getMessage());
            exception.printStackTrace();
            promise.reject("error");
        }
    }

    /**
     * send event with data to web view
     * @param map
     */
    private void sendEventToMore(ReadableMap map) {
        // The outgoing object is the whole map plus "name" (copied from "method"). Its "data" is
        // replaced by the string found at data.res, so that nested key must exist.
        HashMap<String, Object> params = (HashMap<String, Object>) map.toHashMap();
        params.put("name", map.getString("method"));
        ReadableMap data = map.getMap("data");
        LogUtil.d("sendEventToMore" + data.toString());
        params.put("data", data.getString("res"));
        Gson gson = new Gson();
        String jParms = gson.toJson(params);
        // Every double quote in the JSON is swapped for a single quote so the object can sit
        // inside the script as a JavaScript literal. Example: {"name":"x","data":"y"} becomes
        // {'name':'x','data':'y'}. A double quote inside any value is changed as well.
        LogUtil.d("jParms:" + jParms.replace("\"", "\'"));
        // Unlike sendEvent, only a BaseReactActivity receives this event; from MainActivity the
        // call does nothing.
        if (getCurrentActivity() == null
                || (!(getCurrentActivity() instanceof BaseReactActivity))) {
            return;
        }

        CordovaWebView appView = null;
        if (getCurrentActivity() instanceof BaseReactActivity) {
            BaseReactActivity activity = (BaseReactActivity) getCurrentActivity();
            appView = activity.getWebView();

            String script = "cordova.fireDocumentEvent('getNativeData', "+jParms.replace("\"","\'")+" ,false);";
            LogUtil.d("script:"+script);
            appView.sendJavascript(script);
        }
    }

    /**
     * send event
     * @param map
     */
    private void sendEvent(ReadableMap map) {
        // Sends the whole map plus a "name" key as the detail of the 'getNativeData' document
        // event, using the same quote swap as sendEventToMore. It reaches whichever of the two
        // web-view activities is current.
        HashMap<String, Object> params = (HashMap<String, Object>) map.toHashMap();
        params.put("name", map.getString("method"));
        Gson gson = new Gson();
        String jParms = gson.toJson(params);
        LogUtil.d("jParms:" + jParms.replace("\"", "\'"));
        if (getCurrentActivity() == null
                || (!(getCurrentActivity() instanceof BaseReactActivity)
                && !(getCurrentActivity() instanceof MainActivity))) {
            return;
        }

        CordovaWebView appView = null;
        if (getCurrentActivity() instanceof BaseReactActivity) {
            BaseReactActivity activity = (BaseReactActivity) getCurrentActivity();
            appView = activity.getWebView();

            String script = "cordova.fireDocumentEvent('getNativeData', "+jParms.replace("\"","\'")+" ,false);";
            LogUtil.d("script:"+script);
            appView.sendJavascript(script);
        } else if (getCurrentActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getCurrentActivity();
            appView = activity.getWebView();
            String script = "cordova.fireDocumentEvent('getNativeData', "+jParms.replace("\"","\'")+" ,false);";
            LogUtil.d("script:"+script);
            appView.sendJavascript(script);
        }
    }

    /**
     * send rn update status
     * @param map
     */
    private void sendRNUpdateStatus(ReadableMap map) {
        String status = map.getString("status");
        // An empty or absent status keeps the previously stored CODEPUSH_UPDATE_STATUS, and that
        // older value is what gets uploaded below.
        if (status != null && !status.isEmpty()) {
            MyApplication.CODEPUSH_UPDATE_STATUS = status;
            LogUtil.d("CODEPUSH_UPDATE_STATUS:" + status);
            // Only these two statuses change UPDATE_TYPE: 0 becomes 2 and 1 becomes 3. Any other
            // type is left alone, so a repeated call goes 0 → 2 and then stays at 2.
            if (status.equals("DOWNLOADING_PACKAGE") || status.equals("UPDATE_INSTALLED")) {
                LogUtil.d("MyApplication.UPDATE_TYPE first:" + MyApplication.UPDATE_TYPE);
                if (MyApplication.UPDATE_TYPE == 0) {
                    MyApplication.setUpdateType(2);
                } else if (MyApplication.UPDATE_TYPE == 1) {
                    MyApplication.setUpdateType(3);
                }
            }
            LogUtil.d("MyApplication.UPDATE_TYPE:" + MyApplication.UPDATE_TYPE);
        }
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "sendRNUpdateStatus:" + MyApplication.CODEPUSH_UPDATE_STATUS);
    }

    /**
     * 获取token
     * @param promise
     */
    private void getToken(Promise promise) {
        if (getCurrentActivity() == null) {
            return;
        }
        if (getCurrentActivity() instanceof BaseReactActivity
                ||(getCurrentActivity() instanceof MainActivity)) {

            CordovaWebView appView = null;
            if (getCurrentActivity() instanceof BaseReactActivity) {
                BaseReactActivity activity = (BaseReactActivity) getCurrentActivity();
                appView = activity.getWebView();
            }
            if (getCurrentActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getCurrentActivity();
                appView = activity.getWebView();
            }

            // The token saved in shared preferences takes precedence. Only when it is null or
            // empty does the code read "token" from the web view's SecureLocalStorage. A storage
            // or JSON error rejects with that exception.
            String token = SpUtils.getString(MyApplication.getAppContext(), "token");
            if (token == null || token.isEmpty()) {
                try {
                    CommonLocalStorage storage = (CommonLocalStorage) appView.getPluginManager()
                            .getPlugin("SecureLocalStorage");
                    token = storage.getItem(getCurrentActivity(), "token");
                } catch (CommonLocalStorage.SecureLocalStorageException e) {
                    e.printStackTrace();
                    promise.reject(e.fillInStackTrace());
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    promise.reject(e.fillInStackTrace());
                    return;
                }

            }
            WritableMap map = Arguments.createMap();
            // A token missing from both stores is resolved as "" rather than null.
            map.putString("token", token == null ? "" : token);
            promise.resolve(map);
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "RN get user token success!");
        }
    }

    /**
     * android用户信息
     * @param promise
     */
    private void getUserInfo(Promise promise) {
        // The push registration ID is read before the activity checks. The token lookup below
        // follows the same order as getToken.
        String registrationID = JPushInterface.getRegistrationID(getCurrentActivity());
        if (getCurrentActivity() == null) {
            return;
        }
        if (getCurrentActivity() instanceof BaseReactActivity
                ||(getCurrentActivity() instanceof MainActivity)) {

            CordovaWebView appView = null;
            if (getCurrentActivity() instanceof BaseReactActivity) {
                BaseReactActivity activity = (BaseReactActivity) getCurrentActivity();
                appView = activity.getWebView();
            }
            if (getCurrentActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getCurrentActivity();
                appView = activity.getWebView();
            }

            String token = SpUtils.getString(MyApplication.getAppContext(), "token");
            if (token == null || token.isEmpty()) {
                try {
                    CommonLocalStorage storage = (CommonLocalStorage) appView.getPluginManager()
                            .getPlugin("SecureLocalStorage");
                    token = storage.getItem(getCurrentActivity(), "token");
                } catch (CommonLocalStorage.SecureLocalStorageException e) {
                    e.printStackTrace();
                    promise.reject(e.fillInStackTrace());
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    promise.reject(e.fillInStackTrace());
                    return;
                }

            }
            WritableMap map = Arguments.createMap();
            map.putString("token", token == null ? "" : token);

            // Beyond the token, the result adds the id from CommonUtils.getUUID() and the push
            // registration ID, all as strings.
            map.putString("deviceId", CommonUtils.getUUID());
            map.putString("registrationID", registrationID);
            promise.resolve(map);
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "RN get user info success!");
        }
    }

    /**
     * save images
     * @param map
     */
    private void save(ReadableMap map) {
        if (getCurrentActivity() != null) {
            Activity activity = this.getCurrentActivity();
            WeakReference<Activity> activityRef = new WeakReference<>(activity);
            // The loading indicator appears at once. On success or failure it is hidden by the
            // download callbacks.
            ImageDownLoadUtil.showLoading(activityRef.get());

            // Each of the four tracking ids defaults to "" when its key is absent. They are passed
            // on to the result dialog together with the copy text.
            String product_spu_id = "";
            String sale_spu_id = "";
            String page_source = "";
            String parent_area_code = "";
            if (map.hasKey("product_spu_id")) {
                product_spu_id = map.getString("product_spu_id");
            }
            if (map.hasKey("sale_spu_id")) {
                sale_spu_id = map.getString("sale_spu_id");
            }
            if (map.hasKey("page_source")) {
                page_source = map.getString("page_source");
            }
            if (map.hasKey("parent_area_code")) {
                parent_area_code = map.getString("parent_area_code");
            }
            final String productSpuId = product_spu_id;
            final String saleSpuId = sale_spu_id;
            final String pageSource = page_source;
            final String parentAreaCode = parent_area_code;

            ArrayList<Object> list = map.getArray("thumbnails").toArrayList();
            String copyText = map.getString("copyText");
            //set copyText to clipboard
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText(null, copyText);
            clipboard.setPrimaryClip(clipData);
            ArrayList<String> imageList = new ArrayList<>();
            // Thumbnail entries are converted with toString, so only string URLs survive
            // unchanged.
            for (int index = 0; index < list.size(); index ++) {
                imageList.add(list.get(index).toString());
            }

            ExecutorService threadPool = MyApplication.getApplication().mThreadPool;
            if (null == threadPool) {
                return;
            }
            String mImageDir = MyApplication.getApplication().getImageDir();

            // A true return from checkStoragePemission starts the download right away. The Action
            // handed to it runs the same download and is left for PermissionUtil to call. A false
            // return shows the no-permission toast.
            if (PermissionUtil.checkStoragePemission(activityRef.get(), new Action() {
                @Override
                public void onAction(List<String> data) {
                    ImageDownLoadUtil.doDownloadImage(activityRef.get(), threadPool, imageList, mImageDir, new ImageDownLoadUtil.OnImageLoaded() {
                        @Override
                        public void onDownloadComplete(ArrayList<String> imageUrls) {
                            try {
                                ImageDownLoadUtil.hideLoading();
                                // The dialog tagged "mNewShareDialog" is reused if it is already
                                // in the fragment manager; otherwise a new one is created. It
                                // receives the downloaded local paths, the copy text as "desc",
                                // and the tracking ids.
                                DownloadResultDialogFragment shareDialog = (DownloadResultDialogFragment) activity.getFragmentManager().findFragmentByTag("mNewShareDialog");
                                if (shareDialog == null) {
                                    shareDialog = new DownloadResultDialogFragment();
                                }
                                Bundle args = new Bundle();
                                args.putStringArrayList("imageurls", imageUrls);
                                args.putString("desc",copyText);
                                args.putString("product_spu_id", productSpuId);
                                args.putString("sale_spu_id", saleSpuId);
                                args.putString("page_source", pageSource);
                                args.putString("parent_area_code", parentAreaCode);
                                shareDialog.setArguments(args);
                                shareDialog.show(activity.getFragmentManager(), "mNewShareDialog");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onDownloadFailure() {
                            ImageDownLoadUtil.hideLoading();
                            ToastUtil.show(MyApplication.getAppContext().getResources().getString(R.string.image_has_download));
                        }
                    });
                }
            })) {
                ImageDownLoadUtil.doDownloadImage(activityRef.get(), threadPool, imageList, mImageDir, new ImageDownLoadUtil.OnImageLoaded() {
                    @Override
                    public void onDownloadComplete(ArrayList<String> imageUrls) {
                        try {
                            ImageDownLoadUtil.hideLoading();
                            DownloadResultDialogFragment shareDialog = (DownloadResultDialogFragment) activity.getFragmentManager().findFragmentByTag("mNewShareDialog");
                            if (shareDialog == null) {
                                shareDialog = new DownloadResultDialogFragment();
                            }
                            Bundle args = new Bundle();
                            args.putStringArrayList("imageurls", imageUrls);
                            args.putString("desc",copyText);
                            args.putString("product_spu_id", productSpuId);
                            args.putString("sale_spu_id", saleSpuId);
                            args.putString("page_source", pageSource);
                            args.putString("parent_area_code", parentAreaCode);
                            shareDialog.setArguments(args);
                            shareDialog.show(activity.getFragmentManager(), "mNewShareDialog");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onDownloadFailure() {
                        ImageDownLoadUtil.hideLoading();
                        ToastUtil.show(MyApplication.getAppContext().getResources().getString(R.string.image_has_download));
                    }
                });
            } else {
                ToastUtil.show(R.string.no_permission_save);
            }
        }
    }

    /**
     * open photos
     */
    private void openPhotos() {
        // Opens the picker in "search" mode with a plain startActivity, so no result comes back to
        // this module.
        if (getCurrentActivity() != null) {
            Activity activity = this.getCurrentActivity();
            Intent intent = new Intent(activity, ImageSelectorActivity.class);
            intent.putExtra("actionType", "search");
            activity.startActivity(intent);
        }
    }

    /**
     * show toast
     */
    private void showToast(ReadableMap map) {
        // Uses the current activity as the toast context.
        String msg = map.getString("msg");
        ToastUtil.show(getCurrentActivity(), msg);
    }

    private void getUserInformation(Promise promise) {

    }

    /**
     * rn method, type
     *
     * @param type, method
     * @param map,path
     */
    @ReactMethod
    public void execute(String type, ReadableMap map, Promise promise) {//promise 用于回传结果给rn
        // Logs the type and, when present, the parameters before dispatching.
        LogUtil.d("method:" + type);
        if (map != null) {
            LogUtil.d("method:" + type + "  execute parms:" + map.toString());
        }
        UIManagerModule uiManager = getReactApplicationContext().getNativeModule(UIManagerModule.class);

        // Each case maps a JavaScript type string to a handler. An unknown type reaches default
        // and does nothing, and several cases leave the promise untouched, so JavaScript should
        // await only the calls that answer.
        switch (type) {
            case "ImageSearch":
                openPhotos();
                break;
            case "openPhotos":
                openPhotos();
                break;
            case "customerService":
                gotoServicePage(map);
                break;

            case "startPage":
                // Any "needBack" key, even with the value false, selects the for-result variant.
                if (map.hasKey("needBack")) {
                    startPageforResult(map);
                } else {
                    startPage(map);
                }
                break;
            case "getNativeEnv":
                getNativeEnv(promise);
                break;

            case "finishWithResult":
                finishWithResult(map);
                break;
            case "back":
                finishPage();
                break;

            case "activity":
                startWebPage(map);
                break;
            case "gotoMainPage":
                gotoMainPage(map);
                break;
            case "reLaunch":
                reLaunch(map);
                break;
            case "gotoRNMainPage":
                gotoRNMainPage(map);
                break;
            case "getAndroidMenuHeight":
                checkDeviceHasNavigationBar(promise);
                break;
            case "startPageforResult":
                startPageforResult(map);
                break;
            case "sendEventToMore":
                sendEventToMore(map);
                break;
            case "sendEvent":
                sendEvent(map);
                break;
            case "checkWebVersion":
                checkWebVersion();
                break;
            case "getWebItem":
                getItemFromWebStorage(map, promise);
                break;
            case "getItem":
                getLocalItem(map, promise);
                break;
            case "allUnreadCount":
                getUnreadCount(promise);
                break;
            case "getToken":
                getToken(promise);
                break;
            case "userInfo":
                getUserInfo(promise);
                break;

            case "setWebItem":
                setItemIntoWebStorage(map, promise);
                break;
            case "setItem":
                setLocalItem(map, promise);
                break;
            // Writes the message to logcat only; nothing is uploaded.
            case "NTLog":
                Log.d("IntraReact", map.getString("msg"));

                break;
            case "updateRNVersion":
                updateRNVersion(map);
                break;
            case "doUpdateApp":
                doUpdateApp(map);
                break;
            case "removeItem":
                removeLocalItem(map, promise);
                break;
            case "getUserInformation":
                getUserInformation(promise);
                break;
            case "uploadIdCardImage":
                // The promise is parked in mPromise and answered by mActivityEventListener when
                // request 104 returns with an "imageUrl" extra.
                if (getCurrentActivity() != null) {
                    mPromise = promise;
                    Activity current = this.getCurrentActivity();
                    Intent intent = new Intent(current, ImageSelectorActivity.class);
                    intent.putExtra("actionType", "newUpload");
                    current.startActivityForResult(intent, 104);
                }
                break;
            case "onChangeRegion":
                onChangeRegion(map);
                break;
            case "getAndroidAppChannel":
                getAndroidAppChannel(promise);
                break;
            case "getHttpHeader":
                getHttpHeader(promise);
                break;
            case "downloadImages":
                downloadImages(map);
                break;
            case "save":
                save(map);
                break;
            case "sendRNUpdateStatus":
                sendRNUpdateStatus(map);
                break;
            case "H5Version":
                getH5Version(promise);
                break;
            case "AppVersion":
                getAppVersion(promise);
                break;
            case "WEIXIN_LOGIN":
                weixinLogin(promise);
                break;
            case "CHECK_WEIXIN":
                checkWeixin(promise);
                break;
            case "showProductImage":
                showProductImage(map);
                break;
            case "getSignature":
                getSignature(map, promise);
                break;
            case "toast":
                showToast(map);
                break;
            case "growingSetUserId": {
                try {
                    // The first read exists only for logging and is guarded. The second read,
                    // outside any try, is the one that is used.
                    LogUtil.d("growingSetUserId------react-"+map.getString("userId"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String userId = map.getString("userId");
                // checkAndUploadInfo runs even when userId is empty. The user-id stores and log
                // uploads below run only for a non-empty id.
                MyApplication.getApplication().checkAndUploadInfo(userId);
                String businessType = "";
                try {
                    if (map.getString("businessType") != null) {
                        businessType = map.getString("businessType");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(userId)) {
                    ShareprefrenceHelper.setUserId(userId);
                    AdvEventUtil.getInstance().setEventUserId(userId);
                    // The same login message is uploaded for businessType "0", "1" or an empty
                    // value; "0" also writes a local log line. Any other value, such as "2",
                    // uploads nothing.
                    if (businessType != null && !businessType.isEmpty()) {
                        if (businessType.equals("0")) {
                            LogUtil.d("businessType onRegister");
                            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:用户H5页面登录成功" + "growingSetUserId:" + userId);
                        } else if (businessType.equals("1")) {
                            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:用户H5页面登录成功" + "growingSetUserId:" + userId);
                        }
                    } else {
                        LogUtil.d("businessType onLogin");
                        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:用户H5页面登录成功" + "growingSetUserId:" + userId);
                    }
                }
                break;
            }
            case "reportUpdate":
                // The "firstReport" flag links the steps of one install. "Installing update" sets
                // it. The first "Setting update" or "Home update" after that uploads valid_update
                // with setting_enter or home_enter and clears it. Later entries upload nothing
                // until the next install.
                if (map.getString("CodePush") != null) {
                    if (map.getString("CodePush").equals("Installing update")) {
                        SpUtils.putBoolean(MyApplication.getAppContext(), "firstReport", true);
                    } else if (map.getString("CodePush").equals("Setting update")) {
                        ArrayMap<String, String> params = new ArrayMap<>();
                        if (SpUtils.getBoolean(MyApplication.getAppContext(), "firstReport")) {
                            params.put("CodePush", "valid_update");
                            params.put("msg", "setting_enter");
                            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, params);
                            SpUtils.putBoolean(MyApplication.getAppContext(), "firstReport", false);
                        }
                    } else if (map.getString("CodePush").equals("Home update")) {
                        ArrayMap<String, String> params = new ArrayMap<>();
                        if (SpUtils.getBoolean(MyApplication.getAppContext(), "firstReport")) {
                            params.put("CodePush", "valid_update");
                            params.put("msg", "home_enter");
                            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, params);
                            SpUtils.putBoolean(MyApplication.getAppContext(), "firstReport", false);
                        }
                    }
                }
                break;
            case "asyncAliLog":
                // More than one entry sends a structured log of all entries. One or no entry sends
                // only the "msg" text. Example: {msg:"x"} uploads the text x, and {msg:"x",
                // page:"p"} uploads both pairs.
                if (map.toHashMap().size() > 1) {
                    asyncAliLog(1, map);
                } else {
                    asyncAliLog(map);
                }
                break;
            case "isFirstOpen":
                boolean firstRN = ShareprefrenceHelper.isFirstOpen();
                WritableMap res = Arguments.createMap();
                // Reported as the string "1" or "0", in the same style as CHECK_WEIXIN.
                res.putString("isFirstOpen", firstRN ? "1" : "0");
                promise.resolve(res);
                break;
            case "showOnesLogin":
                showOnesLogin(map);
                break;
            // Both names run backRoot.
            case "goHomeRoot":
                backRoot(map);
                break;
            case "backRoot":
                backRoot(map);
                break;
            // Both type names share this block. A stored "showCommunityTab" value that is
            // non-empty and not "0" ends it, so the location dialog appears only until "1" has
            // been recorded.
            case "showLocationPermission":
            case "showCommunityTab":
                if (getCurrentActivity() == null) {
                    break;
                }
                Activity activity = getCurrentActivity();
                String status = SpUtils.getString(MyApplication.getAppContext(), "showCommunityTab");
                if (!status.isEmpty() && !status.equals("0")) {
                    break;
                }
                String showState = map.getString("showState");
                // Only showState "1" on MainActivity goes further. The state is saved before the
                // dialog opens, so a repeated call cannot show a second dialog even if the first
                // is still open.
                if (showState.equals("1")) {
                    if (getCurrentActivity() == null
                            || (!(getCurrentActivity() instanceof MainActivity))) {
                        break;
                    }
                    SpUtils.putString(MyApplication.getAppContext(), "showCommunityTab", showState);
                    PermissionUtil.showAndRequestPermissionDialog(activity, activity.getResources().getString(R.string.permission_location_request),
                            activity.getResources().getString(R.string.permission_location_request_msg), new PermissionUtil.OnPermissionDialogCallback() {

                        @Override
                        public void OnCancelClick() {
                            SpUtils.putBoolean(MyApplication.getAppContext(), "key_permission_is_show", true);
                        }

                        @Override
                        public void OnConfirmClick() {
                            // The activity is looked up again at click time. Both fine and coarse
                            // location are requested under the main-page request code, and the
                            // application's permission state is then set to 1.
                            ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},Constants.PERMISSION_MAINPAGE_LOCATION_REQUEST_CODE);
                            MyApplication.getApplication().updateLocationPermissionState(1);
                        }
                    });
                }
                break;
            case "uploadBigImage":
                // Same pattern as uploadIdCardImage but with request 105. mActivityEventListener
                // uploads the chosen file before answering.
                if (getCurrentActivity() != null) {
                    mPromise = promise;
                    Activity current = this.getCurrentActivity();
                    Intent intent = new Intent(current, ImageSelectorActivity.class);
                    intent.putExtra("actionType", "cos_upload");
                    current.startActivityForResult(intent, 105);
                }
                break;
            default:
                break;
        }
    }


    /**
     * check deviceHasNavigationBar
     *
     * @param promise
     */
    public void checkDeviceHasNavigationBar(Promise promise) {

        try {
            int id = mReactContext.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
            // SystemProperties is a hidden class, so it is reached through reflection. Any failure
            // along the way is caught and resolves 0.
            Class mClassType = Class.forName("android.os.SystemProperties");
            Method mGetMethod = mClassType.getMethod("get", new Class[]{String.class});
            Object[] params = new Object[]{new String("qemu.hw.mainkeys")};
            String isEmulator = (String) mGetMethod.invoke(mClassType, params);
            // Only a "qemu.hw.mainkeys" value of exactly "0" leads to a height. An unset property
            // comes back as "" and falls through to 0.
            if ("0".equals(isEmulator)) {
                // Only checks that the config_showNavigationBar resource exists, not its boolean
                // value. The answer is navigation_bar_height in pixels.
                if (mReactContext.getResources().getIdentifier("config_showNavigationBar", "bool", "android") != 0) {
                    int resourseId = mReactContext.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                    promise.resolve(mReactContext.getResources().getDimensionPixelSize(resourseId));
                    return;
                }

            }
        } catch (Exception e) {
            promise.resolve(0);
            return;
        }

        promise.resolve(0);
    }

    private void updateRNVersion(ReadableMap map) {
        LogUtil.d("updateRNVersion");
        // When the application reports network limiting, the report is skipped and only a log line
        // is uploaded.
        if (MyApplication.getApplication().getIsNetImprove()) {
            LogUtil.d("updateRNVersion接口限流");
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "updateRNVersion接口限流");
            return;
        }
        String version = map.getString("version");
        Log.d("React", "version--" + version);

        String deviceId = CommonUtils.getUUID();
        Log.d("React", "deviceId--" + deviceId);
        String grayscaleConfigId = SpUtils.getString(MyApplication.getAppContext(), "currentGrayscaleConfigId");
        Log.d("React", "grayscaleConfigId--" + grayscaleConfigId);
        // The body is a JSON object with deviceId, the stored grayscale config id and the new
        // React Native version. Headers declare JSON both ways. The response is only logged in the
        // callbacks below.
        Map map1 = new ArrayMap();
        Map map2 = new HashMap();
        map2.put("Content-Type", "application/json");
        map2.put("Accept", "application/json");
        map1.put("deviceId", deviceId);
        map1.put("grayscaleConfigId", grayscaleConfigId);
        map1.put("updatedRnVersion", version);
        Log.d("React", "body---" + new Gson().toJson(map1));
        NetworkUtil.Companion.getInstance().doHttpPostString(NetUtils.getHost() + "/imapptoc/grayscale/user/log/update", "/grayscale/user/log/update", map2, new Gson().toJson(map1), new OnNetworkResponse() {
            @Override
            public void OnNetworkFail(@NonNull String message) {
                LogUtil.d("OnNetworkFail---" + message);
            }

            @Override
            public void OnNetworkServerError() {
                LogUtil.d("OnNetworkServerError---");
            }

            @Override
            public void OnNetworkSuccess(@NonNull String message) {
                LogUtil.d("updateRNVersion OnNetworkSuccess---" + message);
            }
        });

    }

    /**
     * 一键登录
     */
    private void showOnesLogin(ReadableMap map) {
        if (map == null) {
            return;
        }

        // All three guards return silently: a null map, no scene, or a login type other than 2.
        if (map.getString("scene") == null) {
            return;
        }

        if (MyApplication.getApplication().LoginType != 2) {
            return;
        }
        LogUtil.d("login map:" + new Gson().toJson(map.toHashMap()));
        String scene = "";
        scene = map.getString("scene");

        Activity activity = getCurrentActivity();
        // Scene "0" acts only on MainActivity with pre-login ready, and it also marks the
        // activity's login-shown status. Scene "0" in any other situation does nothing.
        if (scene.equals("0")) {
            if (activity != null && activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                if (MyApplication.getApplication().isTencentPreLogin()) {
                    TencentLogin.getInstance().showOnesLogin(mainActivity, scene, null);
                    mainActivity.setGetShowLoginStatus(true);
                }
            }
        } else if (MyApplication.getApplication().isTencentPreLogin()) {
            LogUtil.d("getCurrentActivity---" + activity.getClass().getSimpleName());
            TencentLogin.getInstance().showOnesLogin(activity, scene, null);
        } else {
            // Without pre-login, scenes "1" and "2" fall back to two different web logon routes
            // opened through startWebActivity. Other scene values do nothing.
            if (scene.equals("1")) {
                String url = "external://feature/homePage/homePage.html#/logon";
                startWebActivity(url);
            } else if (scene.equals("2")) {
                String url = "external://feature/homePage/homePage.html#/logon/home";
                startWebActivity(url);
            }
        }
    }

    private void backRoot(ReadableMap map) {
        Activity activity = getCurrentActivity();
        // Returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so the activities above it are
        // closed.
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(map.hasKey("url")) {
            intent.putExtra("url", map.getString("url"));
        }
        // A url inside "result" is written after the top-level one and replaces it. Example:
        // {url:"a", result:{url:"b"}} sends "b".
        if (map.hasKey("result")) {
            ReadableMap result = map.getMap("result");
            if (result.hasKey("url")) {
                intent.putExtra("url", result.getString("url"));
            }
        }
        // checkSeller is always sent as "1".
        intent.putExtra("checkSeller", "1");
        getCurrentActivity().startActivity(intent);
    }

    @ReactMethod
    public void gioClickPv(final String eventName, final ReadableMap map) {
        // Sends a named analytics event. Values keep their bridge types (Double, Boolean, nested
        // HashMap or ArrayList) inside the JSONObject. Any error is printed and the event is
        // dropped.
        LogUtil.d("gioClickPv" + eventName  + map);
        try {
            JSONObject params = new JSONObject();
            for(Map.Entry<String, Object> entry : map.toHashMap().entrySet()){
                params.put(entry.getKey(), entry.getValue());
            }
            GrowingIOHelper.gioUplaod(eventName, params);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void gioSetEver(final ReadableMap map) {
        // Same map-to-JSON copy as gioClickPv, passed to GrowingIOHelper.gioSetEver with no event
        // name.
        try {
            JSONObject params = new JSONObject();
            for(Map.Entry<String, Object> entry : map.toHashMap().entrySet()){
                params.put(entry.getKey(), entry.getValue());
            }
            GrowingIOHelper.gioSetEver(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProductImage(ReadableMap map) {
        try {
            // The parameters arrive as one JSON string in "params", not as map fields. A missing
            // "images" or "origianlImages" array makes optJSONArray return null, and toString then
            // throws; the exception is caught and no image page opens.
            String params = map.getString("params");
            JSONObject paramsObj = new JSONObject(params);
            Gson gson = new Gson();
            ArrayList<String> imageSizes = gson.fromJson(paramsObj.optJSONArray("images").toString(), new TypeToken<ArrayList<String>>() {}.getType());
            ArrayList<String> originalImages = gson.fromJson(paramsObj.optJSONArray("origianlImages").toString(), new TypeToken<ArrayList<String>>() {}.getType());
            // optInt makes a missing index default to 0, and the button status defaults to "0"
            // unless the JSON sets it.
            int index = paramsObj.optInt("index");
            String downloadImageBtnStatus = "0";
            if (paramsObj.has("downloadImageBtnStatus")) {
                downloadImageBtnStatus = paramsObj.optString("downloadImageBtnStatus");
            }
            ADDragImageActivity.startImagePage(getCurrentActivity(), imageSizes, originalImages, index, downloadImageBtnStatus, paramsObj, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showBrowseImage(ReadableMap map) {
        // Reads images and index directly from the map. Unlike showProductImage, the download
        // button status defaults to "1", and the original-image list is not passed.
        ArrayList<String> images = new ArrayList<>();
        try {
            JSONObject paramsObj = new JSONObject(map.toHashMap());
            LogUtil.d("params --" + paramsObj.toString());
            Iterator iterator = map.getArray("images").toArrayList().iterator();
            while (iterator.hasNext()) {
                images.add(iterator.next().toString());
            }
            int index = map.getInt("index");
            LogUtil.d("index---" + index);
            String downloadImageBtnStatus = "1";
            if (paramsObj.has("downloadImageBtnStatus")) {
                downloadImageBtnStatus = paramsObj.getString("downloadImageBtnStatus");
            }
            ADDragImageActivity.startImagePage(getCurrentActivity(), images, index, downloadImageBtnStatus, paramsObj, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getSignature(ReadableMap map, Promise promise) {
        try {
            // map.toString() is parsed as JSON, and only its "NativeMap" object feeds the
            // signature. When that object is absent the call rejects with "params null".
            JSONObject jsonObject = new JSONObject(map.toString());
            final JSONObject nativeMap = jsonObject.optJSONObject("NativeMap");
            if (nativeMap != null) {
                // The signature is built on the application's thread pool, and the promise is
                // settled from that background thread.
                MyApplication.getApplication().getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        List<String> keyList = new ArrayList<>();
                        Iterator<String> iterator = nativeMap.keys();
                        while (iterator.hasNext()) {
                            keyList.add((String) iterator.next());
                        }
                        // Keys are sorted so the signature does not depend on JSON key order.
                        // Example: {b:"2", a:"1"} gives a=1&b=2 once the trailing "&" is removed.
                        Collections.sort(keyList);

                        StringBuilder sb = new StringBuilder();
                        try {
                            for (int i = 0; i < keyList.size(); i++) {
                                sb.append(keyList.get(i));
                                sb.append("=");
                                sb.append(nativeMap.optString((String) keyList.get(i)));
                                sb.append("&");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (sb.length() > 0) {
                            sb.deleteCharAt(sb.length() - 1);
                        }
                        // An empty NativeMap leaves nothing to sign and rejects. Otherwise a fixed
                        // suffix is appended and the MD5 result of MD5.MD5_32 is resolved.
                        if (sb.length() == 0) {
                            promise.reject("params values null");
                            return;
                        }
                        sb.append("YOUR_SIGNATURE_SALT");
                        promise.resolve(MD5.MD5_32(sb.toString()));
                    }
                });
            } else {
                promise.reject("params null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void weixinLogin(Promise promise2) {
        if (getCurrentActivity() == null) {
            return;
        }
        final Activity activity = getCurrentActivity();
        IWXAPI iwxapi = MyApplication.getIWXAPI();
        // Same installed-and-API-level test as checkWeixin. Without it only a toast is shown.
        if (iwxapi.isWXAppInstalled() && iwxapi.getWXAppSupportAPI() >= 0x22000001) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // A random state ties the later callback to this request. A broadcast whose non-empty
            // state differs from ours is ignored.
            req.state = "mirror" + UUID.randomUUID().toString();

            final SendAuth.Req finalReq = req;
            IntentFilter filter = new IntentFilter("action.wx.login.complete");
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    VdsAgent.onBroadcastReceiver(this, context, intent);
                    if (intent == null || intent.getAction() == null) {
                        return;
                    }

                    String action = intent.getAction();
                    switch (action) {
                        case "action.wx.login.complete":
                            int errorCode = intent.getIntExtra("error_code", -1);
                            int authType = intent.getIntExtra("auth_type", -1);
                            String errorStr = intent.getStringExtra("error_str");

                            String code = intent.getStringExtra("auth_code");
                            String state = intent.getStringExtra("state");
                            // 判断state 是否是本次授权
                            if (!TextUtils.isEmpty(state) && !TextUtils.isEmpty(finalReq.state) && !finalReq.state.equalsIgnoreCase(state)) {
                                break;
                            }
                            // The receiver unregisters itself before resolving, so it answers at
                            // most one login. The result holds the error code as text (-1 when
                            // absent) and the authorization code.
                            LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
                            WritableMap res = Arguments.createMap();
                            res.putString("errCode", ""+errorCode);
                            res.putString("code", code);
                            promise2.resolve(res);
                            break;
                        default:
                            break;
                    }
                }
            };
            // The receiver is registered before sendReq so a completion broadcast sent right away
            // is not missed. If sendReq fails, it is removed again and the call rejects with "-1".
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
            boolean success = iwxapi.sendReq(req);
            if (!success) {
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);

                promise2.reject("-1", "sendReq fail");
            }
        } else {
            Toast toast = Toast.makeText(MyApplication.getAppContext(), R.string.not_support_wx, Toast.LENGTH_LONG);
            toast.show();
            VdsAgent.showToast(toast);
        }

    }

    private void getAppVersion(Promise promise) {
        // The numeric versionCode is sent as a string next to versionName.
        int versionCode = AppUtil.getVersionCode(MyApplication.getAppContext());
        String versionName = AppUtil.getVersionName(MyApplication.getAppContext());
        WritableMap res = Arguments.createMap();
        res.putString("versionCode", String.valueOf(versionCode));
        res.putString("versionName", versionName);
        promise.resolve(res);
    }

    private void getH5Version(Promise promise) {
        // Resolves the local H5 version as text, for example 7 becomes "7".
        long localVersion = CheckVersionHelper.getInstance().getLocalVersion();
        LogUtil.d("h5Ver:" + localVersion);
        promise.resolve(String.valueOf(localVersion));
    }

    private void doUpdateApp(ReadableMap map) {
        // Uses the application's tracked activity rather than React Native's current one. Only a
        // BaseReactActivity can show the update dialog.
        if (MyApplication.getApplication().getCrtActivity() == null) {
            ToastUtil.show("页面出错,请重试");
            return;
        }
        // "appInfo" is a JSON string that AppInfo.parse turns into the model the dialog shows.
        AppInfo info = AppInfo.parse(map.getString("appInfo"));
        LogUtil.d("doUpdateApp11------" + new Gson().toJson(info));
        Object activity = MyApplication.getApplication().getCrtActivity();

        if (activity instanceof BaseReactActivity) {
            final BaseReactActivity reactActivity = (BaseReactActivity) activity;
            // Same permission pattern as save: show the dialog at once on a true return, otherwise
            // leave it to the Action. Both paths post to the UI thread.
            if (PermissionUtil.checkStoragePemission(reactActivity, new Action() {
                @Override
                public void onAction(List<String> data) {
                    reactActivity.runOnUiThread(()-> {
                        LogUtil.d("doUpdateApp------" + info);
                        reactActivity.ShowSimpleAppUpdate(reactActivity, info);
                    });
                }
            })) {
                reactActivity.runOnUiThread(()-> {
                    reactActivity.ShowSimpleAppUpdate(reactActivity, info);
                });
            }
        }
    }

    @Override
    @NonNull
    public String getName() {
        // The name under which JavaScript reaches this module in NativeModules.
        return "NativeExecutor";
    }

    public NativeExecutorModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        // Field initializers run before this constructor body, so mActivityEventListener already
        // exists when it is registered.
        mReactContext.addActivityEventListener(mActivityEventListener);
    }

    /**
     * 选择图片(104)或上传腾讯cos(105)后把图片地址回传给rn
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            LogUtil.d("RN onActivityResult resultCode:" + resultCode);
            // SharePlugin starts 104 and 105 on the same activity: only a request of this module
            // (its pending promise) is answered, once.
            final Promise promise = mPromise;
            if (promise == null || (requestCode != 104 && requestCode != 105)) {
                return;
            }
            // Cleared before answering, so a later result for 104 or 105 finds no promise and is
            // ignored.
            mPromise = null;
            // For 104 the picker's "imageUrl" extra is returned as {image}. A null intent, such as
            // on cancel, throws inside the try and rejects with a toast.
            if (requestCode == 104) {
                try {
                    String imageUrl = data.getStringExtra("imageUrl");
                    WritableMap res = Arguments.createMap();
                    res.putString("image", imageUrl);
                    promise.resolve(res);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.show("获取图片失败,请重试");
                    promise.reject(e);
                }

            }else if (requestCode == 105 && data != null) {
                LogUtil.d("COS_UPLOAD_IMAGE----" + data.getStringExtra("cos_image_path"));
                String uri = data.getStringExtra("cos_image_path");
                // The uploader is given the current activity as its context before the upload
                // starts.
                TencentCosUpload.getInstance().setContext(getCurrentActivity());
                TencentCosUpload.getInstance().getSecretInfo(uri, new TencentCosUpload.CosFileUpload() {
                    @Override
                    public void onUploadSuccess(String imageUrl) {
                        try {
                            WritableMap res = Arguments.createMap();
                            res.putString("image", imageUrl);
                            promise.resolve(res);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.show("获取图片失败,请重试");
                        }
                    }

                    @Override
                    public void onUploadFail() {

                    }
                });
            }
        }
    };

    @ReactMethod
    public void doCheckVersion() {
        LogUtil.d("check Version");
        // Broadcasts the "doCheckVersion" action from React Native's current activity or, failing
        // that, from the application's tracked activity. Receivers registered elsewhere handle the
        // check itself.
        Intent intent = new Intent();
        intent.setAction("doCheckVersion");
        if (getCurrentActivity() != null) {
            getCurrentActivity().sendBroadcast(intent);
        } else {
            MyApplication.getApplication().getCrtActivity().sendBroadcast(intent);
            LogUtil.d("current Activity is null");
        }
    }

    private void getUnreadCount(Promise promise) {
        // Besides answering JavaScript, the same unread count is set as the app icon badge.
        final int allUnreadCount = UnicornHelper.getInstance().getUnreadCount();
        AppUtil.setBadgeNum(allUnreadCount, mReactContext);
        try {
            WritableMap res = Arguments.createMap();
            res.putInt("allUnreadCount", allUnreadCount);
            promise.resolve(res);
        }catch (Exception e) {
            e.printStackTrace();
            promise.reject("-1", "allUnreadCount JSONException");
        }


    }

    /**
     * 获取http头
     */
    private void getHttpHeader(Promise promise) {
        // Every common header value is sent as text via toString, and the push registration ID is
        // added as "registrationId".
        JSONObject headerObj = CommonUtils.getCommonInfo(MyApplication.getAppContext());
        WritableMap writableMap = Arguments.createMap();
        Iterator<String> iter = headerObj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = headerObj.opt(key).toString();
            LogUtil.d("header key:" + key + "   value:" + value);

            writableMap.putString(key, value);
        }
        writableMap.putString("registrationId", JPushInterface.getRegistrationID(MyApplication.getAppContext()));
        promise.resolve(writableMap);
    }

    /**
     * 获取安卓应用渠道
     */
    private void getAndroidAppChannel(Promise promise) {
        // The channel is a fixed string rather than one read from the build.
        String appChannel = "tencent";
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("channel", appChannel);
        promise.resolve(writableMap);
    }

    /**
     * 下载图片
     * @param map
     */
    private void downloadImages(ReadableMap map) {
        // Same permission pattern as save, but the raw URL list is passed on. The only feedback is
        // a completion or failure toast; no share dialog opens.
        ArrayList imageUrls = map.getArray("imageUrls").toArrayList();
        if (null == imageUrls) {
            return;
        }

        final String mImageDir = MyApplication.getApplication().getImageDir();
        WeakReference<Activity> activityRef = new WeakReference<>(getCurrentActivity());
        if (PermissionUtil.checkStoragePemission(activityRef.get(), new Action() {
            @Override
            public void onAction(List<String> data) {
                ImageDownLoadUtil.doDownloadImage(activityRef.get(), MyApplication.getApplication().mThreadPool, imageUrls, mImageDir, new ImageDownLoadUtil.OnImageLoaded() {
                    @Override
                    public void onDownloadComplete(ArrayList<String> imageUrls) {
                        ToastUtil.show(MyApplication.getAppContext().getResources().getString(R.string.image_download_complete_msg));

                    }

                    @Override
                    public void onDownloadFailure() {
                        ToastUtil.show(MyApplication.getAppContext().getResources().getString(R.string.image_has_download));
                    }
                });
            }
        })) {
            ImageDownLoadUtil.doDownloadImage(activityRef.get(), MyApplication.getApplication().mThreadPool, imageUrls, mImageDir, new ImageDownLoadUtil.OnImageLoaded() {
                @Override
                public void onDownloadComplete(ArrayList<String> imageUrls) {
                    ToastUtil.show(MyApplication.getAppContext().getResources().getString(R.string.image_download_complete_msg));

                }

                @Override
                public void onDownloadFailure() {
                    ToastUtil.show(MyApplication.getAppContext().getResources().getString(R.string.image_has_download));
                }
            });
        } else {
            ToastUtil.show(R.string.no_permission_save);
        }
    }

    private void onChangeRegion(ReadableMap map) {
        // Both keys are required; areaType is only logged. "zh" selects false and "hk" selects
        // true, while any other value changes nothing.
        String regionType = map.getString("regionType");
        int areaType = map.getInt("areaType");
        LogUtil.d("onChangeRegion, " + " regionType: " + regionType + "  areaType:" + areaType);
        if (regionType.equals("zh")) {
            // Both overloads run for the chosen setting: first the application-wide one, then the
            // one that takes the current activity.
            MyApplication.getApplication().changeLocalSetting(false);
            MyApplication.getApplication().changeLocalSetting(getCurrentActivity(), false);
        } else if (regionType.equals("hk")) {
            LogUtil.d("onChangeRegion");

            MyApplication.getApplication().changeLocalSetting(true);
            MyApplication.getApplication().changeLocalSetting(getCurrentActivity(), true);
        }

    }

}
