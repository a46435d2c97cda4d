/*
 * Runs a phone-number one-key login from start to finish. sdkInit builds a token listener,
 * configures the auth helper and its UI, and asks for a login token. A successful token goes to
 * getPhoneNumber, which fetches the mobile number. doLogin then posts that number to the login
 * endpoint with push identifiers and a device ID. On success it stores the access token and user
 * ID, answers the Cordova callback, syncs the user's region through syncRemoteRegion and navigates
 * according to loginType. The helper, listener and UI config fields are shared by these steps, so
 * sdkInit must run before getLoginToken.
 */
package com.quadelin.aliyun.authlogin.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.annotation.NonNull;

import cn.jpush.android.api.JPushInterface;

import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.aliyun.authlogin.uiconfig.BaseUIConfig;
import com.quadelin.authlogin.tencent.TencentLogin;
import com.quadelin.shiji.BaseCordovaActivity;
import com.quadelin.shiji.CommonCordovaActivity;
import com.quadelin.shiji.MainActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.react.BaseReactActivity;
import com.quadelin.shiji.web.NetworkUtil;
import com.quadelin.shiji.web.OnNetworkResponse;
import com.quadelin.utils.CommonUtils;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.NetUtils;
import com.quadelin.utils.ShareprefrenceHelper;
import com.quadelin.utils.SpUtils;
import com.quadelin.utils.ToastUtil;
import com.quadelin.utils.event.AdvEventUtil;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.rich.oauth.core.RichAuth;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.storage.CommonLocalStorage;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class AliLogin {
    /**
     * Created lazily on the first getInstance call, so the helper, listener and UI config survive
     * between login attempts.
     */
    private static AliLogin mInstance;
    /**
     * Assigned twice per attempt: sdkInit first obtains it with the activity, then oneKeyLogin
     * replaces it with one obtained from the application context. The listener callbacks use
     * whichever was assigned last.
     */
    private PhoneNumberAuthHelper mPhoneNumberAuthHelper;
    private TokenResultListener mTokenResultListener;
    private BaseUIConfig mUIConfig;
    private ProgressDialog mProgressDialog;
    private final String TAG = "quadelin";
    public boolean isMainPageShowAliLogin = false;

    /**
     * Returns the same instance on every call after the first.
     */
    public static AliLogin getInstance() {
        if (null == mInstance) {
            mInstance = new AliLogin();
        }
        return mInstance;
    }

    /**
     * @param info 一键登录SDK的密钥
     */
    public void sdkInit(final Activity activity, final String loginType, String info, final CallbackContext callbackContext) {
        LogUtil.d("sdkInit----");
        mTokenResultListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String s) {
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:一键登录获取Token成功");
                try {
                    // A result that cannot be parsed is swallowed by the catch below, so it
                    // neither logs nor starts a login.
                    TokenRet tokenRet = TokenRet.fromJson(s);
                    String code = tokenRet.getCode();
                    // The two codes are checked independently: 600001 only logs, while 600000
                    // hands the token on to the login steps.
                    if ("600001".equals(code)) {
                        LogUtil.d("唤起授权页成功：" + s);
                        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:一键登录窗成功调起");
                    }
                    if ("600000".equals(code)) {
                        LogUtil.d("获取token成功");
                        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:一键登录获取" +
                                "AccessToken成功");
                        getResultWithToken(activity, loginType, tokenRet.getToken(), callbackContext);
                        // The listener is detached after the token is handed off, so later results
                        // from the helper cannot start a second login with the same captured
                        // arguments.
                        mPhoneNumberAuthHelper.setAuthListener(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTokenFailed(String s) {
                LogUtil.e(TAG, "获取token失败：" + s);
                if (null != s) {
                    AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:一键登录获取Token失败:" + s);
                }
                // The loading indicator is hidden for every failure, before the code is inspected.
                mPhoneNumberAuthHelper.hideLoginLoading();
                try {
                    // A failure result that cannot be parsed skips the redirect, but the listener
                    // is still detached below because that call sits outside this try.
                    if ("700000".equals(TokenRet.fromJson(s).getCode())) {
                        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:一键登录获取失败1");
                    } else {
                        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:一键登录获取失败2");
                        // For any code other than 700000, loginType "1" opens the logon route and
                        // "2" opens logon/home. loginType "0" and other values only log the
                        // failure.
                        if (loginType.equals("1")) {
                            startWebActivity(activity, "external://feature/homePage/homePage.html#/logon");
                        } else if (loginType.equals("2")) {
                            startWebActivity(activity, "external://feature/homePage/homePage.html#/logon/home");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mPhoneNumberAuthHelper.setAuthListener(null);
            }
        };
        // The helper is bound to the listener built above; setAuthSDKInfo passes the SDK key
        // before any token request is made.
        mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(activity, mTokenResultListener);
        mPhoneNumberAuthHelper.getReporter().setLoggerEnable(true);
        mPhoneNumberAuthHelper.setAuthSDKInfo(info);

        // loginType "0" gives 4 and every other value gives 0. The result is passed straight into
        // BaseUIConfig.init.
        int screenOrientation = (loginType.equals("0")) ? 4 : 0;

        mUIConfig = BaseUIConfig.init(screenOrientation, activity, mPhoneNumberAuthHelper, loginType);
        oneKeyLogin(activity);
    }

    /**
     * Re-obtains the helper with the application context and the current listener. It then checks
     * the environment and applies the auth page config, in that order, before requesting a token
     * with a 5000 timeout.
     */
    private void oneKeyLogin(Activity activity) {
        mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(MyApplication.getAppContext(), mTokenResultListener);
        mPhoneNumberAuthHelper.checkEnvAvailable();
        mUIConfig.configAuthPage();
        getLoginToken(activity, 5000);
    }

    /**
     * Forwards the timeout unchanged. It relies on sdkInit having set mPhoneNumberAuthHelper.
     */
    public void getLoginToken(Activity activity, int timeout) {
        mPhoneNumberAuthHelper.getLoginToken(activity, timeout);
    }


    /**
     * Does nothing when no helper has been created yet. Otherwise it forwards to getPhoneNumber
     * with the token and loginType in swapped argument order.
     */
    public void getResultWithToken(final Activity activity, final String loginType, String token,
                                   final CallbackContext callbackContext) {
        if (mPhoneNumberAuthHelper == null) {
            return;
        }
        LogUtil.d("getResultWithToken");
        getPhoneNumber(activity, token, loginType, callbackContext);

    }

    /**
     * Sends the SDK token as a query parameter in a GET with a 5000L timeout and no headers. Every
     * outcome closes the auth page first. Only a non-empty JSON body that has a "data" key
     * continues: for example, {"data":"123"} calls doLogin with "123". An empty body, a missing
     * key or a parse error ends silently.
     */
    public void getPhoneNumber(final Activity activity, String token, final String loginType, final CallbackContext callbackContext) {
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:用户开始请求登录接口");
        String uri = NetUtils.getHost() + "/imapptoc/v1/pnvs/mobiles?accessToken=" + token;
        NetworkUtil.Companion.getInstance().doHttpGet(uri, "/imapptoc/v1/pnvs/mobiles",
                5000L, null, null, new OnNetworkResponse() {
                    @Override
                    public void OnNetworkSuccess(@NonNull String s) {
                        mPhoneNumberAuthHelper.quitLoginPage();
                        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, activity.getClass().getSimpleName() + "获取手机号码成功");
                        if (!TextUtils.isEmpty(s)) {
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                if (jsonObject.has("data")) {
                                    // optString returns the value as text, so a non-string value
                                    // reaches doLogin in its string form and is checked there.
                                    String phone = jsonObject.optString("data");
                                    doLogin(activity, phone, loginType, callbackContext);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void OnNetworkFail(@NonNull String s) {
                        // The failure and server-error paths close the auth page and show the same
                        // toast. They do not touch the callback.
                        mPhoneNumberAuthHelper.quitLoginPage();
                        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "一键登录失败:" + activity.getClass().getSimpleName() + " OnNetworkFail 获取手机号码失败:" + s);
                        ToastUtil.show("请求超时");
                        LogUtil.d("OnNetworkFail::" + s);
                    }

                    @Override
                    public void OnNetworkServerError() {
                        mPhoneNumberAuthHelper.quitLoginPage();
                        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "一键登录失败:" + activity.getClass().getSimpleName() + " OnNetworkServerError 获取手机号码失败:");
                        ToastUtil.show("请求超时");
                        LogUtil.d("OnNetworkServerError");
                    }
                });
    }

    /**
     * mCountryNumber holds the number returned by getPhoneNumber. An empty or non-digit value such
     * as "+86123" stops here with a toast, and no request is sent.
     */
    private void doLogin(Activity activity, String mCountryNumber, String loginType, final CallbackContext callbackContext) {
        if (mCountryNumber.isEmpty() || !TextUtils.isDigitsOnly(mCountryNumber)) {
            ToastUtil.show(MyApplication.getAppContext().getResources().getString(R.string.http_server_error));
        } else {

            // The web view is looked up by activity type. Later checks overwrite earlier ones, so
            // an activity that matches more than one type keeps the last match.
            CordovaWebView cordovaWebView = null;
            CommonLocalStorage secureStorage = null;

            if (activity instanceof BaseCordovaActivity) {
                BaseCordovaActivity baseActivity = (BaseCordovaActivity) activity;
                cordovaWebView = baseActivity.getWebView();
            }

            if (activity instanceof MainActivity) {
                MainActivity baseActivity = (MainActivity) activity;
                cordovaWebView = baseActivity.getWebView();
            }

            if (activity instanceof BaseReactActivity) {
                BaseReactActivity baseReactActivity = (BaseReactActivity) activity;
                cordovaWebView = baseReactActivity.getAppWebview();
            }

            // The storage plugin is found by name through the web view's plugin manager. With no
            // matching activity type it stays null, and the steps further down that depend on it
            // are skipped.
            if (null != cordovaWebView) {
                secureStorage = (CommonLocalStorage) cordovaWebView.getPluginManager().getPlugin("SecureLocalStorage");
            }
            // A final copy, so the anonymous response handler below can read it.
            final CommonLocalStorage secureStorageTemp = secureStorage;

            String txPushToken = "";
            String registrationId = JPushInterface.getRegistrationID(MyApplication.getAppContext());
            // If no storage was found or the read fails, the exception is caught and txPushToken
            // stays "".
            try {
                txPushToken = secureStorage.getItem(MyApplication.getAppContext(), "txPushToken");
            } catch (Exception e) {
                e.printStackTrace();
            }

            Map<String, String> headers = new ArrayMap<>();
            headers.put("contentType", "Application/json");
            // The request's loginType is always "1", whatever this method's loginType argument is;
            // that argument only steers navigation after success. countryCode is fixed at "86" and
            // black_box is sent empty.
            Map<String, String> param = new ArrayMap<>();
            param.put("mobile", mCountryNumber);
            param.put("countryCode", "86");
            param.put("loginType", "1");
            param.put("deviceType", "2");
            param.put("registrationId", registrationId);
            param.put("txPushToken", txPushToken);
            param.put("deviceId", CommonUtils.getUUID());
            param.put("black_box", "");
            // The map is turned into a single JSON object string, which is sent as the POST body.
            String paramStr = new JSONObject(param).toString();
            LogUtil.d("login params---" + paramStr);
            NetworkUtil.Companion.getInstance().doHttpPostString("https://api.example/imapptoc/user/login", "imapptoc/user/login", headers, paramStr, new OnNetworkResponse() {
                @Override
                public void OnNetworkSuccess(@NotNull String s) {
                    LogUtil.d("doLogin-OnNetworkSuccess");
                    // The getting-number flag is cleared as soon as any response arrives. The exit
                    // paths below clear it again.
                    MyApplication.getApplication().setGettingNumber(false);
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        // If "data" is missing, optJSONObject returns null and this chained call
                        // throws. The outer catch then shows the generic toast.
                        String token = jsonObject.optJSONObject("data").optString("accessToken");

                        String businessType = "";


                        // An absent token gives "", and a JSON null becomes the text "null"
                        // through optString. Either way the attempt is rejected.
                        if (null == token || token.isEmpty() || token.equals("null")) {
                            // The reject path returns an error to the callback with every field
                            // empty and shows the server's errorMessage, or a generic toast if
                            // there is none. It returns before anything is stored.
                            try {
                                JSONObject json = new JSONObject();
                                json.put("token", "");
                                json.put("userId", "");
                                json.put("countryCode", "");
                                json.put("mobile", "");
                                if (callbackContext != null) {
                                    callbackContext.error(json);
                                }
                            } catch (JSONException e) {
                                MyApplication.getApplication().setGettingNumber(false);
                            }
                            String erroMsg = jsonObject.optJSONObject("data").optString("errorMessage");
                            if (null != erroMsg && !erroMsg.isEmpty()) {
                                ToastUtil.show(erroMsg);
                            } else {
                                ToastUtil.show("服务异常，请稍后重试");
                            }
                            return;
                        }
                        String userId = jsonObject.optJSONObject("data").optString("userId");
                        try {
                            // businessType stays "" when the key is absent, which selects the
                            // plain login event below.
                            if (jsonObject.optJSONObject("data").has("businessType")) {
                                businessType = jsonObject.optJSONObject("data").optString("businessType");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // With no storage the region code is null, and the string concatenation in
                        // syncRemoteRegion sends it as the text "null".
                        String regionCode = null != secureStorageTemp ? secureStorageTemp.getItem(MyApplication.getAppContext(), "regionType") : null;
                        // The region sync runs asynchronously. The steps below do not wait for it.
                        syncRemoteRegion(token, regionCode, secureStorageTemp, activity);//同步拉取服务端用户地区
                        ShareprefrenceHelper.setUserId(userId);
                        SpUtils.putString(MyApplication.getAppContext(), "token", token);
                        AdvEventUtil.getInstance().setEventUserId(userId);
                        // "0" posts a register event with 1, and "1" posts a login event with 1.
                        // An empty or absent value posts a login event with 0. Any other non-empty
                        // value posts no event.
                        if (null != businessType && !businessType.isEmpty()) {
                            if (businessType.equals("0")) {
                                AdvEventUtil.getInstance().postRegisterEvent(userId, 1);//注册
                            } else if (businessType.equals("1")) {
                                AdvEventUtil.getInstance().postLoginEvent(userId, 1);//登录
                            }
                        } else {
                            AdvEventUtil.getInstance().postLoginEvent(userId, 0);//登录
                        }

                        try {
                            // The callback is resolved only when the token check above passed.
                            JSONObject json = new JSONObject();
                            json.put("token", token);
                            json.put("userId", userId);
                            json.put("countryCode", "86");
                            json.put("mobile", mCountryNumber);
                            if (callbackContext != null) {
                                callbackContext.success(json);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            MyApplication.getApplication().setGettingNumber(false);
                            ToastUtil.show("服务异常，请稍后重试");
                            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, (activity.getClass().getSimpleName() + "  一键登录失败:" + "callback 包装错误"));
                        }

                        // Everything from here on runs only when the storage plugin was found: the
                        // success toast, the timer shutdown, closing the auth page and all
                        // navigation. Without it the callback still succeeds, but the user stays
                        // on the current screen.
                        if (null != secureStorageTemp) {
                            secureStorageTemp.setItem(MyApplication.getAppContext(), "token", token);
                            secureStorageTemp.setItem(MyApplication.getAppContext(), "userId", userId);
                            // For example, number "123" and userId "9" give "+86-123|9".
                            String telephone = "+86-" + mCountryNumber + "|" + userId;
                            secureStorageTemp.setItem(MyApplication.getAppContext(), "telephone", telephone);
                            if (MyApplication.getApplication().isGettingNumber()) {
                                MyApplication.getApplication().setGettingNumber(false);
                            }

                            TencentLogin.getInstance().shutTimer();
                            MyApplication.getApplication().setGettingNumber(false);
                            ToastUtil.show("登录成功");
                            if (null != mCountryNumber) {
                                ShareprefrenceHelper.setUserPhoneNumber(mCountryNumber);
                            }
                            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:一键登录成功," + activity.getClass().getSimpleName());
                            RichAuth.getInstance().closeOauthPage();//关闭授权页

                            // loginType "0" or "2" first refreshes MainActivity: it sets a flag
                            // when getRNEnable is true and reloads the page otherwise. "0" also
                            // broadcasts "pageRefresh". Both then open the coupon list page with
                            // the phone, token and userId as extras.
                            if (loginType.equals("0") || loginType.equals("2")) {
                                if (activity instanceof MainActivity) {
                                    MainActivity baseActivity = (MainActivity) activity;
                                    if (baseActivity.getRNEnable()) {
                                        MyApplication.IS_REFRESH_MAIN_PAGE = true;
                                    } else {
                                        baseActivity.reloadPage();
                                    }
                                }
                                if (loginType.equals("0")) {
                                    Intent intent = new Intent();
                                    LogUtil.d("growingSetUserId-----");
                                    intent.setAction("pageRefresh");
                                    activity.sendBroadcast(intent);
                                }
                                Intent intent = new Intent(activity, CommonCordovaActivity.class);
                                intent.putExtra("url", "external://feature/homePage/homePage.html#/userCouponList");
                                intent.putExtra("userPhone", mCountryNumber);
                                intent.putExtra("token", token);
                                intent.putExtra("userId", userId);
                                activity.startActivity(intent);
                                LogUtil.d("CommonCordovaActivity Login");
                            } else {
                                LogUtil.d("MyApplication.UPDATE_TYPE-------------:" + MyApplication.UPDATE_TYPE);
                                // Other loginType values relaunch MainActivity only when
                                // UPDATE_TYPE is neither 2 nor 3. FLAG_ACTIVITY_CLEAR_TOP reuses
                                // an existing instance and finishes the activities above it. With
                                // UPDATE_TYPE 3, for example, the code only logs and no screen is
                                // opened.
                                if (MyApplication.UPDATE_TYPE != 3 && MyApplication.UPDATE_TYPE != 2) {
                                    LogUtil.d("not recreate");
                                    Intent intent = new Intent(activity, MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("userPhone", mCountryNumber);
                                    intent.putExtra("token", token);
                                    intent.putExtra("userId", userId);
                                    intent.putExtra("refreshPage", "1");
                                    activity.startActivity(intent);
                                    MyApplication.isRecreateMainpage = false;
                                }
                                LogUtil.d("MainActivity oneslong Login：" + MyApplication.UPDATE_TYPE + "statys::" + MyApplication.CODEPUSH_UPDATE_STATUS);
                            }
                        }
                    } catch (Exception e) {
                        // Covers parse errors, a missing "data" object, and failures in the
                        // storage and navigation steps above.
                        e.printStackTrace();
                        ToastUtil.show("服务异常，请稍后重试");
                        MyApplication.getApplication().setGettingNumber(false);
                        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, (activity.getClass().getSimpleName() + "  一键登录失败:" + e.getMessage()));
                    }
                }

                @Override
                public void OnNetworkFail(@NotNull String message) {
                    LogUtil.d("OnNetworkFail::" + message);
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        JSONObject data = jsonObject.optJSONObject("data");
                        ToastUtil.show(null != data ? data.optString("errorMessage") : "服务异常，请稍后重试");
                    } catch (JSONException e) {
                        ToastUtil.show("服务异常，请稍后重试");
                        e.printStackTrace();
                    }
                    MyApplication.getApplication().setGettingNumber(false);
                    AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, (activity.getClass().getSimpleName() + "  一键登录失败:" + message));


                }

                @Override
                public void OnNetworkServerError() {
                    LogUtil.d("OnNetworkServerError");
                    MyApplication.getApplication().setGettingNumber(false);
                    ToastUtil.show("服务异常，请稍后重试");
                    AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, (activity.getClass().getSimpleName() + "  一键登录失败:" + "服务器返回数据异常"));
                }
            });
        }
    }

    /**
     * Does nothing while isH5Update returns true. The launch is posted to the UI thread, so it
     * does not depend on which thread the caller runs on.
     */
    private void startWebActivity(final Activity activity, String path) {
        final String url = path;
        if (!MyApplication.getApplication().isH5Update()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(activity, CommonCordovaActivity.class);
                    intent.putExtra("url", url);
                    activity.startActivity(intent);
                }
            });
        }
    }

    /**
     * Sends a GET with the login token as a header and the current region code as a query
     * parameter, using a 5000L timeout. The result sets the stored "regionType" and is passed to
     * both changeLocalSetting overloads.
     */
    public void syncRemoteRegion(String token, final String regionCode, final CommonLocalStorage secureStorage, final Context context) {
        String urls = NetUtils.getHost()
                + "/imapptoc/imtc/senser/region/user/queryLastRegionType?regionCode=" + regionCode;
        Map<String, String> headers = new HashMap<>();
        headers.put("token", token);
        LogUtil.d("syncRemoteRegion");
        NetworkUtil.Companion.getInstance().doHttpGet(urls,
                "/imapptoc/imtc/senser/region/user/queryLastRegionType",
                5000L, headers, null, new OnNetworkResponse() {
                    @Override
                    public void OnNetworkFail(@NonNull String s) {
                        LogUtil.d("syncRemoteRegion OnNetworkFail");
                        // setItem comes first inside the try, so a null storage or a failed write
                        // also skips both changeLocalSetting calls.
                        try {
                            secureStorage.setItem(MyApplication.getAppContext(), "regionType", "zh");
                            MyApplication.getApplication().changeLocalSetting(false);
                            MyApplication.getApplication().changeLocalSetting(context, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void OnNetworkServerError() {
                        LogUtil.d("syncRemoteRegion OnNetworkServerError");
                        try {
                            // Same fallback as a network failure: store "zh" and pass false to
                            // both overloads.
                            secureStorage.setItem(MyApplication.getAppContext(), "regionType", "zh");
                            MyApplication.getApplication().changeLocalSetting(false);
                            MyApplication.getApplication().changeLocalSetting(context, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void OnNetworkSuccess(@NonNull String s) {
                        LogUtil.d("syncRemoteRegion OnNetworkSuccess");
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            JSONObject data = jsonObject.optJSONObject("data");
                            // For example, {"data":{"regionCode":"en"}} stores "en" and passes
                            // true. "zh" stores it and passes false.
                            String regionType = null != data ? data.optString("regionCode") : "";
                            // An empty or missing region passes false without writing to storage,
                            // so the stored value is left unchanged.
                            if (TextUtils.isEmpty(regionType)) {
                                MyApplication.getApplication().changeLocalSetting(false);
                                MyApplication.getApplication().changeLocalSetting(context, false);
                            } else {
                                // Unlike the failure paths, a null storage here only skips the
                                // write, and the setting is still applied.
                                if (null != secureStorage) {
                                    secureStorage.setItem(MyApplication.getAppContext(), "regionType", regionType);
                                }
                                if (regionType.equals("zh")) {
                                    MyApplication.getApplication().changeLocalSetting(false);
                                    MyApplication.getApplication().changeLocalSetting(context, false);
                                } else {
                                    MyApplication.getApplication().changeLocalSetting(true);
                                    MyApplication.getApplication().changeLocalSetting(context, true);
                                }
                            }
                        } catch (JSONException | CommonLocalStorage.SecureLocalStorageException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
