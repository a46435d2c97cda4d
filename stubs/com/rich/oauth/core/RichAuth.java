package com.rich.oauth.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.rich.oauth.callback.InitCallback;
import com.rich.oauth.callback.TokenCallback;

import java.util.UUID;

/**
 * Stand-in for the RichAuth one-click login SDK's RichAuth (not served here). Nothing talks to a
 * carrier: init succeeds, and login keeps the page configuration (its auth content view) and
 * hands back a random carrier token with the operator type. Callbacks arrive on the main thread.
 */
public final class RichAuth {

    /** Operator type reported for every device: "1" (China Mobile). */
    private static final String OPERATOR_TYPE = "1";

    private static final RichAuth INSTANCE = new RichAuth();

    /** Configuration of the open login page; null when no page is open. */
    private volatile UIConfigBuild openPage;

    private RichAuth() {
    }

    public static RichAuth getInstance() {
        return INSTANCE;
    }

    /** Always succeeds; the app id and the timeout are not used. */
    public void init(Activity activity, String appId, InitCallback callback, int timeout) {
        runOnMainThread(callback::onInitSuccess);
    }

    /**
     * Opens the login page in name only: the configuration is kept until closeOauthPage, and the
     * callback gets a fresh token with the operator type. With auto-close on, the page closes
     * after the token is handed back.
     */
    public void login(Activity activity, TokenCallback callback, UIConfigBuild config) {
        openPage = config;
        String token = UUID.randomUUID().toString().replace("-", "");
        String carrier = getOperatorType(activity);
        runOnMainThread(() -> {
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
