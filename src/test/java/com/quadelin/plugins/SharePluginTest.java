/*
 * Calls SharePlugin's obtainData sub-actions from a page in CommonCordovaActivity or MainActivity
 * and checks what follows. It checks the next activity each sub-action starts and its extras, and
 * whether the calling screen finishes. It also checks JSON answers carrying app and user data,
 * values copied into local stores, broadcasts, and JavaScript sent to the page. Finally it checks
 * view changes after the main looper idles. A backend replacement runs around each test.
 */
package com.quadelin.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReadableMap;
import com.quadelin.shiji.CommonCordovaActivity;
import com.quadelin.shiji.MainActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.react.BaseReactActivity;
import com.quadelin.utils.ShareprefrenceHelper;
import com.quadelin.utils.SpUtils;
import com.quadelin.utils.UIUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/** SharePlugin's obtainData sub-actions for navigation, tabs, user and app info, as the pages call them. */
@RunWith(RobolectricTestRunner.class)
public class SharePluginTest {
    private static final String HOME = "file:///android_asset/www/feature/homePage/homePage.html";
    private Backend backend;

    @Before
    public void startBackend() {
        // A new backend replacement for each test, routed for the app; stopBackend stops it after
        // the test so none outlives it.
        backend = Backend.start().routeApp();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Builds and sets up the screen for the given url extra and returns the live activity, whose
     * web view a Page then wraps.
     */
    static CommonCordovaActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonCordovaActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(CommonCordovaActivity.class, intent).setup().get();
    }

    /**
     * Pops the next activity start the screen recorded, or null when none is left, so each call
     * consumes one intent.
     */
    static Intent next(Activity from) {
        return Shadows.shadowOf(from).getNextStartedActivity();
    }

    static void assertScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /**
     * Parses an answer from Page as a JSON object's text; an "error:" answer would throw here
     * instead.
     */
    static JSONObject json(String answer) throws Exception {
        return new JSONObject(answer);
    }

    @Test
    public void activityOpensTheLinkedPageInItsOwnScreen() {
        CommonCordovaActivity common = open("external://feature/homePage/homePage.html#/home");
        // The answer is not awaited; the new screen is checked as soon as exec returns.
        new Page(common.getWebView()).obtain("activity", "\"url\":\"external://feature/homePage/homePage.html#/detail\"");
        Intent intent = next(common);
        assertScreen(CommonCordovaActivity.class, intent);
        assertEquals("external://feature/homePage/homePage.html#/detail", intent.getStringExtra("url"));
    }

    @Test
    public void routesStartTheirScreens() {
        CommonCordovaActivity common = open("external://feature/homePage/homePage.html#/home");
        Page page = new Page(common.getWebView());
        page.obtain("backRoot", "");
        Intent intent = next(common);
        assertScreen(MainActivity.class, intent);
        // Equality rather than a bit test, so no flag other than FLAG_ACTIVITY_CLEAR_TOP may be
        // set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
        page.obtain("backRefresh", "");
        assertScreen(MainActivity.class, next(common));
        page.obtain("reLaunch", "\"url\":\"#/wishList\"");
        assertEquals("#/wishList", next(common).getStringExtra("url"));
        // With tag "1", reLaunch starts nothing, so next returns null.
        page.obtain("reLaunch", "\"tag\":\"1\",\"url\":\"#/wishList\"");
        assertNull(next(common));
        page.obtain("openURL", "\"url\":\"https://www.example.com/a\"");
        intent = next(common);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://www.example.com/a"), intent.getData());
        // The numeric id 5 arrives in the "data" bundle as the string "5".
        page.obtain("rnActivity", "\"page\":\"OrderList\",\"id\":5");
        intent = next(common);
        assertScreen(BaseReactActivity.class, intent);
        assertEquals("5", intent.getBundleExtra("data").getString("id"));
        // None of these routes finishes the calling screen.
        assertFalse(common.isFinishing());
    }

