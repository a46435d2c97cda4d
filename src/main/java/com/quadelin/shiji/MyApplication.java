package com.quadelin.shiji;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.common.LifecycleState;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.authlogin.tencent.TencentLogin;
import com.quadelin.model.ActivityModel;
import com.quadelin.model.AppInfo;
import com.quadelin.model.AppListInfo;
import com.quadelin.model.ProductCard;
import com.quadelin.model.ProductCardGroup;
import com.quadelin.model.ProductLabel;
import com.quadelin.model.WebActivityModel;
import com.quadelin.service.LocationService;
import com.quadelin.shiji.community.PublishActivity;
import com.quadelin.shiji.react.pkg.NativeExecutorPackage;
import com.quadelin.shiji.react.pkg.TakeViewManagerPackage;
import com.quadelin.shiji.web.NetworkUtil;
import com.quadelin.shiji.web.OnNetworkResponse;
import com.quadelin.utils.AppUtil;
import com.quadelin.utils.CheckVersionHelper;
import com.quadelin.utils.CommonUtils;
import com.quadelin.utils.DateUtils;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.NetUtils;
import com.quadelin.utils.ShareprefrenceHelper;
import com.quadelin.utils.SpUtils;
import com.quadelin.utils.msa.MSAHelper;
import com.rich.oauth.callback.InitCallback;
import com.rich.oauth.core.RichAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.paperdb.Paper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: process-wide state (login flags, RN tab, update state, the community draft),
 * the activity stack, WeChat and React Native entry points, and a few backend calls. Only what the
 * start before the privacy agreement needs is set up in onCreate; the SDKs are started by
 * FlashActivity.appInit once the user agrees.
 */
public class MyApplication extends Application {

    private static final String TAG = "MyApplication";

    private static MyApplication sInstance;
    private static Handler sGlobalHandler;

    // Hidden values stay placeholders; the real ones are not part of the source.
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String tencentAppID = "YOUR_TENCENT_APP_ID";
    public static final String tencentAppKEY = "YOUR_TENCENT_APP_KEY";
    public static final String AF_De_Key = "YOUR_APPSFLYER_DEV_KEY";

    public static final String PRIVACYPOLICY_URL = "file:///android_asset/www/feature/homePage/homePage.html#/privacyPolicy";
    public static final String SERVICEPOLICY_URL = "file:///android_asset/www/feature/homePage/homePage.html#/agreement";

    /**
     * Sub folders of FILE_IMAGE_CACHE: Luban's compressed output and the cropped/selected images.
     */
    public static final String PATH_TEMP_LUBAN = "/luban_temp";
    public static final String PATH_TEMP_SELECTOR = "/selector_temp";

    private static IWXAPI sIWXAPI;
    private static final Map<String, IWXAPI> sOtherWXAPIs = new HashMap<>();
    private static long sLastClickTime = 0;

    // ---- process-wide flags read and written by the screens ----
    public static String RN_SELECTED_TAB = "Home";
    public static JSONObject IP_INFO = null;
    public static boolean IS_RN_ENABLE = true;
    public static boolean IS_NETWORK_AVAILABLE = true;
    public static boolean IS_REFRESH_MAIN_PAGE = false;
    public static long START_APP_TIME = 0;
    public static long HOMEPAGE_OVER_TIME = 0;
    /**
     * Flash-sale window from the version reply (secStartedAt / secStoppedAt), 0 when unset.
     */
    public static long SecStartedAt = 0;
    public static long SecStoppedAt = 0;
    public static boolean hasDeepLink = false;
    public static boolean isRecreateMainpage = false;
    public static boolean isUploadFirstFlag = false;
    /**
     * Little Red Book back link for the floating button, and the button's saved bottom margin
     * (-1 while unset).
     */
    public static String backXHS = "";
    public static int backXHSRawY = -1;
    public static String DOWNLOAD_APK_NAME = "";
    /**
     * 0 nothing updating, 1 H5 package downloading, 2 RN (CodePush) updating, 3 both.
     */
    public static int UPDATE_TYPE = 0;
    public static String CODEPUSH_UPDATE_STATUS = "";
    public static MSAHelper msaHelper;

    // ---- community draft (publish flow) ----
    private static final Map<String, ProductLabel> sUploadModel = new LinkedHashMap<>();
    private static final ArrayList<ProductCard> sSelectedProduct = new ArrayList<>();
    private static final ArrayList<ProductCardGroup> sDownloadProducts = new ArrayList<>();
    private static final List<Activity> sCommunityActivities = new ArrayList<>();
    private static int sWearType = -1;
    private static String sWearNo = "";
    private static String sWearTitle = "";
    private static String sWearContent = "";
    private static Map<String, ?> sExpandJson = null;

    // ---- instance state ----
    /**
     * 1: H5 logon page flow, 2: one-click login dialog flow. FlashActivity replaces it with the
     * server's loginVersion; it must never be 0, which leaves the user on the splash screen.
     */
    public int LoginType = 2;
    public boolean isH5Login = false;
    public volatile boolean isFinishGetIp = false;
    public ReactInstanceManager mReactInstanceManager;
    public ExecutorService mThreadPool;
    public File FILE_IMAGE_CACHE;
    public Activity crtActivity;

    private final List<ActivityModel> mActivities = new CopyOnWriteArrayList<>();
    private final List<Activity> mActivityList = new CopyOnWriteArrayList<>();
    private final List<WebActivityModel> mActivityUrls = new CopyOnWriteArrayList<>();

