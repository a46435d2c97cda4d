/*
 * Runs the launch screen and decides where the user goes next. On the first launch it plays a
 * bundled intro video, and on some device brands it skips the video. It then requests a base
 * config, and the JSON body of a failed response sets the login type. After that it walks through
 * a notification-permission prompt and a privacy-consent dialog before starting the SDKs and
 * either showing a timed banner or routing to the main screen, a login page or a deep link.
 * Control runs onCreate → getBaseConfig → initParams → showPrivacyAlert → appInit → one-tap init →
 * checkRegionConfigure → processDeeplink. Delayed steps go through mHandler, and most steps share
 * mLocalStorage, mDeepLinkData and MyApplication's static flags.
 */
package com.quadelin.shiji;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.google.gson.JsonObject;
import com.growingio.android.sdk.collection.Configuration;
import com.growingio.android.sdk.collection.GrowingIO;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.authlogin.tencent.TencentLogin;
import com.quadelin.eventbus.EventBusHelper;
import com.quadelin.shiji.exception.GlobalExceptionHandler;
import com.quadelin.shiji.web.NetworkUtil;
import com.quadelin.shiji.web.OnNetworkResponse;
import com.quadelin.talkingdata.TalkingDataHelper;
import com.quadelin.unicorn.UnicornHelper;
import com.quadelin.utils.AppUtil;
import com.quadelin.utils.CommonUtils;
import com.quadelin.utils.EncryptionUtil;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.NetUtils;
import com.quadelin.utils.ShareprefrenceHelper;
import com.quadelin.utils.SpUtils;
import com.quadelin.utils.event.GrowingIOHelper;
import com.quadelin.widget.CustomClickableSpan;
import com.quadelin.widget.SplashVideoView;
import com.quadelin.widget.dragviewpager.util.ScreenUtils;
import com.rich.oauth.callback.InitCallback;
import com.rich.oauth.core.RichAuth;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.bugly.crashreport.CrashReport;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.storage.CommonLocalStorage;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 启动页：判断是否点过隐私的弹框，未点击过进入弹框
 * */
@SuppressWarnings("unchecked")
public class FlashActivity extends BaseCordovaActivity implements View.OnClickListener {
    /**
     * Log tag, also read by the static postPromotionLinkData, which is why it must stay static.
     */
    private static final String TAG = "ShopApp";
    private ConstraintLayout mPanelCommon;
    private ImageView mImgAdv;
    private SplashVideoView mVideoView;
    private ImageView mVideoFrame;
    private TextView mTxtJump;
    private Button mBtnJump;
    private Bundle mPushParams;
    /**
     * Whole URI string of the launching or newest intent; empty means no deep link. A resolved
     * promotion response can replace it, and processDeeplink routes whatever it holds when that
     * method runs.
     */
    private String mDeepLinkData = "";
    /**
     * Storage plugin taken from the hidden Cordova web view. It is null until onCreate,
     * initWebview or isShownedPrivacy fetches it, and checkToLogin, preInitReactNativeComponent
     * and the region checks all read from it.
     */
    private CommonLocalStorage mLocalStorage;

    /**
     * Remaining banner display time in milliseconds. Each taskDelay tick subtracts 500. Example
     * with 1500: the ticks leave 1000, then 500, then 0, and the fourth tick, about 1.5 s after
     * the first, enters the app. initParams replaces the value with the stored "advTime", and the
     * banner response replaces it again.
     */
    private int mAdvImgLastTime = 1500;
    private boolean isAdvComplete = false;
    /**
     * isSplashShowed mirrors the persisted "splash_video_showed" flag. isSplashShowing is true
     * only while the intro video plays. Together they decide whether getBaseConfig's callbacks may
     * call initParams.
     */
    private boolean isSplashShowed;
    private boolean isSplashShowing;
    private RelativeLayout mSplashVideoContainer;
    /**
     * Redirect taken from the banner response. It reaches MainActivity only through the jump
     * button path of enterToApp(true).
     */
    private String mAdvRedirectUrl = null;
    private AlertDialog mAlertDialog;
    /**
     * User id read in isShownedPrivacy. The OK button records privacy consent under this key.
     */
    private String mUserId = "";
    /**
     * Last playback position, also saved in preferences so that onResume can seek back to it.
     */
    private int mVideoPosition;

