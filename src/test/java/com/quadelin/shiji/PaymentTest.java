/*
 * Pays from an order page in CommonCordovaActivity through SharePlugin obtainData, and reads the
 * answers the page would receive from the Cordova bridge's message queue. setUp starts a fresh
 * Backend and resets the order database and tracker singletons. Tests sign in with logIn, and when
 * needed install a signed WeChat package with installWeChat. Pay results are played back into the
 * app's WeChat entry screens with intents from weChatReply. Page pairs each call's callback id
 * with its answer; unpaid orders kept in AppDatabase are checked directly, including their report
 * to the backend after a simulated restart.
 */
package com.quadelin.shiji;

import static com.quadelin.shiji.AppStart.launch;
import static com.quadelin.shiji.AppStart.runUntil;
import static com.quadelin.shiji.AppStart.runUntilMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.quadelin.shiji.wxapi.WXEntryActivity;
import com.quadelin.shiji.wxapi.WXPayEntryActivity;
import com.quadelin.talkingdata.AppDatabase;
import com.quadelin.talkingdata.OrderTrackHelper;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import backend.Backend;
import io.paperdb.Paper;

/**
 * Paying from a page: SharePlugin obtainData {name: callNativePay, params: {orderNo, paymentType}, result}
 * through the page's bridge, the pay services' answers back to the page, and order tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /** WeChat's signing certificate, which the WeChat SDK checks the installed WeChat against. */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";
    /**
     * Used both as the installed package's name and as the sending package in weChatReply, so the
     * two always match.
     */
    private static final String WECHAT = "com.tencent.mm";

    /**
     * Started in setUp and stopped after each test, so requests and logins recorded on it belong
     * to one test.
     */
    private Backend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start().routeApp();
        app = RuntimeEnvironment.getApplication();
        // The singleton reset runs after the backend starts, so each test opens its own order
        // database and tracker.
        newProcess();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The app's process starts anew: its order tracker and database are built again on first use. */
    private static void newProcess() throws Exception {
        // The open database is closed before its field is set to null, so the next getInstance
        // opens a new one rather than leaving the old connection behind.
        Field db = AppDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((AppDatabase) db.get(null)).close();
        }
        db.set(null, null);
        // The tracker singleton is dropped as well, so it is built again on first use, against the
        // new database.
        Field tracker = OrderTrackHelper.class.getDeclaredField("instance");
        tracker.setAccessible(true);
        tracker.set(null, null);
    }

    /** A user who logged in earlier: the page's storage holds the token and user id. */
    private String logIn(String mobile) {
        String token = backend.login(mobile);
        // Both values go into Paper's default book, with the user id stored as a string.
        Paper.book().write("token", token);
        // The user id is read from the last entry of backend.users(), so this must directly follow
        // the login call with no other login in between.
        Paper.book().write("userId", String.valueOf(backend.users().get(backend.users().size() - 1).userId));
        return token;
    }

    /** WeChat as installed on the device: its signature, its pay screen's name and its launcher. */
    private void installWeChat() {
        PackageInfo wx = new PackageInfo();
        wx.packageName = WECHAT;
        // The signature is built from WECHAT_CERT, the certificate the SDK compares the installed
        // WeChat against.
        wx.signatures = new Signature[] {new Signature(WECHAT_CERT)};
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = WECHAT;
        wx.applicationInfo.metaData = new Bundle();
        // The meta-data names WeChat's pay entry class on the installed package.
        wx.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        pm.installPackage(wx);
        ComponentName launcher = new ComponentName(WECHAT, "com.tencent.mm.ui.LauncherUI");
        // A launcher activity with a MAIN and LAUNCHER filter makes WeChat resolve as an app with
        // a launcher entry.
        pm.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, main);
    }

    /** WeChat's reply to the app, as WeChat sends it to the app's entry screen. */
    private Intent weChatReply(Class<?> screen, BaseResp resp) {
        Bundle b = new Bundle();
        // The response writes its fields into the bundle, and they travel as extras to the entry
        // screen.
        resp.toBundle(b);
        String content = "weixin://sendresp";
        // The same content, sdkVersion and package go both into the extras and into the checksum
        // call below, so changing one without the others makes them disagree.
        int sdkVersion = 638067200;
        return new Intent(app, screen).putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", WECHAT)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, sdkVersion, WECHAT));
    }

    private Intent nextStarted() {
        Intent[] next = new Intent[1];
        // Polls the application's started activities for up to 20000 ms; each call takes one
        // intent off the queue.
        runUntil(() -> (next[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null, 20000);
        return next[0];
    }

    private static boolean logged(String text) {
        // Scans every recorded log, skipping entries whose message is null.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(text));
    }

    /** An order page in the app's web screen, talking to the native side over the Cordova bridge. */
    private static final class Page {
        /**
         * The activity hosting the order page; the web view and bridge below are taken from it.
         */
        final CommonCordovaActivity activity;
        final CordovaWebView web;
        final CordovaBridge bridge;
        /**
         * The bridge secret returned by gap_init; every jsRetrieveJsMessages call must pass it.
         */
        final int secret;
        /**
         * Maps callback id to "S payload" or "F payload"; filled by read, where a later message
         * for the same id replaces an earlier one.
         */
        final Map<String, String> answers = new HashMap<>();

        Page() throws Exception {
            activity = Robolectric.buildActivity(CommonCordovaActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), CommonCordovaActivity.class)
                            .putExtra("url", "external://feature/order/pay.html")).setup().get();
            web = activity.getWebView();
            // The engine keeps its bridge in a private field, which is read here by reflection.
            Field f = SystemWebViewEngine.class.getDeclaredField("bridge");
            f.setAccessible(true);
            bridge = (CordovaBridge) f.get(web.getEngine());
            // cordova.js opens the bridge this way when the page loads
            secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/feature/order/pay.html", "", "gap_init:0"));
            // Clears intents started while the page was built, so nextStarted sees only those
            // started by a payment.
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        }

        void obtainData(String callbackId, String arg) {
            // The argument is wrapped in brackets to form the JSON argument array holding a single
            // object.
            web.getPluginManager().exec("SharePlugin", "obtainData", callbackId, "[" + arg + "]");
        }

        void pay(String callbackId, String orderNo, int paymentType, String rest) {
            // rest must close params and add anything else. For example, orderNo O1, type 25 and
            // rest },"result":{"tn":"t"}} give
            // {"name":"callNativePay","params":{"orderNo":"O1","paymentType":25},"result":{"tn":"t"}}.
            obtainData(callbackId, "{\"name\":\"callNativePay\",\"params\":{\"orderNo\":\"" + orderNo
                    + "\",\"paymentType\":" + paymentType + rest);
        }

        /** What reached the page for a call: "S " or "F " and the payload. */
        String answer(String callbackId) {
            // Every poll drains the bridge queue into answers, for up to 30000 ms, until this id
            // appears.
            runUntil(() -> {
                read();
                return answers.containsKey(callbackId);
            }, 30000);
            return answers.get(callbackId);
        }

        private void read() {
            try {
                String m = bridge.jsRetrieveJsMessages(secret, false);
                // Messages come as a length, a space, then that many characters. For "10 S01 cb1
                // {}", the space is at 2, the message is "S01 cb1 {}", the id is cb1 and the
                // answer is "S {}".
                while (m != null && !m.isEmpty()) {
                    int space = m.indexOf(' ');
                    int len = Integer.parseInt(m.substring(0, space));
                    String msg = m.substring(space + 1, space + 1 + len);
                    m = m.substring(space + 1 + len);
                    String[] parts = msg.split(" ", 3);
                    answers.put(parts[1], parts[0].charAt(0) + " " + parts[2]);
                }
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void alipayAnswersThePageNotPaid() throws Exception {
        logIn("13800000001");
        Page page = new Page();
        // Type 28 carries the pay order as a pay_apptrade string. The page gets a success callback
        // whose payResultStatus is fail, and the order is kept at status 0.
        page.pay("pay1", "O2024060100002", 28, "},\"result\":{\"pay_apptrade\":\"app_id=2021&biz_content=%7B%7D&sign=x\"}}");
        assertEquals("S {\"requestId\":\"O2024060100002\",\"payResultStatus\":\"fail\"}", page.answer("pay1"));
        // getOrderByStatus(0) lists orders still at status 0; the unpaid order is its first row.
        assertEquals("O2024060100002", AppDatabase.getInstance(app).orderDao().getOrderByStatus(0).get(0).getOrderId());
        // a single-order payment sends the order in "body"
        page.pay("pay2", "O2024060100003", 30, "},\"result\":{\"body\":\"app_id=2021&biz_content=%7B%7D&sign=y\"}}");
        assertEquals("S {\"requestId\":\"O2024060100003\",\"payResultStatus\":\"fail\"}", page.answer("pay2"));
    }

    @Test
    public void weChatPayGoesToWeChatAndItsReplyReachesThePage() throws Exception {
        installWeChat();
        Page page = new Page();
        // Type 60 takes flat fields (appid, partnerId, prepayId and so on) directly in result.
        page.pay("pay1", "O2024060100002", 60, "},\"result\":{\"appid\":\"wx5f0a\",\"partnerId\":\"1900\","
                + "\"prepayId\":\"wx2024\",\"packageVal\":\"Sign=WXPay\",\"nonceStr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"s1\"}}");
        Intent toWeChat = nextStarted();
        assertEquals(WECHAT, toWeChat.getComponent().getPackageName());
        // The prepay id from the request reaches WeChat as the _wxapi_payreq_prepayid extra.
        assertEquals("wx2024", toWeChat.getStringExtra("_wxapi_payreq_prepayid"));
        PayResp paid = new PayResp();
        paid.errCode = BaseResp.ErrCode.ERR_OK;
        // The reply is played back by building the pay entry activity from the weChatReply intent;
        // after handling it, the screen finishes itself.
        WXPayEntryActivity screen = Robolectric.buildActivity(WXPayEntryActivity.class, weChatReply(WXPayEntryActivity.class, paid)).setup().get();
        assertTrue(screen.isFinishing());
        // The success answer lists payResultStatus before requestId, the reverse of the fail
        // answer in the other tests.
        assertEquals("S {\"payResultStatus\":\"success\",\"requestId\":\"O2024060100002\"}", page.answer("pay1"));
    }

    @Test
    public void weChatPayRequestsAndReplies() throws Exception {
        installWeChat();
        Page page = new Page();
        // the pay request as an object (27)
        page.pay("pay1", "O2024060100002", 27, "},\"result\":{\"pay_apptrade\":{\"appid\":\"wx5f0a\",\"partnerid\":\"1900\","
                + "\"prepayid\":\"wx27\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n1\",\"timestamp\":\"1\",\"sign\":\"s\"}}}");
        // nextStarted consumes the intent to WeChat, so the second payment's intent is the next
        // one taken.
        assertEquals("wx27", nextStarted().getStringExtra("_wxapi_payreq_prepayid"));
        PayResp cancelled = new PayResp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Robolectric.buildActivity(WXPayEntryActivity.class, weChatReply(WXPayEntryActivity.class, cancelled)).setup();
        // A cancelled reply reaches the page as an error callback with payResultStatus cancel.
        assertEquals("F {\"payResultStatus\":\"cancel\",\"requestId\":\"O2024060100002\"}", page.answer("pay1"));
        // the pay request as JSON text (31)
        String params = "{\"appid\":\"wx5f0a\",\"partnerid\":\"1900\",\"prepayid\":\"wx31\",\"package\":\"Sign=WXPay\","
                + "\"noncestr\":\"n1\",\"timestamp\":\"1\",\"sign\":\"s\"}";
        // JSONObject.quote escapes the params into a JSON string, so packageParams carries them as
        // text rather than as an object.
        page.pay("pay2", "O2024060100003", 31, "},\"result\":{\"packageParams\":" + org.json.JSONObject.quote(params) + "}}");
        assertEquals("wx31", nextStarted().getStringExtra("_wxapi_payreq_prepayid"));
        PayResp failed = new PayResp();
        failed.errCode = BaseResp.ErrCode.ERR_COMM;
        Robolectric.buildActivity(WXPayEntryActivity.class, weChatReply(WXPayEntryActivity.class, failed)).setup();
        // A failed reply reaches the page as an error callback with status error instead of
        // payResultStatus.
        assertEquals("F {\"status\":\"error\",\"requestId\":\"O2024060100003\"}", page.answer("pay2"));
    }

    @Test
    public void allPayAnswersUnpaidToThePayCall() throws Exception {
        Page page = new Page();
        // Type 25 with a tn value answers without WeChat being installed.
        page.pay("pay1", "O2024060100002", 25, "},\"result\":{\"tn\":\"tn-77\"}}");
        // the page asks something else before the payment answers
        page.obtainData("version1", "{\"name\":\"getAppVersion\"}");
        // Both answers are read from the same queue, so their arrival order does not matter to
        // these checks.
        assertEquals("S {\"requestId\":\"O2024060100002\",\"payResultStatus\":\"cancel\"}", page.answer("pay1"));
        assertTrue(page.answer("version1").startsWith("S {"));
    }

    @Test
    public void miniProgramPayResultReturnsThroughWeChatEntry() throws Exception {
        installWeChat();
        logIn("13800000001");
        Page page = new Page();
        // Here rest adds the mini program fields inside params and closes both objects, with no
        // result field.
        String mini = ",\"orderId\":\"77\",\"page_path\":\"pages/pay/index\",\"originId\":\"gh_5a\",\"appId\":\"wx9\",\"amount\":\"9.9\"}}";
        page.pay("pay1", "O2024060100001", 55, mini);
        Intent toWeChat = nextStarted();
        assertEquals(WECHAT, toWeChat.getComponent().getPackageName());
        WXLaunchMiniProgram.Resp paid = new WXLaunchMiniProgram.Resp();
        paid.extMsg = "{\"payResult\":1}";
        // The mini program reply goes to WXEntryActivity, not the pay entry. payResult 1 gives
        // success with payResultUrl list.
        Robolectric.buildActivity(WXEntryActivity.class, weChatReply(WXEntryActivity.class, paid)).setup();
        assertEquals("S {\"payResultStatus\":\"success\",\"payResultUrl\":\"list\",\"requestId\":\"O2024060100001\"}", page.answer("pay1"));
        // and no error after it
        assertFalse(logged("sendPayErrorMsg"));
        // the signed-in user's token went with the request: no "try again" for missing parameters
        assertFalse("失败请重试".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // No order is left at status 0, so this payment did not stay open for later reporting.
        assertTrue(AppDatabase.getInstance(app).orderDao().getOrderByStatus(0).isEmpty());
    }

    @Test
    public void miniProgramPayResults() throws Exception {
        installWeChat();
        logIn("13800000001");
        Page page = new Page();
        String mini = ",\"orderId\":\"77\",\"page_path\":\"pages/pay/index\",\"originId\":\"gh_5a\",\"appId\":\"wx9\",\"amount\":\"9.9\"}}";
        // Type 56 with payResult 2 gives success with payResultUrl index.
        page.pay("pay1", "O2024060100001", 56, mini);
        WXLaunchMiniProgram.Resp paid = new WXLaunchMiniProgram.Resp();
        paid.extMsg = "{\"payResult\":2}";
        Robolectric.buildActivity(WXEntryActivity.class, weChatReply(WXEntryActivity.class, paid)).setup();
        assertEquals("S {\"payResultStatus\":\"success\",\"payResultUrl\":\"index\",\"requestId\":\"O2024060100001\"}", page.answer("pay1"));
        // A second payment on the same page with type 55; payResult 0 gives an error callback with
        // status error.
        page.pay("pay2", "O2024060100002", 55, mini);
        WXLaunchMiniProgram.Resp unpaid = new WXLaunchMiniProgram.Resp();
        unpaid.extMsg = "{\"payResult\":0}";
        Robolectric.buildActivity(WXEntryActivity.class, weChatReply(WXEntryActivity.class, unpaid)).setup();
        assertEquals("F {\"status\":\"error\",\"requestId\":\"O2024060100002\"}", page.answer("pay2"));
    }

    @Test
    public void orderTrackingReportsAPaidOrderOnTheNextStart() throws Exception {
        // The token is kept to compare with the one sent in the order report.
        String token = logIn("13800000001");
        Page page = new Page();
        page.pay("pay1", "O2024060100001", 25, "},\"result\":{\"tn\":\"tn-1\"}}");
        // Only pay1's answer is awaited; the row count below covers pay2.
        page.answer("pay1");
        page.pay("pay2", "O2024060100003", 25, "},\"result\":{\"tn\":\"tn-3\"}}");
        // Both unpaid orders must be stored at status 0 before the restart.
        runUntil(() -> AppDatabase.getInstance(app).orderDao().getOrderByStatus(0).size() == 2, 10000);
        // The restart reopens the database and rebuilds the tracker, so the orders are read back
        // from storage.
        newProcess();
        // With privacy marked as shown, launch goes straight to Main and there is no dialog to
        // click.
        com.quadelin.utils.ShareprefrenceHelper.setPrivacyShow("shiji", true);
        runUntilMain(launch().get());
        // The orders leave status 0 once reported, and this is polled for up to 30000 ms.
        runUntil(() -> AppDatabase.getInstance(app).orderDao().getOrderByStatus(0).isEmpty(), 30000);
        // Advances the main looper by one second before the reports are counted.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(2, backend.received("/imapptoc/pay/orderNo/report").size()); // one report per order
        com.google.gson.JsonObject report = backend.received("/imapptoc/pay/orderNo/report").get(0);
        // The first report is for the first order, with its number in the query and the signed-in
        // token alongside.
        assertEquals("O2024060100001", report.getAsJsonObject("query").get("orderNo").getAsString());
        assertEquals(token, report.get("token").getAsString());
        runUntil(() -> afAnswered("firstOrderSuccess"), 10000);
    }

    @Test
    public void submitOrderAndAddCartSendTheirEvents() throws Exception {
        logIn("13800000001");
        Page page = new Page();
        // The event count before the calls marks where this test's events start in TalkingData's
        // shared list.
        int before = TalkingDataSDK.getEvents().size();
        page.obtainData("order1", "{\"name\":\"onSubmitOrder\",\"orderId\":\"77\",\"orderNum\":\"O2024060100001\"}");
        page.obtainData("cart1", "{\"name\":\"onAddCart\",\"itemId\":\"spu9\"}");
        // Read right after the calls without waiting, so both events must already be recorded when
        // exec returns.
        java.util.List<TalkingDataSDK.Event> events = TalkingDataSDK.getEvents().subList(before, TalkingDataSDK.getEvents().size());
        // onSubmitOrder is recorded as onPlaceOrder and onAddCart as onAddItemToShoppingCart, each
        // with key=value pairs in its detail.
        assertEquals("onPlaceOrder", events.get(0).name);
        assertTrue(events.get(0).detail, events.get(0).detail.contains("orderId=77"));
        assertEquals("onAddItemToShoppingCart", events.get(1).name);
        assertTrue(events.get(1).detail.contains("itemId=spu9"));
        // The AppsFlyer answers arrive later, so they are polled for instead of being checked at
        // once.
        runUntil(() -> afAnswered("submitOrder") && afAnswered("addShoppingBagSuccess"), 10000);
    }

    /** AppsFlyer answered the event (the app logs its answer either way). */
    private static boolean afAnswered(String event) {
        // Matches the event name followed by either the success suffix or the failure suffix.
        return logged(event + "上传成功") || logged(event + "-----上传失败");
    }
}
