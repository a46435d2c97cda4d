/*
 * Exercises NativeExecutorModule, TakeViewManager and BaseReactActivity against the running app
 * under Robolectric. Each test starts the backend, passes Main's splash dialog, and keeps Main and
 * its React context in fields. Each call sends one type through execute with a fresh Answer and
 * then checks what followed: the Answer's value, the next started activity, the stored
 * preferences, the web view's last script, the queued bridge messages or the backend hits. page
 * opens an RN page the way startPage does, and bridge reads a web view's outgoing message queue.
 * Some types answer on other threads, so those tests poll the Answer or the backend with runUntil.
 */
package com.quadelin.shiji.react;

import static com.quadelin.shiji.AppStart.launch;
import static com.quadelin.shiji.AppStart.runUntil;
import static com.quadelin.shiji.AppStart.runUntilDialog;
import static com.quadelin.shiji.AppStart.runUntilMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.growingio.android.sdk.collection.AbstractGrowingIO;
import com.rich.oauth.core.RichAuth;
import com.quadelin.shiji.CommonCordovaActivity;
import com.quadelin.shiji.MainActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.community.ImagePickerActivity;
import com.quadelin.shiji.imagesearch.ImageSelectorActivity;
import com.quadelin.shiji.react.module.NativeExecutorModule;
import com.quadelin.shiji.react.module.TakeViewManager;
import com.quadelin.utils.AppUtil;
import com.quadelin.utils.CheckVersionHelper;
import com.quadelin.utils.ShareprefrenceHelper;
import com.quadelin.utils.SpUtils;
import com.quadelin.widget.dragviewpager.page.ADDragImageActivity;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.Backend;

/** The React Native modules: each group of NativeExecutor types, the tab controller, RN pages. */
@RunWith(RobolectricTestRunner.class)
public class ReactModulesTest {
    /**
     * A local backend started in startApp and stopped in stopBackend; the tests read its hits,
     * requests, logins and logs.
     */
    private Backend backend;
    /**
     * Kept so tests can pause, resume and send new intents to Main.
     */
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;
    /**
     * Main's current React context; every call gets its NativeExecutorModule from here.
     */
    private ReactContext rn;

    @Before
    public void startApp() {
        // Routes the app's network calls to the local backend before the app launches, so requests
        // from startup already reach it.
        backend = Backend.start().routeApp();
        Activity flash = launch().get();
        // Confirms the dialog the splash screen shows, which has to be accepted before Main opens.
        runUntilDialog().findViewById(R.id.btn_ok).performClick();
        mainScreen = runUntilMain(flash);
        main = mainScreen.get();
        rn = main.getMainPageReactInstanceManager().getCurrentReactContext();
        // Pops every activity started during launch, so a test's first next() sees only what its
        // own call started.
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // what the start opened
        }
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** What JS gets back: the resolved value, or "rejected: ..." */
    private static class Answer implements Promise {
        /**
         * volatile because some types settle the promise on another thread while the test polls
         * value from the main thread.
         */
        volatile Object value;

        @Override
        public void resolve(Object value) {
            this.value = value;
        }

        @Override
        public void reject(String code, String message) {
            // Each reject form stores a string beginning "rejected: ", so a test can compare a
            // rejection by plain equality.
            value = "rejected: " + message;
        }

        @Override
        public void reject(String message) {
            value = "rejected: " + message;
        }

        @Override
        public void reject(Throwable throwable) {
            // Uses the throwable's toString, so the stored text holds its class name as well as
            // its message.
            value = "rejected: " + throwable;
        }

        /**
         * Only valid once value is a JavaOnlyMap, and it fails on any other value, including an
         * unresolved null.
         */
        Map<String, Object> map() {
            return ((JavaOnlyMap) value).toHashMap();
        }
    }

    /**
     * A fresh Answer for each call; it is returned even if the type answers later or never, and
     * then the value stays null.
     */
    private Answer call(String type, JavaOnlyMap map) {
        Answer answer = new Answer();
        rn.getNativeModule(NativeExecutorModule.class).execute(type, map, answer);
        return answer;
    }

