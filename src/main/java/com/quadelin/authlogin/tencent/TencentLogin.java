/*
 * Drives a one-tap phone-number login. showOnesLogin builds a RichAuth authorization page for one
 * of four scenes ("0" home popup, "1" and "2" full screen, "3" full-screen popup), and the SDK
 * hands back a carrier token. getPhoneNumberFromTencent exchanges that token for the phone number,
 * and doLogin posts the number to the login service. A successful login writes the token and user
 * id to preferences and to the web view's SecureLocalStorage plugin, syncs the region, sends
 * analytics, closes the page and routes to MainActivity or a stored deep link. State is shared
 * through the singleton, the static SCENE_TYPE and countdown, and MyApplication flags such as
 * pre-login, getting-number and the cached mobile.
 */
package com.quadelin.authlogin.tencent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.model.ActivityModel;
import com.quadelin.shiji.BaseCordovaActivity;
import com.quadelin.shiji.CommonCordovaActivity;
import com.quadelin.shiji.FlashActivity;
import com.quadelin.shiji.MainActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.react.BaseReactActivity;
import com.quadelin.shiji.web.NetworkUtil;
import com.quadelin.shiji.web.OnNetworkResponse;
import com.quadelin.utils.CheckVersionHelper;
import com.quadelin.utils.CommonUtils;
import com.quadelin.utils.JsonUtils;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.NetUtils;
import com.quadelin.utils.ShareprefrenceHelper;
import com.quadelin.utils.SpUtils;
import com.quadelin.utils.ToastUtil;
import com.quadelin.utils.UIUtil;
import com.quadelin.utils.event.AdvEventUtil;
import com.quadelin.utils.event.GrowingIOHelper;
import com.quadelin.widget.dragviewpager.util.ScreenUtils;
import com.rich.oauth.callback.TokenCallback;
import com.rich.oauth.core.RichAuth;
import com.rich.oauth.core.UIConfigBuild;
import com.rich.oauth.util.RichLogUtil;
import com.rich.oauth.util.SHA256Util;

import io.paperdb.Paper;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.storage.CommonLocalStorage;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login state lives in one lazily created instance, so mProgressBar and isExit are shared by every
 * auth page shown through it.
 */
public class TencentLogin {
    /**
     * Five-second countdown with one-second ticks whose only effect is on finish. It is started
     * before each number lookup and cancelled by shutTimer after a successful login, so a stuck
     * lookup stops blocking new ones after 5 s.
     */
    private static CountDownTimer countDownTimer;
    private static TencentLogin mInstance;
    /**
     * Set by the first back press in scene "3" and reset 2000 ms later by a timer; a second press
     * while it is true exits the app.
     */
    private boolean isExit = false;
    /**
     * Progress bar taken from the most recently inflated auth layout. It stays null until
     * getContentView runs, and it is null if that layout has no login_progress view.
     */
    private ProgressBar mProgressBar;
    /**
     * Scene code read by every loginClickExposure call: 0 for scene "0", 1 for scenes "1" and "2",
     * 3 for scene "3", and -1 before any page is shown. It is static and overwritten on each
     * showOnesLogin, so callbacks from an older page report the newest scene.
     */
    public static int SCENE_TYPE = -1;
    private static final String TAG = "TencentLogin";
    /**
     * Holds the last "data" string fetched by getPromotionLinkFromUrl.
     */
    public String promotionUrl;