    private volatile boolean mTencentPreLogin = false;
    private volatile boolean mGettingNumber = false;
    private volatile boolean mMainPageShowTencent = false;
    private volatile boolean mUpdating = false;
    private volatile boolean mH5Update = false;
    private volatile boolean mNeedToProcessDeepLink = false;
    private boolean mFirstEnterApp = true;
    private String mTencentMobile = "";
    private String mRNVersion = "";
    private long mLastVersionCheckTime = 0;

    private boolean isPreLoginRunning = false;
    private int mPreLoginRun = 0;
    private final List<TencentLogin.TencentPreLoginCallback> mPreLoginCallbacks = new ArrayList<>();
    private final Set<String> mFirstEnterSending = Collections.synchronizedSet(new HashSet<>());
    private ContentObserver mScreenShotObserver;
    private String mLastScreenShot = "";

    private static final String KEY_IS_FIRST_LOGIN = "key_is_first_login";
    private static final String KEY_IS_FIRST_ENTER_APP = "key_is_first_enter_app";
    private static final String KEY_FIRST_OPEN_POSTED = "key_first_open_posted";
    private static final String KEY_LOCATION_PERMISSION_STATE = "key_location_permission_state";
    private static final String KEY_REGION_OVERSEAS = "key_region_overseas";
    private static final String CODE_LOGIN = "1010002";
    private static final String RN_BUNDLE_ASSET = "index.android.bundle";

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sGlobalHandler = new Handler(Looper.getMainLooper());
        registerActivityLifecycleCallbacks(mLifecycleCallbacks);
        mThreadPool = Executors.newFixedThreadPool(Math.max(4, Runtime.getRuntime().availableProcessors()));

        File cacheRoot = getExternalCacheDir();
        if (cacheRoot == null) {
            cacheRoot = getCacheDir();
        }
        FILE_IMAGE_CACHE = new File(cacheRoot, "image_cache");
        makeDirs(FILE_IMAGE_CACHE.getAbsolutePath() + PATH_TEMP_LUBAN);
        makeDirs(FILE_IMAGE_CACHE.getAbsolutePath() + PATH_TEMP_SELECTOR);

        // The secure storage plugin reads Paper from the first screen on, so it is opened here.
        Paper.init(this);
        mFirstEnterApp = SpUtils.getBoolean(this, KEY_IS_FIRST_ENTER_APP, true);
        if (SpUtils.getBoolean(this, KEY_REGION_OVERSEAS, false)) {
            applyLocale(getResources(), true);
        }

