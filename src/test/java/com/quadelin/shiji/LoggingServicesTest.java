/*
 * Exercises app services outside the pages: log groups as the backend receives them, the
 * uncaught-exception handler, analytics events, OAID storage, the connectivity receiver, the
 * location service, the launcher icon switch, a WorkManager worker and the floating back bar. A
 * fresh Backend runs around each test, and most tests reach MainActivity through startMain before
 * acting. Log checks go through waitForLog, which polls the groups the backend has collected.
 * Other tests drive Android components directly through Robolectric shadows and controllers and
 * then poll with runUntil.
 */
package com.quadelin.shiji;

import static com.quadelin.shiji.AppStart.launch;
import static com.quadelin.shiji.AppStart.runUntil;
import static com.quadelin.shiji.AppStart.runUntilDialog;
import static com.quadelin.shiji.AppStart.runUntilMain;
import static com.quadelin.shiji.AppStart.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.growingio.android.sdk.collection.AbstractGrowingIO;
import com.quadelin.receiver.SendMessageWorker;
import com.quadelin.service.IconReplaceService;
import com.quadelin.service.LocationService;
import com.quadelin.utils.SpUtils;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** SLS log, crash handler, events, OAID, network receiver, location, icon switch, worker, floating bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoggingServicesTest {
    private Backend backend;
    /**
     * Robolectric's application, read once when the test instance is built; it serves as the
     * context for system services, broadcasts and preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() {
        backend = Backend.start().routeApp();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private MainActivity startMain() {
        // The launch flow: FlashActivity, then btn_ok on the first dialog that appears, then the
        // MainActivity that follows Flash.
        FlashActivity flash = launch().get();
        runUntilDialog().findViewById(R.id.btn_ok).performClick();
        return runUntilMain(flash).get();
    }

    /** Waits for a log whose fields match, in a group of the given topic, and returns its fields. */
    private Map<String, String> waitForLog(String topic, Predicate<Map<String, String>> match) {
        // A one-element array lets the lambda hand its result out; creating a generic array this
        // way is unchecked.
        Map<String, String>[] found = new Map[1];
        // Each poll rescans every group received so far. If several logs match in one pass, the
        // last one in the backend's order is kept.
        runUntil(() -> {
            for (Backend.LogGroup group : backend.logGroups()) {
                for (Map<String, String> log : group.logs()) {
                    // A log counts only when its group has the given topic and the predicate
                    // accepts its fields.
                    if (group.topic().equals(topic) && match.test(log)) {
                        found[0] = log;
                    }
                }
            }
            return found[0] != null;
        }, 15000);
        return found[0];
    }

    @Test
    public void startSendsLogGroupsThroughTheSlsClient() {
        startMain();
        // The first message the app sends after start, in a DEBUG group; its fields carry the
        // version code and the channel.
        Map<String, String> log = waitForLog("DEBUG", l -> "用户进入FlashActivity".equals(l.get("msg")));
        assertEquals("200013", log.get("versionCode"));
        assertEquals("tencent", log.get("channel"));
        // Only the first received group's logstore is checked.
        assertEquals("im-shiji-android-log", backend.logGroups().get(0).logstore());
        // neither the stored preferences nor the phone number go into the logs
        assertFalse(log.containsKey("sp_app") || log.containsKey("sp_app_info") || log.containsKey("mobile"));
    }

    @Test
    public void networkErrorsGoToTheAlertBranch() {
        startMain();
        // The first argument selects topic and error type: 3 gives ALERT with error_type "1" and 4
        // gives ALERT with "2", as asserted below, while 1 in the OAID test gives DEBUG.
        com.quadelin.aliyun.aliyunsls.AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(3, "url error");
        com.quadelin.aliyun.aliyunsls.AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(4, "url status");
        assertEquals("1", waitForLog("ALERT", l -> "url error".equals(l.get("msg"))).get("error_type"));
        assertEquals("2", waitForLog("ALERT", l -> "url status".equals(l.get("msg"))).get("error_type"));
    }

    @Test
    public void uncaughtExceptionIsLoggedBeforeTheProcessEnds() {
        startMain();
        // Flash installed the app's handler; Bugly's, installed after it, hands crashes on to it
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The current security manager is kept and restored in finally, so later tests run without
        // the exit trap.
        SecurityManager keep = System.getSecurityManager();
        int[] exitCode = {0};
        // The replacement allows every check except exit. There it records the status and throws,
        // so the handler's System.exit unwinds back into this test instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitCode[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            // The handler is called directly on the test thread rather than through a real crash,
            // so its logging and its exit both run synchronously here.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom in a page"));
        } catch (SecurityException expected) {
            // System.exit(10) after the kill
        } finally {
            System.setSecurityManager(keep);
        }
        // exitCode stays 0 if exit was never reached, so the value 10 shows that the handler
        // called exit with that status.
        assertEquals(10, exitCode[0]);
        // The log is sent in a group with topic Exception; it is polled for because it may reach
        // the backend after exit was trapped.
        Map<String, String> log = waitForLog("Exception", l -> l.get("msg").contains("boom in a page"));
        assertTrue(log.get("msg").startsWith("全局异常: java.lang.IllegalStateException"));
    }

    @Test
    public void pageEventsReachTheAnalyticsSdks() {
        MainActivity main = startMain();
        // Clearing the log first makes the tag search below see only output produced after these
        // two calls.
        ShadowLog.clear();
        // Each exec goes through SharePlugin obtainData with its own callback id; the argument
        // array holds one object whose name field selects the action.
        main.getAppView().getPluginManager().exec("SharePlugin", "obtainData", "cb1",
                "[{\"name\":\"onAddCart\",\"itemId\":\"S1003\"}]");
        main.getAppView().getPluginManager().exec("SharePlugin", "obtainData", "cb2",
                "[{\"name\":\"growingSetUserId\",\"userId\":\"u42\"}]");
        // Both SDKs record what the app handed them: TalkingData an onAddItemToShoppingCart event
        // whose detail holds the item id, and GrowingIO a setUserId call carrying u42.
        runUntil(() -> TalkingDataSDK.getEvents().stream().anyMatch(e -> e.name.equals("onAddItemToShoppingCart") && e.detail.contains("S1003"))
                && AbstractGrowingIO.getInstance().getCalls().stream().anyMatch(c -> c.method.equals("setUserId") && "u42".equals(c.name)), 10000);
        // AppsFlyer (served) answers the event; AFEventHelper logs the answer under its name
        runUntil(() -> ShadowLog.getLogsForTag("QuadeLin").stream().anyMatch(l -> l.msg.startsWith("addShoppingBagSuccess")), 10000);
    }

    @Test
    public void oaidFromTheMsaSdkIsStoredAndLogged() {
        startMain();
        // the stand-in accepts no certificate: the app fetches one, gets none, and has no OAID
        runUntil(() -> backend.hits("/policy/com.quadelin.shiji.cert.pem") > 0, 10000);
        // After the certificate fetch, the OAID preference still reads as the empty string.
        assertEquals("", SpUtils.getString(app, "SP_KEY_OAID"));
        // a device whose SDK answers later (code 1008614) calls the listener back
        MyApplication.msaHelper.onSupport(new IdSupplier() {
            public boolean isSupported() { return true; }
            public boolean isLimited() { return false; }
            public boolean isSupportRequestOAIDPermission() { return false; }
            public String getOAID() { return "oaid-7f3a"; }
        });
        assertEquals("oaid-7f3a", SpUtils.getString(app, Constants.SP_KEY_OAID));
        // A DEBUG log sent after the callback carries the stored OAID in its oaid field, so logs
        // sent later pick up the value the callback saved.
        com.quadelin.aliyun.aliyunsls.AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "after oaid");
        assertEquals("oaid-7f3a", waitForLog("DEBUG", l -> "after oaid".equals(l.get("msg"))).get("oaid"));
    }

    @Test
    public void losingAndRegainingTheNetworkToastsReloadsAndTellsRn() {
        MainActivity main = startMain();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so the same object can be restored below.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // Clearing the active network and sending CONNECTIVITY_ACTION simulates a loss. Idling the
        // main looper runs the receiver, and the toast it posts, before the assertions.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals("网络未连接!", ShadowToast.getTextOfLatestToast());
        assertFalse(MyApplication.IS_NETWORK_AVAILABLE);

        // Restoring the network makes the receiver set the flag, reload the WebView and emit
        // networkStatus to React Native, all checked after the looper idles.
        Shadows.shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(MyApplication.IS_NETWORK_AVAILABLE);
        assertTrue(Shadows.shadowOf((android.webkit.WebView) main.findViewById(R.id.web_layout)).getReloadInvocations() > 0);
        // Each emitted event is an array of name and payload; a match needs the name networkStatus
        // and a payload whose text contains "1".
        assertTrue(main.getMainPageReactInstanceManager().getCurrentReactContext().emittedEvents().stream()
                .anyMatch(e -> e[0].equals("networkStatus") && e[1].toString().contains("1")));
        // Only the recovery log is polled for, since it reaches the backend asynchronously.
        waitForLog("DEBUG", l -> "网络恢复!".equals(l.get("msg")));
    }

    @Test
    public void regainingTheNetworkOnFlashRecreatesIt() {
        // FlashActivity is left on its privacy dialog, so it is the current activity when the
        // network drops.
        FlashActivity flash = launch().get();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        android.app.Activity current = MyApplication.getApplication().getCrtActivity();
        // After the restore, the current activity is a FlashActivity but not the one launched, so
        // the receiver recreated Flash.
        assertTrue(current instanceof FlashActivity && current != flash);
    }

    @Test
    public void locationServiceStoresAFixWhenLoggedOutAndUploadsItWithAToken() {
        // Fine location is granted and the GPS provider enabled before Main starts, so the service
        // it starts can receive a fix.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        io.paperdb.Paper.book().delete("token"); // signed out: Paper's book outlives earlier tests in this JVM
        MainActivity main = startMain();

        // the start asks for the location config; its switch is on, so LocationService takes a fix
        Intent[] started = new Intent[1];
        // Robolectric records the service start from Main without running it, so the test builds
        // LocationService itself from the recorded intent.
        runUntil(() -> (started[0] = Shadows.shadowOf(main).getNextStartedService()) != null, 10000);
        // startId 1. The controller is kept so that this first service can be destroyed at the
        // end.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started[0]).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(121.47);
        fix.setLatitude(31.23);
        // The fix goes to listeners on the GPS provider. While signed out, it is stored as
        // longitude then latitude: 121.47,31.23.
        Shadows.shadowOf(lm).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals("121.47,31.23", SpUtils.getString(app, "key_location"));

        // With a token from backend.login and type 2, getLocationInfo starts the service again;
        // this second run uploads the fix.
        MyApplication.getApplication().getLocationInfo(main, backend.login("13800000001"), 2);
        // A second service is built from the newly recorded intent with startId 2, and the same
        // fix is simulated again.
        Robolectric.buildService(LocationService.class, Shadows.shadowOf(main).getNextStartedService()).create().startCommand(0, 2);
        Shadows.shadowOf(lm).simulateLocation(fix);
        // KEY_LOCATION_DATE_2 is written once the upload is done. Only then is the first upload
        // request's body read for the latitude, 31.23.
        runUntil(() -> !SpUtils.getString(app, Constants.KEY_LOCATION_DATE_2).isEmpty(), 10000);
        assertEquals("31.23", backend.received("/imapptoc/user/location/upload").get(0).getAsJsonObject("body").get("latitude").getAsString());
        service.destroy();
    }

    @Test
    public void iconReplaceServiceSwitchesTheLauncherAlias() {
        PackageManager pm = app.getPackageManager();
        // These are the two launcher aliases; after each switch, one is enabled and the other
        // disabled.
        ComponentName normal = new ComponentName(app, "com.quadelin.shiji.Normal");
        ComponentName special = new ComponentName(app, "com.quadelin.shiji.Special");
        startIconService(1);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(special));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(normal));
        // The switch is also saved as JSON in replaceIconInfo, here with replaceType 1.
        assertTrue(SpUtils.getString(app, "replaceIconInfo").contains("\"replaceType\":1"));
        startIconService(2);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(normal));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(special));
    }

    /** The intent MainActivity.checkReplaceIcon builds; the IntentService handles it on its worker. */
    private void startIconService(int type) {
        // The type extra selects the alias: 1 enables Special and, as asserted above, 2 enables
        // Normal.
        Intent intent = new Intent(app, IconReplaceService.class).putExtra("type", type);
        ServiceController<IconReplaceService> service = Robolectric.buildService(IconReplaceService.class, intent).create();
        // startCommand hands the intent to the IntentService, which switches aliases on its worker
        // thread; hence the wait below, up to 5000 ms.
        service.startCommand(0, 1);
        ComponentName on = new ComponentName(app, type == 1 ? "com.quadelin.shiji.Special" : "com.quadelin.shiji.Normal");
        runUntil(() -> app.getPackageManager().getComponentEnabledSetting(on) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 5000);
        // Each call builds and then destroys its own service, so the two switches in the test use
        // two separate instances.
        service.destroy();
    }

    @Test
    public void sendMessageWorkerRunsWhenEnqueued() throws Exception {
        // WorkManager is initialized with a default configuration before getInstance, which needs
        // an initialized instance.
        WorkManager.initialize(app, new Configuration.Builder().build());
        // A one-time request with no constraints; its id is used to poll its state.
        OneTimeWorkRequest request = OneTimeWorkRequest.from(SendMessageWorker.class);
        WorkManager.getInstance(app).enqueue(request);
        runUntil(() -> {
            try {
                // get() blocks on the future. Any exception becomes an AssertionError, so the test
                // fails at once instead of polling again.
                WorkInfo info = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
                // Only SUCCEEDED ends the wait; a failed or cancelled run does not.
                return info != null && info.getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000);
    }

    @Test
    public void floatingBarShowsWithABackLinkAndCloses() throws Exception {
        // backXHS is set before Main starts, so Main shows the floating bar with its close button;
        // closing the bar clears this value.
        MyApplication.backXHS = "xhsdiscover://home";
        MainActivity main = startMain();
        View close = main.findViewById(R.id.btn_close);
        assertTrue(close.isShown());
        show("main-floating", main.getWindow().getDecorView());
        View bar = main.findViewById(R.id.floating_window);
        int[] at = new int[2];
        // The touch goes to the center of the close button in screen coordinates. For example,
        // close at (40, 100) with a 60 by 60 size gives x 70 and y 130.
        close.getLocationOnScreen(at);
        float x = at[0] + close.getWidth() / 2f;
        float y = at[1] + close.getHeight() / 2f;
        // A down and an up at the same point, 10 ms apart, are dispatched to the bar itself, so
        // the bar's own touch handling decides that close was hit.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        // findViewById returning null shows that the bar was removed from the view hierarchy, not
        // just hidden.
        assertNull(main.findViewById(R.id.floating_window));
        assertEquals("", MyApplication.backXHS);
    }
}