    @Test
    public void routerRemoveAndPacyReplaceThePage() {
        CommonCordovaActivity common = open("external://feature/homePage/homePage.html#/a");
        // With a full external url, routerRemove opens that url in a new screen and finishes the
        // current one.
        new Page(common.getWebView()).obtain("routerRemove", "\"url\":\"external://feature/homePage/homePage.html#/b\"");
        assertEquals("external://feature/homePage/homePage.html#/b", next(common).getStringExtra("url"));
        assertTrue(common.isFinishing());

        common = open("external://feature/homePage/homePage.html#/a");
        Page page = new Page(common.getWebView());
        // A hash-only home route goes to MainActivity instead.
        page.obtain("routerRemove", "\"url\":\"#/home/index\"");
        assertScreen(MainActivity.class, next(common));
        // With LoginType at 1, the coupon-list route starts an intent carrying tabName "Home", and
        // the calling screen stays open.
        MyApplication.getApplication().LoginType = 1;
        page.obtain("routerRemove", "\"url\":\"#/userCouponList\"");
        assertEquals("Home", next(common).getStringExtra("tabName"));
        assertFalse(common.isFinishing());

        // pacy acts like the full-url routerRemove: it opens pacyUrl and finishes the screen.
        page.obtain("pacy", "\"pacyUrl\":\"external://feature/homePage/homePage.html#/privacyPolicy\"");
        assertEquals("external://feature/homePage/homePage.html#/privacyPolicy", next(common).getStringExtra("url"));
        assertTrue(common.isFinishing());
    }

    @Test
    public void backTellsThePageAndLeavesIt() throws Exception {
        CommonCordovaActivity common = open("external://feature/homePage/homePage.html#/a");
        Page page = new Page(common.getWebView());
        // The answer is JSON with back "1". The first JavaScript the page received names the
        // webback event, and the screen then finishes.
        assertEquals("1", json(page.answer(page.obtain("back", ""))).getString("back"));
        assertTrue(page.js.get(0), page.js.get(0).contains("name: 'webback'"));
        assertTrue(common.isFinishing());
    }

    @Test
    public void appInfoSubActionsAnswerThePage() throws Exception {
        Page page = new Page(open("external://feature/homePage/homePage.html#/a").getWebView());
        JSONObject version = json(page.answer(page.obtain("getAppVersion", "")));
        // The expected version name and code are 2.0.13 and 200013.
        assertEquals("2.0.13", version.getString("version"));
        assertEquals(200013, version.getInt("versionCode"));
        assertEquals("2.0.13", json(page.answer(page.obtain("getHttpHeader", ""))).getString("appVersion"));
        assertEquals("android", json(page.answer(page.obtain("behaviorBaseData", ""))).getString("platform"));
        // city comes back as an empty string, not as a missing key, which getString would reject.
        assertEquals("", json(page.answer(page.obtain("getLocationInfo", ""))).getString("city"));
        assertEquals(0, json(page.answer(page.obtain("allUnreadCount", ""))).getInt("allUnreadCount"));
        assertEquals("0", json(page.answer(page.obtain("CHECK_WEIXIN", ""))).getString("wxLogin"));
        // webRouter is "1" while the cache holds no files/shiji/www-target directory, and "0" once
        // mkdirs creates it.
        assertEquals("1", json(page.answer(page.obtain("checkWebVersion", "\"url\":\"\""))).getString("webRouter"));
        new File(RuntimeEnvironment.getApplication().getCacheDir(), "files/shiji/www-target").mkdirs();
        assertEquals("0", json(page.answer(page.obtain("checkWebVersion", "\"url\":\"\""))).getString("webRouter"));
    }