        // Only the helper is built here; FlashActivity.appInit asks it for the ids after the
        // privacy agreement.
        msaHelper = new MSAHelper(new MSAHelper.AppIdsUpdater() {
            @Override
            public void onIdsValid(ArrayMap<String, Object> result) {
                Object oaid = result == null ? null : result.get(MSAHelper.OAID);
                // The last good OAID is kept when the device reports none.
                if (oaid instanceof String && !TextUtils.isEmpty((String) oaid)) {
                    SpUtils.putString(getAppContext(), Constants.SP_KEY_OAID, (String) oaid);
                }
                LogUtil.d(TAG, "MSA ids:" + (result == null ? "null" : result.keySet()));
            }
        });
    }

    public static MyApplication getApplication() {
        return sInstance;
    }

    public static Context getAppContext() {
        return sInstance == null ? null : sInstance.getApplicationContext();
    }

    public static Handler getGlobalHandler() {
        return sGlobalHandler;
    }

    public ExecutorService getThreadPool() {
        return mThreadPool;
    }

    // ---------------------------------------------------------------- WeChat

    /**
     * The app's WeChat API, registered with the app's WeChat app id.
     */
    public static IWXAPI getIWXAPI() {
        if (sIWXAPI == null) {
            synchronized (MyApplication.class) {
                if (sIWXAPI == null) {
                    sIWXAPI = WXAPIFactory.createWXAPI(getAppContext(), WX_APP_ID, true);
                    sIWXAPI.registerApp(WX_APP_ID);
                }
            }
        }
        return sIWXAPI;
    }

    /**
     * A WeChat API for the given app id (shares for another WeChat app); the app's own API for
     * an empty id.
     */
    public static IWXAPI getIWXAPI(String appId) {
        if (TextUtils.isEmpty(appId) || WX_APP_ID.equals(appId)) {
            return getIWXAPI();
        }
        synchronized (MyApplication.class) {
            IWXAPI api = sOtherWXAPIs.get(appId);
            if (api == null) {
                api = WXAPIFactory.createWXAPI(getAppContext(), appId, true);
                api.registerApp(appId);
                sOtherWXAPIs.put(appId, api);
            }
            return api;
        }
    }

    /**
     * True when the previous accepted click was less than ms milliseconds ago. Only accepted
     * clicks move the window.
     */
    public static boolean isFastClick(int ms) {
        long now = SystemClock.elapsedRealtime();
        if (sLastClickTime != 0 && now - sLastClickTime < ms) {
            return true;
        }
        sLastClickTime = now;
        return false;
    }

    // ---------------------------------------------------------------- RN tab / update type

    public static String getRnSelectedTab() {
        return TextUtils.isEmpty(RN_SELECTED_TAB) ? "Home" : RN_SELECTED_TAB;
    }

    public static void setRNselectedTab(String tabName) {
        if (!TextUtils.isEmpty(tabName)) {
            RN_SELECTED_TAB = tabName;
        }
    }

    public static void setUpdateType(int type) {
        UPDATE_TYPE = type;
    }

    // ---------------------------------------------------------------- community draft

    public static Map<String, ProductLabel> getUploadModel() {
        return sUploadModel;
    }

    public static ArrayList<ProductCard> getSelectedProduct() {
        return sSelectedProduct;
    }

    public static ArrayList<ProductCardGroup> getDownloadProducts() {
        return sDownloadProducts;
    }

    /**
     * The community pages in the order they opened; each page keeps its 1-based position.
     */
    public static List<Activity> getCommunityActivities() {
        return sCommunityActivities;
    }

    /**
     * Removes the page at the 1-based index. An index left over after the list was cleared is
     * ignored.
     */
    public static void removeCommunityActivitiesByIndex(int index) {
        if (index >= 1 && index <= sCommunityActivities.size()) {
            sCommunityActivities.remove(index - 1);
        }
    }

    /**
     * True when more than one community page of this class is open.
     */
    public static boolean hasSamePage(String simpleName) {
        int count = 0;
        for (Activity activity : sCommunityActivities) {
            if (activity != null && activity.getClass().getSimpleName().equals(simpleName)) {
                count++;
            }
        }
        return count > 1;
    }

    public static boolean hasPublistPage() {
        for (Activity activity : sCommunityActivities) {
            if (activity instanceof PublishActivity) {
                return true;
            }
        }
        return false;
    }

    public static int getWearType() {
        return sWearType;
    }

    public static void setWearType(int wearType) {
        sWearType = wearType;
    }

    public static String getWearNo() {
        return sWearNo;
    }

    public static void setWearNo(String wearNo) {
        sWearNo = wearNo == null ? "" : wearNo;
    }

    public static String getWearTitle() {
        return sWearTitle;
    }

    public static void setWearTitle(String wearTitle) {
        sWearTitle = wearTitle == null ? "" : wearTitle;
    }

    public static String getWearContent() {
        return sWearContent;
    }

    public static void setWearContent(String wearContent) {
        sWearContent = wearContent == null ? "" : wearContent;
    }

    public static Map<String, ?> getExpandJson() {
        return sExpandJson;
    }

    public static void setExpandJson(Map<String, ?> expandJson) {
        sExpandJson = expandJson;
    }

    // ---------------------------------------------------------------- activity stack

    private final ActivityLifecycleCallbacks mLifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
            String url = activity.getIntent() == null ? null : activity.getIntent().getStringExtra("url");
            mActivities.add(new ActivityModel(url == null ? "" : url, activity.getClass().getSimpleName(), activity));
            mActivityList.add(activity);
            crtActivity = activity;
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            crtActivity = activity;
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            for (ActivityModel model : mActivities) {
                if (model.getmActivity() == activity) {
                    mActivities.remove(model);
                }
            }
            for (WebActivityModel model : mActivityUrls) {
                if (model.getmActivity() == activity) {
                    mActivityUrls.remove(model);
                }
            }
            mActivityList.remove(activity);
            if (crtActivity == activity) {
                crtActivity = mActivityList.isEmpty() ? null : mActivityList.get(mActivityList.size() - 1);
            }
        }
    };

    public Activity getCrtActivity() {
        return crtActivity;
    }

    public List<ActivityModel> getmActivities() {
        return mActivities;
    }

    public List<Activity> getActivities() {
        return mActivityList;
    }

    public List<WebActivityModel> getActivityUrls() {
        return mActivityUrls;
    }

    public boolean isContainActivity(String simpleName) {
        for (ActivityModel model : mActivities) {
            if (model.getActivityName().equals(simpleName)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- simple flags

    public boolean isTencentPreLogin() {
        return mTencentPreLogin;
    }

    public void setTencentPreLogin(boolean tencentPreLogin) {
        mTencentPreLogin = tencentPreLogin;
    }

    public boolean isGettingNumber() {
        return mGettingNumber;
    }

    public void setGettingNumber(boolean gettingNumber) {
        mGettingNumber = gettingNumber;
    }

    public boolean isMainPageShowTencent() {
        return mMainPageShowTencent;
    }

    public void setMainPageShowTencent(boolean mainPageShowTencent) {
        mMainPageShowTencent = mainPageShowTencent;
    }

    public boolean isUpdating() {
        return mUpdating;
    }

    public void setUpdating(boolean updating) {
        mUpdating = updating;
    }

    public boolean isH5Update() {
        return mH5Update;
    }

    public void setH5Update(boolean h5Update) {
        mH5Update = h5Update;
    }

    public boolean isNeedToProcessDeepLink() {
        return mNeedToProcessDeepLink;
    }

    public void setNeedToProcessDeepLink(boolean needToProcessDeepLink) {
        mNeedToProcessDeepLink = needToProcessDeepLink;
    }

    public String getmTencentMobile() {
        return mTencentMobile == null ? "" : mTencentMobile;
    }

    public void setmTencentMobile(String mobile) {
        mTencentMobile = mobile == null ? "" : mobile;
    }

    public void setRNVersion(String rnVersion) {
        mRNVersion = rnVersion == null || "null".equals(rnVersion) ? "" : rnVersion;
    }

    /**
     * Marks a fresh install (no user stored yet) as "never logged in". Runs once; later launches
     * keep the stored value.
     */
    public void initFirstLogin() {
        if (!SpUtils.getSharedPreferences(this).contains(KEY_IS_FIRST_LOGIN)) {
            boolean hasUser = !TextUtils.isEmpty(ShareprefrenceHelper.getUserId());
            SpUtils.putBoolean(this, KEY_IS_FIRST_LOGIN, !hasUser);
        }
    }

    /**
     * True until the first login on this install.
     */
    public boolean isFirstLogin() {
        return SpUtils.getBoolean(this, KEY_IS_FIRST_LOGIN, true);
    }

    public void setIsFirstLogin(boolean isFirstLogin) {
        SpUtils.putBoolean(this, KEY_IS_FIRST_LOGIN, isFirstLogin);
    }

    /**
     * Whether this launch is the app's first. The value is read when the process starts;
     * setIsFirstEnterApp stores what the next launch reads.
     */
    public boolean getIsFirstEnterApp() {
        return mFirstEnterApp;
    }

    public void setIsFirstEnterApp(boolean isFirst) {
        SpUtils.putBoolean(this, KEY_IS_FIRST_ENTER_APP, isFirst);
    }

    /**
     * Accepted either on this device ("shiji") or under the given user id.
     */
    public boolean isShownedPrivacy(String userId) {
        if (ShareprefrenceHelper.getPrivacyShow("shiji")) {
            return true;
        }
        return !TextUtils.isEmpty(userId) && ShareprefrenceHelper.getPrivacyShow(userId);
    }

    /**
     * True inside the flash-sale window, when polling and reporting calls hold back. The times may
     * come in seconds or milliseconds.
     */
    public boolean getIsNetImprove() {
        long start = SecStartedAt < 100000000000L ? SecStartedAt * 1000 : SecStartedAt;
        long stop = SecStoppedAt < 100000000000L ? SecStoppedAt * 1000 : SecStoppedAt;
        long now = System.currentTimeMillis();
        return start > 0 && stop > start && now >= start && now <= stop;
    }

    public void removeMsgBadge() {
        AppUtil.setBadgeNum(0, this);
    }

    /**
     * Device and user fields the H5 pages attach to their behaviour events.
     */
    public Map<String, Object> behaviorBaseData() {
        Map<String, Object> data = new HashMap<>();
        data.put("deviceId", CommonUtils.getUUID());
        data.put("oaid", SpUtils.getString(this, Constants.SP_KEY_OAID, ""));
        data.put("userId", ShareprefrenceHelper.getUserId());
        data.put("platform", "android");
        data.put("appVersion", AppUtil.getVersionName(this));
        data.put("osVersion", Build.VERSION.RELEASE);
        data.put("brand", Build.BRAND);
        data.put("model", Build.MODEL);
        data.put("ip", IP_INFO == null ? "" : IP_INFO.optString("query"));
        data.put("isFirstEnterApp", mFirstEnterApp ? "1" : "0");
        data.put("loginType", LoginType);
        data.put("channel", "Tencent");
        return data;
    }

    /**
     * Switches the app's resources to Traditional Chinese outside the mainland and back to
     * Simplified Chinese for the mainland.
     */
    public void changeLocalSetting(boolean isOverseas) {
        SpUtils.putBoolean(this, KEY_REGION_OVERSEAS, isOverseas);
        applyLocale(getResources(), isOverseas);
    }

    public void changeLocalSetting(Context context, boolean isOverseas) {
        if (context != null) {
            applyLocale(context.getResources(), isOverseas);
        }
    }

    @SuppressWarnings("deprecation")
    private static void applyLocale(Resources resources, boolean isOverseas) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(isOverseas ? Locale.TRADITIONAL_CHINESE : Locale.SIMPLIFIED_CHINESE);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    // ---------------------------------------------------------------- files

    private static void makeDirs(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Creates the image folders once storage may be used.
     */
    public void initAppFiles() {
        makeDirs(FILE_IMAGE_CACHE.getAbsolutePath() + PATH_TEMP_LUBAN);
        makeDirs(FILE_IMAGE_CACHE.getAbsolutePath() + PATH_TEMP_SELECTOR);
        makeDirs(getImageDir());
        makeDirs(getImgCacheDir());
    }

    /**
     * Folder for images saved to the gallery. From Android 11 the files go to the app's own
     * Pictures folder and reach the gallery through MediaStore.
     */
    public String getImageDir() {
        File root;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (root == null) {
                root = getFilesDir();
            }
        } else {
            root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        File dir = new File(root, getString(R.string.file_path));
        return dir.getAbsolutePath();
    }

    /**
     * Folder for temporary images (share thumbnails); never registered in the gallery.
     */
    public String getImgCacheDir() {
        File dir = new File(FILE_IMAGE_CACHE, "img_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    // ---------------------------------------------------------------- React Native

    /**
     * The one React instance, built on first use with the app's two native packages. Callers
     * treat null as "React Native unavailable".
     */
    public ReactInstanceManager getReactBuilder(Activity activity) {
        if (mReactInstanceManager == null) {
            try {
                mReactInstanceManager = ReactInstanceManager.builder()
                        .setApplication(this)
                        .setCurrentActivity(activity)
                        .setBundleAssetName(RN_BUNDLE_ASSET)
                        .setJSMainModulePath("index")
                        .addPackage(new NativeExecutorPackage())
                        .addPackage(new TakeViewManagerPackage())
                        .setUseDeveloperSupport(false)
                        .setInitialLifecycleState(LifecycleState.RESUMED)
                        .build();
            } catch (Exception | LinkageError e) {
                e.printStackTrace();
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(2, "ReactInstanceManager build error:" + e.getMessage());
                mReactInstanceManager = null;
            }
        }
        return mReactInstanceManager;
    }

    // ---------------------------------------------------------------- one-click pre-login

    /**
     * Runs the RichAuth pre-login (init fetches the number in advance). Callbacks given while one
     * runs are answered with its result, on the main thread. With retryOnFail a failed run is
     * tried once more after 3 s while the user is still logged out.
     */
    public void tencentPreLogin(Activity activity, TencentLogin.TencentPreLoginCallback callback, boolean retryOnFail) {
        if (activity == null || activity.isFinishing()) {
            if (callback != null) {
                callback.onReLoginFail("");
            }
            return;
        }
        final int run;
        synchronized (mPreLoginCallbacks) {
            if (callback != null) {
                mPreLoginCallbacks.add(callback);
            }
            if (isPreLoginRunning) {
                LogUtil.d(TAG, "pre-login already running");
                return;
            }
            isPreLoginRunning = true;
            run = ++mPreLoginRun;
        }
        setGettingNumber(true);
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        // Ends a run whose callback never comes (RichAuth's own timeout is 5 s).
        sGlobalHandler.postDelayed(() -> finishPreLogin(run, false, "timeout", activityRef, false), 8000);
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, Constants.LOG_TAG_LOGIN + ":开始预登录," + activity.getClass().getSimpleName());
        try {
            RichAuth.getInstance().init(activity, tencentAppID, new InitCallback() {
                @Override
                public void onInitSuccess() {
                    String operator = "";
                    try {
                        operator = RichAuth.getInstance().getOperatorType(getAppContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    LogUtil.d(TAG, "pre-login success, operator:" + operator);
                    AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, Constants.LOG_TAG_LOGIN + ":" + Constants.LOGIN_PRELOGIN_SUCCESS);
                    finishPreLogin(run, true, "", activityRef, false);
                }

                @Override
                public void onInitFailure(String s) {
                    LogUtil.d(TAG, "pre-login fail:" + s);
                    AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, Constants.LOG_TAG_LOGIN + ":" + Constants.LOGIN_PRELOGIN_FAIL + " " + s);
                    finishPreLogin(run, false, s == null ? "" : s, activityRef, retryOnFail);
                }
            }, 5000);
        } catch (Exception e) {
            e.printStackTrace();
            finishPreLogin(run, false, String.valueOf(e.getMessage()), activityRef, false);
        }
    }

    private void finishPreLogin(int run, boolean success, String message, WeakReference<Activity> activityRef, boolean retry) {
        sGlobalHandler.post(() -> {
            List<TencentLogin.TencentPreLoginCallback> callbacks;
            synchronized (mPreLoginCallbacks) {
                // Only the first result of the current run counts.
                if (!isPreLoginRunning || run != mPreLoginRun) {
                    return;
                }
                isPreLoginRunning = false;
                callbacks = new ArrayList<>(mPreLoginCallbacks);
                mPreLoginCallbacks.clear();
            }
            setGettingNumber(false);
            setTencentPreLogin(success);
            for (TencentLogin.TencentPreLoginCallback cb : callbacks) {
                if (success) {
                    cb.onPreLoginSuccess();
                } else {
                    cb.onReLoginFail(message);
                }
            }
            if (!success && retry) {
                sGlobalHandler.postDelayed(() -> {
                    Activity activity = activityRef.get();
                    String token = SpUtils.getString(getAppContext(), "token", "");
                    if (activity != null && !isTencentPreLogin() && TextUtils.isEmpty(token)) {
                        tencentPreLogin(activity, null, false);
                    }
                }, 3000);
            }
        });
    }

    // ---------------------------------------------------------------- H5 / version updates

    /**
     * Checks for a newer H5 package and app version (POST /imapptoc/user/get/version through
     * CheckVersionHelper), then hands the reply to doTotalUpdate.
     */
    public void checkVersion(Activity activity, String rnVersion, String uid) {
        if (isUpdating()) {
            return;
        }
        mLastVersionCheckTime = SystemClock.elapsedRealtime();
        String version = TextUtils.isEmpty(rnVersion) || "null".equals(rnVersion) ? mRNVersion : rnVersion;
        Map<String, String> params = new ArrayMap<>();
        params.put("appPlatform", "2");
        params.put("appVersion", AppUtil.getVersionName(this));
        if (!TextUtils.isEmpty(version)) {
            params.put("currentRnVersion", version);
        }
        params.put("deviceId", CommonUtils.getUUID());
        if (!TextUtils.isEmpty(uid) && !"null".equals(uid)) {
            params.put("userId", uid);
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        CheckVersionHelper.getInstance().getOnlineVersionV2(params, headers, new OnNetworkResponse() {
            @Override
            public void OnNetworkSuccess(@NonNull String response) {
                AppInfo appInfo = AppInfo.parse(response);
                if (appInfo.currentGrayscaleConfigId != null) {
                    SpUtils.putString(getAppContext(), "currentGrayscaleConfigId", appInfo.currentGrayscaleConfigId);
                }
                doTotalUpdate(activityRef.get(), appInfo);
            }

            @Override
            public void OnNetworkFail(@NonNull String response) {
                LogUtil.d(TAG, "checkVersion fail:" + response);
            }

            @Override
            public void OnNetworkServerError() {
                LogUtil.d(TAG, "checkVersion server error");
            }
        });
    }

    /**
     * Downloads the H5 package when the reply names a newer one. CheckVersionHelper unpacks it
     * into www-target, which the next page load moves onto www; no package is started while one
     * downloads or waits.
     */
    public void doTotalUpdate(Activity activity, AppInfo appInfo) {
        if (appInfo == null || isUpdating()) {
            return;
        }
        if (TextUtils.isEmpty(appInfo.h5DownloadUrl) || "null".equals(appInfo.h5DownloadUrl)) {
            return;
        }
        long onlineVersion = 0;
        try {
            onlineVersion = CheckVersionHelper.getInstance().getVerion(appInfo.h5Version);
        } catch (Exception e) {
            LogUtil.d(TAG, "bad h5Version:" + appInfo.h5Version);
        }
        long localVersion = CheckVersionHelper.getInstance().getLocalVersion();
        if (onlineVersion <= localVersion || CheckVersionHelper.getInstance().isNewPackageExits()) {
            return;
        }
        setUpdating(true);
        setUpdateType(UPDATE_TYPE == 2 ? 3 : 1);
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "开始下载H5更新包:" + appInfo.h5Version);
        CheckVersionHelper.getInstance().downloadZipPackage(appInfo, new CheckVersionHelper.CheckVersionCallback() {
            @Override
            public void onDownloadSuccess(File file) {
                endH5Update();
            }

            @Override
            public void onLoading(int progress) {
            }

            @Override
            public void onFail(long resultCode, String msg) {
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "H5更新包下载失败:" + msg);
                endH5Update();
            }
        });
    }

    private void endH5Update() {
        setUpdating(false);
        if (UPDATE_TYPE == 1) {
            setUpdateType(0);
        } else if (UPDATE_TYPE == 3) {
            setUpdateType(2);
        }
    }

    /**
     * Moves a downloaded H5 package into place (a failed move drops it) and lets the home screen
     * load url on the new files.
     */
    public void doLoadH5Source(Activity activity, String url) {
        if (isH5Update()) {
            return;
        }
        setH5Update(true);
        boolean replaced = CheckVersionHelper.getInstance().replaceH5Source();
        if (!replaced) {
            CheckVersionHelper.getInstance().deleteExitPackage();
        }
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, replaced ? "H5zip替换成功" : "H5zip替换失败");
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).loadNewUrl(url == null ? "" : url);
        }
        setH5Update(false);
    }

    /**
     * Applies a waiting H5 package; otherwise (type 1) checks for updates, at most every 30 s.
     */
    public void checkUpdate(Activity activity, String url, int type) {
        if (isUpdating()) {
            return;
        }
        if (CheckVersionHelper.getInstance().isNewPackageExits()) {
            doLoadH5Source(activity, url);
            return;
        }
        if (type == 1 && activity instanceof BaseCordovaActivity
                && SystemClock.elapsedRealtime() - mLastVersionCheckTime > 30000) {
            BaseCordovaActivity cordovaActivity = (BaseCordovaActivity) activity;
            checkVersion(activity, cordovaActivity.getCordovaData("rnVersion"), cordovaActivity.getCordovaData("userId"));
        }
    }

    // ---------------------------------------------------------------- first-use funnel

    public void uploadFirstEnterInfo(String code, String userId) {
        uploadFirstEnterInfo(code, userId, "");
    }

    /**
     * Reports one step of a new install's first use (POST /imapptoc/user/first/enter). Steps are
     * sent until the first login (the login step itself, 1010002, always), each code and text
     * once per install. Waits up to 5 s for the IP lookup.
     */
    public void uploadFirstEnterInfo(String code, String userId, String text) {
        if (TextUtils.isEmpty(code)) {
            return;
        }
        if (!CODE_LOGIN.equals(code) && !isFirstLogin()) {
            return;
        }
        String key = "first_enter_" + code + (TextUtils.isEmpty(text) ? "" : "_" + text);
        if (SpUtils.getBoolean(this, key, false) || !mFirstEnterSending.add(key)) {
            return;
        }
        postFirstEnterInfo(key, code, userId == null ? "" : userId, text == null ? "" : text, 5);
    }

    private void postFirstEnterInfo(String key, String code, String userId, String text, int waitCount) {
        if (!isFinishGetIp && waitCount > 0) {
            sGlobalHandler.postDelayed(() -> postFirstEnterInfo(key, code, userId, text, waitCount - 1), 1000);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("code", code);
            body.put("userId", userId);
            body.put("text", text);
            body.put("deviceId", CommonUtils.getUUID());
            body.put("ip", IP_INFO == null ? "" : IP_INFO.optString("query"));
            body.put("loginType", LoginType);
            body.put("appVersion", AppUtil.getVersionName(this));
            body.put("platForm", 2);
            body.put("eventTime", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String port = "/imapptoc/user/first/enter";
        NetworkUtil.Companion.getInstance().doHttpPostString(NetUtils.getHost() + port, port, null, body.toString(), new OnNetworkResponse() {
            @Override
            public void OnNetworkSuccess(@NonNull String response) {
                SpUtils.putBoolean(getAppContext(), key, true);
                mFirstEnterSending.remove(key);
            }

            @Override
            public void OnNetworkFail(@NonNull String response) {
                LogUtil.d(TAG, "uploadFirstEnterInfo fail:" + response);
                mFirstEnterSending.remove(key);
            }

            @Override
            public void OnNetworkServerError() {
                mFirstEnterSending.remove(key);
            }
        });
    }

    /**
     * After a login: a user still in the first-use funnel reports the login step, and the install
     * leaves the funnel.
     */
    public void checkAndUploadInfo(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        if (isFirstLogin()) {
            uploadFirstEnterInfo(CODE_LOGIN, userId);
            setIsFirstLogin(false);
        }
    }

    /**
     * Reports the first open once per install after AppsFlyer started
     * (POST /imapptoc/user/first/open).
     */
    public void postFistOpen() {
        if (SpUtils.getBoolean(this, KEY_FIRST_OPEN_POSTED, false)) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("deviceId", CommonUtils.getUUID());
            body.put("oaid", SpUtils.getString(this, Constants.SP_KEY_OAID, ""));
            body.put("afId", AppsFlyerLib.getInstance().getAppsFlyerUID(this));
            body.put("appVersion", AppUtil.getVersionName(this));
            body.put("platForm", 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String port = "/imapptoc/user/first/open";
        NetworkUtil.Companion.getInstance().doHttpPostString(NetUtils.getHost() + port, port, null, body.toString(), new OnNetworkResponse() {
            @Override
            public void OnNetworkSuccess(@NonNull String response) {
                SpUtils.putBoolean(getAppContext(), KEY_FIRST_OPEN_POSTED, true);
            }

            @Override
            public void OnNetworkFail(@NonNull String response) {
                LogUtil.d(TAG, "postFistOpen fail:" + response);
            }

            @Override
            public void OnNetworkServerError() {
                LogUtil.d(TAG, "postFistOpen server error");
            }
        });
    }

    // ---------------------------------------------------------------- installed-app report

    /**
     * Asks whether this user's installed-app report is switched on
     * (GET /imapptoc/user/app/info/switch). When it is, only the packages the reply lists are
     * looked up, and whether each is installed goes to POST /imapptoc/user/app/info/upload.
     * Nothing runs before the privacy agreement or without a token.
     */
    public void checkAppInfoSwitch(String token) {
        if (TextUtils.isEmpty(token) || !isShownedPrivacy("shiji")) {
            return;
        }
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, Constants.APPINFO_START_COLLECTION);
        Map<String, String> header = new ArrayMap<>();
        header.put("token", token);
        String port = "/imapptoc/user/app/info/switch";
        NetworkUtil.Companion.getInstance().doHttpGet(NetUtils.getHost() + port, port, header, null, new OnNetworkResponse() {
            @Override
            public void OnNetworkSuccess(@NonNull String response) {
                try {
                    JSONObject data = new JSONObject(response).optJSONObject("data");
                    boolean on = data != null && isSwitchOn(data.opt("collectSwitch"));
                    AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, Constants.APPINFO_COLLECTION_SWITCH_RESULT + ":" + on);
                    if (!on) {
                        return;
                    }
                    JSONArray list = data.optJSONArray("appList");
                    AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, Constants.APPINFO_GET_REMOTE_APP_LIST_RESULT + ":" + (list == null ? 0 : list.length()));
                    if (list == null || list.length() == 0) {
                        return;
                    }
                    List<AppListInfo> apps = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.optJSONObject(i);
                        if (item != null && !TextUtils.isEmpty(item.optString("androidAppId"))) {
                            AppListInfo info = new AppListInfo();
                            info.setAppInfoId(item.optInt("appInfoId"));
                            info.setAndroidAppId(item.optString("androidAppId"));
                            info.setIosAppId(item.optString("iosAppId"));
                            apps.add(info);
                        }
                    }
                    mThreadPool.execute(() -> uploadAppInfo(token, apps));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnNetworkFail(@NonNull String response) {
                LogUtil.d(TAG, "checkAppInfoSwitch fail:" + response);
            }

            @Override
            public void OnNetworkServerError() {
                LogUtil.d(TAG, "checkAppInfoSwitch server error");
            }
        });
    }

    private void uploadAppInfo(String token, List<AppListInfo> apps) {
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, Constants.APPINFO_GET_COLLECTION);
        JSONArray result = new JSONArray();
        PackageManager pm = getPackageManager();
        for (AppListInfo app : apps) {
            boolean installed;
            try {
                pm.getPackageInfo(app.getAndroidAppId(), 0);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
            try {
                JSONObject item = new JSONObject();
                item.put("appInfoId", app.getAppInfoId());
                item.put("androidAppId", app.getAndroidAppId());
                item.put("installed", installed ? 1 : 0);
                result.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject body = new JSONObject();
        try {
            body.put("deviceId", CommonUtils.getUUID());
            body.put("appInfoList", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> header = new ArrayMap<>();
        header.put("token", token);
        String port = "/imapptoc/user/app/info/upload";
        sGlobalHandler.post(() -> NetworkUtil.Companion.getInstance().doHttpPostString(NetUtils.getHost() + port, port, header, body.toString(), new OnNetworkResponse() {
            @Override
            public void OnNetworkSuccess(@NonNull String response) {
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, Constants.APPINFO_REPORT_COLLECTION + ":success");
            }

            @Override
            public void OnNetworkFail(@NonNull String response) {
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, Constants.APPINFO_REPORT_COLLECTION + ":fail");
            }

            @Override
            public void OnNetworkServerError() {
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, Constants.APPINFO_REPORT_COLLECTION + ":error");
            }
        }));
    }

    private static boolean isSwitchOn(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() == 1;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    // ---------------------------------------------------------------- location

    /**
     * Asks whether location is collected (GET /imapptoc/user/location/config, param type). When
     * it is, location permission is held, and no fix went up today for this kind of type, a fix
     * is taken. type 1: app start, 3: after login.
     */
    public void getLocationConfig(Activity activity, String token, int type) {
        if (activity == null) {
            return;
        }
        String dateKey = type == 1 ? Constants.KEY_LOCATION_DATE_1 : Constants.KEY_LOCATION_DATE_2;
        if (DateUtils.getStringDateShort().equals(SpUtils.getString(this, dateKey, ""))) {
            return;
        }
        Map<String, String> header = new ArrayMap<>();
        if (!TextUtils.isEmpty(token)) {
            header.put("token", token);
        }
        Map<String, String> params = new ArrayMap<>();
        params.put("type", String.valueOf(type));
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        String port = "/imapptoc/user/location/config";
        NetworkUtil.Companion.getInstance().doHttpGet(NetUtils.getHost() + port, port, header, params, new OnNetworkResponse() {
            @Override
            public void OnNetworkSuccess(@NonNull String response) {
                try {
                    JSONObject data = new JSONObject(response).optJSONObject("data");
                    if (data != null && isSwitchOn(data.opt("locationSwitch")) && activityRef.get() != null) {
                        getLocationInfo(activityRef.get(), token, type);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnNetworkFail(@NonNull String response) {
                LogUtil.d(TAG, "getLocationConfig fail:" + response);
            }

            @Override
            public void OnNetworkServerError() {
                LogUtil.d(TAG, "getLocationConfig server error");
            }
        });
    }

    /**
     * Starts LocationService for one fix when location permission is held; the service caches the
     * fix (logged out) or hands it to uploadLationInfo.
     */
    public void getLocationInfo(Activity activity, String token, int type) {
        Context context = activity != null ? activity : this;
        boolean granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            return;
        }
        Intent intent = new Intent(context, LocationService.class);
        intent.putExtra("type", type);
        intent.putExtra("token", token == null ? "" : token);
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            // Not allowed while the app is in the background.
            e.printStackTrace();
        }
    }

    /**
     * 1: the user was asked for location, 2: location granted.
     */
    public void updateLocationPermissionState(int state) {
        SpUtils.putInt(this, KEY_LOCATION_PERMISSION_STATE, state);
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "定位权限状态:" + state);
    }

    /**
     * POST /imapptoc/user/location/upload with "longitude,latitude" split into two fields.
     */
    public void uploadLationInfo(String token, String locationInfo, int type) {
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(locationInfo)) {
            return;
        }
        String[] parts = locationInfo.split(",");
        if (parts.length < 2) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("longitude", parts[0].trim());
            body.put("latitude", parts[1].trim());
            body.put("type", type);
            body.put("deviceId", CommonUtils.getUUID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> header = new ArrayMap<>();
        header.put("token", token);
        String dateKey = type == 1 ? Constants.KEY_LOCATION_DATE_1 : Constants.KEY_LOCATION_DATE_2;
        String port = "/imapptoc/user/location/upload";
        NetworkUtil.Companion.getInstance().doHttpPostString(NetUtils.getHost() + port, port, header, body.toString(), new OnNetworkResponse() {
            @Override
            public void OnNetworkSuccess(@NonNull String response) {
                SpUtils.putString(getAppContext(), dateKey, DateUtils.getStringDateShort());
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "上传经纬度成功");
            }

            @Override
            public void OnNetworkFail(@NonNull String response) {
                LogUtil.d(TAG, "uploadLationInfo fail:" + response);
            }

            @Override
            public void OnNetworkServerError() {
                LogUtil.d(TAG, "uploadLationInfo server error");
            }
        });
    }

    // ---------------------------------------------------------------- dialogs and settings

    /**
     * The permission explainer of the page's own makePermissionDialog; the caller shows it.
     */
    public AlertDialog makePermissionDialog(BaseCordovaActivity activity, String titleText, String content, String sureText,
                                            String cancelText, AppBaseActivity.onPermissionRequestClick listener) {
        return activity.makePermissionDialog(titleText, content, sureText, cancelText, listener);
    }

    /**
     * Opens this app's page in the system settings.
     */
    public void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // ---------------------------------------------------------------- screenshots

    /**
     * Watches the image store; a picture added in the last 10 s whose name or path says
     * "screenshot" is logged as a screenshot of the current page.
     */
    public void startScreenShotListen() {
        if (mScreenShotObserver != null) {
            return;
        }
        mScreenShotObserver = new ContentObserver(sGlobalHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                mThreadPool.execute(() -> checkScreenShot());
            }
        };
        try {
            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mScreenShotObserver);
        } catch (SecurityException e) {
            e.printStackTrace();
            mScreenShotObserver = null;
        }
    }

    public void stopScreenShotListen() {
        if (mScreenShotObserver != null) {
            getContentResolver().unregisterContentObserver(mScreenShotObserver);
            mScreenShotObserver = null;
        }
    }

    @SuppressWarnings("deprecation")
    private synchronized void checkScreenShot() {
        String[] projection = {MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA};
        String selection = MediaStore.Images.ImageColumns.DATE_ADDED + " >= ?";
        String[] args = {String.valueOf(System.currentTimeMillis() / 1000 - 10)};
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                selection, args, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String name = cursor.getString(0);
            String path = cursor.getString(1);
            String text = ((name == null ? "" : name) + "|" + (path == null ? "" : path)).toLowerCase(Locale.ROOT);
            if (!(text.contains("screenshot") || text.contains("screen_shot") || text.contains("截屏"))
                    || text.equals(mLastScreenShot)) {
                return;
            }
            mLastScreenShot = text;
            Activity current = crtActivity;
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, Constants.SCREEN_SHOT_TAG + ":"
                    + (current == null ? "" : current.getClass().getSimpleName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
