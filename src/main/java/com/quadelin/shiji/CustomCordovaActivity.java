/*
 * Cordova host activity that inflates its own layout, wraps the SystemWebView found there in a
 * Cordova web view, and loads a bundled home page. In onCreate, the layout must be set before
 * super.init(), which builds the web view through makeWebView() and then calls createViews().
 * Version numbers from CheckVersionHelper decide between a locally stored launch URL and the asset
 * launch URL in getRealUrl. Two bottom buttons report their clicks to the GrowingIO agent.
 */
package com.quadelin.shiji;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.utils.CheckVersionHelper;
import com.quadelin.utils.LogUtil;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class CustomCordovaActivity extends CordovaActivity {

    /**
     * The web view already sits inside the layout set in onCreate, so only its color and focus are
     * applied here.
     */
    @Override
    protected void createViews() {

        // Apply the configured background color to the WebView, if any
        if (preferences.contains("BackgroundColor")) {
            // The contains check means that when no BackgroundColor preference exists, the view
            // keeps its own background, and the black fallback is not applied.
            int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
            appView.getView().setBackgroundColor(backgroundColor);
        }

        // Takes focus even in touch mode, so input goes to the web view.
        appView.getView().requestFocusFromTouch();
    }

    @Override
    protected CordovaWebView makeWebView() {

        // Load the SystemWebView from the layout.
        SystemWebView systemWebView = (SystemWebView) findViewById(R.id.cordovaWebView);
        // findViewById returns null if setContentView has not run yet, and the cast throws if
        // R.id.cordovaWebView is not a SystemWebView.
        return new CordovaWebViewImpl(new SystemWebViewEngine(systemWebView));
    }

    /**
     * Give priority to asset version or local version
     *
     * @param target the url you want to launch
     * @return the url you want to load
     */
    public String getRealUrl(String target) {
        String trueUrl = "";


        // The local copy wins only when its version is strictly higher. With equal versions the
        // asset URL is used, so asset 3 and local 3 give "<assetLaunchUrl>#target".
        if (CheckVersionHelper.getInstance().getAssetVersion() < CheckVersionHelper.getInstance().getLocalVersion()) {
            trueUrl = CheckVersionHelper.getInstance().getLocalUrl() + "#" + target;
        } else {
            // The target goes after '#', so a target of "home" gives "<launchUrl>#home".
            trueUrl = CheckVersionHelper.getInstance().getAssetLanchUrl() + "#" + target;
        }

        LogUtil.d("trueurl::" + trueUrl);
        return trueUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customcordova);
        // loadConfig fills preferences, which createViews reads during init.
        super.loadConfig();
        super.init();

        String st = String.valueOf(System.nanoTime());
        // This overrides any launchUrl taken from the config, and the path is loaded as is without
        // passing through getRealUrl.
        launchUrl = "file:///android_asset/www/feature/homePage/homePage.html";
        // false keeps the existing plugin instances instead of recreating them for this load.
        appView.loadUrlIntoView(launchUrl, false);
        findViewById(R.id.btn_cart).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                // Hands the click to the GrowingIO agent for tracking before anything else in the
                // handler runs.
                VdsAgent.onClick(this, v);
                String en = String.valueOf(System.nanoTime());
            }
        });

        // This handler only reports the click to the agent and does not navigate.
        findViewById(R.id.btn_my).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
            }
        });

    }
}