    @Test
    public void userInfoAnswersTheStoredUserAndSyncsTheToken() throws Exception {
        Page page = new Page(open("external://feature/homePage/homePage.html#/a").getWebView());
        // The Java literal's \\\" becomes \" in the argument JSON. So the stored value is the text
        // {"myUserId":"100001","mobile":"13800000000"}.
        page.answer(page.exec("SecureLocalStorage", "setItem", "[\"user_info\",\"{\\\"myUserId\\\":\\\"100001\\\",\\\"mobile\\\":\\\"13800000000\\\"}\"]"));
        page.answer(page.exec("SecureLocalStorage", "setItem", "[\"token\",\"t-1\"]"));
        // userInfo answers myUserId as userId. It also copies the stored token into SpUtils and
        // the mobile number into ShareprefrenceHelper.
        JSONObject user = json(page.answer(page.obtain("userInfo", "")));
        assertEquals("100001", user.getString("userId"));
        assertFalse(user.getString("deviceId").isEmpty());
        assertEquals("t-1", SpUtils.getString(RuntimeEnvironment.getApplication(), "token", ""));
        assertEquals("13800000000", ShareprefrenceHelper.getUserPhoneNumber());
    }

    @Test
    public void logoutForgetsTheUserAndClosesWebPagesForTheH5Login() {
        CommonCordovaActivity common = open("external://feature/homePage/homePage.html#/mine");
        Page page = new Page(common.getWebView());
        page.answer(page.exec("SecureLocalStorage", "setItem", "[\"token\",\"t-1\"]"));
        // The token sits in both stores and the user id is set, so each clearing below is visible.
        SpUtils.putString(common, "token", "t-1");
        ShareprefrenceHelper.setUserId("100001");
        MyApplication.getApplication().LoginType = 1;

        page.obtain("growingClearUserId", "");
        // Both stores end with an empty token rather than a missing one: getItem answers ""
        // instead of "N", and SpUtils gives "" instead of the "x" default.
        assertEquals("", page.answer(page.exec("SecureLocalStorage", "getItem", "[\"token\"]")));
        assertEquals("", SpUtils.getString(common, "token", "x"));
        assertEquals("", ShareprefrenceHelper.getUserId());
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast is checked, and it must be pageRefresh.
        assertEquals("pageRefresh", sent.get(sent.size() - 1).getAction());
        // With LoginType 1 set above, the calling web screen finishes.
        assertTrue(common.isFinishing());
    }

    @Test
    public void businessLoadEndFadesTheSkeleton() {
        // The skeleton=1 query goes with a skeleton view, taken here as the content view's second
        // child.
        CommonCordovaActivity common = open("external://feature/homePage/homePage.html#/brands?skeleton=1");
        View skeleton = ((ViewGroup) common.findViewById(android.R.id.content)).getChildAt(1);
        new Page(common.getWebView()).obtain("businessLoadEnd", "");
        // Idling the main looper for 200 ms lets the fade finish, leaving alpha at exactly 0.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(0f, skeleton.getAlpha(), 0f);
    }

    @Test
    public void mainPageSubActionsDriveTheTabs() {
        // MainActivity is built without an intent; its web view receives the tab sub-actions.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = new Page(main.getWebView());
        page.obtain("setRNTabIndex", "\"url\":\"Cart\",\"index\":\"2\"");
        page.obtain("setRNTabName", "\"tabName\":\"Bag\"");
        // Each emitted event is an array with the event name at index 0 and its map at index 1.
        // The two calls above produce the last two events, in order.
        List<Object[]> events = main.getMainPageReactInstanceManager().getCurrentReactContext().emittedEvents();
        ReadableMap select = (ReadableMap) events.get(events.size() - 2)[1];
        assertEquals("TabEventReminder", events.get(events.size() - 2)[0]);
        assertEquals("Cart", select.getString("selectedTab"));
        assertEquals("2", select.getString("index"));
        assertEquals("Bag", ((ReadableMap) events.get(events.size() - 1)[1]).getString("tabName"));

        // A value of 1 makes the bottom modal visible.
        page.obtain("toggleWishListMask", "\"value\":1");
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_bottom_modal).getVisibility());
        page.obtain("toggleWishListProductBuy", "\"value\":0");
        // After 600 ms of looper time, the web view's bottom margin is 66 dp converted to pixels.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        FrameLayout.LayoutParams web = (FrameLayout.LayoutParams) main.getWebView().getView().getLayoutParams();
        assertEquals(UIUtil.dp2px(main, 66), web.bottomMargin);
    }
}
