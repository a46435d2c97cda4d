/*
 * Runs the app's main screen, which stacks a Cordova WebView under a React Native root view and
 * chooses at start-up which of the two is visible. onCreate first sets the layout and Cordova
 * view, then caches the SecureLocalStorage plugin, reads the stored token and user id, and boots
 * the React "BottomTab" component. Later intents, push bundles, deep links and broadcasts become
 * tab-selection events sent to React Native or launches of CommonCordovaActivity. A main-thread
 * Handler runs delayed analytics and the bottom-menu resize sequence, and a double back press
 * finishes every tracked activity and kills the process. mCommonLocalStorage, mToken and mUserId
 * are shared state that later calls depend on.
 */
package com.quadelin.shiji;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.jpush.android.api.JPushInterface;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessaging;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.authlogin.tencent.TencentLogin;
import com.quadelin.eventbus.EventBusHelper;
import com.quadelin.eventbus.EventBusMessage;
import com.quadelin.model.ActivityModel;
import com.quadelin.model.AppInfo;
import com.quadelin.service.IconReplaceService;
import com.quadelin.shiji.react.BaseReactActivity;
import com.quadelin.shiji.web.NetworkUtil;
import com.quadelin.shiji.web.OnNetworkResponse;
import com.quadelin.talkingdata.OrderTrackHelper;
import com.quadelin.talkingdata.TalkingDataHelper;
import com.quadelin.utils.AppUtil;
import com.quadelin.utils.CacheUtil;
import com.quadelin.utils.CheckVersionHelper;
import com.quadelin.utils.CommonUtils;
import com.quadelin.utils.DateUtils;
import com.quadelin.utils.ImageDownLoadUtil;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.NetUtils;
import com.quadelin.utils.PermissionUtil;
import com.quadelin.utils.ShareprefrenceHelper;
import com.quadelin.utils.SpUtils;
import com.quadelin.utils.UIUtil;
import com.quadelin.utils.WebViewManager;
import com.quadelin.utils.event.GrowingIOHelper;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.apache.cordova.storage.CommonLocalStorage;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Members such as appView, preferences, launchUrl, cordovaInterface, getRealUrl, getRNEnable,
 * getCordovaData, JumpWithDeepLink and mDeepLinkObj are not declared here and come from
 * BaseCordovaActivity or its ancestors. Deprecation warnings are suppressed for the whole class
 * because it calls deprecated APIs such as the no-argument Handler constructor and
 * PackageManager.GET_SIGNATURES.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends BaseCordovaActivity {

    private final String TAG = "MainActivity";


    /**
     * Start as empty strings so the isEmpty checks in checkAppVersion and onCreate can run before
     * initUserInfo replaces them with the stored values. mUserId is also saved in
     * onSaveInstanceState and sent with the push-token upload.
     */
    private String mUserId = "";
    private String mToken = "";

    /**
     * When true, showTencentLogin does not open the one-tap login even if no token is stored. Only
     * setGetShowLoginStatus changes it.
     */
    private boolean isGetShowLoginStatus = false;
    /**
     * Overlay view over the page; its click listener closes the wish-list filter in the web page,
     * and showBottomModal toggles it between VISIBLE and GONE.
     */
    private View bottomModal;

    /**
     * The layout's SystemWebView wrapped by createCordovaWebView. Its visibility is flipped
     * whenever React Native is enabled or disabled, and resizeWebView and resizeWebViewDelay
     * change its bottom margin.
     */
    private  SystemWebView webRootView;

    /**
     * Static so that other classes can reach the current root view. onDestroy sets it to null and
     * reloadRNUpdate replaces it, so callers must read it fresh rather than keep a copy.
     */
    public static ReactRootView mRNRootView;
    /**
     * Comes from the application's getReactBuilder and can be null, in which case
     * initAndLoadReactView returns before starting React. sendTabStatusToRN checks it for null,
     * but the two-argument sendEvent does not.
     */
    private ReactInstanceManager mReactInstanceManager;
    public FrameLayout rnRootView = null;
    private String mCrtTabName = "Home";

    /**
     * Lifecycle marker read through getPageState: 0 initially, 3 after onResume, 1 after onPause
     * and 4 after onStop.
     */
    private  int PAGE_STATE = 0;
    /**
     * EventBus tag; when onMessageEvent receives it, reloadPage loads launchUrl into the WebView
     * again.
     */
    public static final int PAGE_REFRESH = 10000;


    /**
     * Holds the update info when storage permission has to be requested first, so that the result
     * for request code 17 in onRequestPermissionsResult can still show the update dialog.
     */
    private AppInfo mUpdateAppInfo = null;

    /**
     * Set in registBroadCast and filled lazily by getCommonLocalStorage. The push-registration
     * callback, initCommonInfo, storeSwitchValue, onRequestPermissionsResult and the Handler use
     * it directly, so those paths assume registBroadCast has already run.
     */
    private CommonLocalStorage mCommonLocalStorage;



    /**
     * Handles only the three actions added to the filter in registBroadCast. It is registered in
     * onCreate and unregistered in onDestroy, so it is active only for this activity's lifetime.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // VdsAgent is notified before the action is handled, which keeps the instrumentation
            // callback first in line.
            VdsAgent.onBroadcastReceiver(this, context, intent);
            String action = intent.getAction();
            if (action.equals("doCheckVersion"))
                checkAppVersion();
            else if(action.equals("pageRefresh")){

                refreshRNPage();
            }else if(action.equals("paytask")) {
                // The empty token makes startOrderTask read the current token from
                // SecureLocalStorage, so the order check uses whatever login state is stored at
                // that moment.
                startOrderTask("");
            }
        }
    };

    /**
     * Called from onStart, paired with stopScreenShotListen in onPause. It never asks for
     * permission itself; it returns silently when external storage is not mounted or
     * WRITE_EXTERNAL_STORAGE has not already been granted.
     */
    private void checkPermissionAndStartScreenShotListen(){
        String sdStatus = Environment.getExternalStorageState();
        if(!sdStatus.equals(Environment.MEDIA_MOUNTED)) {// 检测sdcard是否可用
            return;
        }
        int permission = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // start listening
            MyApplication.getApplication().startScreenShotListen();
        }
    }

    /**
     * Decides which IconReplaceService job to start from the JSON stored under "replaceIconInfo".
     * If nothing is stored it starts type 1. If replaceType is 1 and more than 60000 ms have
     * passed since replaceTime it starts type 2. For example, with replaceTime 10:00:00 and the
     * current time 10:00:30, elapsed is 30000 and nothing starts. A missing replaceTime reads as
     * 0, which makes elapsed very large. Malformed JSON is caught and nothing starts.
     */
    private void checkReplaceIcon() {
        String iconInfo = SpUtils.getString(MyApplication.getAppContext(), "replaceIconInfo");
        try {
            if (!TextUtils.isEmpty(iconInfo)) {
                JSONObject info = new JSONObject(iconInfo);
                long replaceTime = info.optLong("replaceTime");
                int replaceType = info.optInt("replaceType");
                long elapsed = System.currentTimeMillis() - replaceTime;
                if (replaceType == 1 && elapsed > 60000L) {
                    Intent intent = new Intent(this, IconReplaceService.class);
                    intent.putExtra("type", 2);
                    startService(intent);
                    LogUtil.d("startService");
                }
            } else {
                Intent intent = new Intent(this, IconReplaceService.class);
                intent.putExtra("type", 1);
                startService(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the Cordova preferences to WebViewManager to prepare cached web views; onDestroy calls
     * WebViewManager destroy to pair with it.
     */
    private void createWebViewCache(Context context) {
        WebViewManager.Companion.prepare(context, preferences);
    }

    /**
     * Must run after initCordovaView because it reads the plugin manager of appView. It caches the
     * SecureLocalStorage plugin before any callback that writes into it, registers the broadcast
     * receiver, and starts push registration.
     */
    private void registBroadCast() {
        mCommonLocalStorage = (CommonLocalStorage) appView.getPluginManager().getPlugin("SecureLocalStorage");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("doCheckVersion");
        intentFilter.addAction("pageRefresh");
        intentFilter.addAction("paytask");

        registerReceiver(mReceiver, intentFilter);


        //register TPNS
        XGPushManager.registerPush(MyApplication.getAppContext(), new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.d("TPush", "注册成功，设备token为：" + data);
                try {
                    mCommonLocalStorage.setItem(MyApplication.getAppContext(), "txPushToken", data.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.d("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
            }
        });

    }

    /**
     * Applies BackgroundColor only when the preference is present, so the WebView keeps its
     * default background otherwise. Requesting focus from touch lets the page take key input
     * without a tap first.
     */
    @Override
    protected void applyWebViewStyle() {
        if (preferences.contains("BackgroundColor")) {
            int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
            appView.getView().setBackgroundColor(backgroundColor);
        }
        appView.getView().requestFocusFromTouch();
    }

    /**
     * 检查版本更新
     */
    public void checkAppVersion() {

        // Returns early while the application reports an update in progress, so two version checks
        // never run alongside one another.
        if(MyApplication.getApplication().isUpdating()){
            return;
        }

        // Request parameters are sent only when a React Native version is known. If getCordovaData
        // returns an empty string or the literal "null", params stays null and the helper is
        // called without a body map.
        String oldVersion = getCordovaData("rnVersion");
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");

        Map<String,String> params = null;
        if(!(oldVersion.isEmpty()||oldVersion.equals("null"))){
            params = new ArrayMap<>();
            params.put("appPlatform","2");
            params.put("appVersion", AppUtil.getVersionName(MyApplication.getAppContext()));
            params.put("currentRnVersion",oldVersion);
            params.put("deviceId",CommonUtils.getUUID());

            // userId is added only when initUserInfo found one; otherwise the request goes out
            // without it.
            if(!mUserId.isEmpty()){
                LogUtil.d("main userId---"+mUserId);
                params.put("userId",mUserId);
            }else{
                LogUtil.d("userID is null");
            }
        }

        // The network callbacks only act on success; a failure or server error leaves the stored
        // switches and the update state unchanged.
        CheckVersionHelper.getInstance().getOnlineVersionV2(params,headers, new OnNetworkResponse() {
            @Override
            public void OnNetworkSuccess(@NonNull String resp) {
                LogUtil.d("OnNetworkSuccess:"+resp);
                try {
                    // AppInfo.parse, storeSwitchValue and the parseInt calls below can all throw.
                    // Any exception jumps to the catch at the end, which also skips doTotalUpdate.
                    AppInfo appInfo = AppInfo.parse(resp);
                    if(appInfo.currentGrayscaleConfigId != null){
                        SpUtils.putString(MyApplication.getAppContext(), "currentGrayscaleConfigId", appInfo.currentGrayscaleConfigId);
                    }
                    storeSwitchValue(appInfo);
                    long curLocalVersion = CheckVersionHelper.getInstance().getLocalVersion();
                    LogUtil.d("APP infoversion:"+appInfo.h5Version + " localversion:"+curLocalVersion);
                    // True when the server marks the Android update as forced ("1"). A forced
                    // update is offered even if the user chose to ignore that version.
                    boolean isUpToDate = appInfo.androidForceUpdateApp.equals("1") ? true : false;
                    // A dialog is considered only when androidVersion parses to more than 200013,
                    // and then only if the update is forced or newer than the ignored version. For
                    // example, with androidVersion "200020", not forced, and an ignored version of
                    // 200020, nothing is shown; with an ignored version of 200015, it is shown.
                    if (Integer.parseInt(appInfo.androidVersion)  > 200013) {
                        if (isUpToDate || Integer.parseInt(appInfo.androidVersion) > ShareprefrenceHelper.getIgnoreVersion()) {

                            mUpdateAppInfo = appInfo;
                            // With storage permission the dialog is posted to the UI thread
                            // through runOnUiThread. Without it, an explanation dialog asks first
                            // and then requests permission with code 17, and
                            // onRequestPermissionsResult shows the update from mUpdateAppInfo.
                            if (ContextCompat.checkSelfPermission(MainActivity.this.getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                runOnUiThread(() -> createAndShowAppUpdate(MainActivity.this, appInfo));
                            } else {
                                try {
                                    PermissionUtil.showAndRequestPermissionDialog(MainActivity.this, MainActivity.this.getResources().getString(R.string.permission_media_storage_request), MainActivity.this.getResources().getString(R.string.permission_media_storage_request_msg),
                                            new PermissionUtil.OnPermissionDialogCallback() {
                                                @Override
                                                public void OnConfirmClick() {
                                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 17);
                                                }

                                                @Override
                                                public void OnCancelClick() {

                                                }
                                            });

                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                    // Runs whenever parsing succeeds, whether or not an app-update dialog was
                    // shown.
                    MyApplication.getApplication().doTotalUpdate(MainActivity.this,appInfo);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnNetworkFail(@NonNull String err) {
            }

            @Override
            public void OnNetworkServerError() {
            }
        });
    }

    /**
     * Swallows ACTION_DOWN when MyApplication.isFastClick(300) reports true, so child views never
     * see the start of that tap. Other actions always pass through.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                if (MyApplication.isFastClick(300)) {
                    return true;
                }
            }

        return super.dispatchTouchEvent(ev);

    }



    /**
     * Looks up the WebView in activity_main, so the content view must already be set. onCreate
     * calls setContentView before initCordovaView for that reason.
     */
    @Override
    protected CordovaWebView createCordovaWebView() {
        webRootView = findViewById(R.id.webrootview);
        return new CordovaWebViewImpl(new SystemWebViewEngine(webRootView));
    }

    /**
     * Called from onCreate after initUserInfo. It attaches the React root inside rnRootView,
     * decides whether the web view is visible, and then starts the React application.
     */
    private void setUpViews() {

        // Gives the Cordova view the id R.id.web_layout so other code can find it by that id.
        appView.getView().setId(R.id.web_layout);

        bottomModal = (View) findViewById(R.id.main_bottom_modal);

        bottomModal.setOnClickListener(mViewClick);

        // react native
        rnRootView = (FrameLayout) findViewById(R.id.rtView);

        mRNRootView = new ReactRootView(this);


        try {
            // Fires on the first layout pass of the React root, logs the timestamp as the moment
            // the home components finished loading, and then removes itself so the log is written
            // once.
            mRNRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    long timeDiff = System.currentTimeMillis();
                    String msg = "页面启动统计首页组件完成加载|" + timeDiff;
                    AliyunLogHelper.Companion.getLogInstance().uploadPageTimeLog(msg);

                    // 在这里移除监听
                    mRNRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
        }


        // 添加到视图树中
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // With MATCH_PARENT in both directions the gravity has no visible effect on size; it only
        // pins the view to the bottom edge if the parent lays it out smaller.
        params.gravity = Gravity.BOTTOM;

        mRNRootView.setLayoutParams(params);

        rnRootView.addView(mRNRootView);

        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // INVISIBLE rather than GONE keeps the WebView in the layout and loaded while React Native
        // draws the visible screen.
        if(getRNEnable()){
            LogUtil.d("RN is enable");
            webRootView.setVisibility(View.INVISIBLE);
            VdsAgent.onSetViewVisibility(webRootView, View.INVISIBLE);
        }else{
            webRootView.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(webRootView, View.VISIBLE);
        }
        // Must come after mRNRootView has been added to rnRootView, because startReactApplication
        // renders into that attached view.
        initAndLoadReactView();

    }

    /**
     * Gets a fresh manager from the application builder each time, so reloadRNUpdate picks up
     * whatever instance the builder returns. The component name "BottomTab" and the selectedTab
     * prop define the initial React screen.
     */
    private void initAndLoadReactView(){
        mReactInstanceManager = MyApplication.getApplication().getReactBuilder(this);
        if(mReactInstanceManager == null)
            return;
        Bundle bundle = new Bundle();
        String selectedTab = MyApplication.getRnSelectedTab();
        LogUtil.d("initAndLoadReactView:"+selectedTab);
        bundle.putString("selectedTab",selectedTab);
        mRNRootView.startReactApplication(mReactInstanceManager, "BottomTab", bundle);
        // One-shot flag: a pending refresh request is turned into a refreshHomePage event and then
        // cleared. sendEvent queues the event until the React context exists.
        if (MyApplication.IS_REFRESH_MAIN_PAGE) {
            refreshRNPage();
            MyApplication.IS_REFRESH_MAIN_PAGE = false;
        }

    }

    /**
     * Stores the common info JSON under "getHttpHeader" in SecureLocalStorage, so it can be read
     * later by that key. A null result from getCommonInfo leaves the key untouched.
     */
    private void initCommonInfo() {
        JSONObject commonInfo = CommonUtils.getCommonInfo(MyApplication.getAppContext());
        if (commonInfo != null) {
            try {
                mCommonLocalStorage.setItem(MyApplication.getAppContext(), "getHttpHeader", commonInfo.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the login state once per onCreate and fans it out: mToken and mUserId, a copy of the
     * token in SpUtils (read by uploadPrivacyAgreement), the push-token upload, the order check,
     * the location config and the app-info switch. The user-info request follows only when a token
     * exists.
     */
    private void initUserInfo() {
        String url = NetUtils.getHost() + "/imapptoc/user/info";
        CommonLocalStorage storage = getCommonLocalStorage();
        try {
            LogUtil.d("RNEnable------" + storage.getItem(MyApplication.getAppContext(), "RNEnable"));
            mToken = storage.getItem(MyApplication.getAppContext(), "token");
            mUserId = storage.getItem(MyApplication.getAppContext(), "userId");
            String pushToken = storage.getItem(MyApplication.getAppContext(), "txPushToken");
            // The token is masked in the log; only whether it is empty is printed.
            LogUtil.d("mainpage Token:" + (TextUtils.isEmpty(mToken) ? "empty" : "***") + " channel_name:tencent");
            SpUtils.putString(getApplicationContext(), "token", mToken);
            if (!mToken.isEmpty()) {
                uploadTPNSToken(pushToken, mToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.d("start payment track!!!");
        startOrderTask(mToken);
        MyApplication.getApplication().getLocationConfig(this, mToken, 1);
        if (!mToken.isEmpty()) {
            MyApplication.getApplication().checkAppInfoSwitch(mToken);
        }
        // The null check guards against getItem returning null.
        if (mToken != null && !mToken.isEmpty()) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Accept", "application/json");
            headers.put("token", mToken);
            NetworkUtil.Companion.getInstance().doHttpGet(url, "imapptoc/user/info", headers, null, new OnNetworkResponse() {
                @Override
                public void OnNetworkFail(@NotNull String err) {
                    LogUtil.d("resp--" + err);
                }

                @Override
                public void OnNetworkSuccess(@NotNull String resp) {
                    // The user id is read with optInt, so a missing field becomes "0". The
                    // telephone string has the form "+countryCode-mobile|userId"; for example,
                    // countryCode "1", mobile "5550100" and userId 42 give "+1-5550100|42".
                    try {
                        JSONObject respObj = new JSONObject(resp);
                        JSONObject data = new JSONObject(respObj.optString("data"));
                        String countryCode = data.optString("countryCode");
                        String mobile = data.optString("mobile");
                        String userId = String.valueOf(data.optInt("userId"));
                        LogUtil.d("main userid---" + userId);
                        ShareprefrenceHelper.setUserId(userId);
                        String telephone = "+" + countryCode + "-" + mobile + "|" + userId;
                        storage.setItem(MyApplication.getAppContext(), "telephone", telephone);
                        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "获取用户信息成功");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void OnNetworkServerError() {
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The start timestamp is logged before super.onCreate so the measurement includes the
        // Cordova setup.
        LogUtil.d("Main onCreate");
        long timeDiff = System.currentTimeMillis();
        String msg = "页面启动统计首页开始创建|"+timeDiff;
        AliyunLogHelper.Companion.getLogInstance().uploadPageTimeLog(msg);

        // Order matters here: the layout must be set before initCordovaView, because
        // createCordovaWebView looks up R.id.webrootview, and registBroadCast needs the resulting
        // appView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        super.initCordovaView();

        registBroadCast();
        // Default entry page inside the bundled assets; the block below may redirect it to a
        // downloaded copy.
        launchUrl = "file:///android_asset/www/feature/homePage/homePage.html#/wishList";
        if(CheckVersionHelper.getInstance().getAssetVersion() < CheckVersionHelper.getInstance().getLocalVersion()){
            String[] data = CheckVersionHelper.getInstance().getLocalUrl().split("www");
            if(launchUrl.contains("android_asset")) {
                launchUrl = launchUrl.replace("file:///android_asset/", data[0]);
            }
        }
        // Tracking, common info and user info run before setUpViews, so the token and storage
        // values exist before React starts.
        initDataTrack();
        initCommonInfo();

        initUserInfo();

        setUpViews();

        // While an update is downloading, no page is loaded here; the event is only logged.
        if(MyApplication.getApplication().isUpdating()){

            LogUtil.d("QuadeLin",MainActivity.class.getSimpleName()+">>正在下载更新包...");
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"MainActivity正在下载H5更新包");
        }else{
            // When a new H5 package is already on disk, loading is handed to doLoadH5Source, and
            // the redirect and deep-link extras below are not handled in this branch.
            if(CheckVersionHelper.getInstance().isNewPackageExits()) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("loginUserId",ShareprefrenceHelper.getUserId());
                    data.put("device_id",CommonUtils.getUUID());
                    data.put("hot_update_name_var","本地存在h5热更包");
                    data.put("exposure_time", DateUtils.getStringDate());
                    GrowingIOHelper.gioUplaod("hot_update", data);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                MyApplication.getApplication().doLoadH5Source(this,"");
            }
            else {
                try {
                    JSONObject data = new JSONObject();
                    data.put("loginUserId",ShareprefrenceHelper.getUserId());
                    data.put("device_id",CommonUtils.getUUID());
                    data.put("hot_update_name_var","本地无h5热更包");
                    data.put("exposure_time", DateUtils.getStringDate());
                    GrowingIOHelper.gioUplaod("hot_update", data);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                LogUtil.d("launchUrl::"+ launchUrl);
                loadUrl(launchUrl);
                if(getIntent()!=null && getIntent().getStringExtra("redirectUrl")!=null){
                    String redirectUrl = "external://feature/homePage/homePage.html#/"+getIntent().getStringExtra("redirectUrl");
                    Intent intent = new Intent(this, CommonCordovaActivity.class);
                    intent.putExtra("url",redirectUrl);
                    startActivity(intent);
                }
                if(getIntent()!=null && getIntent().getStringExtra("linkRedirectUrl")!=null){
                    String linkRedirectUrl = getIntent().getStringExtra("linkRedirectUrl");
                    // Without a login token the link is saved under "linkRedirectUrl" for later.
                    // It is followed at once only when LoginType is 2; with a token it is followed
                    // immediately.
                    if(mToken.isEmpty()){
                        SpUtils.putString(MyApplication.getAppContext(), "linkRedirectUrl", linkRedirectUrl);
                        if(MyApplication.getApplication().LoginType == 2){
                            LogUtil.d("main create JumpWithDeepLink4444");
                            JumpWithDeepLink(linkRedirectUrl);
                        }
                    }else{
                        LogUtil.d("main create JumpWithDeepLink3333");
                        JumpWithDeepLink(linkRedirectUrl);
                    }
                    // setUpViews has already started the React app, so this tab choice only
                    // affects later reads of getRnSelectedTab, such as in onResume and
                    // reloadRNUpdate.
                    if(getIntent().getStringExtra("tabName")!=null){
                        if(getIntent().getStringExtra("tabName").length() > 0) {
                            LogUtil.d("main tabName:"+getIntent().getStringExtra("tabName"));
                            MyApplication.setRNselectedTab(getIntent().getStringExtra("tabName"));
                        }
                    }
                }else {
                    // With no link in the intent and LoginType 1, a link saved by an earlier
                    // launch is followed instead.
                    if(MyApplication.getApplication().LoginType == 1){
                        String link_Redirect_url = SpUtils.getString(MyApplication.getAppContext(), "linkRedirectUrl");
                        if(!link_Redirect_url.isEmpty()){
                            LogUtil.d("main create JumpWithDeepLink2222");
                            JumpWithDeepLink(link_Redirect_url);

                        }
                    }
                }
            }
        }

        // Registration is paired with EventBusHelper.register(this, false) in onDestroy.
        EventBusHelper.register(this, true);
        getDeviceInfo();


        LogUtil.d("registrationId:::"+JPushInterface.getRegistrationID(MyApplication.getAppContext()));

        // The version analytics upload runs on the main thread 3000 ms later, once storage and
        // React are set up.
        mHandler.sendEmptyMessageDelayed(GIO_UPLOAD_VERSION, 3000);
        getWaikaPayUrl();
        // On Huawei devices, push auto-init is enabled, push is turned on, and the HMS token is
        // fetched on a background thread.
        if (AppUtil.isBrandHuawei()) {
            LogUtil.d("isBrandHuawei--------");
            HmsMessaging.getInstance(this).setAutoInitEnabled(true);
            setmReceiverNotifyMsg();
            getToken();
        }
        if(getIntent()!=null){
            Bundle bundle = getIntent().getBundleExtra("pushParams");
            if(bundle != null) {
                jumpByPush(bundle);
            }

            String tabName = getIntent().getStringExtra("tabName");
            String tabParam = getIntent().getStringExtra("tabParam");
            LogUtil.d("tabName----" + tabName + ", tabParam----" + tabParam);
            // A tabParam of "rnPage" opens a standalone React page with tabName as its page name
            // instead of switching tabs.
            if(!TextUtils.isEmpty(tabParam)) {
                if ("rnPage".equals(tabParam)) {
                    Intent nextIntent = new Intent(this, BaseReactActivity.class);
                    Bundle data = new Bundle();
                    data.putString("pageName", tabName);
                    data.putString("pageParam", tabParam);
                    nextIntent.putExtra("data", data);
                    cordovaInterface.getActivity().startActivity(nextIntent);
                }
            }
        }
        uploadFirstVisit();
        createWebViewCache(MyApplication.getAppContext());

        // upload first enter app info
        MyApplication.getApplication().uploadFirstEnterInfo("1010001", "");

        // Only LoginType 1 copies login extras from the launch intent into web storage here;
        // onNewIntent does it for every intent when React Native is enabled.
        if (MyApplication.getApplication().LoginType == 1) {
            if (getIntent() != null) {
                LogUtil.d("receiveLoginData create");
                receiveLoginData(getIntent());
            }
        }

    }

    /**
     * Copies only non-null, non-empty login extras into web storage, so an intent without a field
     * keeps the value already stored. It then follows any deep link saved under
     * SP_KEY_DEEPLINK_URL.
     */
    private void receiveLoginData(Intent intent){
        if(intent.getStringExtra("userPhone")!=null) {
            if (!intent.getStringExtra("userPhone").isEmpty())
                setItemIntoWebStorage("userPhone", intent.getStringExtra("userPhone"));
        }
        if(intent.getStringExtra("token")!=null) {

            if (!intent.getStringExtra("token").isEmpty())
                setItemIntoWebStorage("token", intent.getStringExtra("token"));
        }
        if(intent.getStringExtra("userId")!=null) {
            if (!intent.getStringExtra("userId").isEmpty())
                setItemIntoWebStorage("userId", intent.getStringExtra("userId"));
        }
        String businessType = "";
        if(intent.getStringExtra("businessType")!=null) {
            businessType = intent.getStringExtra("businessType");
        }
        LogUtil.d("h5 Login--"+MyApplication.getApplication().isH5Login);
        LogUtil.d("businessType Login--"+businessType);
        String linkRedirectUrl = "";
        linkRedirectUrl = SpUtils.getString(MyApplication.getAppContext(), "SP_KEY_DEEPLINK_URL");
        // Clears isH5Login when it is set or when businessType is "1"; the flag does not change
        // any other step here.
        if(MyApplication.getApplication().isH5Login || businessType.equals("1")) {
            MyApplication.getApplication().isH5Login = false;

        }

        // The stored link is cleared right after the jump so a later call does not follow it
        // again. onDestroy clears the same key.
        if(linkRedirectUrl != null && !linkRedirectUrl.isEmpty()){
            LogUtil.d("main create JumpWithDeepLink1111");
            JumpWithDeepLink(linkRedirectUrl);
            SpUtils.putString(MyApplication.getAppContext(), "SP_KEY_DEEPLINK_URL", "");
        }
    }


    /**
     * Handles clicks from the bottom modal only; it tells the web page to close the wish-list
     * filter through the getNativeData document event.
     */
    public View.OnClickListener mViewClick = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            if(v.getId() == R.id.main_bottom_modal) {
                appView.sendJavascript("cordova.fireDocumentEvent('getNativeData', {name: 'closeWishListFilter'} ,false);");
            }
        }
    };

    /**
     * @Description:fire page refresh RN event
     */
    @Override
    protected void onResume() {
        // Resumes the React host first, then refreshes the Me tab when the main page was
        // recreated, checks login, and finally records state 3.
        super.onResume();
        LogUtil.d("onResume");
        mReactInstanceManager.onHostResume(this);

        String rnSelectedTab = MyApplication.getRnSelectedTab();
        if (MyApplication.isRecreateMainpage && rnSelectedTab.equals("Me")) {
            refreshRNPage();
        }

        // mytabName is only logged.
        String mytabName;
        if(getIntent()!=null) {
            if(getIntent().getStringExtra("tabName")!=null) {
                mytabName = getIntent().getStringExtra("tabName");
                LogUtil.d("Resume tab:" + mytabName);
            }
        }
        try {
            CommonLocalStorage commonLocalStorage = (CommonLocalStorage) appView.getPluginManager().getPlugin("SecureLocalStorage");
            String token = commonLocalStorage.getItem(MyApplication.getAppContext(), "token");
            // With no stored token the user is routed to login. If the one-tap pre-login is ready,
            // it opens with mode "0" for LoginType 2 and "3" otherwise. If not, and LoginType is
            // 1, the login page opens with the back button hidden, and this activity finishes.
            if(TextUtils.isEmpty(token)) {
                if (MyApplication.getApplication().isTencentPreLogin() == true) {
                    if (callbackContext == null) {
                        LogUtil.d("callback is null!!!");
                    } else {
                        LogUtil.d("callback is notttt  null!!!");
                    }
                    if (MyApplication.getApplication().LoginType == 2)
                        TencentLogin.getInstance().showOnesLogin(this, "0", callbackContext);
                    else
                        TencentLogin.getInstance().showOnesLogin(this, "3", callbackContext);
                } else if (MyApplication.getApplication().LoginType == 1) {
                    String url = getRealUrl("logon/home;hideBack=1");
                    Intent intent = new Intent(this, CommonCordovaActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    finish();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        setPageState(3);
    }



    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Handles three request codes: screenshot storage, location, and code 17 from
        // checkAppVersion's update flow.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == Constants.PERMISSION_MAINPAGE_WRITE_EXTERNAL_REQUEST_CODE){
            try {

                // A grant result of 0 or more means PERMISSION_GRANTED (0); PERMISSION_DENIED is
                // -1. A denial is remembered under "screenShotStorage".
                if (grantResults.length > 0
                        && grantResults[0] >= 0) {
                    MyApplication.getApplication().startScreenShotListen();
                } else {
                    SpUtils.putBoolean(MyApplication.getAppContext(),"screenShotStorage",true);
                }
            }catch(Exception e){

            }
        }else if(requestCode == Constants.PERMISSION_MAINPAGE_LOCATION_REQUEST_CODE){
            if(grantResults.length > 0
                    && grantResults[0] >= 0){
                // On a location grant, the permission state is updated to 2 and the location is
                // fetched with the stored token.
                MyApplication.getApplication().updateLocationPermissionState(2);
                try {
                    String token = mCommonLocalStorage.getItem(MyApplication.getAppContext(), "token");
                    MyApplication.getApplication().getLocationInfo(this,token,1);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }else{
                // The go-to-settings dialog after a location denial appears at most once, because
                // "key_permission_is_show" is set to true right after it is shown.
                boolean permissionShowed = SpUtils.getBoolean(MyApplication.getAppContext(), "key_permission_is_show", false);
                if(!permissionShowed) {
                    String permissionString = getString(R.string.permission_location);
                    AlertDialog dialog = MyApplication.getApplication().makePermissionDialog(this,
                            "允许\"识季\"使用你的位置", permissionString,"去设置", "取消", new AppBaseActivity.onPermissionRequestClick() {
                                @Override
                                public void onConfirmClick() {
                                    MyApplication.getApplication().startAppSettings();
                                }

                                @Override
                                public void onCancelClick() {

                                }
                            });
                    dialog.show();
                    VdsAgent.showDialog(dialog);
                    SpUtils.putBoolean(MyApplication.getAppContext(), "key_permission_is_show", true);
                }

            }
        }else if(requestCode == 17){
            // If storage is granted, the update dialog saved by checkAppVersion is shown; if it is
            // refused, showExceptionDialog is shown.
            if(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                if(mUpdateAppInfo != null)
                    createAndShowAppUpdate(MainActivity.this,mUpdateAppInfo);
            }else{
                showExceptionDialog();
            }
        }
    }

    @Override
    protected void onStart() {
        // Runs on every return to the foreground. The tab defaults to "Home" and params to an
        // empty string, and the tab event is sent only when React Native is enabled and params is
        // non-empty.
        super.onStart();
        Log.d("QuadeLin", "首页onStart：" + System.currentTimeMillis());
        if (getIntent() != null) {
            Intent intent = getIntent();
            String tabName;
            if (intent.getStringExtra("tabName") != null) {
                tabName = intent.getStringExtra("tabName");
                LogUtil.d("tabName-----" + tabName);
            } else {
                tabName = "Home";
            }
            String urlParams;
            if (intent.getStringExtra("params") != null) {
                urlParams = intent.getStringExtra("params");
                LogUtil.d("urlParams-----" + urlParams);
            } else {
                urlParams = "";
            }
            if (getRNEnable() && !TextUtils.isEmpty(urlParams)) {
                try {
                    LogUtil.d("urlParams----" + urlParams);
                    // Parameters are stored under "jpushData" before the tab event, so React
                    // Native can read them when it handles the event.
                    getCommonLocalStorage().setItem(MyApplication.getAppContext(), "jpushData", urlParams);
                } catch (CommonLocalStorage.SecureLocalStorageException e) {
                    e.printStackTrace();
                }
                webRootView.setVisibility(View.INVISIBLE);
                VdsAgent.onSetViewVisibility(webRootView, View.INVISIBLE);
                sendTabStatusToRN(tabName, urlParams);
            }
        }
        // Runs after the tab handling, paired with the stop call in onPause.
        checkPermissionAndStartScreenShotListen();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // State 4 marks the activity as stopped for getPageState callers.
        setPageState(4);
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the user id with the instance state. onRestoreInstanceState only calls super and
        // reads nothing back.
        outState.putString("userId", mUserId);

    }


    /**
     * 重新加载页面
     */
    public void reloadPage() {
        // Reloads the original launchUrl, not the current page. It is triggered by the
        // PAGE_REFRESH EventBus message.
        if(appView != null) {
            loadUrl(launchUrl);
        }
    }

    /**
     * Emits "refreshHomePage" with no payload. If the React context is not ready, the event waits
     * until it is initialized.
     */
    public void refreshRNPage() {
        LogUtil.d("refreshRNPage");
        sendEvent(mReactInstanceManager, "refreshHomePage", null);
    }

    /**
     * Tears down the old root view before building a new one, so two React roots never sit in
     * rnRootView at once. The new root gets plain full-size params, with no bottom gravity and no
     * first-layout listener.
     */
    public void reloadRNUpdate() {
        LogUtil.d("reloadRNUpdate");
        if (mRNRootView != null) {
            mRNRootView.unmountReactApplication();
            rnRootView.removeView(mRNRootView);
        }
        mRNRootView = new ReactRootView(this);
        rnRootView.addView(mRNRootView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initAndLoadReactView();
    }




    @Override
    protected void onPause() {
        // Screenshot listening stops whenever the screen leaves the foreground and restarts in
        // onStart; state 1 marks paused.
        super.onPause();
        // stop screenshot listening
        MyApplication.getApplication().stopScreenShotListen();
        setPageState(1);
    }

    @Override
    public void onDestroy() {
        // Tears down in reverse of setup: EventBus, the receiver and the React host go first, then
        // the static root is unmounted and cleared, the cached web views are destroyed, and any
        // saved deep link is cleared. super.onDestroy runs last.
        LogUtil.d("MainActivity onDestroy");
        EventBusHelper.register(this,false);
        unregisterReceiver(mReceiver);
        if(null!= mReactInstanceManager)
            mReactInstanceManager.onHostDestroy(this);
        if(null!= mRNRootView){
            mRNRootView.unmountReactApplication();
            mRNRootView =null;
        }

        WebViewManager.Companion.destroy();
        SpUtils.putString(MyApplication.getAppContext(), "SP_KEY_DEEPLINK_URL", "");

        super.onDestroy();
    }


    @Override
    public void loadUrl(String url) {

        if(appView == null){
            LogUtil.d("appView load is null");
        }else {
            if (!url.startsWith("http") && !url.startsWith("file:") && !url.startsWith("about:blank")) {
                url = this.getRealUrl(url);
            }
            appView.loadUrlIntoView(url, false);
            // After loading one of the tab pages, the WebView asks for focus so key input goes to
            // the page.
            if (url.endsWith("home/index") || url.endsWith("home/category") || url.endsWith("home/cart")|| url.endsWith("home/my") ||url.endsWith("wishList")) {
                appView.getView().requestFocus();
            }
        }
    }

    /**
     * WebView是否可见
     *
     * @param visible
     */
    public void showWebView(boolean visible) {
        // Can be called from any thread because the view changes are posted to the UI thread.
        // Showing the web view sends it an onResume event with the current URL and the WishList
        // tab, and the bottom-menu snapshot is taken 900 ms later.
        runOnUiThread(() -> {
            int visibility = visible ? View.VISIBLE : View.INVISIBLE;
            webRootView.setVisibility(visibility);
            VdsAgent.onSetViewVisibility(webRootView, visibility);
            if (visible) {
                // The current URL is placed inside a single-quoted JavaScript string literal
                // as-is.
                String cmd = "cordova.fireDocumentEvent('getNativeData', {name: 'onResume',from:'native',url:'"+appView.getUrl()+"', tab:'WishList'} ,false);";
                appView.sendJavascript(cmd);
                LogUtil.d("cmd----" + cmd);

                mHandler.sendMessageDelayed(mHandler.obtainMessage(GET_BOTTOM_MENU_CACHE_IMAGE), 900);
            }

        });

    }

    /**
     * 返回当前WebView
     *
     * @return
     */
    public CordovaWebView getAppView() {
        // Exposes the Cordova web view so other classes can send JavaScript or read its URL.
        return this.appView;
    }

    /**
     * Bottom menu capture drawing
     *
     * @return
     */
    public JSONObject getBottomViewDrawing() {
        // Snapshots the decor view, crops the bottom 62 dp strip holding the tab bar, and sends
        // its file path to the page in a tabBarImg event. The method returns null on every path.
        View dView = getWindow().getDecorView();
        dView.buildDrawingCache();
        Bitmap bmp = dView.getDrawingCache();

        // 62 dp converted to pixels; at density 3 this is 186 px, so on a 2000 px tall capture the
        // crop starts at y = 1814.
        int bottomHeightDp = UIUtil.dp2px(MyApplication.getAppContext(), 62);
        Rect rect = new Rect(0, bmp.getHeight() - bottomHeightDp, bmp.getWidth(), bmp.getHeight());

        // 截取底部菜单区域
        Bitmap menuBitmap = Bitmap.createBitmap(bmp, rect.left, rect.top, rect.width(), rect.height());

        String folder = "bottomMenu.jpg";
        String targetPath = "/storage/emulated/0/Android/data/com.quadelin.shiji/cache/web_image_cache/bottomMenu.jpg";
        String imgPath = "";
        // If the target file already exists, that file is reused and the new crop is not written.
        File imgFile = new File(targetPath);
        if (!imgFile.exists())
            imgPath = ImageDownLoadUtil.saveBitmap(menuBitmap, folder, null);
        else
            imgPath = targetPath;

        try {
            JSONObject imgObj = new JSONObject();
            LogUtil.d("img object:" + imgObj);
            // imgWidth is in pixels, while imgHeight is the fixed dp value 62, not the pixel
            // height of the crop.
            String cmd = "cordova.fireDocumentEvent('getNativeData', {name: 'tabBarImg',img:'file:///" + imgPath + "',imgWidth:'" + bmp.getWidth() + "', imgHeight:62} ,false);";
            appView.sendJavascript(cmd);
            LogUtil.d("cmd----" + cmd);
        } catch (Exception e) {
            LogUtil.d("img error:" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    public void getDeviceInfo(){
        // The one-tap pre-login is started only when it has not completed yet. The device UUID is
        // then attached to the log helper so uploaded logs carry it.
        if(MyApplication.getApplication().isTencentPreLogin() == false)
            MyApplication.getApplication().tencentPreLogin(this,null,true);
        String uuid =  CommonUtils.getUUID();
        AliyunLogHelper.Companion.getLogInstance().setDeviceId(uuid);
    }

    /**
     * Upload gio data
     */
    private void initDataTrack(){
        // talkingData 获取ID上传到GIO
        try{
            // The TalkingData id is sent as a GrowingIO event together with a creation time; a
            // JSON error skips only that event.
            String talkingDataId = TalkingDataHelper.getInstance().getTalkingDataId();
            JSONObject object = new JSONObject();
            object.put("TalkingData_id", talkingDataId);
            object.put("create_at_var", DateUtils.getStringDate());
            GrowingIOHelper.gioUplaod("分享朋友圈",object);
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"GrowingIO上传talkingData ID");
        }catch(JSONException e){
            e.printStackTrace();
        }

        reportEntryData();

        // Attribution setup runs only when an OAID has been stored. With no OAID, the AppsFlyer
        // SDK is neither started nor stopped here.
        String androidId = SpUtils.getString(MyApplication.getAppContext(), "SP_KEY_OAID");
        if(!TextUtils.isEmpty(androidId)){
            AppsFlyerLib instance = AppsFlyerLib.getInstance();
            // A minimum of 0 between sessions makes every launch count as a new session.
            instance.setMinTimeBetweenSessions(0);
            instance.setOaidData(androidId);
            instance.setDebugLog(true);
            boolean shownedPrivacy = MyApplication.getApplication().isShownedPrivacy("shiji");
            // The SDK is initialized and started only after the privacy notice has been shown;
            // otherwise it is stopped.
            if(shownedPrivacy){
                instance.init(MyApplication.AF_De_Key, new AppsFlyerConversionListener() {
                    @Override
                    public void onConversionDataSuccess(Map<String, Object> conversionData) {
                        LogUtil.d("appsflyer onConversionDataSuccess");
                    }

                    @Override
                    public void onConversionDataFail(String errorMessage) {
                        LogUtil.d("appsflyer onConversionDataFail:"+errorMessage);
                    }

                    @Override
                    public void onAppOpenAttribution(Map<String, String> attributionData) {
                        LogUtil.d("appsflyer onAppOpenAttribution");
                    }

                    @Override
                    public void onAttributionFailure(String errorMessage) {
                        LogUtil.d("appsflyer onAttributionFailure:"+errorMessage);
                    }
                },MyApplication.getAppContext());

                instance.start(MyApplication.getAppContext(), MyApplication.AF_De_Key, new AppsFlyerRequestListener() {
                    @Override
                    public void onSuccess() {
                        LogUtil.d( "AppsFlyerRequestListener success");
                        // After the SDK starts successfully, the first-open report is posted and
                        // initFacebookSDK is called.
                        MyApplication.getApplication().postFistOpen();
                        initFacebookSDK();
                    }
                    @Override
                    public void onError(int errorCode, @NonNull String errorDesc) {
                        LogUtil.d( "AppsFlyerRequestListener onError: " + errorDesc);
                    }
                });

            }
            else{
                AppsFlyerLib.getInstance().stop(false, MyApplication.getAppContext());
            }

        }

    }

    /**
     * Logs an entry event at most once per calendar day by comparing the stored "entryDate" with
     * today's short date string and writing today's date back before logging.
     */
    private void reportEntryData() {
        String today = DateUtils.getStringDateShort();
        String userId;
        try {
            // The user id is used only in the local log line, so a storage failure simply falls
            // back to an empty string.
            userId = getCommonLocalStorage().getItem(MyApplication.getAppContext(), "userId");
        } catch (Exception e) {
            e.printStackTrace();
            userId = "";
        }
        String entryDate = ShareprefrenceHelper.getStringContent("entryDate");
        if (!TextUtils.isEmpty(entryDate) && entryDate.equals(today)) {
            LogUtil.d("need not to report");
        } else {
            ShareprefrenceHelper.setStringContent("entryDate", today);
            LogUtil.d(" report enter date:" + userId + "  today:" + today);
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "TalkingData上传进入首页数据");
        }
    }

    /**
     * Logs the Base64 SHA-1 digest ("SHA" is SHA-1 in the standard providers) of each signing
     * certificate in the package, one line per signature.
     */
    private void printAppHashKey() {
        try {
            for (Signature signature : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures) {
                MessageDigest digest = MessageDigest.getInstance("SHA");
                digest.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(digest.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether this runs in the app's main process
     */
    private boolean shouldInit() {
        // Returns true only when the running-process list contains this pid under the
        // application's main process name; a secondary process or a pid missing from the list
        // returns false.
        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningAppProcesses();
        String mainProcessName = getApplicationInfo().processName;
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    private void startOrderTask(String token) {
        // An empty token is replaced by the one in SecureLocalStorage. If that read throws, the
        // empty token is passed on and the order check still runs.
        LogUtil.d("startOrderTask");
        if (token.isEmpty()) {
            try {
                token = ((CommonLocalStorage) appView.getPluginManager().getPlugin("SecureLocalStorage"))
                        .getItem(MyApplication.getAppContext(), "token");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        OrderTrackHelper.getInstance(token).checkOrder(1, false);
    }

    public int getPageState(){
        return PAGE_STATE;
    }
    /**
     * @return the callbackContext
     */
    public CallbackContext getCallbackContext() {
        return callbackContext;
    }


    public void showTencentLogin(){

        // Opens the one-tap login only for LoginType 2, when no token is stored and
        // isGetShowLoginStatus is false. Both branches pass the current callbackContext, which may
        // be null.
        LogUtil.d("Main showTencentLogin:" + (callbackContext == null) + "  isGetShow:" + isGetShowLoginStatus);
        String oldToken = "";
        try {
            CommonLocalStorage commonLocalStorage = (CommonLocalStorage) getWebView().getPluginManager().getPlugin("SecureLocalStorage");

            oldToken = commonLocalStorage.getItem(MyApplication.getAppContext(),"token");
        } catch(Exception e) {
            // A failed storage read is treated like a logged-out user, so the login can still
            // open.
            e.printStackTrace();
            LogUtil.d("QuadeLin","不能打开页面");
            oldToken = "";
        }
        if(isGetShowLoginStatus == false && TextUtils.isEmpty(oldToken)) {
            if (MyApplication.getApplication().LoginType == 2) {
                if (callbackContext != null)
                    TencentLogin.getInstance().showOnesLogin(this, "0", callbackContext);
                else
                    TencentLogin.getInstance().showOnesLogin(this, "0", null);
            }
        }else{
            LogUtil.d("callback is null");
        }
    }

    public void loadNewUrl(String subUrl){

        // Repeats the launchUrl prefix swap from onCreate. After the first swap launchUrl no
        // longer contains "android_asset", so calling this again leaves it unchanged.
        if(CheckVersionHelper.getInstance().getAssetVersion() < CheckVersionHelper.getInstance().getLocalVersion()){
            String[] data = CheckVersionHelper.getInstance().getLocalUrl().split("www");
            if(launchUrl.contains("android_asset")) {
                launchUrl = launchUrl.replace("file:///android_asset/", data[0]);
            }
        }


        // The URL is built on the UI thread with "#/" and subUrl appended, for example launchUrl +
        // "#/cart" for "cart". An empty subUrl reloads launchUrl itself.
        runOnUiThread(() -> {
            String loadPath = launchUrl;
            if (!TextUtils.isEmpty(subUrl)) {
                loadPath = loadPath + "#/" + subUrl;
            }
            clearAndLoadUrl(loadPath);
        });
    }


    /**
     * 底部遮罩是否可见
     *
     * @param visible
     */
    public void showBottomModal(boolean visible) {
        // Changes visibility on the UI thread; hidden means GONE, so the modal takes no space.
        runOnUiThread(() -> {
            if(visible){
                bottomModal.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(bottomModal, View.VISIBLE);
                if(appView != null){
                    LogUtil.d("----refreshWishList-----");

                }
            }else{
                bottomModal.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(bottomModal, View.GONE);
            }

        });

    }


    /**
     * Last step of the hide-tab-bar sequence: sent 540 ms after resizeWebView(false), it tells the
     * page the wish list has finished loading at its new size.
     */
    private void sendWebViewSizeStatus(){
        LogUtil.d("sendWebViewSizeStatus---" +"cordova.fireDocumentEvent('getNativeData', {name: 'wishListLoadEnd'} ,false);");
        appView.sendJavascript("cordova.fireDocumentEvent('getNativeData', {name: 'wishListLoadEnd'} ,false);");
    }

    /**
     * Runs 440 ms after resizeWebView(false): it leaves a 66 dp bottom margin for the tab bar and
     * tells the page to hide its own tab bar.
     */
    private void resizeWebViewDelay(){
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        params.bottomMargin = UIUtil.dp2px(MyApplication.getAppContext(), 66);
        webRootView.setLayoutParams(params);
        appView.sendJavascript("cordova.fireDocumentEvent('getNativeData', {name: 'hiddenTabBar'} ,false);");
        LogUtil.d("cmd----" +"cordova.fireDocumentEvent('getNativeData', {name: 'hiddenTabBar'} ,false);");
    }
    public void resizeWebView(boolean tabShown) {
        // With tabShown true, the margin is reset to 0 at once. With false, the two Handler
        // messages run in a fixed order, margin at 440 ms then the end notice at 540 ms, 100 ms
        // apart.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        runOnUiThread(()-> {
            if(tabShown){//full screen
                params.bottomMargin = 0;
                webRootView.setLayoutParams(params);
            }else{
                mHandler.sendMessageDelayed(mHandler.obtainMessage(RESIZE_WEBVIEW_END_STATUS), 540);

                mHandler.sendMessageDelayed(mHandler.obtainMessage(HIDE_BOTTOM_MENU_CACHE_IMAGE), 440);
            }
        });

    }

    public void storeSwitchValue(AppInfo data){
        // Copies the two time switches into static fields and storage; a null value becomes 0 and
        // an empty string.
        try {
            if(data.secStartedAt != null){
                // Long.parseLong throws on a non-numeric value. The catch then skips the remaining
                // assignments, so a bad secStartedAt also leaves secStoppedAt as it was.
                MyApplication.SecStartedAt = Long.parseLong(data.secStartedAt);
                mCommonLocalStorage.setItem(MyApplication.getAppContext(), "secStartedAt", data.secStartedAt);
            }
            else{
                MyApplication.SecStartedAt = 0;
                mCommonLocalStorage.setItem(MyApplication.getAppContext(), "secStartedAt", "");
            }

            if(data.secStoppedAt != null){
                MyApplication.SecStoppedAt = Long.parseLong(data.secStoppedAt);
                mCommonLocalStorage.setItem(MyApplication.getAppContext(), "secStoppedAt", data.secStoppedAt);
            }
            else{
                MyApplication.SecStoppedAt = 0;
                mCommonLocalStorage.setItem(MyApplication.getAppContext(), "secStoppedAt", "");

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setGetShowLoginStatus(boolean status){
        isGetShowLoginStatus = status;
    }

    public String getCurrentUrl() {
        // Returns the text after the first "#" up to any next "#". For example,
        // ".../homePage.html#/wishList" gives "/wishList". A URL without "#" gives "". A URL
        // ending in "#" also ends up as "", because split drops the trailing empty string and the
        // index error is caught.
        String url = appView.getUrl();
        if(!TextUtils.isEmpty(url)){
            if(url.contains("#")) {
                try {
                    return url.split("#")[1];
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    public ReactInstanceManager getMainPageReactInstanceManager(){
        return mReactInstanceManager;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back key
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {


            exitBy2Click();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setPageState(int pageState){
        PAGE_STATE = pageState;
    }

    /**
     * Set by the first back press and cleared by a Timer after 2000 ms; a second press while it is
     * true exits the app.
     */
    private boolean isExit = false;

    private void exitBy2Click() {


        // The first press only shows the toast and arms the 2-second window; the Timer cancels
        // itself after resetting the flag.
        if (!isExit) {
            isExit = true; // 准备退出
            Toast exitAppToast = Toast.makeText( this,getResources().getString(R.string.exit_app), Toast.LENGTH_SHORT);
            exitAppToast.show();
            VdsAgent.showToast( exitAppToast);
            // 如果超过2秒不按退出，会执行run方法中的代码
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                    tExit.cancel();
                }
            }, 2000);

        } else {
            // Exit path: the WebView and web-image caches are cleared, the start timing fields are
            // reset to 0, and the tracked activities are finished.
            CacheUtil.clearWebviewCache(this);
            CacheUtil.clearWebImageCache(48);
            MyApplication.START_APP_TIME = 0;
            MyApplication.HOMEPAGE_OVER_TIME = 0;
            // For LoginType 1, every tracked activity except MainActivity finishes first. The loop
            // below then finishes every tracked activity, this one included, before the process is
            // killed.
            if(MyApplication.getApplication().LoginType == 1) {
                List<ActivityModel> activities = MyApplication.getApplication().getmActivities();
                for (ActivityModel model : activities) {
                    if (model.getmActivity() instanceof MainActivity)
                        continue;
                    LogUtil.d("finish FlashActivity:" + model.getActivityName());
                    ((Activity) model.getmActivity()).finish();

                }
            }
            List<ActivityModel> allacts = MyApplication.getApplication().getmActivities();

            LogUtil.d("des allacts:"+allacts.size());
            for (ActivityModel lis :allacts){
                LogUtil.d("des activity :"+ lis.getActivityName());
                ((Activity) lis.getmActivity()).finish();
            }



            try{
                android.os.Process.killProcess(android.os.Process.myPid());
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private CommonLocalStorage getCommonLocalStorage(){
        // Lazily fetches and caches the plugin, so it works even before registBroadCast has run,
        // as long as appView exists.
        if(mCommonLocalStorage == null)
            mCommonLocalStorage = (CommonLocalStorage) appView.getPluginManager().getPlugin("SecureLocalStorage");
        return mCommonLocalStorage;
    }

    public void setCrtTabName(String tabName){
        mCrtTabName = tabName;
    }

    public String getCrtTabName(){
        // A null tab name is reported as an empty string.
        return mCrtTabName == null ? "" : mCrtTabName;
    }

    /**
     * callbackContext
     */
    private CallbackContext callbackContext;
    /**
     * Stores the Cordova callback handed to the one-tap login in onResume and showTencentLogin.
     */
    public void setCallbackContext(CallbackContext callbackContext){
        this.callbackContext = callbackContext;
    }

    public void noticeNetworkStatusToRN(int status){
        // Emits "networkStatus" with an integer status field through the field-based sendEvent,
        // which queues the event if React is not initialized.
        LogUtil.d("noticeNetworkStatusToRN--------------"+status);
        WritableMap netState = Arguments.createMap();
        netState.putInt("status", status);
        sendEvent("networkStatus", netState);
    }

    private void uploadFirstVisit(){
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户首次提交step1");
        // With a cached IP lookup, the first-visit log is written once, when the IP's query field
        // is non-empty, this is the first app entry, and isUploadFirstFlag is still false. Without
        // a cached lookup, the IP is fetched and the same check runs in the callback.
        JSONObject info = MyApplication.IP_INFO;
        if (info != null && info.has("query")) {
            if (!MyApplication.IP_INFO.optString("query").isEmpty()) {
                if(MyApplication.getApplication().getIsFirstEnterApp() && !MyApplication.isUploadFirstFlag) {
                    AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户首次提交 首页1");
                    MyApplication.isUploadFirstFlag = true;
                } else {
                    AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户首次提交 ipAddress is empty1");
                }
            } else {
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户首次提交 ipAddress is empty3");
            }

        } else {
            CommonUtils.getIpAddressByUrl(new CommonUtils.OnGetIpAddress() {
                @Override
                public void onIpAddress(String ip) {
                    try {
                        String ipAddress = "";
                        JSONObject rspjson = new JSONObject(ip);
                        ipAddress = rspjson.optString("query");
                        if (ipAddress.isEmpty()) {
                            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户首次提交 ipAddress is empty2");
                        } else {

                            if(MyApplication.getApplication().getIsFirstEnterApp() && !MyApplication.isUploadFirstFlag) {
                                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户首次提交 首页2");
                                MyApplication.isUploadFirstFlag =true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onIpFail() {

                }
            });
        }
        // The notification permission value is read only for logging.
        int isOpen = SpUtils.getInt(MyApplication.getAppContext(),"key_notification_permission_storage");
        LogUtil.d("isNotificationOpen---"+isOpen);
        try {
            // The appVisit event includes regionType from storage, the device IP and ifNew "1" or
            // "0". Any JSON or storage error drops the whole event silently.
            JSONObject object = new JSONObject();
            object.put("device_id",CommonUtils.getUUID());
            object.put("areaVersion", getCommonLocalStorage().getItem(MyApplication.getAppContext(), "regionType"));
            object.put("ip_var", CommonUtils.getIpAddress());
            object.put("ifNew_var", MyApplication.getApplication().getIsFirstEnterApp() ? "1": "0");
            GrowingIOHelper.gioUplaod("appVisit",object);
        }catch (JSONException | CommonLocalStorage.SecureLocalStorageException e){

        }

        // The privacy agreement is uploaded only on the first app entry.
        boolean isFirst = MyApplication.getApplication().getIsFirstEnterApp();
        if(isFirst == true) {
            uploadPrivacyAgreement();
        }
    }

    private void uploadPrivacyAgreement(){
        // Uses the token copy written to SpUtils by initUserInfo. The map goes in the argument
        // position that initUserInfo uses for headers, and the request is a GET.
        String token = SpUtils.getString(MyApplication.getAppContext(), "token");
        Map<String, String> backupParams = new ArrayMap<String, String>();
        backupParams.put("token", token);
        String host = NetUtils.getHost();
        String postUrl = host + "/imapptoc/dashboard/save/privacy/agreement";
        NetworkUtil.Companion.getInstance().doHttpGet(postUrl, "/imapptoc/dashboard/save/privacy/agreement", backupParams, null, new OnNetworkResponse() {
            @Override
            public void OnNetworkSuccess(@NonNull String resp) {
                LogUtil.d("uploadPrivacyAgreement success:" + resp);
            }

            @Override
            public void OnNetworkFail(@NonNull String err) {
                LogUtil.d("uploadPrivacyAgreement fail:" + err);
            }

            @Override
            public void OnNetworkServerError() {
                LogUtil.d("uploadPrivacyAgreement OnNetworkServerError");
            }
        });
    }

    private void sendRegTokenToServer(String token){
        // Logs the token only; nothing is sent.
        LogUtil.i("sending token to server. token:" + token);
    }

    /*
     * 获取token
     */
    private void getToken() {
        // 创建一个新线程
        new Thread() {
            @Override
            public void run() {
                try {
                    // HmsInstanceId.getToken blocks on network I/O, which is why it runs on its
                    // own thread. "HCM" is the token scope, and an empty result is ignored.
                    String appId = getApplicationInfo().packageName;

                    // 输入token标识"HCM"
                    String tokenScope = "HCM";
                    String token = HmsInstanceId.getInstance(MainActivity.this).getToken(appId, tokenScope);
                    LogUtil.d("get token: " + token);

                    // 判断token是否为空
                    if(!TextUtils.isEmpty(token)) {
                        sendRegTokenToServer(token);
                    }
                } catch (ApiException e) {
                    LogUtil.d("get token failed, " + e);
                }
            }
        }.start();
    }
    private void setmReceiverNotifyMsg() {
        // Turns on push and only logs the outcome; a failure does not retry.
        HmsMessaging.getInstance(this).turnOnPush().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    LogUtil.d("turnOnPush success");
                } else {
                    LogUtil.d("turnOnPush failed: cause=" + task.getException().getMessage());
                }

            }
        });
    }

    public boolean isGetShowLoginStatus() {
        return isGetShowLoginStatus;
    }

    private void gotoCouponListPage(Activity activity, String phone, String token, String userid) {
        // Opens the coupon list route in CommonCordovaActivity from the given activity, passing
        // the phone, token and user id as extras.
        LogUtil.d("gotoCouponListPage main");
        Intent intent = new Intent(activity, CommonCordovaActivity.class);
        String url = "external://feature/homePage/homePage.html#/userCouponList";
        intent.putExtra("url", url);
        intent.putExtra("userPhone", phone);
        intent.putExtra("token", token);
        intent.putExtra("userId", userid);
        activity.startActivity(intent);
    }
    private void getWaikaPayUrl() {
        // POSTs the literal body "null" and, on success, stores the "data" string under
        // "WaiKaPayUrl" only when it is non-empty. getString throws if "data" is missing, and that
        // is caught. Failures are logged remotely.
        String host = NetUtils.getHost();
        String url = host + "/imapptoc/toc/payment/pay/url";
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        NetworkUtil.Companion.getInstance().doHttpPostString(url, "imapptoc/toc/payment/pay/url",headers, "null", new OnNetworkResponse() {
            @Override
            public void OnNetworkSuccess(@NonNull String resp) {
                try {
                    JSONObject jsonObject = new JSONObject(resp);
                    String payUrl = jsonObject.getString("data");
                    if (!payUrl.isEmpty()) {
                        LogUtil.d("/pay/url----" + payUrl);
                        ShareprefrenceHelper.setStringContent("WaiKaPayUrl", payUrl);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnNetworkFail(@NonNull String err) {
                LogUtil.d("OnNetworkFail::"+err+"   url=="+url);
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "外卡支付接口Fail：" + err);
            }

            @Override
            public void OnNetworkServerError() {
                LogUtil.d("OnNetworkServerError:: url--"+url);
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "外卡支付接口Error：");
            }
        });
    }

    private void jumpByPush(Bundle bundle){
        // A type of "path" opens the URL in CommonCordovaActivity; NEW_TASK is added so the start
        // also works outside this task's stack.
        String type = bundle.getString("type");
        String url = bundle.getString("url");
        if(type != null && type.equals("path")) {
            if (!TextUtils.isEmpty(url)) {
                Intent next = new Intent(this, CommonCordovaActivity.class);
                next.putExtra("url", url);
                next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(next);
            }
        }

        // For type "rn", the URL has the form "key=tab?a=1&b=2". For example,
        // "tab=cart?orderId=7&from=push" gives urlTab "cart" and params
        // {"orderId":"7","from":"push"}. Without "?", "tab=me" gives "me". A pair without "="
        // throws and is caught, keeping the pairs read before it.
        if(type != null && type.equals("rn")) {
            String urlTab = "home";
            JSONObject object = null;
            if(TextUtils.isEmpty(url))
                return;
            if(url.contains("?")){
                try {
                    String[] data = url.split("\\?");
                    if (data.length > 1) {
                        urlTab = data[0].split("=")[1];
                        String params = data[1];
                        if (!TextUtils.isEmpty(params)) {
                            object = new JSONObject();
                            String[] dataTmp = params.split("&");
                            if(dataTmp != null){
                                for (int i = 0; i < dataTmp.length; i++) {
                                    String[] param = dataTmp[i].split("=");
                                    object.put(param[0], param[1]);
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                try {
                    urlTab = url.split("=")[1];
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // Parameters are stored under "jpushData" before the tab event, as in onStart and
            // onNewIntent; with no parameters, an empty string is sent and nothing is stored.
            String urlParams = object == null ? "" : object.toString();
            if (object != null) {
                try {
                    LogUtil.d("urlParams----" + urlParams);
                    getCommonLocalStorage().setItem(MyApplication.getAppContext(), "jpushData", urlParams);
                } catch (CommonLocalStorage.SecureLocalStorageException e) {
                    e.printStackTrace();
                }
            }

            sendTabStatusToRN(urlTab, urlParams);
        }
    }

    public void sendTabStatusToRN(String tabName,String urlParams){
        LogUtil.d("sendTabStatusToRN---"+tabName);
        String tabParam;
        // The tab is matched case-insensitively and mapped to a canonical name and index; for
        // example, "CART" becomes "Cart" with index "3". Search and Community both map to "2", and
        // an unknown name falls back to Home with "0".
        switch (tabName.toLowerCase()){
            case "search":
                tabParam ="2";
                tabName = "Search";
                break;
            case "filter":
                tabParam ="1";
                tabName = "Filter";
                break;
            case "community":
                tabParam ="2";
                tabName = "Community";
                break;
            case "cart":
                tabParam ="3";
                tabName = "Cart";
                break;
            case "me":
                tabParam ="4";
                tabName = "Me";
                break;
            case "home":
            default:
                tabParam ="0";
                tabName = "Home";
                break;
        }
        WritableMap evdata = Arguments.createMap();
        evdata.putString("type", "selectedTab");
        evdata.putString("selectedTab",tabName);
        evdata.putString("index",tabParam);
        evdata.putString("urlParams",urlParams);
        // With no React instance manager, the event is dropped instead of queued.
        if(mReactInstanceManager != null) {
            this.sendEvent(mReactInstanceManager, "TabEventReminder", evdata);
        }
    }

    public void sendEvent(ReactInstanceManager mReactInstanceManager, String eventName,
                                 WritableMap params) {
        ReactContext reactContext = mReactInstanceManager.getCurrentReactContext();
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }else{
            ReactInstanceManager.ReactInstanceEventListener reactInstanceEventListener = new ReactInstanceManager.ReactInstanceEventListener() {
                @Override
                public void onReactContextInitialized(ReactContext context) {
                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit(eventName, params);
                    mReactInstanceManager.removeReactInstanceEventListener(this);
                }
            };
            mReactInstanceManager.addReactInstanceEventListener(reactInstanceEventListener);
        }
    }

    /**
     * Same queue-until-ready logic as the overload above, but uses the field, which must be
     * non-null here.
     */
    public void sendEvent(String eventName, WritableMap params) {
        ReactContext reactContext = mReactInstanceManager.getCurrentReactContext();
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }else{
            mReactInstanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
                @Override
                public void onReactContextInitialized(ReactContext context) {
                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit(eventName, params);
                    mReactInstanceManager.removeReactInstanceEventListener(this);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LogUtil.d("MainActivity onActivityResult requestCode: " + resultCode);
        // A result code of 103 mirrors the stored token into SpUtils and opens the user's homepage
        // with the id from ShareprefrenceHelper.
        if(resultCode == 103) {

            String userid = ShareprefrenceHelper.getUserId(MyApplication.getAppContext());
            LogUtil.d("user9d-----"+userid);
            try {
                String token = getCommonLocalStorage().getItem(MyApplication.getAppContext(),"token");
                SpUtils.putString(MyApplication.getAppContext(), "token", token);
                String myParams = "/userHomepage;id="+userid;
                startWebPage(myParams);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Request code 90001 starts installing the downloaded APK through the FileProvider
        // authority, with read permission granted on the content URI.
        if (requestCode == 90001){
            LogUtil.d( "900001");
            File appPath = new File(MyApplication.DOWNLOAD_APK_NAME);
            Uri uriForData = FileProvider.getUriForFile(this, "com.quadelin.shiji.fileprovider", appPath);
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            install.setData(uriForData);
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);
        }
        // Every result is forwarded to React Native so its modules receive their own results, and
        // then to super for Cordova plugins.
        if(null!= mReactInstanceManager) {
            mReactInstanceManager.onActivityResult(this, requestCode, resultCode, intent);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // 主要使用Handler做逻辑处理

    private final int GIO_UPLOAD_VERSION = 20000;
    /**
     * Message codes for mHandler: 20000 is the version analytics upload, and 20001 to 20003 are
     * the bottom-menu snapshot and resize steps.
     */
    private final int GET_BOTTOM_MENU_CACHE_IMAGE = 20001;
    private final int HIDE_BOTTOM_MENU_CACHE_IMAGE = 20002;
    private final int RESIZE_WEBVIEW_END_STATUS = 20003;

    /**
     * Created during activity construction on the main thread, so the no-argument constructor
     * binds it to the main looper and every case runs on the UI thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            // 运行在主线程
            LogUtil.d("handleMessage----" + msg.what);

            switch (msg.what) {
                case GIO_UPLOAD_VERSION:
                    try {
                        // mCommonLocalStorage is used directly, so a null plugin raises a
                        // NullPointerException, which is caught below along with JSON and storage
                        // errors; in that case the upload is skipped.
                        String versionTag =  mCommonLocalStorage.getItem(MyApplication.getAppContext(), "RN_version");
                        String deviceId = CommonUtils.getAndroidID();
                        JSONObject data = new JSONObject();
                        data.put("Built_system_version_var", 2);
                        data.put("RN_version_var", versionTag);
                        data.put("Original_version_var", "2.1.3");
                        data.put("H5_version_var", String.valueOf(CheckVersionHelper.getInstance().getLocalVersion()));
                        data.put("channel_var", "Tencent");
                        data.put("device_id", deviceId);
                        LogUtil.d("channel name:" + data);
                        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "userLogin--" + data.toString());

                        GrowingIOHelper.gioUplaod("userLogin", data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e){
                        e.printStackTrace();
                    } catch (CommonLocalStorage.SecureLocalStorageException e) {
                        e.printStackTrace();
                    }
                    break;
                case GET_BOTTOM_MENU_CACHE_IMAGE:
                    getBottomViewDrawing();
                    break;
                case HIDE_BOTTOM_MENU_CACHE_IMAGE:
                    resizeWebViewDelay();
                    break;
                case RESIZE_WEBVIEW_END_STATUS:
                    sendWebViewSizeStatus();
                    break;
                default:
                    break;
            }

        }
    };
    private void initFacebookSDK(){
    }



    @Override
    @Instrumented
    public void onNewIntent(Intent intent) {
        // VdsAgent is notified first, then super. The tab defaults to "Home", and tabParam is read
        // only when a tabName extra is present.
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        LogUtil.d("onNewIntent");

        String tabName = "Home";
        String urlParams = "";
        String tabParam = null;
        if(intent.getStringExtra("tabName")!=null) {
            tabName = intent.getStringExtra("tabName");
            tabParam = intent.getStringExtra("tabParam");
        }
        if(intent.getStringExtra("params")!=null) {
            urlParams = intent.getStringExtra("params");
        }
        // The current tab name is reset to "Home" for every new intent.
        setCrtTabName("Home");
        // A "reCreate" request clears the application's React manager, so the recreated activity's
        // getReactBuilder has no old instance to reuse, and then returns without the handling
        // below.
        if(intent.getBooleanExtra("reCreate", false)){
            MyApplication.getApplication().mReactInstanceManager = null;
            recreate();
            return;
        }else{
            // A "url" extra is resolved with getRealUrl and loaded; otherwise the launch page is
            // reloaded.
            if(intent.getStringExtra("url")!=null){
                String urlPath = getRealUrl(intent.getStringExtra("url"));
                loadUrl(urlPath);
            }else {
                loadUrl(launchUrl);
            }

        }
        // With React Native enabled, parameters are stored, the WebView is hidden, and either a
        // standalone React page opens ("rnPage") or a tab event is sent. Login extras are then
        // copied, and a "refreshPage" extra of any value refreshes the home page.
        if(getRNEnable()) {
            if(!TextUtils.isEmpty(urlParams)) {
                try {
                    LogUtil.d("urlParams----" + urlParams);
                    getCommonLocalStorage().setItem(MyApplication.getAppContext(), "jpushData", urlParams);
                } catch (CommonLocalStorage.SecureLocalStorageException e) {
                    e.printStackTrace();
                }
            }
            webRootView.setVisibility(View.INVISIBLE);
            VdsAgent.onSetViewVisibility(webRootView, View.INVISIBLE);
            if(!TextUtils.isEmpty(tabParam)) {
                if ("rnPage".equals(tabParam)) {
                    Intent nextIntent = new Intent(this, BaseReactActivity.class);
                    Bundle data = new Bundle();
                    data.putString("pageName", tabName);
                    data.putString("pageParam", tabParam);
                    nextIntent.putExtra("data", data);
                    cordovaInterface.getActivity().startActivity(nextIntent);
                } else {
                    sendTabStatusToRN(tabName,urlParams);
                }
            }else {
                sendTabStatusToRN(tabName,urlParams);
            }
            receiveLoginData(intent);
            if(intent.getStringExtra("refreshPage") != null){
                refreshRNPage();
            }
        }else{
            webRootView.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(webRootView, View.VISIBLE);
        }




    }

    private void uploadTPNSToken(String TPNSToken ,String token){
        // Sends the push token, the JPush registration id, the device UUID and mUserId as a Gson
        // JSON body, with the login token as a header. deviceType 2 and saveType 1 are fixed
        // values.
        String host = "https://api.example";
        String url = host + "/imapptoc/user/collect/txToken";
        String registrationId = JPushInterface.getRegistrationID(MyApplication.getAppContext());
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("token", token);
        Map<String, Object> backupParams = new ArrayMap<String, Object>();
        backupParams.put("deviceId", CommonUtils.getUUID());
        backupParams.put("deviceType", 2);
        backupParams.put("registrationId", registrationId);
        backupParams.put("saveType", 1);
        backupParams.put("txPushToken", TPNSToken);
        backupParams.put("userId", mUserId);
        Gson gson = new Gson();
        String jsonRequest = gson.toJson(backupParams);

        NetworkUtil.Companion.getInstance().doHttpPostString(url, "/imapptoc/user/collect/txToken", headers, jsonRequest, new OnNetworkResponse() {

            @Override
            public void OnNetworkSuccess(@NonNull String resp) {
                // Results are only logged locally and remotely; a failure is not retried.
                LogUtil.d("OnNetworkSuccess:TPNS上传成功："+"TPNSToken:"+TPNSToken);
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "TPNS上传成功：" + "TPNSToken:" + TPNSToken);
            }

            @Override
            public void OnNetworkFail(@NonNull String err) {
                LogUtil.d("OnNetworkFail:TPNS上传失败："+"response:" +err);
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "TPNS上传失败：" + err);
            }

            @Override
            public void OnNetworkServerError() {
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "TPNS上传失败2");
            }
        });
    }



    @Override
    public Object onMessage(String id, Object data) {
        Log.d("Intra", "onMessage::" + new Gson().toJson(data) + "   id:::" + id);
        // Acts only on onPageFinished for the home-page URLs; every message still goes on to
        // super.onMessage.
        if (id.equals("onPageFinished") && data != null && (data.toString().endsWith("homePage/homePage.html") || data.toString().endsWith("home/index") || data.toString().endsWith("homePage.html#/emptyPage"))) {
            // Records the home-page finish time once, only when React Native is off. For example,
            // with START_APP_TIME 1000 and a finish at 12500, the difference is 11500 ms, over
            // 10000, so a timeout log is uploaded.
            if (MyApplication.IS_RN_ENABLE == false && MyApplication.HOMEPAGE_OVER_TIME == 0){
                MyApplication.HOMEPAGE_OVER_TIME = System.currentTimeMillis();
                long timeDiff = MyApplication.HOMEPAGE_OVER_TIME - MyApplication.START_APP_TIME;
                if (timeDiff > 10000){
                    AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户进入App超时");
                }
            }

            // A "wxredirect" jump is handled once: jumpType is blanked on the intent before the
            // target URL opens, so later page-finish messages do not open it again.
            if ((getIntent() !=null) && getIntent().getStringExtra("jumpType") != null) {
                if (getIntent().getStringExtra("jumpType").equals("wxredirect")) {
                    getIntent().putExtra("jumpType","");
                    String url = getIntent().getStringExtra("url");
                    Intent SubIntent = new Intent(this, CommonCordovaActivity.class);
                    SubIntent.putExtra("url", url);
                    startActivity(SubIntent);
                }
            }else {
                LogUtil.d("getIntent().getStringExtra is null");
            }
        }
        return super.onMessage(id, data);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusMessage mDeepLinkObj){
        // Runs on the main thread. PAGE_REFRESH reloads the web page, and LOGOUT_AND_REPRELOGIN
        // starts the one-tap pre-login again.
        int tag = mDeepLinkObj.tag;
        if(tag == PAGE_REFRESH){
            reloadPage();
        }else if(tag == Constants.LOGOUT_AND_REPRELOGIN){
            MyApplication.getApplication().tencentPreLogin(this,null,true);
        }
        // For a deep-link notice, the message is kept in the inherited mDeepLinkObj, and any
        // FlashActivity still tracked by the application is finished, matched by simple class
        // name.
        if(mDeepLinkObj.tag == Constants.DEEPLINK_WHOLE_NOTICE){
            this.mDeepLinkObj = mDeepLinkObj;
            if(mDeepLinkObj == null) {
                LogUtil.d("收到deeplink 消息444: null");
            }
            List<ActivityModel> activities = MyApplication.getApplication().getmActivities();
            for(ActivityModel temp : activities){
                if(temp.getActivityName().equals(FlashActivity.class.getSimpleName()))
                    ((Activity) temp.getmActivity()).finish();
            }
            LogUtil.d(this.getClass().getSimpleName()+" 收到deeplink 消息:" + this.mDeepLinkObj.object);
        }
    }

}
