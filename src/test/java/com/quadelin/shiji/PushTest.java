/*
 * Drives the app's push receivers and its Huawei messaging service under Robolectric the way each
 * push SDK delivers, and checks which screen each push opens and what gets logged. Each test
 * starts a Backend in startBackend and stops it in stopBackend. send() broadcasts an SDK intent to
 * the app's own package, drains the main looper so the receiver runs, and returns the next
 * activity the application started. jpush() and tpnsClick() build the JPush and TPNS intents.
 * logged() searches Robolectric's captured log, while slsLogged() searches the log groups the
 * Backend received. Tests that need MainActivity up call startApp() first.
 */
package com.quadelin.shiji;

import static com.quadelin.shiji.AppStart.launch;
import static com.quadelin.shiji.AppStart.runUntil;
import static com.quadelin.shiji.AppStart.runUntilMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.huawei.hms.push.HmsMessageService;
import com.quadelin.shiji.jpush.MyHmsMessageService;
import com.quadelin.utils.ShareprefrenceHelper;
import com.tencent.android.tpush.XGPushBaseReceiver;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import backend.Backend;
import cn.jpush.android.api.JPushInterface;

/** Push: JPush's MyReceiver, TPNS's TPNSMessageReceiver, Huawei's MyHmsMessageService, as the SDKs deliver. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Started fresh for each test and stopped after it, so no recorded logs carry over between
     * tests.
     */
    private Backend backend;
    private Application app;

    @Before
    public void startBackend() {
        backend = Backend.start().routeApp();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Setting the privacy flag first means no privacy dialog is waited on, so runUntilMain can
     * carry the launched FlashActivity on to the MainActivity returned here.
     */
    private MainActivity startApp() {
        ShareprefrenceHelper.setPrivacyShow("shiji", true);
        return runUntilMain(launch().get()).get();
    }

    /** Sends the SDK's broadcast to the app and returns the activity intent it started, if any. */
    private Intent send(Intent push) {
        // Drops starts recorded earlier, such as the app's own launch, so the intent returned
        // below can only come from this push.
        Shadows.shadowOf(app).clearNextStartedActivities();
        // setPackage keeps the broadcast to the app's own receivers.
        app.sendBroadcast(push.setPackage(app.getPackageName()));
        // Robolectric delivers broadcasts through the main looper, so the receiver has not run
        // until the looper is idled.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // This is null when the receiver started nothing, which the logging-only pushes assert.
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    private Intent jpush(String action, String extra) {
        // The app's package is the category, and EXTRA_EXTRA carries the JSON payload. Tests also
        // pass null or non-JSON here to reach the receiver's fallback.
        return new Intent(action).addCategory(app.getPackageName()).putExtra(JPushInterface.EXTRA_EXTRA, extra);
    }

    private Intent tpnsClick(String customContent) {
        // The custom content string is the JSON the TPNS receiver routes on.
        return new Intent(XGPushBaseReceiver.ACTION_NOTIFICATION_CLICKED).putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, customContent);
    }

    private static boolean newTask(Intent i) {
        // A start from a receiver's non-activity context needs FLAG_ACTIVITY_NEW_TASK on Android,
        // so the tests check it wherever the receiver itself starts the screen.
        return (i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
    }

    private boolean slsLogged(String text) {
        // Matches a substring in every value of every log in every group the Backend received, so
        // a match proves the text was uploaded and not just printed to the device log.
        return backend.logGroups().stream().flatMap(g -> g.logs().stream())
                .anyMatch(log -> log.values().stream().anyMatch(v -> v.contains(text)));
    }

    @Test
    public void jpushOrderNotificationOpensTheOrderPage() {
        startApp();
        // Type "0" with orderNum "SO778" becomes the notification page with "type=0&orderId=SO778"
        // in its fragment.
        Intent opened = send(jpush(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"0\",\"orderNum\":\"SO778\"}"));
        assertEquals(CommonCordovaActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("external://feature/notification/notification.html#type=0&orderId=SO778", opened.getStringExtra("url"));
        assertTrue(newTask(opened));
        // The upload of the receiver's action line happens later, so it is polled with runUntil's
        // limit of 10000.
        runUntil(() -> slsLogged("MyReceiver Action:" + JPushInterface.ACTION_NOTIFICATION_OPENED), 10000);
    }

    @Test
    public void jpushRoutesOnTheExtraType() {
        // No startApp here: the receiver routes with no screen up. An empty type opens
        // MainActivity with type "2".
        Intent home = send(jpush(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"\"}"));
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("2", home.getStringExtra("type"));
        assertTrue(newTask(home));
        // Type "path" copies type and url into the notification page's fragment.
        Intent path = send(jpush(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"path\",\"url\":\"/goods/7\"}"));
        assertEquals("external://feature/notification/notification.html#type=path&url=/goods/7", path.getStringExtra("url"));
        // Type "main" passes url as JPushUrl and index as tabIndex. The check's default of -1
        // would show an index that was never set.
        Intent main = send(jpush(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"main\",\"url\":\"/cart\",\"index\":3}"));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("/cart", main.getStringExtra("JPushUrl"));
        assertEquals(3, main.getIntExtra("tabIndex", -1));
        assertTrue(newTask(main));
        // A payload that is not JSON, or no payload at all, falls back to MainActivity, as an
        // empty type does.
        assertEquals(MainActivity.class.getName(), send(jpush(JPushInterface.ACTION_NOTIFICATION_OPENED, "not json")).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), send(jpush(JPushInterface.ACTION_NOTIFICATION_OPENED, null)).getComponent().getClassName());
        // registration, messages and shown notifications are only logged
        assertNull(send(jpush(JPushInterface.ACTION_REGISTRATION_ID, null).putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "r1")));
        assertNull(send(jpush(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":\"0\"}").putExtra(JPushInterface.EXTRA_MESSAGE, "hello")));
        assertNull(send(jpush(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{}").putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 5)));
        // These lines are read from the device log through ShadowLog, not from the Backend's log
        // groups.
        assertTrue(logged("接收Registration Id : r1"));
        assertTrue(logged("自定义消息: hello"));
        assertTrue(logged("通知的ID: 5"));
    }

    @Test
    public void tpnsPathClickOpensThePage() {
        startApp();
        // Only the route before the first ';' reaches the home page fragment, so
        // "detail/7;jpushType=1;jpushDesc=Sale" becomes "#detail/7".
        Intent page = send(tpnsClick("{\"type\":\"path\",\"url\":\"detail/7;jpushType=1;jpushDesc=Sale\"}"));
        assertEquals(CommonCordovaActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("external://feature/homePage/homePage.html#detail/7", page.getStringExtra("url"));
        assertTrue(newTask(page));
        // A '?' query, unlike ';' parameters, is kept in the url.
        Intent query = send(tpnsClick("{\"type\":\"path\",\"url\":\"detail/7?jpushType=1\"}"));
        assertEquals("external://feature/homePage/homePage.html#detail/7?jpushType=1", query.getStringExtra("url"));
    }

    @Test
    public void tpnsRoutesOnTheCustomContent() {
        // logged out, a user's home page brings Main forward, then opens "my"
        Intent my = send(tpnsClick("{\"type\":\"path\",\"url\":\"userHomepage;id=9\"}"));
        // The url carries "home/my", not the user's homepage route that was pushed.
        assertEquals("external://feature/homePage/homePage.html#home/my", my.getStringExtra("url"));
        // send() returns only the first start, so the second one is read straight from the
        // shadow's queue.
        Intent main = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(newTask(main));
        // "rn" with no screen up: Main in a new task with the tab and its parameters
        Intent rn = send(tpnsClick("{\"type\":\"rn\",\"url\":\"tab=cart?k1=v1&k2=v2&jpushType=1\"}"));
        assertEquals(MainActivity.class.getName(), rn.getComponent().getClassName());
        assertEquals("cart", rn.getStringExtra("tabName"));
        assertEquals("{\"k1\":\"v1\",\"k2\":\"v2\"}", rn.getStringExtra("params"));
        assertTrue(newTask(rn));
        // with the splash screen up (neither Main nor a web page): it is brought forward
        FlashActivity flash = launch().get();
        // Empty custom content only brings the current screen forward, through a launcher-category
        // intent.
        Intent front = send(tpnsClick("{}"));
        assertEquals(FlashActivity.class.getName(), front.getComponent().getClassName());
        assertTrue(front.hasCategory(Intent.CATEGORY_LAUNCHER));
        // An "rn" push with an empty url is handled the same way as empty content.
        Intent again = send(tpnsClick("{\"type\":\"rn\",\"url\":\"\"}"));
        assertEquals(FlashActivity.class.getName(), again.getComponent().getClassName());
        // "rn" from a screen other than Main: that screen starts Main and the RN tab is stored
        Intent fromFlash = send(tpnsClick("{\"type\":\"rn\",\"url\":\"tab=me\"}"));
        // The message names both the intent and the current activity if this fails. Because
        // FlashActivity, not the receiver, starts Main here, the intent has no NEW_TASK flag.
        assertTrue(fromFlash + " " + MyApplication.getApplication().getCrtActivity(), MyApplication.getApplication().getCrtActivity() == flash && !newTask(fromFlash));
        assertEquals("me", fromFlash.getStringExtra("tabName"));
        assertEquals("tab", fromFlash.getStringExtra("tabParam"));
        // The stored tab name is capitalised, "me" becoming "Me".
        assertEquals("Me", MyApplication.RN_SELECTED_TAB);
    }

    @Test
    public void mainRegistersTpnsAndAsksHuaweiForItsToken() throws Exception {
        // The brand is set before startApp so that the start sees a Huawei device.
        ShadowBuild.setBrand("HUAWEI");
        startApp();
        // Main must copy this preferences token into Paper under txPushToken, which is polled just
        // below.
        String tpnsToken = app.getSharedPreferences("tpns_standin", 0).getString("token", null);
        runUntil(() -> tpnsToken.equals(io.paperdb.Paper.book().read("txPushToken")), 10000);
        runUntil(() -> logged("onRegisterResult"), 10000); // the receiver gets TPNS's FEEDBACK broadcast
        // The same getToken call, for the app's package and the "HCM" scope, gives the token that
        // Main's log line must contain.
        String hmsToken = com.huawei.hms.aaid.HmsInstanceId.getInstance(app).getToken(app.getPackageName(), "HCM");
        runUntil(() -> logged("get token: " + hmsToken), 10000);
    }

    @Test
    public void huaweiTokenAndMessageReachTheService() {
        // A NEW_TOKEN event carrying the device token "hw-token-1".
        Intent token = new Intent(HmsMessageService.ACTION_MESSAGING_EVENT).setPackage(app.getPackageName())
                .putExtra(HmsMessageService.EXTRA_MESSAGE_TYPE, HmsMessageService.TYPE_NEW_TOKEN)
                .putExtra(HmsMessageService.EXTRA_DEVICE_TOKEN, "hw-token-1");
        // A received-message event with id "m1" and JSON data.
        Intent message = new Intent(HmsMessageService.ACTION_MESSAGING_EVENT).setPackage(app.getPackageName())
                .putExtra(HmsMessageService.EXTRA_MESSAGE_TYPE, HmsMessageService.TYPE_RECEIVED_MESSAGE)
                .putExtra(HmsMessageService.EXTRA_MESSAGE_ID, "m1").putExtra(HmsMessageService.EXTRA_DATA, "{\"k\":1}");
        // Resolving through the package manager proves the manifest declares MyHmsMessageService
        // for this action, so the SDK's event would reach it.
        assertEquals(MyHmsMessageService.class.getName(),
                app.getPackageManager().resolveService(token, 0).serviceInfo.name);
        // The service is created and started directly with each event, under start ids 1 and 2.
        Robolectric.buildService(MyHmsMessageService.class, token).create().startCommand(0, 1);
        Robolectric.buildService(MyHmsMessageService.class, message).create().startCommand(0, 2);
        assertTrue(logged("onNewtoken2--hw-token-1"));
        // The received message is logged as JSON that includes its messageId.
        assertTrue(logged("\"messageId\":\"m1\""));
        // JPush's user service is declared for its SDK
        assertEquals("com.quadelin.service.JPushUserService", app.getPackageManager().resolveService(
                new Intent("cn.jiguang.user.service.action").setPackage(app.getPackageName()), 0).serviceInfo.name);
    }

    private static boolean logged(String text) {
        // Substring match over every message captured by ShadowLog, whatever its tag or level.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }
}
