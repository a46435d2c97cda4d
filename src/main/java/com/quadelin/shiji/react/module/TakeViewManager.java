/*
 * Exposes a React Native module that JavaScript reaches as "TakeViewManager", and lets native tab
 * taps steer MainActivity. RNPushToNativeController reads the token and userId from MainActivity's
 * Cordova storage plugin. It may start a Tencent pre-login, maps the tab name to an H5 path for
 * the application's update check, then resolves the JS promise, shows a login, or starts the
 * community or image-search screens. The community path runs doCommunity (GET draft info), then
 * either makeDialog with resetCommunityBox or PublishActivity, or goes straight to the image
 * picker. The static reactContext set by the constructor lets sendmsg emit events without an
 * instance, and checkUpdate and sendEvent handle H5 hot updates and pushing data into a Cordova
 * WebView.
 */
package com.quadelin.shiji.react.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.authlogin.tencent.TencentLogin;
import com.quadelin.shiji.BaseCordovaActivity;
import com.quadelin.shiji.CommonCordovaActivity;
import com.quadelin.shiji.MainActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.community.ImagePickerActivity;
import com.quadelin.shiji.community.PublishActivity;
import com.quadelin.shiji.imagesearch.ImageSelectorActivity;
import com.quadelin.shiji.react.BaseReactActivity;
import com.quadelin.shiji.web.NetworkUtil;
import com.quadelin.shiji.web.OnNetworkResponse;
import com.quadelin.utils.CheckVersionHelper;
import com.quadelin.utils.CommonUtils;
import com.quadelin.utils.DateUtils;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.NetUtils;
import com.quadelin.utils.ShareprefrenceHelper;
import com.quadelin.utils.ToastUtil;
import com.quadelin.utils.event.GrowingIOHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.storage.CommonLocalStorage;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class TakeViewManager extends ReactContextBaseJavaModule {

    public static String TAB_ACTION = "RN_MAIN_TAB";
    /**
     * Static, so every new module instance overwrites it; sendmsg reads it and needs at least one
     * instance to have been constructed first.
     */
    private static ReactApplicationContext reactContext;

    public TakeViewManager(ReactApplicationContext reactContext){
        super(reactContext);

        this.reactContext = reactContext;
    }

    /**
     * Holds the last dialog built by makeDialog. The click listeners in doCommunity dismiss
     * through this field, not a local, which works because makeDialog assigns it before returning.
     */
    AlertDialog mDialog = null;

    /**
     * Has three outcomes: a download in progress returns true at once; a downloaded package
     * triggers file replacement; otherwise the version check is delegated to the application. It
     * returns false only when replaceH5Source fails.
     */
    private boolean checkUpdate(Activity context, String url) {
        Log.d("QuadeLin", "checkUpdate...");
        if (MyApplication.getApplication().isUpdating()){
            Log.d("QuadeLin", "正在下载更新包...");
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "正在下载H5更新包");
            return true;
        }
        if (CheckVersionHelper.getInstance().isNewPackageExits()){
            LogUtil.d("QuadeLin", "正在热更中...");
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "H5更新包正在替换文件");
            // The isH5Update flag is a re-entry guard: a second call while a replacement is
            // running returns true without replacing again. The flag is set before replaceH5Source
            // and cleared on both the success and the failure branch.
            if (MyApplication.getApplication().isH5Update())return true;
            MyApplication.getApplication().setH5Update(true);
            if (CheckVersionHelper.getInstance().replaceH5Source()) {
                try {
                    JSONObject params = new JSONObject();
                    params.put("loginUserId", ShareprefrenceHelper.getUserId() );
                    params.put("device_id", CommonUtils.getUUID());
                    params.put("hot_update_name_var", "H5zip替换成功");
                    params.put("exposure_time", DateUtils.getStringDate());
                    // The success and failure branches send the same "hot_update" GrowingIO event
                    // and differ only in hot_update_name_var.
                    GrowingIOHelper.gioUplaod("hot_update",params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only a MainActivity reloads the given url after replacement; any other activity
                // keeps its current page.
                if (context instanceof MainActivity){
                    ((MainActivity)context).loadNewUrl(url);
                }
                MyApplication.getApplication().setH5Update(false);
                return true;
            }else {
                try {
                    JSONObject params = new JSONObject();
                    params.put("loginUserId", ShareprefrenceHelper.getUserId() );
                    params.put("device_id", CommonUtils.getUUID());
                    params.put("hot_update_name_var", "H5zip替换失败");
                    params.put("exposure_time", DateUtils.getStringDate());
                    GrowingIOHelper.gioUplaod("hot_update", params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                MyApplication.getApplication().setH5Update(false);
                return false;
            }
        } else {
            Log.d("QuadeLin", "TakeView 不需热更,走原有逻辑");
            try {
                // The rnVersion and userId are read from the Cordova data of the calling activity.
                // Exceptions here are only printed, and the method still returns true.
                if (context instanceof BaseCordovaActivity) {
                    String rnV = ((BaseCordovaActivity) context).getCordovaData("rnVersion");
                    String userId = ((BaseCordovaActivity) context).getCordovaData("userId");


                    MyApplication.getApplication().checkVersion(context,rnV,userId);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return true;
        }
    }
    /**
     * Asks the server whether the user has a saved community draft, using the token as a header.
     * The fail and server-error callbacks are empty, so on those paths nothing is shown.
     */
    private void doCommunity(final Activity context, final String token, final String userId) {
        String url = NetUtils.getHost() + "/imapptoc/community/user/draft/info";
        ArrayMap<String, String> headParams0 = new ArrayMap<>();
        headParams0.put("token", token);

        final android.content.res.Resources res= context.getResources();
        NetworkUtil.Companion.getInstance().doHttpGet(url, "/imapptoc/community/user/draft/info", headParams0, null, new OnNetworkResponse() {
            @Override
            public void OnNetworkFail(@NotNull String message) {

            }

            @Override
            public void OnNetworkServerError() {

            }

            @Override
            public void OnNetworkSuccess(@NotNull String response) {
                try {
                    // Clears the community state shared in MyApplication before either branch, so
                    // the picker and the publish screen both start from empty product lists and
                    // blank wear fields.
                    MyApplication.getDownloadProducts().clear();
                    MyApplication.getSelectedProduct().clear();
                    MyApplication.getUploadModel().clear();
                    MyApplication.getCommunityActivities().clear();
                    MyApplication.setWearNo("");
                    MyApplication.setWearTitle("");
                    MyApplication.setWearContent("");
                    MyApplication.setExpandJson(null);
                    JSONObject jo = new JSONObject(response);
                    // A non-null "data" object means a draft exists and the choice dialog appears.
                    // A missing "data", or one that is not an object, goes straight to the picker
                    // with wear type 1.
                    if (jo.optJSONObject("data") != null) {
                        // optString yields an empty string when wearNo is absent, and that empty
                        // value is still passed on to both buttons.
                        final String wearNo = jo.optJSONObject("data").optString("wearNo");
                        LogUtil.d("wearNo---" + wearNo);
                        // The first text and listener go to the OK button of makeDialog, which
                        // discards the draft via resetCommunityBox. The second pair goes to the
                        // cancel button, which reopens the draft in PublishActivity with wear type
                        // 3.
                        AlertDialog dialog =makeDialog(res.getString(R.string.community_edit_title),
                                res.getString(R.string.community_publish_new),new View.OnClickListener(){
                                    @Override
                                    @Instrumented
                                    public void onClick(View v) {
                                        // Hands each click to the GrowingIO agent before the app's
                                        // own handling.
                                        VdsAgent.onClick(this, v);
                                        if(mDialog!=null)
                                            mDialog.dismiss();
                                        resetCommunityBox(context,token,userId,wearNo);
                                    }
                                }, res.getString(R.string.community_edit_old),new View.OnClickListener(){
                                    @Override
                                    @Instrumented
                                    public void onClick(View v) {
                                        VdsAgent.onClick(this, v);
                                        if(mDialog!=null)
                                            mDialog.dismiss();
                                        MyApplication.setWearType(3);
                                        Intent intent = new Intent(context, PublishActivity.class);
                                        intent.putExtra("wearType",3);
                                        intent.putExtra("wearNo", wearNo);
                                        intent.putExtra("userId", userId);
                                        // Request code 101 returns to the activity's
                                        // onActivityResult, not to this module.
                                        context.startActivityForResult(intent, 101);

                                    }
                                });
                        dialog.show();
                        // VdsAgent.showDialog is called after show so the agent records the dialog
                        // that is already visible.
                        VdsAgent.showDialog(dialog);
                    } else {
                        MyApplication.setWearType(1);
                        ImagePickerActivity.openActivity(context,22,false,false,false,9,null);
                    }
                } catch (JSONException e) {
                    // A malformed response is only printed; the user sees no dialog and no picker.
                    e.printStackTrace();
                }
            }
        });

    }
    /**
     * POSTs a JSON body with userId, wearNo and operateType "2", using the token as a header. On
     * success it continues exactly like the no-draft path, setting wear type 1 and opening the
     * picker. Both failure callbacks show the same toast, and no picker opens.
     */
    final void resetCommunityBox(final Activity context, String token, String userId,String wearNo){
        Map<String, Object> map = new ArrayMap<>();
        Map<String, String> head=new HashMap<>();
        head.put("token", token);

        map.put("userId", userId);
        map.put("wearNo", wearNo);
        map.put("operateType", "2");

        NetworkUtil.Companion.getInstance().doHttpPostString(NetUtils.getHost() + "/imapptoc/wear/operation/basic",
                "/imapptoc/wear/operation/basic",
                head, new Gson().toJson(map), new OnNetworkResponse() {
                    @Override
                    public void OnNetworkFail(@NonNull String message) {
                        LogUtil.d("resetCommunityBox OnNetworkFail---"+message);
                        ToastUtil.show("操作失败");

                    }

                    @Override
                    public void OnNetworkServerError() {
                        LogUtil.d("resetCommunityBox OnNetworkServerError---");
                        ToastUtil.show("操作失败");
                    }

                    @Override
                    public void OnNetworkSuccess(@NonNull String response) {
                        LogUtil.d("resetCommunityBox OnNetworkSuccess---"+response);
                        MyApplication.setWearType(1);
                        ImagePickerActivity.openActivity(context,22,false,false,false,9,null);
                    }
                });
    }
    /**
     * React Native registers the module under this string, so JavaScript sees it as
     * NativeModules.TakeViewManager.
     */
    @NonNull
    @Override
    public String getName() {
        return "TakeViewManager";
    }


    /**
     * Serializes the map with Gson and turns every double quote into a single quote, so the JSON
     * can be embedded as a JS object literal. For example, {"k":"v"} becomes
     * cordova.fireDocumentEvent('getNativeData', {'k':'v'} ,false);. It is sent to the WebView of
     * a BaseReactActivity or MainActivity; with any other current activity nothing is sent.
     */
    private void sendEvent(HashMap<String, String> paramsMap) {
        String jParms = new Gson().toJson(paramsMap);
        LogUtil.d("jParms:" + jParms.replace("\"", "'"));

        if (getCurrentActivity()!=null && getCurrentActivity() instanceof BaseReactActivity) {
            CordovaWebView rnweb = ((BaseReactActivity) getCurrentActivity()).getWebView();
            String sendScript =  "cordova.fireDocumentEvent('getNativeData', " + jParms.replace("\"", "'") + " ,false);";
            LogUtil.d("script:" + sendScript);
            rnweb.sendJavascript(sendScript);
        } else if (getCurrentActivity()!=null && getCurrentActivity() instanceof MainActivity) {
            CordovaWebView rnweb = ((MainActivity) getCurrentActivity()).getWebView();
            String sendScript =  "cordova.fireDocumentEvent('getNativeData', " + jParms.replace("\"", "'") + " ,false);";
            LogUtil.d("script:" + sendScript);
            rnweb.sendJavascript(sendScript);
        }
    }

    /**
     * Emits "onResume" with an empty payload through RCTDeviceEventEmitter, so any JS
     * DeviceEventEmitter listener for that name fires.
     */
    public static void sendmsg() {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onResume", "");
    }

    /**
     * JS calls this on a tab tap. Resolving "1" tells JS the tab switch may proceed, while "0" is
     * used where the user has no token and a login is shown instead. tabName must be non-null
     * because it drives string switches.
     */
    @ReactMethod
    public void RNPushToNativeController(String tabName,String data,Promise promise){
        LogUtil.d("RNPushToNativeController:" + data + "    tabName---"+tabName);
        // Runs on every call, before the activity check or any tab logic.
        MyApplication.getApplication().uploadFirstEnterInfo("1010001", "");
        String tabUrl = "";

        MainActivity mainActivity = null;
        String token="";
        String userId="";
        // token and userId stay empty unless the current activity is MainActivity and the storage
        // read succeeds. An empty token makes Cart, Me and Community take their logged-out
        // branches.
        if (getCurrentActivity() != null && getCurrentActivity() instanceof MainActivity) {
            LogUtil.d("amin000000--"+getCurrentActivity().getClass().getSimpleName());
            mainActivity = (MainActivity) getCurrentActivity();

            try{
                mainActivity.setCrtTabName(tabName);
                // The storage comes from the plugin registered as "SecureLocalStorage" in the
                // WebView's plugin manager. A failed lookup or cast lands in the catch and leaves
                // both values empty.
                CommonLocalStorage storage = (CommonLocalStorage)mainActivity.getWebView().getPluginManager().getPlugin("SecureLocalStorage");
                token = storage.getItem(MyApplication.getAppContext(),"token");
                userId = storage.getItem(MyApplication.getApplication(),"userId");
            }catch (Exception e){
                e.printStackTrace();
                LogUtil.d("QuadeLin", "不能打开页面");
            }
        }else {
            LogUtil.d("getCurrentActivity is null");
        }

        if (NetUtils.getMobileDataState(MyApplication.getAppContext())==0) {
            LogUtil.d("getMobileDataState1111----"+MyApplication.getApplication().isTencentPreLogin()+
                    "  isMainPageShowTencent::"+MyApplication.getApplication().isMainPageShowTencent()+
                    "   token---"+TextUtils.isEmpty(token)+" isnull_"+(mainActivity==null));
            // Pre-login starts only when all of these hold: getMobileDataState returned 0, no
            // pre-login has run, the main page has not shown the Tencent login, there is no token,
            // and a MainActivity is available.
            if (!MyApplication.getApplication().isTencentPreLogin() &&
                    !MyApplication.getApplication().isMainPageShowTencent() &&
                    TextUtils.isEmpty(token) && mainActivity!=null) {
                LogUtil.d("getMobileDataState");
                MyApplication.getApplication().tencentPreLogin(mainActivity, null, false);
            }
        }

        // Only four tabs map to H5 paths; for example, "Filter" gives "home/category". WishList,
        // Community and Search leave tabUrl empty.
        switch (tabName) {
            case "Cart":
                tabUrl = "home/cart";
                break;
            case "Me":
                tabUrl = "home/my";
                break;
            case "Home":
                tabUrl = "home/index";
                break;
            case "Filter":
                tabUrl = "home/category";
                break;
        }

        // This is the application's checkUpdate, not the private one above. It runs even when
        // mainActivity is null, and then receives null.
        MyApplication.getApplication().checkUpdate(mainActivity,tabUrl,1);
        if (mainActivity == null) {
            return;
        }
        // WishList is the only tab that calls showWebView(true); every other branch passes false.
        switch (tabName) {
            case "Home":
                promise.resolve("1");
                MyApplication.setRNselectedTab("Home");
                mainActivity.showWebView(false);
                break;
            case "Filter":
                promise.resolve("1");
                MyApplication.setRNselectedTab("Filter");
                mainActivity.showWebView(false);
                break;
            case "WishList":
                promise.resolve("1");
                MyApplication.setRNselectedTab("WishList");
                mainActivity.showWebView(true);
                return;
            case "Cart":
                // Without a token the Cart tab is not recorded as selected, so RNselectedTab keeps
                // its previous value.
                if (!TextUtils.isEmpty(token)) {
                    promise.resolve("1");
                    MyApplication.setRNselectedTab("Cart");
                    mainActivity.showWebView(false);
                } else {
                    promise.resolve("0");
                    showOnesLogin(mainActivity);
                    mainActivity.showWebView(false);
                    return;
                }

                break;
            case "Me":
                if (!TextUtils.isEmpty(token)){
                    promise.resolve("1");
                    MyApplication.setRNselectedTab("Me");
                    mainActivity.showWebView(false);
                } else {
                    // Without a token, the Me tab shows the one-step login only when pre-login has
                    // run and LoginType is 2, returning before the tab is recorded. In every other
                    // case Me is selected and resolved "1" even without a token.
                    if (MyApplication.getApplication().isTencentPreLogin()){
                        if (MyApplication.getApplication().LoginType==2){
                            LogUtil.d("OnesLogin", "TakeView getCurrentActivity---"+getCurrentActivity().getClass().getSimpleName());
                            TencentLogin.getInstance().showOnesLogin(getCurrentActivity(), "1", null);
                            mainActivity.showWebView(false);
                            return;
                        }
                    }
                    promise.resolve("1");
                    MyApplication.setRNselectedTab("Me");
                    mainActivity.showWebView(false);
                }
                break;
            case "Community":
                if (!TextUtils.isEmpty(token)) {
                    // doCommunity is asynchronous, so showWebView(false) runs before the draft
                    // response arrives.
                    doCommunity(mainActivity, token, userId);
                    mainActivity.showWebView(false);
                } else {
                    showOnesLogin(mainActivity);
                    promise.resolve("0");
                    mainActivity.showWebView(false);
                    return;
                }

                break;
            case "Search":
                // Opens the image selector in search mode; this branch returns without recording a
                // selected tab.
                Intent intent = new Intent(mainActivity, ImageSelectorActivity.class);
                intent.putExtra("actionType","search");
                mainActivity.startActivity(intent);
                mainActivity.showWebView(false);
                return;
        }

        // Reached only by the branches that break; the returning branches skip this log.
        LogUtil.d("tab url--"+tabUrl);
    }

    /**
     * Does something only when LoginType is 2; for any other value Cart and Community resolve "0"
     * with no login screen. With pre-login done, the Tencent login opens on the current activity.
     * Otherwise, unless an H5 update is running, the "logon" page resolved by getRealUrl opens in
     * a CommonCordovaActivity started from mainActivity.
     */
    private void showOnesLogin(MainActivity mainActivity) {
        if (MyApplication.getApplication().LoginType==2){
            if (MyApplication.getApplication().isTencentPreLogin()){
                LogUtil.d("OnesLogin", "TakeView getCurrentActivity---"+getCurrentActivity().getClass().getSimpleName());
                TencentLogin.getInstance().showOnesLogin(getCurrentActivity(), "1", null);
            }else {
                if (!MyApplication.getApplication().isH5Update()){
                    String share_username_url = mainActivity.getRealUrl("logon");
                    Intent intent_help = new Intent(mainActivity, CommonCordovaActivity.class);
                    intent_help.putExtra("url", share_username_url);
                    mainActivity.startActivity(intent_help);
                }
            }
        }
    }

    /**
     * ok and okListener go to the OK button; cancel and cancelListener go to the cancel button. The
     * builder, inflater and font asset all come from the current activity. The result is also
     * stored in mDialog.
     */
    public AlertDialog makeDialog(String content, String ok, View.OnClickListener okListener, String cancel, View.OnClickListener cancelListener) {
        // getCurrentActivity must be non-null here. When called from a network callback, the
        // dialog attaches to whichever activity is current at that moment.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
        LayoutInflater inflater = getCurrentActivity().getLayoutInflater();
        // Inflating with a null parent means the root's layout params from the XML are not
        // applied.
        View layout = inflater.inflate(R.layout.community_dialog_layout, null   );

        TextView text = (TextView) layout.findViewById(R.id.alert_text);
        // The typeface is loaded from assets on every call and applied only to the message text,
        // not the buttons.
        Typeface type = Typeface.createFromAsset(getCurrentActivity().getAssets(), "font/HYa3gj.ttf");
        text.setTypeface(type);

        TextView btn_cancel = (TextView) layout.findViewById(R.id.btn_cancel);
        btn_cancel.setText(cancel);
        btn_cancel.setOnClickListener(cancelListener);
        TextView btn_ok = (TextView) layout.findViewById(R.id.btn_ok);
        btn_ok.setText(ok);
        btn_ok.setOnClickListener(okListener);
        // append adds content after any text the layout already gives alert_text.
        // LinkMovementMethod then makes links in that text clickable.
        text.append(content);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(layout);

        // Being cancelable lets the back key close the dialog without running either listener.
        builder.setCancelable(true);
        // The dialog is only created here; the caller must show it, as doCommunity does.
        mDialog = builder.create();
        return mDialog;
    }
}
