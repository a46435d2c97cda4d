package com.rich.oauth.core;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.rich.oauth.callback.InitCallback;
import com.rich.oauth.callback.TokenCallback;

import java.util.UUID;

/**
 * Stand-in for the RichAuth one-click login SDK's RichAuth (not served here). Nothing talks to a
 * carrier: init succeeds while the device's mobile network is connected (the carrier pre-fetch
 * needs it), and login keeps the page configuration (its auth content view) and hands back a
 * random carrier token with the operator type. Callbacks arrive on the main thread.
 */
public final class RichAuth {

    /** Operator type reported for every device: "1" (China Mobile). */
    private static final String OPERATOR_TYPE = "1";

    private static final RichAuth INSTANCE = new RichAuth();

    /** Configuration of the open login page; null when no page is open. */
    private volatile UIConfigBuild openPage;
    private volatile TokenCallback openCallback;

    private RichAuth() {
    }

    public static RichAuth getInstance() {
        return INSTANCE;
    }

    /** Succeeds while the mobile network is connected, else fails; the app id and the timeout are not used. */
    public void init(Activity activity, String appId, InitCallback callback, int timeout) {
        NetworkInfo mobile = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null && mobile.isConnected()) {
            runOnMainThread(callback::onInitSuccess);
        } else {
            runOnMainThread(() -> callback.onInitFailure("mobile network not connected"));
        }
    }

    /**
     * Opens the login page in name only: the configuration is kept until closeOauthPage, and the
     * callback gets a fresh token with the operator type unless the page was closed first. With
     * auto-close on, the page closes after the token is handed back.
     */
    public void login(Activity activity, TokenCallback callback, UIConfigBuild config) {
        openPage = config;
        openCallback = callback;
        String token = UUID.randomUUID().toString().replace("-", "");
        String carrier = getOperatorType(activity);
        runOnMainThread(() -> {
            if (openPage != config) {
                return; // closed before the login was tapped: no token
            }
            callback.onTokenSuccessResult(token, carrier);
            if (config != null && config.isAutoClosAuthPage()) {
                closeOauthPage();
            }
        });
    }

    /** The auth content view of the open login page, or null when none is open. */
    public View getAuthContentView() {
        UIConfigBuild page = openPage;
        return page == null ? null : page.getAuthContentView();
    }

    public void closeOauthPage() {
        openPage = null;
        openCallback = null;
    }

    /**
     * The device's back key on the open login page: handed to the callback's onBackPressedListener;
     * a page with auto-close on also closes.
     */
    public void pressBack() {
        UIConfigBuild page = openPage;
        TokenCallback callback = openCallback;
        if (page == null || callback == null) {
            return;
        }
        callback.onBackPressedListener();
        if (page.isAutoClosAuthPage()) {
            closeOauthPage();
        }
    }

    /** "1" China Mobile, "2" China Unicom, "3" China Telecom; the stand-in always answers "1". */
    public String getOperatorType(Context context) {
        return OPERATOR_TYPE;
    }

    /** Drops a pre-fetched number; the stand-in keeps none, so there is nothing to drop. */
    public void delscrip(Context context) {
    }

    private static void runOnMainThread(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
