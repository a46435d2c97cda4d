package com.rich.oauth.callback;

import android.content.Context;

import org.json.JSONObject;

/**
 * Stand-in for the RichAuth SDK's TokenCallback (not served here): the callbacks of
 * RichAuth.login. The stand-in answers through onTokenSuccessResult only.
 */
public interface TokenCallback {

    void onCheckboxChecked(Context context, JSONObject jsonObject);

    void onCheckboxCheckedChange(boolean checked);

    void onLoginClickComplete(Context context, JSONObject jsonObject);

    void onLoginClickStart(Context context, JSONObject jsonObject);

    /**
     * @param token   the carrier token
     * @param carrier the operator type, as RichAuth.getOperatorType gives it
     */
    void onTokenSuccessResult(String token, String carrier);

    void onTokenFailureResult(String message);

    void onBackPressedListener();

    void onOtherLoginWayResult();
}