    /**
     * Pops the next activity started from the given one and fails unless its component class is
     * expected; the intent is returned for checking its extras.
     */
    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** An RN page as NativeExecutor "startPage" opens it from Main, brought up by the device. */
    private BaseReactActivity page(String pageName) {
        // Cycles Main through pause and resume, so it is resumed again when startPage is called.
        mainScreen.pause().resume();
        call("startPage", JavaOnlyMap.of("pageName", pageName, "pageParam", "{\"id\":\"7\"}"));
        // Builds the started BaseReactActivity from the very intent Main sent, so it sees the same
        // data bundle.
        return Robolectric.buildActivity(BaseReactActivity.class, next(main, BaseReactActivity.class)).setup().get();
    }

    /** The web page's side of its bridge, up as its cordova.js sets it (polling): what the app queues for it. */
    private static NativeToJsMessageQueue bridge(CordovaWebView web) throws Exception {
        // Reads the private queue field by reflection, since the web view exposes no getter for
        // it.
        java.lang.reflect.Field queue = web.getClass().getDeclaredField("nativeToJsMessageQueue");
        queue.setAccessible(true);
        NativeToJsMessageQueue bridge = (NativeToJsMessageQueue) queue.get(web);
        // Bridge mode 0 keeps messages in the queue for popAndEncodeAsJs to take.
        bridge.setBridgeMode(0);
        // Drains whatever was queued before the test, so a later pop returns only the messages the
        // test's own calls added.
        bridge.popAndEncodeAsJs();
        return bridge;
    }

    @Test
    public void navigationTypesOpenTheirScreens() {
        call("ImageSearch", null);
        assertEquals("search", next(main, ImageSelectorActivity.class).getStringExtra("actionType"));
        call("activity", JavaOnlyMap.of("url", "orderList"));
        // The url extra ends with a fragment taken from the given url, so "orderList" becomes
        // "...#orderList".
        assertTrue(next(main, CommonCordovaActivity.class).getStringExtra("url").endsWith("#orderList"));
        call("reLaunch", JavaOnlyMap.of("selectedTab", "Cart", "index", 3));
        assertEquals("Cart", next(main, MainActivity.class).getStringExtra("selectedTab"));
        call("goHomeRoot", JavaOnlyMap.of("result", JavaOnlyMap.of("url", "home/my")));
        assertEquals("home/my", next(main, MainActivity.class).getStringExtra("url"));

        call("startPage", JavaOnlyMap.of("pageName", "Address", "needBack", "1"));
        // With needBack set, startPage is started for a result, and the page name travels in a
        // bundle extra called data.
        ShadowActivity.IntentForResult forResult = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals("Address", forResult.intent.getBundleExtra("data").getString("pageName"));
        BaseReactActivity address = Robolectric.buildActivity(BaseReactActivity.class, forResult.intent).setup().get();
        // finishWithResult ends the current RN page and passes the result string unchanged in the
        // result intent's "result" extra.
        call("finishWithResult", JavaOnlyMap.of("result", "{\"addressId\":\"9\"}"));
        assertTrue(address.isFinishing());
        assertEquals("{\"addressId\":\"9\"}", Shadows.shadowOf(address).getResultIntent().getStringExtra("result"));

        BaseReactActivity orders = page("OrderList");
        call("back", null);
        assertTrue(orders.isFinishing());
        BaseReactActivity coupons = page("Coupon");
        call("gotoMainPage", JavaOnlyMap.of());
        next(coupons, MainActivity.class);
        assertTrue(coupons.isFinishing());
        BaseReactActivity brand = page("Brand");
        Answer menuHeight = call("gotoRNMainPage", JavaOnlyMap.of("pageName", "Home"));
        // gotoRNMainPage opens a new RN page for Home and finishes the current one, leaving the
        // promise unresolved.
        assertEquals("Home", next(brand, BaseReactActivity.class).getBundleExtra("data").getString("pageName"));
        assertTrue(brand.isFinishing());
        assertNull(menuHeight.value);
    }

