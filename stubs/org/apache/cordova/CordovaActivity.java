// Stands in for org.apache.cordova.CordovaActivity of the served framework 10.1.1: the app was
// written against a modified Cordova whose activity also has the fields webView and cordovaWebView
// and the hooks initCordovaView(), setUpContentView(), createCordovaWebView(),
// createWebViewEngine() and applyWebViewStyle(). Everything else is the served class's behaviour,
// handed on to the served framework (ConfigXmlParser, CordovaWebViewImpl, CordovaInterfaceImpl,
// PluginManager). This file's class replaces the served one in target/classes (see the build).
package org.apache.cordova;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CordovaActivity extends AppCompatActivity {
    public static String TAG = "CordovaActivity";

    // One web view under three names: appView (stock), webView (set by initCordovaView) and
    // cordovaWebView (subclasses that make their own view set it). Whichever a subclass sets is
    // taken over by the others before this class uses the view (see adoptView).
    protected CordovaWebView appView;
    protected CordovaWebView webView;
    protected CordovaWebView cordovaWebView;

    protected boolean keepRunning = true;
    protected boolean immersiveMode;

    // Read from res/xml/config.xml
    protected CordovaPreferences preferences;
    protected String launchUrl;
    protected ArrayList<PluginEntry> pluginEntries;
    protected CordovaInterfaceImpl cordovaInterface;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        loadConfig();
        LOG.setLogLevel(preferences.getString("loglevel", "ERROR"));
        LOG.i(TAG, "Apache Cordova native platform version " + CordovaWebView.CORDOVA_VERSION + " is starting");
        LOG.d(TAG, "CordovaActivity.onCreate()");

        if (!preferences.getBoolean("ShowTitle", false)) {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        if (preferences.getBoolean("SetFullscreen", false)) {
            preferences.set("Fullscreen", true);
        }
        if (preferences.getBoolean("Fullscreen", false)) {
            if (!preferences.getBoolean("FullscreenNotImmersive", false)) {
                immersiveMode = true;
                setImmersiveUiVisibility();
            } else {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);

        cordovaInterface = makeCordovaInterface();
        if (savedInstanceState != null) {
            cordovaInterface.restoreInstanceState(savedInstanceState);
        }
    }

    /** Stock entry point: makes the web view unless a subclass already set one. */
    protected void init() {
        if (adoptView() == null) {
            initCordovaView();
        }
        adoptView();
    }

    /** Makes the web view, puts it on screen, starts it and its plugins. */
    protected void initCordovaView() {
        webView = makeWebView();
        appView = webView;
        cordovaWebView = webView;
        setUpContentView();
        if (!webView.isInitialized()) {
            webView.init(cordovaInterface, pluginEntries, preferences);
        }
        cordovaInterface.onCordovaInit(webView.getPluginManager());

        // Wire the hardware volume controls to control media if desired.
        if ("media".equals(preferences.getString("DefaultVolumeStream", "").toLowerCase(Locale.ENGLISH))) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }

    @SuppressWarnings("deprecation")
    protected void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        preferences = parser.getPreferences();
        preferences.setPreferencesBundle(getIntent().getExtras());
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();
        Config.parser = parser;
    }

    protected void setUpContentView() {
        createViews();
    }

    /**
     * Shows the web view as the content view unless a layout already holds it, then styles it.
     */
    protected void createViews() {
        View view = appView.getView();
        if (view.getParent() == null) {
            view.setId(100);
            view.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setContentView(view);
        }
        applyWebViewStyle();
    }

    protected void applyWebViewStyle() {
        if (preferences.contains("BackgroundColor")) {
            try {
                int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
                appView.getView().setBackgroundColor(backgroundColor);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        appView.getView().requestFocusFromTouch();
    }

    protected CordovaWebView makeWebView() {
        return createCordovaWebView();
    }

    protected CordovaWebView createCordovaWebView() {
        return new CordovaWebViewImpl(makeWebViewEngine());
    }

    protected CordovaWebViewEngine makeWebViewEngine() {
        return createWebViewEngine();
    }

    protected CordovaWebViewEngine createWebViewEngine() {
        return CordovaWebViewImpl.createEngine(this, preferences);
    }

    protected CordovaInterfaceImpl makeCordovaInterface() {
        return new CordovaInterfaceImpl(this) {
            @Override
            public Object onMessage(String id, Object data) {
                // Plugins can call this to talk to the activity.
                return CordovaActivity.this.onMessage(id, data);
            }
        };
    }

    public void loadUrl(String url) {
        if (adoptView() == null) {
            init();
        }
        keepRunning = preferences.getBoolean("KeepRunning", true);
        appView.loadUrlIntoView(url, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.d(TAG, "Paused the activity.");
        if (adoptView() != null) {
            // CB-9382 If there is an activity that started for result, the main activity is
            // going to the background; don't stop it then.
            boolean keep = keepRunning || cordovaInterface.activityResultCallback != null;
            appView.handlePause(keep);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (adoptView() != null) {
            appView.onNewIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.d(TAG, "Resumed the activity.");
        if (adoptView() == null) {
            return;
        }
        if (!getWindow().getDecorView().hasFocus()) {
            // Force the window to have focus, so the application always receives user input.
            getWindow().getDecorView().requestFocus();
        }
        appView.handleResume(keepRunning);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LOG.d(TAG, "Stopped the activity.");
        if (adoptView() != null) {
            appView.handleStop();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LOG.d(TAG, "Started the activity.");
        if (adoptView() != null) {
            appView.handleStart();
        }
    }

    @Override
    public void onDestroy() {
        LOG.d(TAG, "CordovaActivity.onDestroy()");
        super.onDestroy();
        if (adoptView() != null) {
            appView.handleDestroy();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && immersiveMode) {
            setImmersiveUiVisibility();
        }
    }

    @SuppressWarnings("deprecation")
    protected void setImmersiveUiVisibility() {
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Capture requestCode here so that it is captured in the setActivityResultCallback() case.
        cordovaInterface.setActivityResultRequestCode(requestCode);
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LOG.d(TAG, "Incoming Result. Request code = " + requestCode);
        super.onActivityResult(requestCode, resultCode, intent);
        cordovaInterface.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The web view reported an error: shows the configured errorUrl, or else an error dialog
     * (which closes the activity unless the host could not be looked up).
     */
    public void onReceivedError(final int errorCode, final String description, final String failingUrl) {
        final String errorUrl = preferences.getString("errorUrl", null);
        if (errorUrl != null && !failingUrl.equals(errorUrl) && adoptView() != null) {
            runOnUiThread(() -> appView.showWebPage(errorUrl, false, true, null));
        } else {
            final boolean exit = errorCode != WebViewClient.ERROR_HOST_LOOKUP;
            runOnUiThread(() -> {
                if (exit) {
                    if (adoptView() != null) {
                        appView.getView().setVisibility(View.GONE);
                    }
                    displayError("Application Error", description + " (" + failingUrl + ")", "OK", exit);
                }
            });
        }
    }

    public void displayError(final String title, final String message, final String button, final boolean exit) {
        runOnUiThread(() -> {
            try {
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setMessage(message);
                dlg.setTitle(title);
                dlg.setCancelable(false);
                dlg.setPositiveButton(button, (dialog, which) -> {
                    dialog.dismiss();
                    if (exit) {
                        finish();
                    }
                });
                dlg.create();
                dlg.show();
            } catch (Exception e) {
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (adoptView() != null) {
            appView.getPluginManager().postMessage("onCreateOptionsMenu", menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (adoptView() != null) {
            appView.getPluginManager().postMessage("onPrepareOptionsMenu", menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (adoptView() != null) {
            appView.getPluginManager().postMessage("onOptionsItemSelected", item);
        }
        return true;
    }

    /** Called by plugins (through CordovaInterface.onMessage) and by the web view. */
    public Object onMessage(String id, Object data) {
        if ("onReceivedError".equals(id)) {
            JSONObject d = (JSONObject) data;
            try {
                onReceivedError(d.getInt("errorCode"), d.getString("description"), d.getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("exit".equals(id)) {
            finish();
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        cordovaInterface.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adoptView() == null) {
            return;
        }
        PluginManager pm = appView.getPluginManager();
        if (pm != null) {
            pm.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            LOG.d(TAG, "JSONException: Parameters fed into the method are not valid");
            e.printStackTrace();
        }
    }

    /**
     * Makes appView, webView and cordovaWebView name the same view (the first set, in that
     * order) and tells the CordovaInterface its plugins if a subclass made and started the view
     * itself. Returns the view, or null when none is made yet.
     */
    private CordovaWebView adoptView() {
        CordovaWebView view = appView != null ? appView : cordovaWebView != null ? cordovaWebView : webView;
        appView = view;
        webView = view;
        cordovaWebView = view;
        if (view != null && cordovaInterface != null && cordovaInterface.pluginManager == null
                && view.getPluginManager() != null) {
            cordovaInterface.onCordovaInit(view.getPluginManager());
        }
        return view;
    }
}
