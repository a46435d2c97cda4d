/*
 * Runs the app's version check under Robolectric against a local Backend whose app data carries a
 * chosen latest Android version and force flag. Each test calls startBackend first.
 * startMainAndCheck then walks from FlashActivity through the privacy dialog into MainActivity and
 * fires the check through the React Native module. checkAndWait blocks until Main has stored the
 * reply's grayscale id and no download is running. The tests then read the update dialog through
 * updateDialog, the install intent from the started-activity queue, and the unpacked H5 files in
 * the cache directory.
 */
package com.quadelin.shiji;

import static com.quadelin.shiji.AppStart.launch;
import static com.quadelin.shiji.AppStart.runUntil;
import static com.quadelin.shiji.AppStart.runUntilDialog;
import static com.quadelin.shiji.AppStart.runUntilMain;
import static com.quadelin.shiji.AppStart.show;
import static com.quadelin.shiji.AppStart.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.facebook.react.bridge.JavaOnlyMap;
import com.quadelin.shiji.react.BaseReactActivity;
import com.quadelin.shiji.react.module.NativeExecutorModule;
import com.quadelin.utils.ShareprefrenceHelper;
import com.quadelin.utils.SpUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** Version check from Main: the app update dialog and the H5 bundle update. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppUpdateTest {
    /**
     * Set by startBackend at the start of every test and stopped in stopBackend, which
     * dereferences it, so a test that never calls startBackend fails in its teardown with a
     * NullPointerException.
     */
    private Backend backend;

    /** The shipped data with the latest app version (and force flag) changed. */
    private void startBackend(long androidVersion, boolean force) throws Exception {
        // The path is relative to the working directory of the test run. Only app.androidVersion
        // and app.forceUpdate are overwritten; every other field stays as shipped.
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/backend/backend-data.json"))).getAsJsonObject();
        data.getAsJsonObject("app").addProperty("androidVersion", androidVersion);
        data.getAsJsonObject("app").addProperty("forceUpdate", force);
        // Writing a fresh temp file leaves the shipped JSON untouched, so each test starts from
        // the same data with only its own two values changed.
        Path file = Files.createTempFile("backend-data", ".json");
        Files.writeString(file, data.toString());
        backend = Backend.start(file).routeApp();
    }

    @After
    public void stopBackend() throws Exception {
        // Runs after every test whatever its outcome, so the backend is stopped even when an
        // assertion failed.
        backend.stop();
        // FileProvider keeps each authority's roots in a static map: a later test has other folders
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so it is opened with setAccessible and then read with a
        // null receiver.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Launcher -> privacy -> Main, then the RN tab bar asks for the version check. */
    private MainActivity startMainAndCheck() {
        // Both permissions are granted on the application before FlashActivity exists, so the
        // whole launch flow runs with them already held.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        FlashActivity flash = launch().get();
        runUntilDialog().findViewById(R.id.btn_ok).performClick();
        MainActivity main = runUntilMain(flash).get();
        // getCurrentReactContext can be null while the React instance is still starting, so this
        // chain needs Main's context to be ready by the time runUntilMain returns.
        checkAndWait(() -> main.getMainPageReactInstanceManager().getCurrentReactContext()
                .getNativeModule(NativeExecutorModule.class).doCheckVersion());
        return main;
    }

    /** Runs the check; waits until Main has handled the reply (it stores the grayscale id) and any H5 download ended. */
    private static void checkAndWait(Runnable check) {
        // The id is removed and committed before the check runs; a value left by an earlier check
        // would satisfy the wait at once, and the test would read state before this reply was
        // handled.
        SpUtils.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("currentGrayscaleConfigId").commit();
        check.run();
        // Both conditions must hold together: a non-empty grayscale id shows the reply arrived,
        // and isUpdating false shows any H5 download it started has ended.
        runUntil(() -> !SpUtils.getString(RuntimeEnvironment.getApplication(), "currentGrayscaleConfigId", "").isEmpty()
                && !MyApplication.getApplication().isUpdating(), 20000);
    }

    /** The update dialog while it shows (the login dialog may have opened after it). */
    private static Dialog updateDialog() {
        // ShadowDialog lists every dialog shown in the test, dismissed ones included, hence the
        // isShowing check. The first still-showing dialog with an alertTitle view is returned, and
        // null means none is up.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.alertTitle) != null) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void newerAppVersionShowsTheDialogAndUpdateInstallsTheDownloadedApk() throws Exception {
        // 200014 is one above the versionCode 200013 the app reports in its logs, so the check
        // offers an update; false keeps the optional form with Later and Ignore.
        startBackend(200014, false);
        MainActivity main = startMainAndCheck();
        runUntil(() -> updateDialog() != null, 10000);
        Dialog dialog = updateDialog();
        show("main-app-update", dialog.getWindow().getDecorView());
        // containsAll checks only that these texts appear somewhere in the dialog's views, not
        // their order or which button holds which.
        assertTrue(texts(dialog.getWindow().getDecorView()).containsAll(List.of(
                "New version", "Faster pages and a new wardrobe tab.", "Later", "Ignore", "Update")));

        // Installs from this app are allowed before button1 is clicked, so the flow that follows
        // the click runs with that permission in place.
        Shadows.shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        dialog.findViewById(R.id.button1).performClick();
        Intent[] install = new Intent[1];
        // Each poll takes one started activity off the queue. Intents with another action are
        // consumed and dropped, and install[0] ends up holding the install intent that stopped the
        // loop.
        runUntil(() -> (install[0] = Shadows.shadowOf(main).getNextStartedActivity()) != null
                && Intent.ACTION_INSTALL_PACKAGE.equals(install[0].getAction()), 20000);
        assertEquals("com.quadelin.shiji.fileprovider", install[0].getData().getAuthority());
        // DOWNLOAD_APK_NAME is used as a file path; the downloaded file's name must end in
        // _shiji-release.apk and the file must not be empty.
        File apk = new File(MyApplication.DOWNLOAD_APK_NAME);
        assertTrue(apk.getName().endsWith("_shiji-release.apk") && apk.length() > 0);
        // Ties the intent to the download: the content URI's path ends with the same file name as
        // the APK on disk.
        assertTrue(install[0].getData().getPath().endsWith(apk.getName()));
    }

    @Test
    public void newerH5BundleIsUnpackedAndLoadedOnTheNextPageLoad() throws Exception {
        startBackend(200012, false); // an older app version: no dialog
        MainActivity main = startMainAndCheck();
        // The H5 bundle lives under the cache directory at files/ plus the file_path string
        // resource; www holds the pages the WebView loads and www-target the newly fetched bundle.
        File files = new File(main.getCacheDir(), "files/" + main.getString(R.string.file_path));
        File home = new File(files, "www/feature/homePage/homePage.html");
        // Right after the check, only www-target/version exists and homePage.html does not, so the
        // check fetches the bundle but does not unpack it.
        assertTrue(new File(files, "www-target/version").isFile());
        assertFalse(home.exists());
        // 200012 is below the app's 200013, so no update dialog is shown.
        assertEquals(null, updateDialog());

        // the web page asks on its next load (SharePlugin checkWebVersion)
        main.getAppView().getPluginManager().exec("SharePlugin", "obtainData", "cb1",
                "[{\"name\":\"checkWebVersion\",\"url\":\"\"}]");
        // Unpacking happens after exec returns, so the test polls up to 10000 ms for the page
        // file.
        runUntil(() -> home.isFile(), 10000);
        // Once unpacked, www-target is removed and www/version holds the version the backend
        // served.
        assertFalse(new File(files, "www-target").exists());
        assertEquals("202406011200", Files.readString(new File(files, "www/version").toPath()));
        // The page keeps its relative script path, which resolves from www/feature/homePage to
        // www/js/app.js inside the unpacked tree.
        assertTrue(Files.readString(home.toPath()).contains("../../js/app.js"));
        WebView web = main.findViewById(R.id.web_layout);
        // the cache path replaces "android_asset" after "file:///": file:////data/... on a device
        runUntil(() -> Shadows.shadowOf(web).getLastLoadedUrl().startsWith("file:///" + home.getPath()), 5000);
        show("main-h5-updated", main.getWindow().getDecorView());
    }

    @Test
    public void forcedUpdateKeepsTheDialogUpWithoutLaterOrIgnore() throws Exception {
        // The same newer version as the optional case, with forceUpdate set to true.
        startBackend(200014, true);
        startMainAndCheck();
        runUntil(() -> updateDialog() != null, 10000);
        Dialog dialog = updateDialog();
        show("main-app-update-forced", dialog.getWindow().getDecorView());
        // isShown is false for button2 and button3, so the forced form leaves only button1
        // visible.
        assertFalse(dialog.findViewById(R.id.button2).isShown());
        assertFalse(dialog.findViewById(R.id.button3).isShown());
        // onBackPressed is called straight on the dialog, and the dialog is still showing
        // afterwards, so Back cannot dismiss a forced update.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void ignoredVersionIsStoredAndNotShownAgain() throws Exception {
        startBackend(200014, false);
        MainActivity main = startMainAndCheck();
        runUntil(() -> updateDialog() != null, 10000);
        updateDialog().findViewById(R.id.button3).performClick();
        // Clicking button3 stores the offered version, 200014, as the ignored one and closes the
        // dialog.
        assertEquals(200014, ShareprefrenceHelper.getIgnoreVersion());
        assertEquals(null, updateDialog());

        // The second check goes through Main's own checkAppVersion rather than the React module.
        // The reply still offers 200014, which now matches the ignored version, so no dialog
        // appears.
        checkAndWait(main::checkAppVersion);
        assertEquals(null, updateDialog());
    }

    @Test
    public void rnPageUpdateInstallsTheDownloadedApkThroughTheFileProvider() throws Exception {
        startBackend(200014, false);
        // These are the same permissions startMainAndCheck grants, but this test builds a React
        // page directly, with no launcher or Main.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        Bundle data = new Bundle();
        data.putString("pageName", "Mine");
        // The page name travels in a Bundle under the data extra; setup runs the activity through
        // create, start and resume.
        BaseReactActivity page = Robolectric.buildActivity(BaseReactActivity.class, new Intent().putExtra("data", data)).setup().get();
        // The reply gives the version and force flag as strings, and its download URL points at
        // this backend, so the APK comes from the same local server.
        String reply = "{\"status\":1,\"data\":{\"androidVersion\":\"200014\",\"androidForceUpdateApp\":\"0\","
                + "\"androidDownloadUrl\":\"" + backend.url() + "/download/app/shiji-release.apk\"}}";
        // The action name and a map with the reply JSON under appInfo are passed to execute; the
        // last argument is null.
        MyApplication.getApplication().getReactBuilder(page).getCurrentReactContext().getNativeModule(NativeExecutorModule.class)
                .execute("doUpdateApp", JavaOnlyMap.of("appInfo", reply), null);
        Intent[] install = new Intent[1];
        // From a React page, the install is started as ACTION_VIEW instead of the
        // ACTION_INSTALL_PACKAGE used from Main. As above, the poll consumes and drops intents
        // with other actions.
        runUntil(() -> (install[0] = Shadows.shadowOf(page).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(install[0].getAction()), 20000);
        assertEquals("com.quadelin.shiji.fileprovider", install[0].getData().getAuthority());
        assertTrue(install[0].getData().getPath().endsWith(new File(MyApplication.DOWNLOAD_APK_NAME).getName()));
    }
}