    /**
     * Message codes for mHandler. They must stay distinct because handleMessage dispatches on
     * msg.what alone.
     */
    private final int showPrivacyFinish = 10000;
    private final int taskDelay = 10001;
    /**
     * Remaining IP lookup retries. Each failure while the count is above zero posts one retry, so
     * with 4 a run of failures gives four retries before the lookup is marked finished anyway.
     */
    private int getTaskCount = 4;
    private final int getIPTask = 10002;
    private final int doPostPromotionParam = 10003;
    private ImageView xhsLogo;
    private String promotionUrl;
    /**
     * Kept as fields so that onDestroy can unmount the pre-started React root.
     */
    private ReactInstanceManager mTmpManager;
    private ReactRootView mTmpRootView;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, so every
     * step below runs on the UI thread in the order its messages were posted.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Privacy was just accepted: reveal the banner view, fetch a banner only for login
            // type 2 without a pending deep link, then start the SDKs.
            if (msg.what == showPrivacyFinish) {
                mImgAdv.setVisibility(View.VISIBLE);
                LogUtil.d("showPrivacyFinish type:" + MyApplication.getApplication().LoginType);
                if (MyApplication.getApplication().LoginType == 2) {
                    if (!MyApplication.hasDeepLink) {
                        getSplashAdvImage();
                    }
                }
                appInit();
            } else if (msg.what == taskDelay) {
                // Countdown finished. The app is entered only for login type 2, or for login type
                // 1 with a stored token; in other cases no further tick is posted and the screen
                // stays for the login flow.
                if (mAdvImgLastTime <= 0) {
                    LogUtil.d("mAdvImgLastTime1--" + System.currentTimeMillis());
                    String token = checkToLogin();
                    if (((MyApplication.getApplication().LoginType == 2 || (MyApplication.getApplication().LoginType == 1 && !token.isEmpty())))) {
                        LogUtil.d("mAdvImgLastTime222--" + System.currentTimeMillis());
                        enterToApp(false);
                    }
                } else {
                    // Countdown continues: subtract one 500 ms step and post the next tick 500 ms
                    // later.
                    mAdvImgLastTime = mAdvImgLastTime - 500;
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(taskDelay), 500);
                }
            } else if (msg.what == getIPTask) {
                // IP lookup retry posted by getInfoByIp's failure callback.
                getInfoByIp();
            } else if (msg.what == doPostPromotionParam) {
                LogUtil.d(TAG, "msg----doPostPromotionParam----promotionUrl: " + promotionUrl);
                // promotionUrl was assigned in getPromotionLinkFromUrl before this message was
                // posted.
                postPromotionLinkData(promotionUrl);
            }
        }
    };

    /**
     * Stores the common device and app info as a JSON string under "getHttpHeader" in secure
     * storage. A null info object leaves storage untouched, and storage errors are only printed.
     */
    private void initCommonInfo() {
        JSONObject jsonObject = CommonUtils.getCommonInfo(MyApplication.getAppContext());
        if (jsonObject != null) {
            try {
                mLocalStorage.setItem(MyApplication.getAppContext(), "getHttpHeader", jsonObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Continues the launch once the intro video is done or skipped. A deep link's "type" and "url"
     * query values go into mPushParams for MainActivity, and either may be null.
     */
    private void initParams() {
        Uri uri = getIntent().getData();
        if (uri != null) {
            String type = uri.getQueryParameter("type");
            String url = uri.getQueryParameter("url");

            mPushParams = new Bundle();
            mPushParams.putString("type", type);
            mPushParams.putString("url", url);
        }
        MyApplication.START_APP_TIME = System.currentTimeMillis();
        boolean isNotificationShow = true;
        boolean hasPermission = true;
        // The permission prompt is considered only for login type 1 before privacy is accepted. In
        // every other case both flags stay true and the privacy step runs at once.
        if (MyApplication.getApplication().LoginType == 1 && !isShownedPrivacy()) {
            // "key_notification_permission_is_show" becomes true once a permission result has been
            // recorded, so the system dialog is requested only while it is false.
            isNotificationShow = SpUtils.getBoolean(MyApplication.getAppContext(), "key_notification_permission_is_show", false);
            hasPermission = requestNotificationPermission(this, !isNotificationShow);
        }
        GlobalExceptionHandler.getInstance().init(getApplicationContext());
        getInfoByIp();
        checkRNEnable();
        LogUtil.d("isNotification--" + isNotificationShow + "   hasNotificationPermission---" + hasPermission);
        // When the prompt was just requested and denied so far, the privacy dialog is held back
        // here. onRequestPermissionsResult calls showPrivacyAlert instead. Example: first launch
        // on Android 13 with the permission not yet granted gives false and false, so this branch
        // is skipped.
        if (isNotificationShow || hasPermission) {
            showPrivacyAlert();
        }
        try {
            // The banner duration saved by an earlier banner response replaces the 1500 ms
            // default. A value that fails to parse keeps the current duration.
            if (!ShareprefrenceHelper.getStringContent("advTime").isEmpty()) {
                mAdvImgLastTime = Integer.parseInt(ShareprefrenceHelper.getStringContent("advTime"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the Cordova view, hidden, only when none exists, so calling this again after
     * onCreate reuses the same view. Then it fetches the storage plugin.
     */
    private void initWebview() {
        if (webView == null) {
            initCordovaView();
            webView.getView().setVisibility(View.GONE);
        }
        mLocalStorage = (CommonLocalStorage) webView.getPluginManager().getPlugin("SecureLocalStorage");
    }

    /**
     * Reads the deep link, sets up the intro video and starts the base config request, whose
     * callbacks move the launch forward.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //判断刘海屏
        try {
            // Above API 26 the window uses a translucent status bar and the default cutout mode.
            // NoSuchFieldError is caught for builds that lack the cutout field.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                //设置页面全屏显示
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                getWindow().setAttributes(lp);
            }
        } catch (NoSuchFieldError e) {
            e.printStackTrace();
        }
        // Persisted flag that limits the intro video to the first launch.
        isSplashShowed = SpUtils.getBoolean(MyApplication.getAppContext(), "splash_video_showed");
        LogUtil.d("isSplashShowed--------" + isSplashShowed);
        if (getIntent() != null && getIntent().getData() != null) {
            Uri url = getIntent().getData();
            MyApplication.getApplication().getmActivities();
            if (url != null && !TextUtils.isEmpty(url.toString())) {
                LogUtil.d("params uri---" + url.toString());
              mDeepLinkData = url.toString();
                LogUtil.d("deepLink--" + mDeepLinkData);
                // Any non-empty URI marks a global deep link. sms and pdf links are reported to
                // analytics, and links holding "?p=" resolve their promotion code asynchronously.
                if (!mDeepLinkData.isEmpty()) {
                    MyApplication.hasDeepLink = true;
                    if (mDeepLinkData.contains("smsLink")) {
                        GrowingIOHelper.gioSMSLink(url.toString(), "url_appVisit");
              	} else if (mDeepLinkData.contains("pdfLink")) {
                        GrowingIOHelper.gioSMSLink(url.toString(), "pdf_appVisit");
                    } else if (mDeepLinkData.contains("?p=")) {
                        String[] param = mDeepLinkData.split("\\?p=");
                        if (param != null && param.length > 1) {
                            String pUrl = param[1];
                            getPromotionLinkFromUrl(pUrl);
                        }
                    }
                }
                // When a pre-login already ran and a GenLoginAuthActivity is among the tracked
                // activities, the link is stored under SP_KEY_DEEPLINK_URL for later use. This
                // instance then closes and returns before any layout is set up.
                if (MyApplication.hasDeepLink) {
                    if (MyApplication.getApplication().isTencentPreLogin() && MyApplication.getApplication().isContainActivity("GenLoginAuthActivity")) {
                        SpUtils.putString(MyApplication.getAppContext(), "SP_KEY_DEEPLINK_URL", mDeepLinkData);
                        finish();
                        return;
                    }
                }
            } else {
                LogUtil.d("params uri is null");
            }
        } else {
            // Relaunched without data while MainActivity is tracked: finish() only schedules the
            // close, and the rest of onCreate still runs.
            boolean containActivity = MyApplication.getApplication().isContainActivity(MainActivity.class.getSimpleName());
            if (containActivity) {
                finish();
            }
            LogUtil.d("intent data is null");
        }
        // The storage plugin lives in the web view, so the view must exist before mLocalStorage is
        // fetched. isShownedPrivacy and checkToLogin depend on it.
        if (webView == null) {
            initCordovaView();
            webView.getView().setVisibility(View.GONE);
        }
        mLocalStorage = (CommonLocalStorage) webView.getPluginManager().getPlugin("SecureLocalStorage");
        // Runs before the isFirstLogin checks used by the permission, privacy and appInit steps.
        MyApplication.getApplication().initFirstLogin();
        setContentView(R.layout.activity_flash);

        mPanelCommon = findViewById(R.id.panel_common);
        mPanelCommon.setVisibility(View.VISIBLE);
        mImgAdv = findViewById(R.id.img_adv);
        mImgAdv.setOnClickListener(this);
        mTxtJump = findViewById(R.id.txt_jump);
        mTxtJump.setOnClickListener(this);
        mBtnJump = findViewById(R.id.btn_jump);
        mBtnJump.setOnClickListener(this);
        xhsLogo = findViewById(R.id.xiaohonghu);
        mSplashVideoContainer = findViewById(R.id.splash_container);
        mVideoFrame = findViewById(R.id.video_frame);
        mVideoView = (SplashVideoView) findViewById(R.id.video);

        // Redmi devices skip the video and count it as already shown. This lets getBaseConfig's
        // callback go straight to initParams.
        if (!AppUtil.isBrandRedmi()) // 红米
        {
    		if (!isSplashShowed) {
              mSplashVideoContainer.setVisibility(View.VISIBLE);
                mVideoFrame.setVisibility(View.VISIBLE);
                Uri uri;
                // Xiaomi devices play a raw resource named by its numeric id. Other devices play
                // R.raw.lunchscreenandroid.
                if (AppUtil.isBrandXiaomi()) {
                  // 小米使用特有的视频
            	uri = Uri.parse("android.resource://" + getPackageName() + "/2131689473");
                } else {
          		uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.lunchscreenandroid);
                }
                mVideoView.setVideoURI(uri);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and above the video requests no audio focus.
                    mVideoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
                }
                //播放完成回调
                mVideoView.setOnCompletionListener(mediaPlayer -> {
                    isSplashShowing = false;
                    LogUtil.d("Video complete!");
                    MyApplication.getApplication().uploadFirstEnterInfo("1010016", "");
                    initParams();
                });
                //设置视频缩放方式
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        LogUtil.d("onPrepared");
                        // Scales the video to fill the view, cropping as needed. Every info event
                        // hides the placeholder frame, and the first rendered frame also clears
                        // the view's background.
                        mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                            @Override
                            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                LogUtil.d("video what:" + what);
                                mVideoFrame.setVisibility(View.GONE);
                                // The end image is loaded into the hidden frame so that onResume
                                // can show it when the video is not playing.
                                mVideoFrame.setImageResource(R.mipmap.splash_end);
                                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                    LogUtil.d("Video start!");
                                	MyApplication.getApplication().uploadFirstEnterInfo("1010015", "");
                                    mVideoView.setBackgroundColor(Color.TRANSPARENT);
                                }
                                return true;
                            }
                        });
                    }
                });
                mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Playback errors are only logged here.
                        LogUtil.d("onError:" + what + "   ex:" + extra);
                        return false;
                    }
                });
                mVideoView.start();

                // The flag is persisted right after start, so an interrupted first playback is not
                // repeated on the next launch.
                isSplashShowing = true;
                if (!isSplashShowed) {
                    isSplashShowed = true;
                    SpUtils.putBoolean(MyApplication.getAppContext(), "splash_video_showed", true);
                    LogUtil.d("SPLASH_VIDEO_SHOWED:" + isSplashShowed);
                }
            } else {
                // Video already shown: isSplashShowing stays false, so the base config callback
                // proceeds to initParams.
                mSplashVideoContainer.setVisibility(View.GONE);
            }
        } else {
            mSplashVideoContainer.setVisibility(View.GONE);
            isSplashShowed = true;
            isSplashShowing = false;
        }

        // Repeats the plugin lookup without creating a second view, then requests the base config,
        // whose three callbacks each may start initParams.
        initWebview();
        getBaseConfig();
    }

    /**
     * Returns the stored token, or "" when secure storage throws.
     */
    private String checkToLogin() {
        try {
            return mLocalStorage.getItem(MyApplication.getAppContext(), "token");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A failed response whose body starts with "{" sets LoginType from "loginVersion"; a missing
     * key gives 0. Example: {"loginVersion":1} sets LoginType to 1. The success body is only
     * logged. Every outcome then calls initParams, unless the video is still playing or has never
     * started.
     */
    private void getBaseConfig() {
        LogUtil.d("getBaseConfig:" + System.currentTimeMillis());
        String loginConfig = "imapptoc/v1/senser/config/base";
        String url = NetUtils.getHost() + "/" + loginConfig;
        NetworkUtil.Companion.getInstance().doHttpGet(url, loginConfig, 2000L, null, null, new OnNetworkResponse() {
            @Override
            public void OnNetworkSuccess(@NonNull String response) {
                LogUtil.d("getBaseConfig: res:" + response);
                if (isSplashShowed && !isSplashShowing) {
                    initParams();
                }
            }

            @Override
            public void OnNetworkFail(@NonNull String result) {
                LogUtil.d("getBaseConfig OnNetworkFail:" + result);
                if (!TextUtils.isEmpty(result) && result.startsWith("{")) {
                    try {
                        JSONObject data = new JSONObject(result);
                        int loginVersion = data.optInt("loginVersion");
                        MyApplication.getApplication().LoginType = loginVersion;
                        LogUtil.d("loginType-------" + MyApplication.getApplication().LoginType);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogUtil.d("access error----" + ex.getMessage());
                    }
                }
                LogUtil.d("getBaseConfig OnNetworkFail:" + System.currentTimeMillis());
                if (isSplashShowed && !isSplashShowing) {
                    initParams();
                }
            }

            @Override
            public void OnNetworkServerError() {
                LogUtil.d("OnNetworkServerError");
                if (isSplashShowed && !isSplashShowing) {
                    initParams();
                }
            }
        });
    }

    /**
     * Logs the push message id, command type and notify id (-1 when absent) and every extra.
     * Extras that are not strings log as null because getString is used.
     */
    private void getIntentData(Intent intent) {
        if (intent != null) {
            String msgId = intent.getStringExtra("_push_msgid");
            String cmdType = intent.getStringExtra("_push_cmd_type");
            int notifyId = intent.getIntExtra("_push_notifyid", -1);
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Log.i(TAG, "receive data from push, key = " + key + ", content = " + extras.getString(key));
                }
            }
            Log.i(TAG, "receive data from push, msgId = " + msgId + ", cmd = " + cmdType + ", notifyId = " + notifyId);
        } else {
            Log.i(TAG, "intent is null");
        }
    }

    /**
     * Starts the app-wide SDKs once privacy is accepted. preInitReactNativeComponent runs first
     * and needs mLocalStorage already set.
     */
    private void appInit() {
        LogUtil.d("appInit");
        preInitReactNativeComponent();
        initCommonInfo();
        getUID();
        if (MyApplication.msaHelper != null) {
            MyApplication.msaHelper.getDeviceIds(MyApplication.getAppContext());
        }
        AliyunLogHelper.Companion.getLogInstance().setAndroidId(CommonUtils.getAndroidID());
        AliyunLogHelper.Companion.getLogInstance().getIp();
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "个人信息保护提示");
        MyApplication.getApplication().initAppFiles();
        TalkingDataHelper.getInstance().initTalkingDataSDK();
        // The one-tap login SDK is given 5000. Its failure goes straight to processDeeplink, and
        // its success goes through checkRegionConfigure, so both outcomes end in deep link
        // handling.
        RichAuth.getInstance().init(this, MyApplication.tencentAppID, new InitCallback() {
            @Override
            public void onInitFailure(String s) {
                LogUtil.d("onInitFailure 11");
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:一键登录初始化失败");
                processDeeplink();
            }

            @Override
            public void onInitSuccess() {
                LogUtil.d("onInitSuccess 11");
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:一键登录初始化成功");
                checkRegionConfigure();

            }
        }, 5000);
        UnicornHelper.getInstance().initSdk();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // Push auto-init, debug logging and pulling up other apps are turned off before the push
        // SDK starts elsewhere.
        XGPushConfig.setAutoInit(false);
        // 设置日志开关
        XGPushConfig.enableDebug(this, false);
        XGPushConfig.enablePullUpOtherApp(this, false);
        GrowingIO.startWithConfiguration(MyApplication.getApplication(), new Configuration()
                .trackAllFragments()
                .setTestMode(false)
                .setDebugMode(false)
                .setChannel("Tencent"));
        // For login type 1, "newLanchEvent" records "1" on the first login and "0" on later ones.
        // Other login types leave the key unchanged.
        if (MyApplication.getApplication().LoginType == 1) {
            if (MyApplication.getApplication().isFirstLogin()) {
                try {
                    mLocalStorage.setItem(MyApplication.getAppContext(), "newLanchEvent", "1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    mLocalStorage.setItem(MyApplication.getAppContext(), "newLanchEvent", "0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        JPushInterface.setDebugMode(false);
        JPushInterface.setLbsEnable(MyApplication.getAppContext(), false);
        JPushInterface.init(this);
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "JPush完成初始化");
        // Sets up the log client and sends the entry events last.
        initAndUploadFirst();
    }

  //检测区域配置是否可用
    private void checkRegionConfigure() {
        // Without a token, a pre-login runs. Success forces the region to "zh" with area 0, turns
        // the local setting off and, for login type 1, opens one-tap login. Failure resolves the
        // region by IP and, for login type 1, opens the logon page and closes this screen. With a
        // token, the deep link runs first and then the remote region is synced.
        try {
            String token = mLocalStorage.getItem(MyApplication.getAppContext(), "token");
            String regionCode = mLocalStorage.getItem(MyApplication.getAppContext(), "regionType");
            // A null token and an empty token both count as logged out.
            if (token == null || TextUtils.isEmpty(token)) {
                try {
                    LogUtil.d("Flash 执行预登录" + MyApplication.getApplication().getmActivities().size());
                    MyApplication.getApplication().tencentPreLogin(this, new TencentLogin.TencentPreLoginCallback() {
                        @Override
                        public void onPreLoginSuccess() {
                            LogUtil.d("预登录成功!!!!");
                            //预登录成功设置中国大陆
                            try {
                                mLocalStorage.setItem(MyApplication.getAppContext(), "regionType", "zh");
                                mLocalStorage.setItem(MyApplication.getAppContext(), "areaType", String.valueOf(0));
                                MyApplication.getApplication().changeLocalSetting(false);
                                MyApplication.getApplication().changeLocalSetting(FlashActivity.this, false);
                            } catch (CommonLocalStorage.SecureLocalStorageException e) {
                                e.printStackTrace();
                            }
                            MyApplication.getApplication().setTencentPreLogin(true);
                            LogUtil.d("预登录成功");
                            if (MyApplication.getApplication().LoginType == 1) {
                                TencentLogin.getInstance().showOnesLogin(FlashActivity.this, "3", null);
                            }
                            processDeeplink();
                        }

                        @Override
                        public void onReLoginFail(String s) {
                            checkRegion();
                            MyApplication.getApplication().setTencentPreLogin(false);
                            LogUtil.d("预登录失败:");
                            processDeeplink();
                            if (MyApplication.getApplication().LoginType == 1) {
				// The logon page opens with hideBack=1 in CommonCordovaActivity, and this splash
				// screen finishes behind it.
				String logon = getRealUrl("logon;hideBack=1");
           			Intent intent = new Intent(FlashActivity.this, CommonCordovaActivity.class);
        			intent.putExtra("url", logon);
        			startActivity(intent);
                            	finish();
                            }
                        }
                    }, false);
                } catch (NullPointerException e) {
                    // A NullPointerException from the pre-login still lets the pending deep link
                    // run.
                    processDeeplink();
                    e.printStackTrace();
                }
            } else {
                processDeeplink();
                TencentLogin.getInstance().syncRemoteRegion(token, regionCode, mLocalStorage, this);
            }
            LogUtil.d("token---" + !TextUtils.isEmpty(token) + "     regionCode---" + regionCode);
        } catch (CommonLocalStorage.SecureLocalStorageException | JSONException e) {
            // A storage or JSON failure is logged remotely, and the deep link is still processed
            // so a pending link is not dropped.
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录报异常");
            processDeeplink();
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when the mobile network status is negative; a status of 0 or above is
     * logged as usable.
     */
    private boolean checkNetStatus() {
        boolean isNetEnable = true;
        int netStatus = NetUtils.getMobileNetworkStatus(MyApplication.getAppContext());
        if (netStatus >= 0) {
            LogUtil.d("用户网络环境可用:" + netStatus);
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程::网络环境可用 status:" + netStatus);
        } else {
            isNetEnable = false;
        }
        return isNetEnable;
    }

    //检测当前ip地址所在区域
    private void checkRegion() {
        // Success and failure bodies are handled the same way: "zh" turns the local setting off,
        // and any other code, including a missing one (optString gives ""), turns it on. A body
        // that is not JSON stores nothing. A server error defaults to "zh" without writing
        // areaType.
        String port = "/imapptoc/imtc/net/queryIpInfo";
        String url = NetUtils.getHost() + port;
        Map headers = new HashMap();
        NetworkUtil.Companion.getInstance().doHttpGet(url, port, null, null, new OnNetworkResponse() {

            @Override
            public void OnNetworkSuccess(@NotNull String response) {
                JSONObject regionJson;
                try {
                    regionJson = new JSONObject(response);
                    String regionCode = regionJson.optString("regionCode");
                    int areaType = regionJson.optInt("areaType");
                    mLocalStorage.setItem(MyApplication.getAppContext(), "regionType", regionCode);
                    mLocalStorage.setItem(MyApplication.getAppContext(), "areaType", String.valueOf(areaType));
                    if (regionCode.equals("zh")) {
                        MyApplication.getApplication().changeLocalSetting(false);
                        MyApplication.getApplication().changeLocalSetting(FlashActivity.this, false);
                    } else {
                        MyApplication.getApplication().changeLocalSetting(true);
                        MyApplication.getApplication().changeLocalSetting(FlashActivity.this, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (CommonLocalStorage.SecureLocalStorageException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnNetworkFail(@NotNull String result) {
                LogUtil.d("OnNetworkFail");
                JSONObject regionJson;
                try {
                    regionJson = new JSONObject(result);
                    String regionCode = regionJson.optString("regionCode");
                    int areaType = regionJson.optInt("areaType");
                    mLocalStorage.setItem(MyApplication.getAppContext(), "regionType", regionCode);
                    mLocalStorage.setItem(MyApplication.getAppContext(), "areaType", String.valueOf(areaType));
                    if (regionCode.equals("zh")) {
                        MyApplication.getApplication().changeLocalSetting(false);
                        MyApplication.getApplication().changeLocalSetting(FlashActivity.this, false);
                    } else {
                        MyApplication.getApplication().changeLocalSetting(true);
                        MyApplication.getApplication().changeLocalSetting(FlashActivity.this, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (CommonLocalStorage.SecureLocalStorageException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnNetworkServerError() {
                LogUtil.d("OnNetworkServerError");
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "IP地址获取区域失败，默认为大陆区域");
                try {
                    mLocalStorage.setItem(MyApplication.getAppContext(), "regionType", "zh");
                    MyApplication.getApplication().changeLocalSetting(false);
                    MyApplication.getApplication().changeLocalSetting(FlashActivity.this, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Saves the position even when the video is not playing. onResume reads it back only while
     * isSplashShowing is true.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null) {
            mVideoView.pause();
            mVideoPosition = mVideoView.getCurrentPosition();
            LogUtil.d("mVideoPosition2:" + mVideoPosition);
            SpUtils.putInt(MyApplication.getAppContext(), "splash_video_position", mVideoPosition);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //如果有视频播放，进行
        if (mVideoView != null && isSplashShowing && !mVideoView.isPlaying()) {
            mVideoPosition = SpUtils.getInt(MyApplication.getAppContext(), "splash_video_position");
            LogUtil.d("mVideoPosition:" + mVideoPosition);
            mVideoView.seekTo(mVideoPosition);
            mVideoView.start();
        } else {
            if (mVideoFrame != null) {
                mVideoFrame.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns at once when NetUtils.isMobileEnable is false, so no dialog appears and the launch
     * does not continue from here. Before acceptance it shows the consent dialog; after acceptance
     * it starts the banner and appInit directly.
     */
    private void showPrivacyAlert() {

        if (!NetUtils.isMobileEnable(MyApplication.getAppContext())) {
            return;
        }

        if (!isShownedPrivacy()) {
            String userId = getUserId(mLocalStorage);
            if (MyApplication.getApplication().LoginType == 1) {
                if (MyApplication.getApplication().isFirstLogin()) {
                    MyApplication.getApplication().uploadFirstEnterInfo("1010007", userId);
                }
            }
            String privacyService = this.getResources().getString(R.string.privacy_service);
            String privacyPolicy = this.getResources().getString(R.string.privacy_policy);
            SpannableString ssPrivacyService = new SpannableString(privacyService);
            SpannableString ssPrivacyPolicy = new SpannableString(privacyPolicy);
            CustomClickableSpan commonServiceSpan = new CustomClickableSpan(Color.BLACK) {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(FlashActivity.this, CommonCordovaActivity.class);
                    intent.putExtra("url", "file:///android_asset/www/feature/homePage/homePage.html#/agreement");
                    startActivity(intent);
                }
            };
            CustomClickableSpan commonPrivacySpan = new CustomClickableSpan(Color.BLACK) {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(FlashActivity.this, CommonCordovaActivity.class);
                    intent.putExtra("url", "file:///android_asset/www/feature/homePage/homePage.html#/privacyPolicy");
                    startActivity(intent);
                }
            };

            // Each span covers its whole link text, so tapping anywhere on "service" or "policy"
            // opens that page.
            ssPrivacyService.setSpan(commonServiceSpan, 0, privacyService.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ssPrivacyPolicy.setSpan(commonPrivacySpan, 0, privacyPolicy.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            View customView = inflater.inflate(R.layout.privacy_layout, null);
            TextView title = customView.findViewById(R.id.alert_title);
            title.setText(this.getResources().getString(R.string.privacy_seriver_policy));
            TextView messageTxt = customView.findViewById(R.id.alert_text);
            Button cancel = customView.findViewById(R.id.btn_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining records the choice for a first login of login type 1 and closes
                    // only this screen.
                    if (MyApplication.getApplication().LoginType == 1) {
                        if (MyApplication.getApplication().isFirstLogin()) {
                            MyApplication.getApplication().uploadFirstEnterInfo("1010008", userId, "不同意");
                        }
                    }
                    finish();
                }
            });
            Button ok = customView.findViewById(R.id.btn_ok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "个人信息保护提示");
                    // Consent is stored under the user id and under the fixed key "shiji". The
                    // handler message then runs the post-consent steps after this click handler
                    // returns.
                    ShareprefrenceHelper.setPrivacyShow(mUserId, true);
                    ShareprefrenceHelper.setPrivacyShow("shiji", true);
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                    }
                    mHandler.sendMessage(mHandler.obtainMessage(showPrivacyFinish));

                    if (MyApplication.getApplication().LoginType == 1) {
                        if (MyApplication.getApplication().isFirstLogin()) {
                            MyApplication.getApplication().uploadFirstEnterInfo("1010008", userId, "同意");
                        }
                    }
                }
            });
            messageTxt.append(getString(R.string.privacy_content_new));
            messageTxt.append(ssPrivacyService);
            messageTxt.append(this.getResources().getString(R.string.and));
            messageTxt.append(ssPrivacyPolicy);
            messageTxt.append(getString(R.string.privacy_content_2));

            // Without LinkMovementMethod the ClickableSpans in the text would not receive taps.
            messageTxt.setMovementMethod(LinkMovementMethod.getInstance());
            builder.setView(customView);
            // The dialog cannot be cancelled, so back presses and outside touches cannot skip the
            // choice; only the two buttons close it.
            builder.setCancelable(false);
            mAlertDialog = builder.create();
            mAlertDialog.show();

        } else {
            String checkToLogin = checkToLogin();
            // Consent was accepted earlier: the same banner rule as the handler applies, except
            // that login type 1 also needs a stored token.
            if ((MyApplication.getApplication().LoginType == 2 || (MyApplication.getApplication().LoginType == 1 && !checkToLogin.isEmpty()))) {
                if (!MyApplication.hasDeepLink) {
					 		getSplashAdvImage();
					 		}
            }
            appInit();
        }
    }

 // 这个方法用于校验RN 的env
    public void checkRNEnable() {
        // On success, IS_RN_ENABLE becomes data.imtcAndroidRnEnabled, or false when the key is
        // missing. A missing "data" object throws, is caught, and leaves the flag unchanged. Each
        // callback writes "RNEnable" = "1" whenever the web view exists.
        String host = NetUtils.getHost() + "/imapptoc/grayscale/queryPlatformRnConfig";
        NetworkUtil.Companion.getInstance().doHttpGet(host, "/imapptoc/grayscale/queryPlatformRnConfig", 2000L, null, null, new OnNetworkResponse() {
            @Override
            public void OnNetworkSuccess(@NotNull String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                    boolean rnEnable = jsonObject1.optBoolean("imtcAndroidRnEnabled");
                    LogUtil.d("rnEnable---" + rnEnable);
                    MyApplication.IS_RN_ENABLE = rnEnable;
                    if (webView != null) {
                        mLocalStorage.setItem(MyApplication.getAppContext(), "RNEnable", "1");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnNetworkFail(@NotNull String result) {
                try {
                    if (webView != null) {
                        mLocalStorage.setItem(MyApplication.getAppContext(), "RNEnable", "1");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnNetworkServerError() {
                try {
                    if (webView != null) {
                        mLocalStorage.setItem(MyApplication.getAppContext(), "RNEnable", "1");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The whole gesture is dropped when its ACTION_DOWN arrives while
        // MyApplication.isFastClick(500) reports true.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (MyApplication.isFastClick(500)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Opens MainActivity and closes the splash. Pending countdown ticks are removed first so that
     * a later tick cannot open MainActivity a second time.
     */
    public void enterToApp(boolean isJumpAdv) {
        LogUtil.d("--------enterToApp--------");
        mHandler.removeMessages(taskDelay);
        Intent intent = new Intent(this, MainActivity.class);
        if (isJumpAdv) {
            if (mAdvRedirectUrl != null && !mAdvRedirectUrl.isEmpty()) {
                // Example: a redirect of "detail;id=7" becomes "detail;id=7;pageFlag=FlashPage".
                // Without a redirect the push params go along instead, and they may be null.
                mAdvRedirectUrl = mAdvRedirectUrl + ";pageFlag=FlashPage";
                LogUtil.d("--------mAdvRedirectUrl--------:" + mAdvRedirectUrl);
                intent.putExtra("redirectUrl", mAdvRedirectUrl);
            } else {
                intent.putExtra("pushParams", mPushParams);
            }
        } else {
            intent.putExtra("pushParams", mPushParams);
        }

        AliyunLogHelper.Companion.getLogInstance().uploadPageTimeLog("页面启动统计用户点击跳转首页|" + System.currentTimeMillis());
        startActivity(intent);
        finish();
    }

    /**
     * Example: {"channel":"a","saler":"b"} posts linkCode "{\"channel\":\"a\",\"saler\":\"b\"}"
     * with sourceType 2 and platForm 2. A null or empty link, or a missing key, leaves requestJson
     * empty, and it is still posted. The token header comes from SpUtils, not from secure storage.
     */
    public static void postPromotionLinkData(String promotionLink) {
        JSONObject promotionParam = new JSONObject();
        JsonObject requestJson = new JsonObject();
        if (promotionLink != null && !promotionLink.isEmpty()) {
            try {
                JSONObject promotionLinkJson = new JSONObject(promotionLink);
                promotionParam.put("channel", promotionLinkJson.get("channel"));
                promotionParam.put("saler", promotionLinkJson.get("saler"));
                requestJson.addProperty("linkCode", promotionParam.toString());
                requestJson.addProperty("sourceType", 2);
                requestJson.addProperty("platForm", 2);
                LogUtil.d(TAG, "postPromotionLinkData: jsonObject" + promotionParam);
            } catch (Exception e) {
                Log.d(TAG, "postPromotionLinkData: +" + e.getMessage());
            }
        }
        try {
            String host = NetUtils.getHost() + "/imapptoc/user/pv/save";
            String port = "/imapptoc/user/pv/save";
            Map<String, String> header = new ArrayMap<>();
            header.put("token", SpUtils.getString(MyApplication.getAppContext(), "token"));
            NetworkUtil.Companion.getInstance().doHttpPostString(host, port, header, requestJson.toString(), new OnNetworkResponse() {
                @Override
                public void OnNetworkSuccess(@NonNull String response) {
                    LogUtil.d(TAG, "OnNetworkSuccess: " + response);

                }

                @Override
                public void OnNetworkFail(@NonNull String result) {
                    LogUtil.d(TAG, "OnNetworkFail: " + result);

                }

                @Override
                public void OnNetworkServerError() {
                    LogUtil.d(TAG, "OnNetworkServerError: ");

                }
            });
        } catch (Exception e) {
            e.getMessage();
        }
    }

  //请求启动页的广告图
    private void getSplashAdvImage() {
        // Any failure, or an empty image or the literal "null" that optString returns for a JSON
        // null, enters the app at once. Otherwise the banner is shown and the countdown starts.
        String port = "/imapptoc/dashboard/getOpenBanner";
        String url = NetUtils.getHost() + port;
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("Accept", "application/json");
        String token = SpUtils.getString(MyApplication.getApplication(), "token");
        LogUtil.d("flash token----" + !TextUtils.isEmpty(token));
        header.put("token", token);
        NetworkUtil.Companion.getInstance().doHttpGet(url, port, header, null, new OnNetworkResponse() {
            @Override
            public void OnNetworkSuccess(@NotNull String response) {
                try {
                    JSONObject data = new JSONObject(response);
                    // optString returns the object's text even when "data" is a nested object, so
                    // it parses whether the server sends an object or a string.
                    JSONObject jsonData = new JSONObject(data.optString("data"));
                    LogUtil.d("jsonData:" + jsonData.toString());
                    mAdvRedirectUrl = jsonData.optString("redirectUrl");
                    String imgUrl = jsonData.optString("bannerImg");
                    double bootTime = jsonData.optDouble("bootBannerTime");
                    // The server gives seconds. Example: 3.5 becomes 3500 ms. A missing value is
                    // NaN, which casts to 0, so the first tick enters the app. The value is saved
                    // as "advTime" for initParams on later launches.
                    mAdvImgLastTime = (int) (bootTime * 1000);
                    ShareprefrenceHelper.setStringContent("advTime", String.valueOf(mAdvImgLastTime));
                    if (!imgUrl.isEmpty() && !imgUrl.equals("null")) {
                        mTxtJump.setVisibility(View.VISIBLE);
                        setAdvImage(imgUrl);
                    } else {
                        enterToApp(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    enterToApp(false);
                }
            }

            @Override
            public void OnNetworkFail(@NotNull String result) {
                enterToApp(false);
            }

            @Override
            public void OnNetworkServerError() {
                enterToApp(false);
            }
        });
    }

    /**
     * The countdown starts here, before the image loads, so display time counts from this call and
     * not from when the image appears. The check against isDestroyed avoids starting a load for a
     * destroyed activity.
     */
    private void setAdvImage(String imgUrl) {
        LogUtil.d("开始设置glide setAdvImage true-----" + System.currentTimeMillis());
        mImgAdv.setVisibility(View.VISIBLE);
        mTxtJump.setVisibility(View.VISIBLE);
        xhsLogo.setVisibility(View.GONE);
        mHandler.sendMessage(mHandler.obtainMessage(taskDelay));
        isAdvComplete = true;
        if (!isDestroyed()) {
            WeakReference<FlashActivity> mWeakReference = new WeakReference<>(this);
            int width = ScreenUtils.getScreenWidth(this);
            int height = ScreenUtils.getScreenHeight(this);
            // Example: a screen height of 2400 appends
            // "?x-oss-process=image/resize,h_2400/quality,q_100/format,webp" to the banner URL.
            String logoUrl = imgUrl + "?x-oss-process=image/resize,h_" + height + "/quality,q_100/format,webp";
            LogUtil.d("ImageUrl---" + logoUrl);
            if (mWeakReference.get() != null) {
                Glide.with((Activity) mWeakReference.get())
                        .load(logoUrl)
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                mImgAdv.setImageDrawable(resource);
                                LogUtil.d("intratime", "mAdvImgLastTime-----" + mAdvImgLastTime);

                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
            }

        }
    }

    /**
     * Sends the common info JSON in a "baseparams" header; a null info object throws and the
     * header is left out. As in getBaseConfig, only a failure body starting with "{" is read. It
     * passes the decoded access values to the log helper and saves "uid" only when it is
     * non-empty.
     */
    private void getUID() {
        String host = NetUtils.getHost() + "/imapptoc/v1/senser/config/base";
        String port = "/imapptoc/v1/senser/config/base";
        JSONObject baseInfo = CommonUtils.getCommonInfo(MyApplication.getAppContext());
        Map<String, String> header = new ArrayMap<>();
        try {
            header.put("baseparams", baseInfo.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        NetworkUtil.Companion.getInstance().doHttpGet(host, port, header, null, new OnNetworkResponse() {

            @Override
            public void OnNetworkSuccess(@NotNull String response) {

            }

            @Override
            public void OnNetworkFail(@NotNull String result) {
                // the response carries access credentials, so it is not logged
                LogUtil.d("uid OnNetworkFail---");
                if (!TextUtils.isEmpty(result) && result.startsWith("{")) {
                    try {
                        JSONObject data = new JSONObject(result);
                        String uid = data.optString("uid");
		String ak = EncryptionUtil.decode(data.optString("accessId"));
             String sk = EncryptionUtil.decode(data.optString("accessKey"));
         AliyunLogHelper.Companion.getLogInstance().setAK(ak);
        AliyunLogHelper.Companion.getLogInstance().setSK(sk);
                        if (!TextUtils.isEmpty(uid)) {
                            SpUtils.putString(MyApplication.getAppContext(), "uid", uid);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogUtil.d("access error----" + ex.getMessage());
                    }
                }
            }

            @Override
            public void OnNetworkServerError() {

            }
        });
    }

  //用于初始化一些公共数据，比如用户获取，log初始化
    private void initAndUploadFirst() {
        // The first-enter event "1010001" is sent only while the app's first-enter flag is set.
        // onDestroy clears that flag, so later splash screens log a normal entry.
        LogUtil.d("Flash initAndUploadFirst");
        String userId = ShareprefrenceHelper.getUserId(this);
        AliyunLogHelper.Companion.getLogInstance().setupSLSClient(this, true);
        AliyunLogHelper.Companion.getLogInstance().setUniqId(userId);
        String uuid = CommonUtils.getUUID();
        AliyunLogHelper.Companion.getLogInstance().setDeviceId(uuid);
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户进入FlashActivity");
      //如果是第一次进入app上送首次进入事件
        if (MyApplication.getApplication().getIsFirstEnterApp()) {
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:用户首次进入app");
            MyApplication.getApplication().uploadFirstEnterInfo("1010001", "");
        } else {
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:用户正常进入app");
        }
    }

    /**
     * Also refreshes mLocalStorage from the web view, which therefore must already exist. Any
     * storage error returns false, and the consent dialog is shown again.
     */
    public boolean isShownedPrivacy() {
        CommonLocalStorage mLocalStore = (CommonLocalStorage) webView.getPluginManager().getPlugin("SecureLocalStorage");
        mLocalStorage = mLocalStore;
        boolean isShown = false;
        try {
            mUserId = mLocalStorage.getItem(MyApplication.getAppContext(), "userId");
            isShown = MyApplication.getApplication().isShownedPrivacy(mUserId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isShown;
    }

    public void getInfoByIp() {

        // A non-empty body is parsed into IP_INFO and the lookup is marked finished. An empty or
        // invalid body neither retries nor marks it finished.
        CommonUtils.getIpAddressByUrl(new CommonUtils.OnGetIpAddress() {
            @Override
            public void onIpAddress(String jsonRes) {
                if (!TextUtils.isEmpty(jsonRes)) {
                    try {
                        MyApplication.IP_INFO = new JSONObject(jsonRes);
                        LogUtil.d("Flash initAndUploadFirst IP:" + MyApplication.IP_INFO);
                        MyApplication.getApplication().isFinishGetIp = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onIpFail() {
                // Failures retry through the handler until getTaskCount reaches zero. The lookup
                // is then marked finished without data, so code waiting on isFinishGetIp can go
                // on.
                if (getTaskCount > 0) {
                    mHandler.sendMessage(mHandler.obtainMessage(getIPTask));
                    LogUtil.d("isFinishGetIp count:" + getTaskCount);
                    getTaskCount--;
                } else {
                    LogUtil.d("isFinishGetIp true");
                    MyApplication.getApplication().isFinishGetIp = true;
                }
            }
        });
    }
/*
 * 请求获取通知权限，未授权时返回false
 * */

    public boolean requestNotificationPermission(Activity activity, boolean isFirstChecked) {
        // Checked only when NetUtils.isMobileEnable is true and on Android 13 and later. It
        // returns false whenever the permission is denied, whether or not the system dialog is
        // shown now. With isFirstChecked it requests code 21 and resets the stored result to 0.
        boolean isPermissionEnabled = true;
        boolean isMobileEnable = NetUtils.isMobileEnable(MyApplication.getAppContext());
        if (isMobileEnable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LogUtil.d("大于等于33");
            int checkPermission = PackageManager.PERMISSION_GRANTED;
            checkPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS);
            if (checkPermission == PackageManager.PERMISSION_DENIED) {
                if (isFirstChecked) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_POST_NOTIFICATIONS_CODE);
                    try {
                        String userId = "";
                        if (mLocalStorage != null) {
                            userId = mLocalStorage.getItem(MyApplication.getAppContext(), "userId");
                        }
                        if (MyApplication.getApplication().LoginType == 1) {
                            if (MyApplication.getApplication().isFirstLogin()) {
                                MyApplication.getApplication().uploadFirstEnterInfo("1010005", userId);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    SpUtils.putInt(MyApplication.getAppContext(), "key_notification_permission_storage", 0);
                }
                isPermissionEnabled = false;
            }
        }
        return isPermissionEnabled;
    }

    /**
     * Must match the check in onRequestPermissionsResult, or the result would never reach
     * showPrivacyAlert.
     */
    private final int PERMISSION_POST_NOTIFICATIONS_CODE = 21;


    /**
     * Both outcomes set "is_show" to true, so later launches skip the request, and both call
     * showPrivacyAlert, which initParams held back. PERMISSION_GRANTED is 0 and DENIED is -1, so
     * the check on 0 or more means granted. An empty result array, as when the request is
     * cancelled, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_POST_NOTIFICATIONS_CODE) {
            try {
                if (grantResults.length > 0 && (grantResults[0] >= PackageManager.PERMISSION_GRANTED)) {
                    LogUtil.d("开启通知全新啊");
                    SpUtils.putInt(MyApplication.getAppContext(), "key_notification_permission_storage", 1);
                    SpUtils.putBoolean(MyApplication.getAppContext(), "key_notification_permission_is_show", true);
                    try {
                        if (MyApplication.getApplication().LoginType == 1) {
                            if (MyApplication.getApplication().isFirstLogin()) {
                                MyApplication.getApplication().uploadFirstEnterInfo("1010006", "", "允许");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showPrivacyAlert();

                } else {
                    LogUtil.d("禁用通知全新啊");
                    if (MyApplication.getApplication().LoginType == 1) {
                        if (MyApplication.getApplication().isFirstLogin()) {
                            MyApplication.getApplication().uploadFirstEnterInfo("1010006", "", "不允许");
                        }
                    }
                    SpUtils.putBoolean(MyApplication.getAppContext(), "key_notification_permission_is_show", true);
                    showPrivacyAlert();

                }
            } catch (Exception e) {
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d("Flash onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                exitBy2Click(this);
            }
            // Back is reported as handled, so it never reaches the default finish. Leaving goes
            // only through exitBy2Click.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean isExit = false;

    /**
     * The first press shows a toast and arms isExit for 2000 ms. A Timer thread clears the flag
     * and then cancels its own timer so the thread ends. A second press inside that window
     * finishes every activity in the task and kills the process.
     */
    private void exitBy2Click(Activity context) {
        if (!isExit) {
            isExit = true;
            Toast toast = Toast.makeText(context, context.getResources().getString(R.string.exit_app), Toast.LENGTH_SHORT);
            toast.show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                    tExit.cancel();
                }
            }, 2000);
        } else {
            try {
                context.finishAffinity();
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * 预初始化RN页面，这里为空页面
     * */
    private void preInitReactNativeComponent() {


        // Starts the "Empty" React component in an off-screen root only when the app returns a
        // manager. It then hands the stored "RN_version" to the app; storage and JSON errors are
        // only printed.
        mTmpRootView = new ReactRootView(this);
        mTmpManager = MyApplication.getApplication().getReactBuilder(this);
        if (mTmpManager != null) {
            LogUtil.d("CodePush", "mReactInstanceManager Flash:" + mTmpManager);
            mTmpRootView.startReactApplication(mTmpManager, "Empty", null);
        }
        try {
            String rnVersion = mLocalStorage.getItem(MyApplication.getAppContext(), "RN_version");

            MyApplication.getApplication().setRNVersion(rnVersion);
        } catch (CommonLocalStorage.SecureLocalStorageException ex) {
            ex.printStackTrace();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

//newIntent
    @Override
    protected void onNewIntent(Intent intent) {
        // Classifies a new deep link the same way onCreate does and clears the pre-login flag. It
        // then always reruns checkRegionConfigure, even when the intent carries no data.
        super.onNewIntent(intent);
        if (intent != null && intent.getData() != null) {
            Uri url = intent.getData();
            if (url != null && !TextUtils.isEmpty(url.toString())) {
                LogUtil.d("params url2---" + url.toString());
                if (!TextUtils.isEmpty(url.toString())) {
                    mDeepLinkData = url.toString();
                    MyApplication.hasDeepLink = true;
                    MyApplication.getApplication().setTencentPreLogin(false);
                    if (mDeepLinkData.contains("smsLink")) {
                        GrowingIOHelper.gioSMSLink(url.toString(), "url_appVisit");
                    } else if (mDeepLinkData.contains("pdfLink")) {
                        GrowingIOHelper.gioSMSLink(url.toString(), "pdf_appVisit");
                    } else if (mDeepLinkData.contains("?p=")) {
                        String[] param = mDeepLinkData.split("\\?p=");
                        if (param != null && param.length > 1) {
                            String pUrl = param[1];
                            getPromotionLinkFromUrl(pUrl);
                        }
                    }
                }
            }
        }
        LogUtil.d("Flash newIntent:" + mDeepLinkData);
        LogUtil.d("Flash 执行预登录" + MyApplication.getApplication().getmActivities().size() + "----" + MyApplication.getApplication().isTencentPreLogin());
        checkRegionConfigure();
    }

    private void getPromotionLinkFromUrl(String s) {
        // The code is encoded as one path segment. Example: "a b" becomes "a%20b".
        String segment = Uri.encode(s);
        String host = NetUtils.getHost() + "/imapptoc/wx/param/config/" + segment;
        HashMap<String, String> headerParams = new HashMap<>();
        String port = "/imapptoc/wx/param/config/" + segment;
        NetworkUtil.Companion.getInstance().doHttpGet(host, port, headerParams, null, new OnNetworkResponse() {
            @Override
            public void OnNetworkSuccess(@NonNull String response) {
                LogUtil.d(TAG, "getPromotionLinkFromUrl, OnNetworkSuccess: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    promotionUrl = jsonObject.getString("data");
                    // Only a "data" string containing "promotionLink" replaces mDeepLinkData and
                    // schedules the promotion post. processDeeplink reads the field whenever it
                    // runs.
                    if (promotionUrl.contains("promotionLink")) {
                        mDeepLinkData = promotionUrl;
                        mHandler.sendMessage(mHandler.obtainMessage(doPostPromotionParam));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnNetworkFail(@NonNull String result) {
                LogUtil.d(TAG, "getPromotionLinkFromUrl, OnNetworkFail: " + result);
            }

            @Override
            public void OnNetworkServerError() {
                LogUtil.d(TAG, "getPromotionLinkFromUrl, OnNetworkServerError: ");
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The skip text enters the app without the banner redirect. The jump button first sets the
        // analytics variable and then enters with the redirect.
        if (v.getId() == R.id.txt_jump) {
            enterToApp(false);
        } else if (v.getId() == R.id.btn_jump) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("detailEntryClick_evar", "开屏商品页面");
                GrowingIOHelper.gioSetEver(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            enterToApp(true);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the first-enter flag. It also drops every pending message, including countdown
        // ticks, IP retries and the promotion post, so none fires after destruction. Then it
        // unmounts the React root.
        MyApplication.getApplication().setIsFirstEnterApp(false);
        mHandler.removeCallbacksAndMessages(null);
        if (mTmpRootView != null) {
            mTmpRootView.unmountReactApplication();
        }
        super.onDestroy();
    }

    /**
     * Used when other activities are already open. The URL goes out on the event bus, and the app
     * is flagged to process it.
     */
    public void linkToApp(String url) {
        EventBusHelper.post(url, Constants.DEEPLINK_WHOLE_NOTICE);
        MyApplication.getApplication().setNeedToProcessDeepLink(true);
    }

    private void processDeeplink() {
        // Only links containing smsLink, pdfLink, promotionLink or openLink are routed. The token
        // is read from SpUtils, not from secure storage.
        if (mDeepLinkData != null && !mDeepLinkData.isEmpty()) {
            LogUtil.d("params url---2--" + mDeepLinkData);
            if (mDeepLinkData.contains("smsLink") || mDeepLinkData.contains("pdfLink") || mDeepLinkData.contains("promotionLink") || mDeepLinkData.contains("openLink")) {
                String token = SpUtils.getString(MyApplication.getAppContext(), "token");
                if (token != null && !token.isEmpty()) {
                    LogUtil.d("processDeeplink token:" + true);
                    // More than one tracked activity means the app is already open, so the link is
                    // broadcast. Otherwise MainActivity opens with linkRedirectUrl and the splash
                    // finishes.
                    if (MyApplication.getApplication().getmActivities().size() > 1) {
                        linkToApp(mDeepLinkData);
                    } else {
                        LogUtil.d("processDeeplink token2:" + true);
                  isJumpLinkToRn(mDeepLinkData);
                  Intent intent = new Intent(FlashActivity.this, MainActivity.class);
                  intent.putExtra("linkRedirectUrl", mDeepLinkData);
                 startActivity(intent);
                   finish();
                    }
                } else {
                    // Logged out with login type 2: the same routing applies, but this screen does
                    // not finish after starting MainActivity.
                    if (MyApplication.getApplication().LoginType == 2) {
                        if (MyApplication.getApplication().getmActivities().size() > 1) {
                            linkToApp(mDeepLinkData);
                        } else {
                            //直接打开Home页
                            LogUtil.d("processDeeplink token2:" + token);
                            Intent intent = new Intent(FlashActivity.this, MainActivity.class);
                            intent.putExtra("linkRedirectUrl", mDeepLinkData);
                            startActivity(intent);
                        }
                    } else {
                        isJumpLinkToRn(mDeepLinkData);
                        LogUtil.d("putString mDeepLinkData: " + mDeepLinkData);
                        // Other login types keep the link under SP_KEY_DEEPLINK_URL so that it can
                        // be used after login.
                        SpUtils.putString(MyApplication.getAppContext(), "SP_KEY_DEEPLINK_URL", mDeepLinkData);
                    }
                }
            }
        }
    }

}