    @Test
    public void storageTypesReadAndWriteTheAppsStores() throws Exception {
        assertEquals(true, call("setItem", JavaOnlyMap.of("nickName", "Lin")).value);
        assertEquals("Lin", call("getItem", JavaOnlyMap.of("key", "nickName")).map().get("nickName"));
        // removeItem takes the key from the map's entry name, and afterwards getItem answers with
        // an empty string rather than a missing entry.
        assertEquals(true, call("removeItem", JavaOnlyMap.of("nickName", "")).value);
        assertEquals("", call("getItem", JavaOnlyMap.of("key", "nickName")).map().get("nickName"));

        String token = backend.login("13800000000");
        call("setItem", JavaOnlyMap.of("token", token));
        // Clears the "token" preference, so a correct getToken answer can only have come from what
        // setItem stored.
        SpUtils.putString(main, "token", "");
        assertEquals(token, call("getToken", null).map().get("token"));
        Map<String, Object> user = call("userInfo", null).map();
        assertEquals(token, user.get("token"));
        assertFalse(((String) user.get("deviceId")).isEmpty());
        // isFirstOpen answers "1" the first time and "0" every time after that.
        assertEquals("1", call("isFirstOpen", null).map().get("isFirstOpen"));
        assertEquals("0", call("isFirstOpen", null).map().get("isFirstOpen"));

        WebView web = (WebView) main.getWebView().getView();
        assertEquals("success", call("setWebItem", JavaOnlyMap.of("key", "city", "value", "上海")).value);
        // setWebItem writes the value into the page's localStorage by loading a javascript: URL.
        assertEquals("javascript:localStorage.setItem(\"city\",\"上海\");", Shadows.shadowOf(web).getLastLoadedUrl());
        Answer city = call("getWebItem", JavaOnlyMap.of("key", "city"));
        assertEquals("window.localStorage.getItem(\"city\");", Shadows.shadowOf(web).getLastEvaluatedJavascript());
        // The web view's evaluation callback is fired by hand with a JSON-quoted string, and that
        // text comes back unchanged under the key's name.
        Shadows.shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"上海\"");
        assertEquals("\"上海\"", city.map().get("city"));
    }

    @Test
    public void environmentTypesAnswerFromTheApp() throws Exception {
        assertEquals("Tencent", call("getNativeEnv", null).value);
        assertEquals(0, call("getAndroidMenuHeight", null).value);
        // The channel comes back in lower case in a map under "channel", while getNativeEnv
        // returns a plain string.
        assertEquals("tencent", call("getAndroidAppChannel", null).map().get("channel"));
        assertTrue(call("getHttpHeader", null).map().containsKey("registrationId"));
        assertEquals(String.valueOf(CheckVersionHelper.getInstance().getLocalVersion()), call("H5Version", null).value);
        assertEquals(AppUtil.getVersionName(main), call("AppVersion", null).map().get("versionName"));

        // The map's entries are given b first, then a.
        Answer signature = call("getSignature", JavaOnlyMap.of("NativeMap", JavaOnlyMap.of("b", "2", "a", "1")));
        runUntil(() -> signature.value != null, 5000);
        // The expected digest is the MD5 of the entries sorted by key and joined as "a=1&b=2",
        // followed by a fixed suffix.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("a=1&b=2YOUR_SIGNATURE_SALT".getBytes(StandardCharsets.UTF_8));
        // The MD5 is formatted as lower-case hex padded to 32 digits, since BigInteger drops any
        // leading zeros.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), signature.value);
        Answer empty = call("getSignature", JavaOnlyMap.of("NativeMap", JavaOnlyMap.of()));
        runUntil(() -> empty.value != null, 5000);
        assertEquals("rejected: params values null", empty.value);
        // An empty NativeMap and a missing NativeMap are rejected with different messages.
        assertEquals("rejected: params null", call("getSignature", JavaOnlyMap.of()).value);
    }

    @Test
    public void eventTypesReachTheWebPage() throws Exception {
        NativeToJsMessageQueue mainPage = bridge(main.getWebView());
        call("sendEvent", JavaOnlyMap.of("method", "refreshCart", "count", "2"));
        String js = mainPage.popAndEncodeAsJs();
        // sendEvent fires a getNativeData document event whose payload repeats the method under
        // 'name'.
        assertTrue(js, js.contains("cordova.fireDocumentEvent('getNativeData', {'method':'refreshCart','count':'2','name':'refreshCart'} ,false);"));
        call("sendEventToMore", JavaOnlyMap.of("method", "addressChosen", "data", JavaOnlyMap.of("res", "9")));
        // With only Main up, sendEventToMore queues nothing on Main's web view.
        assertNull(mainPage.popAndEncodeAsJs());

        BaseReactActivity page = page("AddressList");
        NativeToJsMessageQueue rnPage = bridge(page.getWebView());
        call("sendEventToMore", JavaOnlyMap.of("method", "addressChosen", "data", JavaOnlyMap.of("res", "9")));
        js = rnPage.popAndEncodeAsJs();
        // Once an RN page is up, the same event reaches that page's web view, with the inner
        // data's value sent as 'data'.
        assertTrue(js, js.contains("'data':'9'") && js.contains("'name':'addressChosen'"));
    }

    @Test
    public void updateTypesReportAndStartTheirFlows() {
        // Takes the current hit count first, because startup may already have asked for the
        // version.
        int checks = backend.hits("/imapptoc/user/get/version");
        call("checkWebVersion", null);
        runUntil(() -> backend.hits("/imapptoc/user/get/version") > checks, 10000);
        call("updateRNVersion", JavaOnlyMap.of("version", "3.2.1"));
        runUntil(() -> !backend.received("/imapptoc/grayscale/user/log/update").isEmpty(), 10000);
        assertEquals("3.2.1", backend.received("/imapptoc/grayscale/user/log/update").get(0)
                .getAsJsonObject("body").get("updatedRnVersion").getAsString());

        // Sets a known starting value, so that the change to 2 comes from sendRNUpdateStatus.
        MyApplication.setUpdateType(0);
        call("sendRNUpdateStatus", JavaOnlyMap.of("status", "DOWNLOADING_PACKAGE"));
        assertEquals("DOWNLOADING_PACKAGE", MyApplication.CODEPUSH_UPDATE_STATUS);
        assertEquals(2, MyApplication.UPDATE_TYPE);
        call("reportUpdate", JavaOnlyMap.of("CodePush", "Installing update"));
        // "Installing update" sets firstReport, and "Home update" clears it again.
        assertTrue(SpUtils.getBoolean(main, "firstReport"));
        call("reportUpdate", JavaOnlyMap.of("CodePush", "Home update"));
        assertFalse(SpUtils.getBoolean(main, "firstReport"));

        // Grants storage permissions ahead of the download, which needs them.
        Shadows.shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        page("Setting");
        // androidVersion is a quoted number inside the appInfo JSON string, and the download URL
        // points at the local backend.
        call("doUpdateApp", JavaOnlyMap.of("appInfo", "{\"data\":{\"androidVersion\":\"300000\",\"androidDownloadUrl\":\""
                + backend.url() + "/download/app/shiji.apk\"}}"));
        // no such package on the backend: the download fails, its dialog closes and a toast says so
        runUntil(() -> "app下载失败".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(ShadowToast.showedToast("开始下载app"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void imageTypesPickShowAndSave() {
        Answer idCard = call("uploadIdCardImage", null);
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(main).getNextStartedActivityForResult();
        // The ID-card pick is started for a result with request code 104, and its image comes back
        // in the result's "imageUrl" extra.
        assertEquals(104, pick.requestCode);
        assertEquals("newUpload", pick.intent.getStringExtra("actionType"));
        Shadows.shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("imageUrl", "https://img.example/id.png"));
        assertEquals("https://img.example/id.png", idCard.map().get("image"));
        Answer big = call("uploadBigImage", null);
        pick = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals("cos_upload", pick.intent.getStringExtra("actionType"));
        Shadows.shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick leaves the promise unresolved.
        assertNull(big.value);

        // Drains the picker intents started above, so the next() below sees only the image viewer.
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // the pickers
        }
        call("showProductImage", JavaOnlyMap.of("params", "{\"images\":[\"s.png\"],\"origianlImages\":[\"o.png\"],\"index\":0}"));
        // The viewer gets the "images" list, not the second list in the params.
        assertEquals(Arrays.asList("s.png"), next(main, ADDragImageActivity.class).getStringArrayListExtra("image_urls"));

        Shadows.shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES);
        String image = backend.url() + "/static/img/S1001.png";
        call("downloadImages", JavaOnlyMap.of("imageUrls", Arrays.asList(image)));
        // Waits until the image has been fetched from the backend exactly once.
        runUntil(() -> backend.hits("/static/img/S1001.png") == 1, 10000);
        call("save", JavaOnlyMap.of("thumbnails", Arrays.asList(image), "copyText", "双面羊毛大衣"));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // save puts copyText onto the clipboard as its first item.
        assertEquals("双面羊毛大衣", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void loginAndOtherTypesReachTheirFlows() {
        MyApplication.getApplication().tencentPreLogin(main, null, false);
        // Pre-login runs asynchronously, so the test polls until it reports success.
        runUntil(() -> MyApplication.getApplication().isTencentPreLogin(), 10000);
        call("showOnesLogin", JavaOnlyMap.of("scene", "1"));
        // After a successful pre-login, showOnesLogin shows the one-tap login view instead of
        // starting an activity.
        assertNotNull(RichAuth.getInstance().getAuthContentView().findViewById(R.id.cmcc_ouath_state_text));
        MyApplication.getApplication().setTencentPreLogin(false);
        call("showOnesLogin", JavaOnlyMap.of("scene", "1"));
        // Without pre-login, the fallback is a web page whose url ends with "#/logon".
        assertTrue(next(main, CommonCordovaActivity.class).getStringExtra("url").endsWith("#/logon"));
        MyApplication.getApplication().setH5Update(true);
        call("showOnesLogin", JavaOnlyMap.of("scene", "1"));
        // While an H5 update is flagged, showOnesLogin starts nothing at all.
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        MyApplication.getApplication().setH5Update(false);

        call("growingSetUserId", JavaOnlyMap.of("userId", "1001"));
        assertEquals("1001", ShareprefrenceHelper.getUserId());
        assertEquals(0, call("allUnreadCount", null).map().get("allUnreadCount"));
        // onChangeRegion leaves the promise unresolved, but it does switch the app's locale, here
        // to Traditional Chinese for "hk".
        Answer region = call("onChangeRegion", JavaOnlyMap.of("regionType", "hk", "areaType", 1));
        assertNull(region.value);
        assertEquals(Locale.TRADITIONAL_CHINESE, main.getResources().getConfiguration().getLocales().get(0));
        call("asyncAliLog", JavaOnlyMap.of("msg", "RN日志"));
        runUntil(() -> backend.logGroups().toString().contains("RN日志"), 10000);
        call("toast", JavaOnlyMap.of("msg", "已复制"));
        runUntil(() -> "已复制".equals(ShadowToast.getTextOfLatestToast()), 5000);

        NativeExecutorModule module = rn.getNativeModule(NativeExecutorModule.class);
        module.gioClickPv("banner_click", JavaOnlyMap.of("banner_id", "b1"));
        module.gioSetEver(JavaOnlyMap.of("areaVersion", "hk"));
        List<AbstractGrowingIO.Call> gio = AbstractGrowingIO.getInstance().getCalls();
        // gioClickPv and gioSetEver each record one call, so they are the last two entries in the
        // list.
        assertEquals("banner_click", gio.get(gio.size() - 2).name);
        assertTrue(gio.get(gio.size() - 1).properties.contains("\"areaVersion\":\"hk\""));
        module.doCheckVersion();
        List<Intent> broadcasts = Shadows.shadowOf(main.getApplication()).getBroadcastIntents();
        // doCheckVersion sends an application broadcast whose action is "doCheckVersion".
        assertEquals("doCheckVersion", broadcasts.get(broadcasts.size() - 1).getAction());

        // Sets the community tab preference before asking for location permission.
        SpUtils.putString(main, "showCommunityTab", "0");
        call("showLocationPermission", JavaOnlyMap.of("showState", "1"));
        // Confirming the dialog is what leads to the fine location permission request.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                Shadows.shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void tabControllerDrivesMain() {
        TakeViewManager tabs = rn.getNativeModule(TakeViewManager.class);
        View web = main.getWebView().getView();
        // Clears the token and the pre-login flag, so the tabs behave as for a signed-out user.
        call("setItem", JavaOnlyMap.of("token", ""));
        MyApplication.getApplication().setTencentPreLogin(false);
        Answer home = new Answer();
        tabs.RNPushToNativeController("Home", "", home);
        // Tabs that can be shown resolve "1"; signed-out Cart and Community resolve "0" and open a
        // login page instead.
        assertEquals("1", home.value);
        assertEquals("Home", MyApplication.RN_SELECTED_TAB);
        Answer wishList = new Answer();
        tabs.RNPushToNativeController("WishList", "", wishList);
        assertEquals(View.VISIBLE, web.getVisibility());
        Answer search = new Answer();
        tabs.RNPushToNativeController("Search", "", search);
        assertEquals("search", next(main, ImageSelectorActivity.class).getStringExtra("actionType"));
        // The Search tab opens the image search screen and hides Main's web view, while WishList
        // leaves it visible.
        assertEquals(View.INVISIBLE, web.getVisibility());
        Answer cart = new Answer();
        tabs.RNPushToNativeController("Cart", "", cart);
        assertEquals("0", cart.value);
        assertTrue(next(main, CommonCordovaActivity.class).getStringExtra("url").endsWith("#logon"));
        Answer community = new Answer();
        tabs.RNPushToNativeController("Community", "", community);
        assertEquals("0", community.value);
        next(main, CommonCordovaActivity.class);
        Answer me = new Answer();
        tabs.RNPushToNativeController("Me", "", me);
        assertEquals("1", me.value);

        call("setItem", JavaOnlyMap.of("token", backend.login("13800000000")));
        Answer signedInCart = new Answer();
        tabs.RNPushToNativeController("Cart", "", signedInCart);
        assertEquals("1", signedInCart.value);
        assertEquals("Cart", MyApplication.RN_SELECTED_TAB);
        // Drains the login pages the signed-out taps started, so the picker check below sees only
        // its own start.
        while (Shadows.shadowOf(main).getNextStartedActivityForResult() != null) {
            // the login pages
        }
        tabs.RNPushToNativeController("Community", "", new Answer());
        // A one-element array lets the lambda store the intent it polls for.
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        runUntil(() -> (picker[0] = Shadows.shadowOf(main).getNextStartedActivityForResult()) != null, 10000);
        assertEquals(ImagePickerActivity.class.getName(), picker[0].intent.getComponent().getClassName());
        page("OrderDetail");
        // The call is made while an RN page, not Main, is in front.
        tabs.RNPushToNativeController("Home", "", new Answer()); // an RN page on top: no Main to drive
    }

    @Test
    public void rnPageShowsItsComponentAndEventsReachJs() {
        BaseReactActivity page = page("OrderDetail");
        ReactRootView root = find(page.getWindow().getDecorView(), ReactRootView.class);
        assertEquals("OrderDetail", root.getJSModuleName());
        assertEquals("{\"id\":\"7\"}", root.getAppProperties().getString("pageParam"));
        // While the page is up it is the React context's current activity, and its web view is the
        // one getAppWebview returns.
        assertSame(page, rn.getCurrentActivity());
        assertSame(page.getWebView(), page.getAppWebview());
        call("setItem", JavaOnlyMap.of("nickName", "Lin"));
        assertEquals("Lin", call("getItem", JavaOnlyMap.of("key", "nickName")).map().get("nickName"));
        page.onBackPressed();
        // The most recent emitted event, stored as its name followed by its payload.
        Object[] last = rn.emittedEvents().get(rn.emittedEvents().size() - 1);
        assertEquals("hardwareBackPress", last[0]);

        // A new intent with tabName "cart" reaches RN as TabEventReminder, with selectedTab
        // "Cart", index "3" and the params as urlParams.
        mainScreen.pause().newIntent(new Intent(main, MainActivity.class).putExtra("tabName", "cart").putExtra("params", "from=push")).resume();
        last = rn.emittedEvents().get(rn.emittedEvents().size() - 1);
        assertEquals("TabEventReminder", last[0]);
        Map<String, Object> tab = ((JavaOnlyMap) last[1]).toHashMap();
        assertEquals("Cart", tab.get("selectedTab"));
        assertEquals("3", tab.get("index"));
        assertEquals("from=push", tab.get("urlParams"));

        // The data bundle carries no pageName.
        BaseReactActivity nameless = Robolectric.buildActivity(BaseReactActivity.class,
                new Intent(main, BaseReactActivity.class).putExtra("data", new Bundle())).setup().get();
        // Without a page name the activity finishes as soon as it is set up.
        assertTrue(nameless.isFinishing());
    }

    /**
     * Searches depth-first from the given view, checking each view before its children, and
     * returns the first view of the type, or null if there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