    /**
     * The countdown is created together with the first instance and never replaced, so every later
     * call and shutTimer work on that same timer.
     */
    public static TencentLogin getInstance() {
        if (mInstance == null) {
            mInstance = new TencentLogin();
            countDownTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // On expiry the lookup counts as abandoned, so the getting-number guard in
                    // getPhoneNumberFromTencent lets the next token through.
                    if (MyApplication.getApplication().isGettingNumber()) {
                        MyApplication.getApplication().setGettingNumber(false);
                    }
                }
            };
        }
        return mInstance;
    }

    /**
     * Cancelling stops onFinish from firing, so a countdown left from a finished login cannot
     * reset the getting-number flag afterwards.
     */
    public void shutTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Inflates the custom auth layout and wires its return button, carrier label and other-way
     * button; scene is the numeric scene (0 to 3) and decides which of these get wired. The
     * temporary RelativeLayout serves only as the inflate parent so the root layout params
     * resolve. The inflated view is not attached to it and is returned for the SDK to host.
     */
    private View getContentView(Activity activity, Context context, int layoutId, int scene) {
        RelativeLayout rootView = new RelativeLayout(context);
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(rootParams);
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(context).inflate(layoutId, rootView, false);
        // Overwrites the shared progress bar reference, so showProgressBar and hideProgressBar act
        // on the page built last.
        mProgressBar = view.findViewById(R.id.login_progress);
        ImageView ivReturn = view.findViewById(com.rich.oauth.R.id.cmcc_ouath_navi_return);
        // Layouts without the return icon get no custom back handling at all.
        if (ivReturn != null) {
            ivReturn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /**
                     * 自定义返回操作，需调用closeOauthPage才能关闭授权页面
                     */
                    RichLogUtil.e("退出页面");
                    // Reports button code 2 as a success for the current SCENE_TYPE before tearing
                    // the page down.
                    loginClickExposure(SCENE_TYPE,2,true);
                    AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:用户退出一键登录," + activity.getClass().getSimpleName());
                    // Clearing the cached number forces the next token success through a fresh
                    // number lookup. Then the page is closed by hand because auto-close is turned
                    // off below, and pre-login runs again so a later showOnesLogin finds a ready
                    // state.
                    MyApplication.getApplication().setmTencentMobile("");
                    RichAuth.getInstance().closeOauthPage();
                    MyApplication.getApplication().tencentPreLogin(activity,null,false);
                }
            });
        }

        // Only scenes 1, 2 and 3 get the carrier label and other-way button handling; the scene 0
        // popup layout is returned with just the return and progress views.
        if (scene == 1 || scene == 2 || scene == 3) {
            TextView tv_state = view.findViewById(com.rich.oauth.R.id.cmcc_ouath_state_text);
            if (tv_state != null) {
                //查询运营商类型
                String operatorType = RichAuth.getInstance().getOperatorType(context);
                // Operator codes "1", "2" and "3" each set a carrier-specific label; any other
                // code leaves the layout's default text in place.
                switch (operatorType) {
                    case "1":
                        tv_state.setText("手机认证服务由中国移动提供");
                        break;
                    case "2":
                        tv_state.setText("手机认证服务由中国联通提供");
                        break;
                    case "3":
                        tv_state.setText("手机认证服务由中国电信提供");
                        break;
                }
            }
            /**
             * 其他登录方式按钮
             */
            view.findViewById(com.rich.oauth.R.id.cmcc_ouath_other_way).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports button code 1, then opens a web login route. Scene 2 uses the
                    // logon/home route and also closes the auth page. Scenes 1 and 3 open the
                    // logon route and leave the auth page underneath.
                    LogUtil.d("其他方式登录:" + scene);
                    loginClickExposure(SCENE_TYPE,1,true);
                    if (scene == 1) {
                        startWebActivity(activity, "external://feature/homePage/homePage.html#/logon");
                    } else if (scene == 2) {
                        startWebActivity(activity, "external://feature/homePage/homePage.html#/logon/home");
                        RichAuth.getInstance().closeOauthPage();
                    } else if (scene == 3) {
                        startWebActivity(activity, "external://feature/homePage/homePage.html#/logon");
                    }
                }
            });
        }

        return view;
    }

    /**
     * Entry point for one-tap login, with scene one of "0" to "3". Without a completed pre-login
     * it falls back to the web login routes. Otherwise it builds the UI config and calls
     * RichAuth.login with a callback that carries the flow on to number lookup and doLogin.
     */
    public void showOnesLogin(Activity activity, String scene, CallbackContext callbackContext) {
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:进入一键登录窗");
        // Scene "0" is gated: callers other than MainActivity, tabs other than "Home", and an
        // already-set main-page flag all return without showing anything.
        if (scene.equals("0")) {
            if (!(activity instanceof MainActivity)) {
                LogUtil.d(activity.getClass().getSimpleName() + " 预备");
                return;
            }

            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                LogUtil.d("tabname::" + mainActivity.getCrtTabName());
                if (!mainActivity.getCrtTabName().equals("Home")) {
                    return;
                }
            }

            if (MyApplication.getApplication().isMainPageShowTencent()) {
                return;
            }

            // The flag is set before the pre-login check, so the popup counts as shown even when
            // that check returns early below.
            MyApplication.getApplication().setMainPageShowTencent(true);
        }

       // Without a pre-fetched carrier state there is nothing to authorize. Scenes "1" to "3" open
       // the matching web login page, with "3" adding hideBack=1 to the route, and scene "0" shows
       // nothing.
       if(!MyApplication.getApplication().isTencentPreLogin()){
           if(scene.equals("1")){
               startWebActivity(activity,"external://feature/homePage/homePage.html#/logon");
           }else if(scene.equals("2")){
               startWebActivity(activity,"external://feature/homePage/homePage.html#/logon/home");
           }else if(scene.equals("3")){
               startWebActivity(activity,"external://feature/homePage/homePage.html#/logon/home;hideBack=1");
           }
           return;
       }

        //一键登录
        int screenWidth = UIUtil.getScreenWidth(MyApplication.getAppContext());
        // Screen width and the button dimension resources are converted from pixels to dp, so the
        // widths and the centering margin below share one unit.
        int width = UIUtil.px2dp(MyApplication.getAppContext(),screenWidth);
        int btnWidth = 0;
        int widthBtn = MyApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.tencent_auth_btn_width);
        btnWidth = UIUtil.px2dp(MyApplication.getAppContext(),widthBtn);

        int btnHeight = 0;
        int heightBtn = MyApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.tencent_auth_btn_height);
        btnHeight = UIUtil.px2dp(MyApplication.getAppContext(),heightBtn);

        // Centers the login button: with a 360 dp screen and a 300 dp button, each side margin is
        // (360 - 300) / 2 = 30 dp. Integer division drops a half unit when the difference is odd.
        int marginLeft = (width - btnWidth) / 2;
        //创建授权页面配置器
        UIConfigBuild.Builder builder = new UIConfigBuild.Builder();
        //因为点击授权页的默认返回按钮会默认关闭授权页，如果有自定义逻辑需要执行的，需要关闭主动返回，交给自己处理
        builder.setAutoClosAuthPage(false);

        // Picks the custom layout and SCENE_TYPE per scene. A scene outside "0" to "3" sets no
        // content view and leaves SCENE_TYPE as it was.
        if (scene.equals("0")) {
            SCENE_TYPE = 0;
            builder.setAuthContentView(getContentView(activity, MyApplication.getAppContext(), R.layout.dialog_tencent_login, 0));
            LogUtil.d("弹框形式登录");
        } else if (scene.equals("1") || scene.equals("2")) {
            SCENE_TYPE = 1;
            // Integer.parseInt only ever sees "1" or "2" in this branch, so it cannot throw here.
            builder.setAuthContentView(getContentView(activity, MyApplication.getAppContext(), R.layout.view_tencent_rootview, Integer.parseInt(scene)));
            LogUtil.d("全屏形式登录");
        }else if (scene.equals("3")) {
            SCENE_TYPE = 3;
            builder.setAuthContentView(getContentView(activity, MyApplication.getAppContext(), R.layout.view_tencent_rootview2, Integer.parseInt(scene)));
            LogUtil.d("全屏弹框形式登录");
        }

        //设置状态栏
        builder.setStatusBar(0xffffff, false);
        LogUtil.d("屏幕宽度:" + ScreenUtils.getScreenWidth(MyApplication.getAppContext()));
        //号码栏
        builder.setNumberColor(MyApplication.getAppContext().getColor(R.color.color_class_333));

        // Scene "3" uses a 19 number font with the flag set to true; the other scenes use 24 with
        // the flag set to false.
        if (scene.equals("3")) {
            builder.setNumberSize(19, true);
        } else {
            builder.setNumberSize(24, false);
        }
        builder.setNumberOffsetX(0);

        // Number field and login button Y offsets move together per scene: 210 and 264 for "0",
        // 435 and 491 for "3", 236 and 322 otherwise. That places the button 54, 56 and 86 units
        // below the number field, so change both setters in step.
        if (scene.equals("0")) {
            builder.setNumFieldOffsetY(210);
        } else if (scene.equals("3")) {
            builder.setNumFieldOffsetY(435);
        } else {
            builder.setNumFieldOffsetY(236);
        }

        //设置登陆按钮
        builder.setLoginBtnBg(R.drawable.btn_sharp_black);
        builder.setLoginBtnText(MyApplication.getAppContext().getResources().getString(R.string.once_login));
        builder.setLoginBtnTextSize(14);
        builder.setLoginBtnWidth(btnWidth);
        builder.setLoginBtnHight(btnHeight);
        builder.setLogBtnMarginLeft(marginLeft);
        builder.setLogBtnMarginRight(marginLeft);
        builder.setLoginBtnTextColor(0xFFffffff);
        if (scene.equals("0")) {
            builder.setLogBtnOffsetY(264);
        } else if (scene.equals("3")) {
            builder.setLogBtnOffsetY(491);
        } else {
            builder.setLogBtnOffsetY(322);
        }
        //设置隐私栏
        builder.setProtocolSelected(false);
        builder.setCheckBoxLocation(0);
        builder.setCheckBoxImageWidth(18);
        builder.setCheckBoxImageheight(18);
        builder.setProtocol("隐私政策", MyApplication.PRIVACYPOLICY_URL);
        builder.setSecondProtocol("服务协议", MyApplication.SERVICEPOLICY_URL);
        builder.setPrivacyColor(0xFF000000, 0xFF808080);
        builder.setPrivacyContentText("已阅读并同意隐私政策、服务协议、$$运营商条款$$");

        // The bottom offset of the privacy text depends on whether a bottom navigation menu is
        // shown. Scene "0" uses 90 or 130, scene "3" uses 50 or 90, and other scenes use 262 or
        // 302. In each pair the menu case is 40 smaller.
        if (scene.equals("0")) {
            if (UIUtil.isBottomMenuShowed(MyApplication.getAppContext())) {
                builder.setPrivacyOffsetY_B(90);
            } else {
                builder.setPrivacyOffsetY_B(130);
            }
        }else if (scene.equals("3")) {
            // Scene "3" aligns the privacy text with the login button edges by reusing the same
            // centering margin, in both menu cases.
            if (UIUtil.isBottomMenuShowed(MyApplication.getAppContext())) {
                builder.setPrivacyOffsetY_B(50);
                builder.setPrivacyMarginLeft(marginLeft);
                builder.setPrivacyMarginRight(marginLeft);
                LogUtil.d("marginLeft2---------" + marginLeft);
            } else {
                builder.setPrivacyOffsetY_B(90);
                builder.setPrivacyMarginLeft(marginLeft);
                builder.setPrivacyMarginRight(marginLeft );
                LogUtil.d("marginLeft---------" + marginLeft);
            }
        } else {
            if (UIUtil.isBottomMenuShowed(MyApplication.getAppContext())) {
                builder.setPrivacyOffsetY_B(262);
            } else {
                builder.setPrivacyOffsetY_B(302);
            }
        }
        // Only scenes other than "3" get the fixed 30 margins, so scene "3" keeps its
        // button-aligned margins and a smaller 11 text size.
        if (scene.equals("3")) {
            builder.setPrivacyTextSize(11);
        } else {
            builder.setPrivacyMarginLeft(30);
            builder.setPrivacyMarginRight(30);
            builder.setPrivacyTextSize(12);
        }
        builder.setClauseBaseColor(0xFF666666);
        builder.setClauseColor(0xFF0085D0);
        builder.setIsGravityCenter(false);

        builder.setPrivacyNavBgColor(0xFFFF0000);
        builder.setPrivacyNavTextColor(0xFF000000);
        builder.setPrivacyNavTextSize(16);
        builder.setPrivacyNavReturnBackClauseLayoutResID(R.layout.oncelogin_title_layout);

        // Scenes "0" and "3" render the auth page as a window; scenes "1" and "2" keep the default
        // full page.
        boolean isWindowMode = false;
        if (scene.equals("0") || scene.equals("3")) {
            isWindowMode = true;
        }
        int screenHeight = UIUtil.getScreenHeight(MyApplication.getAppContext());
        int hight = UIUtil.px2dp(MyApplication.getAppContext(),screenHeight);
        LogUtil.d("screeen----" + hight);
        if (isWindowMode) {
            if (scene.equals("0")) {
                // The scene "0" window spans the full width at height 420, or 464 when a bottom
                // menu is shown. It uses bottom flag 1 and the SDK's loginDialog theme.
                int defaultHight = 420;
                if(UIUtil.isBottomMenuShowed(MyApplication.getAppContext())){
                    defaultHight = 464;
                }
                builder.setAuthPageWindowMode(isWindowMode)
                        .setAuthPageWindowWith(width)
                        .setAuthPageWindowHight(defaultHight)
                        .setAuthPageWindowOffsetX(0)
                        .setAuthPageWindowOffsetY(0)
                        .setAuthPageWindowThemeId(com.rich.oauth.R.style.loginDialog)
                        .setAuthPageWindowBottom(1);

            } else if (scene.equals("3")) {
                // The scene "3" window uses the full screen height in dp and the app theme, so it
                // fills the screen while still running in window mode.
                builder.setAuthPageWindowMode(isWindowMode)
                        .setAuthPageWindowWith(width)
                        .setAuthPageWindowHight(hight)
                        .setAuthPageWindowOffsetX(0)
                        .setAuthPageWindowOffsetY(0)
                        .setAuthPageWindowThemeId(R.style.Theme_ShiJi)
                        .setAuthPageWindowBottom(1);
            }
        }
        //设置弹出授权页面的进入动画，退出动画
        builder.setAuthPageActIn("in_activity","out_activity");
        builder.setAuthPageActOut("in_activity","out_activity");
        // The built config goes to RichAuth.login together with the callback. The callback methods
        // capture activity, scene and callbackContext from this call.
        UIConfigBuild mUIConfigBuild = builder.build();
        RichAuth.getInstance().login(activity, new TokenCallback() {

            @Override
            public void onCheckboxChecked(Context context, JSONObject jsonObject) {
                LogUtil.d("onCheckboxChecked:");
                // Shown when login is pressed with the agreement box unticked.
                ToastUtil.show("请勾选同意服务条款");
            }

            @Override
            public void onCheckboxCheckedChange(boolean b) {
                LogUtil.d("onCheckboxChecked2:");
            }

            @Override
            public void onLoginClickComplete(Context context, JSONObject jsonObject) {
                LogUtil.d("onLoginClickComplete:");
            }

            @Override
            public void onLoginClickStart(Context context, JSONObject jsonObject) {
                LogUtil.d("onLoginClickStart:");
            }


            @Override
            public void onTokenSuccessResult(String token, String s1) {
                // token is the carrier token, and s1 is forwarded as the carrier value in the
                // validation request body.
                LogUtil.d("onTokenSuccessResult:" + token);
                /**
                 * 取号成功后，只有用户勾选了同意协议框，才回调这个方法
                 **/
                showProgressBar();
                // Clearing the pre-login flag means the next showOnesLogin falls back to web login
                // unless pre-login runs again first.
                MyApplication.getApplication().setTencentPreLogin(false);
                // An empty cached number triggers the validation lookup. A cached number skips the
                // lookup and logs in directly, but only from a BaseCordovaActivity that has a web
                // view; other hosts do nothing on this path.
                if (MyApplication.getApplication().getmTencentMobile().isEmpty()) {
                    getPhoneNumberFromTencent(activity, token, s1, scene, callbackContext);
                }else{
                    Activity activityStr = activity;
                    CordovaWebView webView = null;
                    if (activityStr instanceof BaseCordovaActivity) {
                        webView = ((BaseCordovaActivity) activityStr).getWebView();
                    }
                    if(webView != null){
                        String mTencentMobile = MyApplication.getApplication().getmTencentMobile();
                        doLogin(activity, mTencentMobile, scene, callbackContext);
                    }
                }

                // The first-enter event is uploaded only for LoginType 1 while isFirstLogin holds.
                // The failure and other-way callbacks repeat this check with their own labels.
                if (MyApplication.getApplication().LoginType == 1) {
                    if (MyApplication.getApplication().isFirstLogin()) {
                        MyApplication.getApplication().uploadFirstEnterInfo("1010010", "", "本机号码一键登录");
                    }
                }
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, activity.getClass().getSimpleName() + "  onTokenSuccessResult");
            }

            @Override
            public void onTokenFailureResult(String s) {
                /**
                 * 运营商认证获取手机号码失败
                 */
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "一键登录失败:" + activity.getClass().getSimpleName() + "  onTokenFailureResult:" + s);
                // Records a failed one-tap attempt (button code 0) for the current SCENE_TYPE.
                loginClickExposure(SCENE_TYPE,0,false);
                if (MyApplication.getApplication().LoginType == 1) {
                    if (MyApplication.getApplication().isFirstLogin()) {
                        MyApplication.getApplication().uploadFirstEnterInfo("1010010", "", "本机号码一键登录");
                    }
                }
                // With a cached number the flow still completes by logging in with that number,
                // under the same BaseCordovaActivity web view condition as the success path.
                // Without one, the pre-login flag is cleared and a timeout toast is shown.
                if (MyApplication.getApplication().getmTencentMobile().isEmpty()) {
                    MyApplication.getApplication().setTencentPreLogin(false);
                    RichLogUtil.e("onTokenFailureResult" + s);
                    LogUtil.d("onTokenFailureResult:" + s);
                    AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "一键登录失败:" + activity.getClass().getSimpleName() + "  onTokenFailureResult:" + s);
                    ToastUtil.show("请求超时");
                } else {
                    Activity activityStr = activity;
                    CordovaWebView webView = null;
                    if (activityStr instanceof BaseCordovaActivity) {
                        webView = ((BaseCordovaActivity) activityStr).getWebView();
                    }
                    if(webView != null){
                        String mTencentMobile = MyApplication.getApplication().getmTencentMobile();
                        doLogin(activity, mTencentMobile, scene, callbackContext);
                    }

                }
            }

            @Override
            public void onBackPressedListener() {
                /**
                 * 监听返回按钮
                 */
                RichLogUtil.e("返回监听事件");
                // Auto-close is off, so a back press does nothing here except in scene "3", where
                // it goes through the double-press exit.
                LogUtil.d("onBackPressedListener22");

                //点击按钮两次退出
                if (scene.equals("3")) {
                    exitBy2Click(activity);
                }
            }

            @Override
            public void onOtherLoginWayResult() {
                /**
                 * 监听其他方式登录的点击事件
                 */
                LogUtil.d("使用其他方式登录:" + scene);

                // Records the other-way choice before any routing, so it is logged even when
                // isH5Update blocks the page launch.
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "使用其他方式登录" );
                if (MyApplication.getApplication().LoginType == 1) {
                    if (MyApplication.getApplication().isFirstLogin()) {
                        MyApplication.getApplication().uploadFirstEnterInfo("1010010", "", "其他手机号登录");
                    }
                }
                // Scene "2" opens the logon/home route; every other scene, including "0", opens
                // the plain logon route.
                if (scene.equals("2")) {
                    startWebActivity(activity, "external://feature/homePage/homePage.html#/logon/home");
                } else {
                    startWebActivity(activity, "external://feature/homePage/homePage.html#/logon");
                }
            }
        }, mUIConfigBuild);
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:一键登录窗成功调起");
    }

    /**
     * Builds the validation body with the keys sig, carrier, token and time. JSONObject.put with a
     * null value removes the key, so a null token or carrier is left out of the body.
     */
    private JSONObject getParams(String sigs, String time, String operatorType, String accessToken) {
        JSONObject joGlobal = new JSONObject();
        try {
            joGlobal.put("sig", sigs);
            joGlobal.put("carrier", operatorType);
            joGlobal.put("token", accessToken);
            joGlobal.put("time", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return joGlobal;
    }

    /**
     * Exchanges the carrier token for the phone number. Calls are dropped while MyApplication
     * reports a lookup in progress, and the countdown restarts each time a lookup begins. The
     * request signs appkey, random and time with SHA-256 and sends sdkappid plus the same random
     * in the query.
     */
    private void getPhoneNumberFromTencent(Activity activity, String accessToken, String operatorType, String scene, CallbackContext callbackContext) {
        if (!MyApplication.getApplication().isGettingNumber()) {
            countDownTimer.start();
            // random lies in 0 to 999999998 and time is in Unix seconds. Both go into the signed
            // string and the request, so each is computed once and reused. For example, random
            // 12345 at time T signs "appkey=<key>&random=12345&time=T".
            int sig = new Random().nextInt(999999999);
            String random = String.valueOf(sig);
            String time = String.valueOf(System.currentTimeMillis() / 1000);
            String sigs = SHA256Util.getSHA256StrJava("appkey=" + MyApplication.tencentAppKEY + "&random=" + random + "&time=" + time);
            String mURL = "https://yun.tim.qq.com/v5/rapidauth/validate?sdkappid=" + MyApplication.tencentAppID + "&random=" + random;

            Map<String, String> header = new ArrayMap<>();
            header.put("contentType", "Application/json");

            JSONObject jsonObject = getParams(sigs, time, operatorType, accessToken);

            String params = jsonObject.toString();
            NetworkUtil.Companion.getInstance().doHttpPostString(mURL, "yun.tim.qq.com/v5/rapidauth/validate", header, params, new OnNetworkResponse() {
                @Override
                public void OnNetworkFail(@NotNull String response) {
                    /**
                     * 网络请求失败
                     */
                    LogUtil.d("OnNetworkFail::" + response);
                    // This callback parses the response as JSON and treats result 0 as a found
                    // number. In that case it caches the mobile on MyApplication, clears the
                    // pre-login flag and calls doLogin. Any other result, or text that does not
                    // parse, hides the progress bar and shows the timeout toast.
                    try {
                        JSONObject jo = new JSONObject(response);
                        if (jo.has("result") && jo.optInt("result") == 0) {
                            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, activity.getClass().getSimpleName() + "腾讯获取手机号码成功");

                            String mobile = jo.optString("mobile");
                            MyApplication.getApplication().setmTencentMobile(mobile);
                            //登录
                            MyApplication.getApplication().setTencentPreLogin(false);
                            doLogin(activity, mobile, scene, callbackContext);
                        } else {
                            hideProgressBar();
                            ToastUtil.show("请求超时");
                            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "一键登录失败:" + activity.getClass().getSimpleName() + "  获取手机号码失败");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hideProgressBar();
                        ToastUtil.show("请求超时");
                        loginClickExposure(SCENE_TYPE,0,false);
                        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "一键登录失败:" + activity.getClass().getSimpleName() + "  解析手机号码失败");
                    }
                }

                @Override
                public void OnNetworkServerError() {
                    // A server error resets the getting-number flag at once instead of waiting for
                    // the countdown.
                    hideProgressBar();
                    MyApplication.getApplication().setGettingNumber(false);
                    LogUtil.d("OnNetworkServerError");
                    AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "一键登录失败:" + activity.getClass().getSimpleName() + " OnNetworkServerError 获取手机号码失败");
                    loginClickExposure(SCENE_TYPE,0,false);
                    ToastUtil.show("请求超时");
                }

                @Override
                public void OnNetworkSuccess(@NotNull String response) {
                    /**
                     * 返回数据
                     */
                    hideProgressBar();
                    // This callback hides the progress bar, resets the getting-number flag and
                    // records a failed lookup; it does not call doLogin.
                    MyApplication.getApplication().setGettingNumber(false);
                    AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "一键登录失败:" + activity.getClass().getSimpleName() + " OnNetworkSuccess 获取手机号码失败");
                    LogUtil.d("OnNetworkSuccess:" + response);
                    loginClickExposure(SCENE_TYPE,0,false);
                }
            });
        }
    }

    /**
     * Callback contract for pre-login outcomes; onReLoginFail receives the cached mobile number.
     */
    public interface TencentPreLoginCallback {
        void onPreLoginSuccess();
        void onReLoginFail(String mTencentMobile);
    }

    /**
     * 使用获取的手机号码登录
     */
    private void doLogin(Activity activity, String mobile, String scene, CallbackContext callbackContext) {
        // Rejects an empty or non-digit number with a server-error toast and a failure exposure
        // before any network work starts.
        if (mobile.isEmpty() || !TextUtils.isDigitsOnly(mobile)) {
            ToastUtil.show(MyApplication.getAppContext().getResources().getString(R.string.http_server_error));
            loginClickExposure(SCENE_TYPE,0,false);
            return;
        }
        showProgressBar();
        Activity activityStr = activity;
        CordovaWebView webView = null;
        // Web view lookup: each later instanceof match replaces the earlier result, so the
        // MainActivity and BaseReactActivity accessors win when a class matches several. With no
        // web view, secureLocalStorage stays null, and the storage writes and navigation further
        // down are skipped.
        if (activityStr instanceof BaseCordovaActivity) {
            webView = ((BaseCordovaActivity) activityStr).getWebView();
        }
        if (activityStr instanceof MainActivity) {
            webView = ((MainActivity) activityStr).getWebView();
        }

        if (activityStr instanceof BaseReactActivity) {
            webView = ((BaseReactActivity) activityStr).getAppWebview();
        }

        CommonLocalStorage secureLocalStorage = null;
        if (webView != null) {
            secureLocalStorage = (CommonLocalStorage) webView.getPluginManager().getPlugin("SecureLocalStorage");
        }

        // The JPush registration id is sent with the login so the server can link this device to
        // the user.
        String registrationId = JPushInterface.getRegistrationID(MyApplication.getAppContext());
        LogUtil.d("registrationId once login:" + registrationId);

        //获取推送 token
        String aliPushToken = "";
        try {
            // When secureLocalStorage is null this getItem throws NullPointerException, which the
            // catch absorbs, so txPushToken is sent as an empty string.
            aliPushToken = secureLocalStorage.getItem(MyApplication.getAppContext(), "txPushToken");
        } catch (Exception e) {
            e.printStackTrace();
        }
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:用户开始请求登录接口");
        Map<String, String> header = new ArrayMap<>();
        header.put("contentType", "Application/json");

        // Fixed values: countryCode 86, loginType "1", deviceType "2" and an empty black_box. Only
        // mobile, registrationId, txPushToken and deviceId vary per call.
        Map<String, String> params = new ArrayMap<>();
        params.put("mobile", mobile);
        params.put("countryCode", "86");
        params.put("loginType", "1");
        params.put("deviceType", "2");
        params.put("registrationId", registrationId);
        params.put("txPushToken", aliPushToken);
        params.put("deviceId", CommonUtils.getUUID());
        params.put("black_box", "");

        JSONObject jsonObject = new JSONObject(params);
        String strParams = jsonObject.toString();
        LogUtil.d("login params---" + strParams);

        LogUtil.d("login header:" + new Gson().toJson(header));
        // Effectively-final copies are made so the anonymous response callback can read the
        // storage plugin and web view.
        CommonLocalStorage finalSecureLocalStorage = secureLocalStorage;
        CordovaWebView finalWebView = webView;
        NetworkUtil.Companion.getInstance().doHttpPostString("https://login-service.example/imapptoc/user/login", "imapptoc/user/login", header, strParams, new OnNetworkResponse() {

            @Override
            public void OnNetworkFail(@NotNull String response) {
                LogUtil.d("OnNetworkFail::" + response);
                // Expects a body with data.errorMessage and toasts it; a body without a data
                // object throws JSONException and falls back to the generic service-error toast.
                try {
                    JSONObject object = new JSONObject(response);
                    JSONObject jo = object.getJSONObject("data");
                    String message = jo.optString("errorMessage");
                    ToastUtil.show(message);
                } catch (JSONException e) {
                    ToastUtil.show("服务异常，请稍后重试");
                    e.printStackTrace();

                }
                hideProgressBar();
                MyApplication.getApplication().setGettingNumber(false);
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, activity.getClass().getSimpleName() + "  一键登录失败:" + response);
            }

            @Override
            public void OnNetworkServerError() {
                //返回服务器数据异常
                MyApplication.getApplication().setGettingNumber(false);
                LogUtil.d("OnNetworkServerError");
                hideProgressBar();
                ToastUtil.show("服务异常，请稍后重试");
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, activity.getClass().getSimpleName() + "  一键登录失败:服务器返回数据异常");
            }

            @Override
            public void OnNetworkSuccess(@NotNull String response) {
                hideProgressBar();
                //返回数据
                MyApplication.getApplication().setGettingNumber(false);
                try {
                    // An empty, missing or literal "null" accessToken counts as a rejected login.
                    // The bridge callback gets error with empty token, userId, countryCode and
                    // mobile. A toast shows data.errorMessage or the generic message, and the
                    // method returns before any state is saved.
                    JSONObject jo = new JSONObject(response);
                    JSONObject dataJo = jo.optJSONObject("data");
                    // If the response has no data object, optJSONObject returns null and this
                    // dereference throws into the outer catch, which shows the generic toast.
                    String accessToken = dataJo.optString("accessToken");
                    if (accessToken == null || accessToken.isEmpty() || accessToken.equals("null")) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("token", "");
                            jsonObject.put("userId", "");
                            jsonObject.put("countryCode", "");
                            jsonObject.put("mobile", "");
                            if (callbackContext != null) {
                                callbackContext.error(jsonObject);
                            }
                        } catch (JSONException e) {
                            MyApplication.getApplication().setGettingNumber(false);
                        }

                        JSONObject dataJoError = jo.optJSONObject("data");
                        String errorMessage = dataJoError.optString("errorMessage");
                        if (errorMessage == null || errorMessage.isEmpty()) {
                            ToastUtil.show("服务异常，请稍后重试");
                        } else {
                            ToastUtil.show(errorMessage);
                        }

                        return;
                    }

                    // The first-enter event uses the server's user id and is sent before the
                    // first-login flag is cleared just below.
                    String userIds = dataJo.optString("userId");
                    //首登app
                    if (MyApplication.getApplication().LoginType == 1) {
                        if (MyApplication.getApplication().isFirstLogin()) {
                            MyApplication.getApplication().uploadFirstEnterInfo("1010011", userIds);
                        }
                    }

                    MyApplication.getApplication().setIsFirstLogin(false);

                    // businessType stays "" when absent. That later posts a login event with flag
                    // 0 and skips the coupon route.
                    String businessType = "";
                    try{
                        if(dataJo.has("businessType")){
                            businessType = dataJo.optString("businessType");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // Region sync needs the storage plugin, both to read the current regionType
                    // and to write back the server's value.
                    if (finalSecureLocalStorage != null) {
                        String regionType = finalSecureLocalStorage.getItem(MyApplication.getAppContext(), "regionType");

                        //登录成功后，检测regionType地区同步
                        syncRemoteRegion(accessToken,regionType, finalSecureLocalStorage, activity);
                    }

                    ShareprefrenceHelper.setUserId(userIds);
                    // Token and user id go to preferences whether or not a web view exists; the
                    // web storage copy is written further down only when one does.
                    SpUtils.putString(MyApplication.getAppContext(), "token", accessToken);
                    AdvEventUtil.getInstance().setEventUserId(userIds);
                    // businessType "0" posts a register event and "1" posts a login event with
                    // flag 1. An empty value posts a login event with flag 0, and any other value
                    // posts nothing.
                    if(businessType != null && !businessType.isEmpty()){
                        if(businessType.equals("0")){
                            AdvEventUtil.getInstance().postRegisterEvent(userIds,1);
                        }else if(businessType.equals("1")){
                            AdvEventUtil.getInstance().postLoginEvent(userIds,1);
                        }
                    }else{
                        //businessType为空，默认为登陆成功
                        AdvEventUtil.getInstance().postLoginEvent(userIds,0);
                    }

                    // With a bridge callback, the JS side receives token, userId, countryCode 86
                    // and mobile. Without one, the first-enter event goes out only when
                    // MyApplication.IP_INFO has a "query" key.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("token", accessToken);
                        json.put("userId", userIds);
                        json.put("countryCode", "86");
                        json.put("mobile", mobile);
                        if (callbackContext != null) {
                            callbackContext.success(json);
                        }else{
                            JSONObject jsonOb = MyApplication.IP_INFO;
                            if(jsonOb != null && jsonOb.has("query")){
                                MyApplication.getApplication().uploadFirstEnterInfo("1010002",userIds);
                            }else{
                                LogUtil.d("ip is null!!!!!!!!!");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MyApplication.getApplication().setGettingNumber(false);
                        ToastUtil.show("服务异常，请稍后重试");
                        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, activity.getClass().getSimpleName() + "  一键登录失败:callback 包装错误");
                        loginClickExposure(SCENE_TYPE,0,false);
                    }

                    Activity activityStr = activity;

                    // Storage writes, timer shutdown, page closing and navigation all run only
                    // with a web view; without one the login is saved to preferences only and the
                    // auth page is not closed here.
                    if (finalWebView != null) {
                        CommonLocalStorage secureLocalStorage = (CommonLocalStorage) finalWebView.getPluginManager().getPlugin("SecureLocalStorage");
                        secureLocalStorage.setItem(MyApplication.getAppContext(), "token", accessToken);
                        secureLocalStorage.setItem(MyApplication.getAppContext(), "userId", userIds);
                        // The telephone entry joins country code, number and user id; for example,
                        // mobile 12345678901 and userId 42 give "+86-12345678901|42".
                        String commId = "+86-" + mobile + "|" + userIds;
                        //动态绑定id & mobile
                        secureLocalStorage.setItem(MyApplication.getAppContext(), "telephone", commId);

                        if (MyApplication.getApplication().isGettingNumber()) {
                            MyApplication.getApplication().setGettingNumber(false);
                        }

                        // Stopping the countdown keeps its onFinish from touching the
                        // getting-number flag after this success.
                        TencentLogin.getInstance().shutTimer();
                        hideProgressBar();
                        MyApplication.getApplication().setGettingNumber(false);
                        loginClickExposure(SCENE_TYPE, 0, true);
                        if (mobile != null) {
                            ShareprefrenceHelper.setUserPhoneNumber(mobile);
                        }

                        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:一键登录成功," + activity.getClass().getSimpleName());
                        //关闭当前登录页
                        RichAuth.getInstance().closeOauthPage();
                        LogUtil.d("scene22----" + scene);
                        //deeplink
                        String deeplinkUrl = SpUtils.getString(MyApplication.getAppContext(), "SP_KEY_DEEPLINK_URL");
                        LogUtil.d("TencentLogin2 JumpWithDeepLink:" + deeplinkUrl);
                        // Scenes "1" and "3", and any value outside "0" to "3", take this branch.
                        // MainActivity is reopened with CLEAR_TOP and the login data as extras
                        // unless UPDATE_TYPE is 2 or 3, and then a stored deep link is followed.
                        // Scenes "0" and "2" refresh the current page instead.
                        if (!scene.equals("0") && !scene.equals("2")) {
                            LogUtil.d("MyApplication.UPDATE_TYPE-------------:" + MyApplication.UPDATE_TYPE);
                            if (MyApplication.UPDATE_TYPE != 3 && MyApplication.UPDATE_TYPE != 2) {
                                LogUtil.d("not recreate");
                                Intent intent = new Intent(activity, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("userPhone", mobile);
                                intent.putExtra("token", accessToken);
                                intent.putExtra("userId", userIds);
                                intent.putExtra("refreshPage", "1");
                                intent.putExtra("businessType", businessType);
                                activity.startActivity(intent);

                                MyApplication.isRecreateMainpage = false;
                            }
                            // The stored deep link is cleared right after use, so it is followed
                            // only once.
                            if (deeplinkUrl != null && !deeplinkUrl.isEmpty()) {
                                JumpWithDeepLink(activity, deeplinkUrl);
                                SpUtils.putString(MyApplication.getAppContext(), "SP_KEY_DEEPLINK_URL", "");
                            }
                            LogUtil.d("MainActivity oneslong Login：" + MyApplication.UPDATE_TYPE + "statys::" + MyApplication.CODEPUSH_UPDATE_STATUS);

                        } else {
                            // With React Native enabled the refresh is deferred through
                            // IS_REFRESH_MAIN_PAGE; otherwise the page reloads immediately.
                            if (activity instanceof MainActivity) {
                                if (((MainActivity) activity).getRNEnable()) {
                                    MyApplication.IS_REFRESH_MAIN_PAGE = true;
                                } else {
                                    ((MainActivity) activity).reloadPage();
                                }
                            }

                            // Scene "0" also broadcasts the pageRefresh action to any registered
                            // receivers.
                            if (scene.equals("0")) {
                                //通知广播
                                Intent intent = new Intent();
                                LogUtil.d("growingSetUserId-----");
                                intent.setAction("pageRefresh");
                                activity.sendBroadcast(intent);
                            }

                            if (deeplinkUrl != null && !deeplinkUrl.isEmpty()) {
                                LogUtil.d("TencentLogin JumpWithDeepLink");
                                JumpWithDeepLink(activity, deeplinkUrl);
                                SpUtils.putString(MyApplication.getAppContext(), "SP_KEY_DEEPLINK_URL", "");
                            }else{
                                // With no deep link stored, businessType "1" routes through
                                // gotoCouponListPage.
                                if(businessType.equals("1")){
                                    gotoCouponListPage(activity, mobile, accessToken, userIds);
                                }
                            }

                            LogUtil.d("CommonCordovaActivity Login");
                        }
                    }

                    //声明定位数据
                    try {
                        LogUtil.d("定位登录token---");
                        // LoginType 2 requests location config here, and LoginType 1 finishes a
                        // FlashActivity host. Then, for any non-null activity, location config and
                        // the app-info switch check run with the new token. Errors here are only
                        // printed and do not undo the saved login.
                        if (MyApplication.getApplication().LoginType == 2) {
                            if (activityStr != null) {
                                MyApplication.getApplication().getLocationConfig(activityStr, accessToken, 3);
                            }
                        } else if (MyApplication.getApplication().LoginType == 1) {
                            //首登关闭页面
                            if (activity instanceof FlashActivity) {
                                activity.finish();
                            }

                        }

                        if (activity != null) {
                            MyApplication.getApplication().getLocationConfig(activityStr, accessToken, 3);
                            //检测
                            MyApplication.getApplication().checkAppInfoSwitch(accessToken);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    // Any unexpected failure in success handling ends here with the generic toast
                    // and a reset getting-number flag; whatever was written before the failure is
                    // kept.
                    e.printStackTrace();
                    ToastUtil.show("服务异常，请稍后重试");
                    MyApplication.getApplication().setGettingNumber(false);
                    AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, activity.getClass().getSimpleName() + "  一键登录失败:" + e.getMessage());
                }

            }
        });
    }

    /**
     * Parses a stored deep-link string in two independent passes. First, a "type=" form with an
     * smsLink= or pdfLink= payload routes to an H5 page or a React Native tab. Then a "?p="
     * promotion id, or a JSON object with promotionLink, is handled. A JSONException in the later
     * steps is rethrown as RuntimeException to the caller.
     */
    public void JumpWithDeepLink(Activity activity, String deepString) {
        try {
            // Example: for "a?type=h5&smsLink=/page/x", allPage[1] is "h5&smsLink=/page/x",
            // LINK_TYPE stays smsLink= and h5Url becomes "/page/x".
            String[] allPage = deepString.split("type=");
            final String deeplink_h5 = "h5";
            final String deeplink_rn = "rn";
            if (allPage.length > 1) {
                LogUtil.d("sqlite--" + allPage[1]);

                final String SMS_LINK_TYPE = "smsLink=";
                final String PDF_LINK_TYPE = "pdfLink=";
                String LINK_TYPE = SMS_LINK_TYPE;

                // pdfLink= is chosen only when smsLink is absent and pdfLink is present. If the
                // chosen marker is not in the string, indexOf returns -1, and with the 8-character
                // marker h5Url starts at index 7 of the whole string.
                if (!deepString.contains("smsLink") && deepString.contains("pdfLink")) {
                    LINK_TYPE = PDF_LINK_TYPE;
                }

                int smsIndex = deepString.indexOf(LINK_TYPE);
                int smsLength = LINK_TYPE.length();
                String h5Url = deepString.substring(smsIndex + smsLength, deepString.length());

                // Only the text after the first "type=" decides the route; prefixes other than
                // "h5" and "rn" lead to no navigation in this pass.
                if (allPage[1].startsWith(deeplink_h5)) {
                    LogUtil.d("h5Url---" + h5Url);
                    if (h5Url == null){
                        return;
                    }

                   // The SMS-link analytics event is sent only for smsLink payloads, with 2 for H5
                   // and 1 for RN.
                   if (LINK_TYPE.equals(SMS_LINK_TYPE)) {
                        GrowingIOHelper.gioSMSLink(deepString, 2, "url_to_page_exposures");
                    }

                    // H5 pages stay closed while isH5Update is true; getRealUrl prepends the
                    // bundle base URL and "#".
                    if (!MyApplication.getApplication().isH5Update()) {
                        Intent intent = new Intent(activity, CommonCordovaActivity.class);
                        intent.putExtra("url", getRealUrl(h5Url));
                        activity.startActivity(intent);
                    }

                } else if (allPage[1].startsWith(deeplink_rn)) {
                    String rnUrl = "Home";
                    LogUtil.d("rnUrl---" + h5Url);
                    // With a query, "tab=Mine?a=1&b=2" sets rnUrl to "Mine". Without one,
                    // "tab=mine" gives "mine", and a value with no "=" throws and falls back to
                    // "Home". Errors inside the query branch are caught, and rnUrl keeps whatever
                    // it held at that point.
                    if (h5Url.contains("?")) {
                        try {
                            String[] splitByTabName = h5Url.split("\\?");
                            if (splitByTabName.length > 1) {
                                rnUrl = splitByTabName[0].split("=")[1];
                                String params = splitByTabName[1];
                                if (!TextUtils.isEmpty(params)) {
                                    JSONObject object = new JSONObject();
                                    String[] kvParams = params.split("&");
                                    for (int i = 0; i < kvParams.length; i++) {
                                        String[] keyvalue = kvParams[i].split("=");
                                        object.put(keyvalue[0], keyvalue[1]);
                                    }
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            rnUrl = h5Url.split("=")[1];
                        } catch (Exception e) {
                            e.printStackTrace();
                            rnUrl = "Home";
                        }
                    }

                    if (LINK_TYPE.equals(SMS_LINK_TYPE)) {
                        GrowingIOHelper.gioSMSLink(deepString, 1, "url_to_page_exposures");
                    }

                    // The first letter is upper-cased, so "mine" becomes "Mine". MainActivity gets
                    // the tab directly; any other host restarts MainActivity with the tab as an
                    // extra.
                    String tabNameStr = Character.toUpperCase(rnUrl.charAt(0)) + rnUrl.substring(1);
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).sendTabStatusToRN(tabNameStr, tabNameStr.toString());
                    } else {
                        Intent intent = new Intent(activity, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("tabName", tabNameStr);
                        activity.startActivity(intent);
                    }

                }
            }

            LogUtil.d("JumpWithDeepLink: " + deepString);

            //深度连接
            if (deepString.contains("?p=")) {
                // Everything after the first "?p=", up to any further "?p=", is sent as the
                // promotion id.
                String[] promotionLink = deepString.split("\\?p=");

                getPromotionLinkFromUrl(activity,promotionLink[1]);
            }

            // JSON deep strings carry type and promotionLink. An object with promotionLink but no
            // type makes get throw, and that leaves as RuntimeException.
            if (JsonUtils.isJsonContent(deepString)) {
                JSONObject professionalPreOrder = new JSONObject(deepString);
                if (professionalPreOrder.has("promotionLink")) {
                    Object type = professionalPreOrder.get("type");
                    if (type.equals("rn")) {
                        String rnUrl = (String) professionalPreOrder.get("promotionLink");
                        // A promotionLink containing "=" keeps only the text between the first and
                        // second "=", so "tab=Mine" becomes "Mine".
                        rnUrl = rnUrl.contains("=") ? rnUrl.split("=")[1] : rnUrl;
                        if (activity instanceof MainActivity) {
                            // The selected tab is stored on MyApplication before MainActivity is
                            // notified, so it can be read back through getRnSelectedTab.
                            MyApplication.getApplication().RN_SELECTED_TAB = rnUrl;
                            LogUtil.d("JUMP---" + MyApplication.getApplication().getRnSelectedTab());
                            ((MainActivity) activity).sendTabStatusToRN(rnUrl, rnUrl.toString());
                        } else {
                            Intent intent = new Intent(activity, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("tabName", rnUrl);
                            activity.startActivity(intent);
                        }

                    } else if (type.equals("h5")) {
                        String h5Url = (String) professionalPreOrder.get("promotionLink");
                        LogUtil.d("h5Url---" + h5Url);
                        if (h5Url == null) {
                            return;
                        }
                        if (!MyApplication.getApplication().isH5Update()) {
                            Intent intent = new Intent(activity, CommonCordovaActivity.class);
                            intent.putExtra("url", getRealUrl(h5Url));
                            activity.startActivity(intent);
                        }
                    }
                }
            }

        }catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Looks up a promotion id on the app host. Only a successful response whose data string
     * contains "promotionLink" is followed: it is passed back into JumpWithDeepLink, reaching its
     * JSON branch, and posted to FlashActivity. Failures are only logged.
     */
    private void getPromotionLinkFromUrl(Activity activity,String id) {

        final String url = NetUtils.getHost() + "/imapptoc/wx/param/config/" + id;
        String FURL = "/imapptoc/wx/param/config/" + id;
        HashMap<String, String> hashMap = new HashMap<String, String>();
        NetworkUtil.Companion.getInstance().doHttpGet(url, FURL, hashMap, null, new OnNetworkResponse(){
            @Override
            public void OnNetworkFail(@NonNull String response) {
                LogUtil.d(TAG, "OnNetworkFail: ");
            }

            @Override
            public void OnNetworkServerError() {
                LogUtil.d(TAG, "OnNetworkServerError: ");
            }

            @Override
            public void OnNetworkSuccess(@NonNull String response) {
                LogUtil.d(TAG, "OnNetworkSuccess: ");
                try {
                    JSONObject json = new JSONObject(response);
                    // getString throws when data is missing, which the catch below absorbs without
                    // navigating.
                    promotionUrl = json.getString("data");
                    if(promotionUrl.contains("promotionLink")){
                        JumpWithDeepLink(activity, promotionUrl);
                        FlashActivity.postPromotionLinkData(promotionUrl);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } );
    }


    /**
     * Reopens MainActivity with CLEAR_TOP and no extras attached.
     */
    private void gotoCouponListPage(Activity activity, String mobile, String accessToken, String userIds){
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Picks the local bundle URL when the asset version is lower than the local version, and the
     * asset launch URL otherwise, then appends the route after "#". For example, asset 3 and local
     * 5 give localUrl + "#" + route.
     */
    public String getRealUrl(String platformVersionUrl) {
        if (CheckVersionHelper.getInstance().getAssetVersion() < CheckVersionHelper.getInstance().getLocalVersion()) {
            return CheckVersionHelper.getInstance().getLocalUrl() + "#" + platformVersionUrl;
        } else {
            return CheckVersionHelper.getInstance().getAssetLanchUrl() + "#" + platformVersionUrl;
        }
    }

    /**
     * Both progress helpers check visibility first and do nothing when no inflated auth layout
     * supplied a progress bar.
     */
    private void showProgressBar() {
        if (mProgressBar != null && mProgressBar.getVisibility() != View.VISIBLE) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }


    private void hideProgressBar() {
        if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the server for the user's last region, with the new token as a header and a 5 s
     * timeout, then stores it and switches the locale settings. Failures and server errors fall
     * back to "zh" with changeLocalSetting(false) on both overloads. A success with an empty
     * regionCode applies false without storing anything.
     */
    public void syncRemoteRegion(String accessToken,String regionType,CommonLocalStorage secureLocalStorage,Context context){
        String regionUrl = "/imapptoc/imtc/senser/region/user/queryLastRegionType";
        String url = NetUtils.getHost()+regionUrl + "?regionCode=" + regionType;
        Map<String, String> header = new HashMap<>();
        header.put("token", accessToken);
        LogUtil.d("syncRemoteRegion token set");
        //get请求
        NetworkUtil.Companion.getInstance().doHttpGet(url, regionUrl, 5 * 1000L, header, null, new OnNetworkResponse() {
            @Override
            public void OnNetworkFail(@NonNull String response) {
                LogUtil.d("syncRemoteRegion OnNetworkFail");
                try {
                    secureLocalStorage.setItem(MyApplication.getAppContext(), "regionType", "zh");
                    MyApplication.getApplication().changeLocalSetting(false);
                    MyApplication.getApplication().changeLocalSetting(context,false);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnNetworkServerError() {
                LogUtil.d("syncRemoteRegion OnNetworkServerError");
                try {
                    secureLocalStorage.setItem(MyApplication.getAppContext(), "regionType", "zh");
                    MyApplication.getApplication().changeLocalSetting(false);
                    MyApplication.getApplication().changeLocalSetting(context,false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnNetworkSuccess(@NonNull String response) {
                LogUtil.d("syncRemoteRegion OnNetworkSuccess");
                try {
                    JSONObject object = new JSONObject(response);
                    JSONObject jsonObject = object.getJSONObject("data");
                    String regionCode = jsonObject.optString("regionCode");
                    if(TextUtils.isEmpty(regionCode)){
                        MyApplication.getApplication().changeLocalSetting(false);
                        MyApplication.getApplication().changeLocalSetting(context,false);
                    }else{
                        // A returned code is stored first; "zh" then applies false on both
                        // overloads and any other code applies true.
                        secureLocalStorage.setItem(MyApplication.getAppContext(), "regionType", regionCode);
                        if (regionCode.equals("zh")) {
                            MyApplication.getApplication().changeLocalSetting(false);
                            MyApplication.getApplication().changeLocalSetting(context,false);
                        } else {
                            MyApplication.getApplication().changeLocalSetting(true);
                            MyApplication.getApplication().changeLocalSetting(context,true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (CommonLocalStorage.SecureLocalStorageException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //type: 0弹框 1一键登录页；button: 0本机号码一键登录 1其他手机号码登录 2放弃优惠
    private void loginClickExposure(int type,int button,boolean result){
        LogUtil.d("type-----" + type + "    button----"+ button + "   result----" + result);
        try {
            String areaVersion = "hk";

            // areaVersion is "hk" only when Paper's stored regionType is exactly "hk"; an absent
            // value or any other value gives "zh".
            String areaType = Paper.book().read("regionType", "");
            JSONObject paramsJo = new JSONObject();
            if(type == 0){
                paramsJo.put("pageName_var","首页");
            }else{
                paramsJo.put("pageName_var","登录页面");
            }

            if(type == 0){
                paramsJo.put("pageClassification_var","弹窗");
            }else if(type == 1){
                paramsJo.put("pageClassification_var","一键登录");
            }

            if(button == 0){
                paramsJo.put("flowName_var","本机号码一键登录");
                if(result){
                    paramsJo.put("ifSuccess_var","是");
                }else{
                    paramsJo.put("ifSuccess_var","否");
                }
            }else if(button == 1){
                paramsJo.put("flowName_var","其他手机号码登录");
                paramsJo.put("ifSuccess_var","是");
            }else if(button == 2){
                paramsJo.put("flowName_var","放弃优惠");
                paramsJo.put("ifSuccess_var","是");
            }

            if(areaType.equals("hk")){
                areaVersion = "hk";
            }else{
                areaVersion = "zh";
            }
            paramsJo.put("areaVersion", areaVersion);
            LogUtil.d("logPageClick::::" + paramsJo.toString());
            GrowingIOHelper.gioUplaod("logPageClick",paramsJo);
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first press sets isExit, shows the exit toast and schedules a one-shot timer that clears
     * the flag after 2000 ms; a second press inside that window exits the app.
     */
    private void exitBy2Click(Activity activity) {
        LogUtil.d("scene == 3 exit");
        if (!isExit) {
            LogUtil.d("scene == 3 exit1");
            isExit = true;
            Toast.makeText(activity, activity.getResources().getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 取消退出
                    isExit = false;
                    // Cancelling the Timer after its single task lets its background thread end.
                    tExit.cancel();
                }
            }, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

        } else {
            LogUtil.d("scene == 3 exit2");
            try {
                // For LoginType 1, every tracked activity except MainActivity is finished first,
                // then this activity, and finally the process is killed, so nothing after this
                // runs.
                if (MyApplication.getApplication().LoginType == 1) {
                    for (ActivityModel activityModel : MyApplication.getApplication().getmActivities()) {
                        if (!(activityModel.getmActivity() instanceof MainActivity)) {
                            LogUtil.d("finish FlashActivity:" + activityModel.getActivityName());
                            ((Activity) activityModel.getmActivity()).finish();
                        }
                    }
                }
                activity.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Launches CommonCordovaActivity with the given route unless isH5Update is true, in which case
     * nothing opens. The launch is posted to the UI thread, so network callbacks can call this
     * directly.
     */
    private void startWebActivity(Activity activity, String url) {
        if (!MyApplication.getApplication().isH5Update()) {
            activity.runOnUiThread(() -> {
                Intent intent = new Intent(activity, CommonCordovaActivity.class);
                intent.putExtra("url", url);
                activity.startActivity(intent);
            });
        }
    }

}
