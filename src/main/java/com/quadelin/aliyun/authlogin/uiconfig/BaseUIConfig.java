/*
 * Shared base for the one-click phone login page styles. init picks a concrete subclass by page
 * type, and that subclass's configAuthPage registers layouts, listeners and UI settings on the
 * PhoneNumberAuthHelper held here. Subclasses call updateScreenDimensions before reading
 * mScreenWidthDp and mScreenHeightDp, and may use createMessageView to add a hidden text view to
 * the page. The constructor sets the activity, its application context, the helper and the scene
 * string, which subclass callbacks then read.
 */
package com.quadelin.aliyun.authlogin.uiconfig;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.quadelin.utils.UIUtil;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

public abstract class BaseUIConfig {
    public Activity mActivity;
    public Context mContext;
    public PhoneNumberAuthHelper mAuthHelper;
    /**
     * Both dimensions stay 0 until updateScreenDimensions runs, so readers must call it first.
     */
    public int mScreenWidthDp; // 设备当前的方向下的屏幕宽度
    public int mScreenHeightDp;// 设备当前的方向下的屏幕高度

    public String mScene = "0";  //  用来区分从哪个页面跳转至登录，默认为0

    public BaseUIConfig(Activity activity, PhoneNumberAuthHelper authHelper,String scene) {
        this.mActivity = activity;
        // The application context, not the activity, is kept here; subclasses use it for toasts
        // and dp conversion.
        this.mContext =  activity.getApplicationContext();
        this.mAuthHelper = authHelper;
        this.mScene = scene;
    }

    /**
     * Maps pageType 0 to the full-screen portrait style and 4 to the bottom dialog style; any
     * other value returns null, so callers must check before calling configAuthPage.
     */
    public static BaseUIConfig init(int pageType, Activity activity, PhoneNumberAuthHelper authHelper,String scene) {
        BaseUIConfig uiConfig = null;
        switch (pageType) {
            case 0:
                uiConfig = new FullPortConfig(activity, authHelper,scene);
                break;

            case 4:
                uiConfig = new DialogBottomConfig(activity, authHelper,scene);
                break;
            default:
                break;
        }
        return uiConfig;

    }

    public abstract void configAuthPage();

    public void onResume() {

    }

    /**
     * 创建顶部消息视图（默认隐藏）
     */
    protected View createMessageView(int topMargin) {
        // Returns a text view 50dp high, centred horizontally and pushed down by topMargin dp,
        // hidden with GONE; the visibility change is also reported to VdsAgent.
        TextView tv = new TextView(mActivity);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                UIUtil.dp2px(mActivity,50));
        layoutParams.setMargins(0, UIUtil.dp2px(mContext,topMargin), 0, 0);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        tv.setText("test shiji");
        tv.setTextColor(Color.BLACK);
        tv.setVisibility(View.GONE);
        VdsAgent.onSetViewVisibility(tv, View.GONE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setLayoutParams(layoutParams);

        return tv;

    }

    /**
     * 测量屏幕的宽高
     */
    protected void updateScreenDimensions(int screenOrientation) {

        // The names are crossed: screenWidth holds the converted screen height and screenHeight
        // the converted width, and the switch below relies on that crossing.
        int screenWidth = UIUtil.px2dp(mContext,UIUtil.getScreenHeight(mContext));
        int screenHeight = UIUtil.px2dp(mContext,UIUtil.getScreenWidth(mContext));

        // 当前屏幕的旋转方向
        int uiOrientation = mActivity.getWindowManager().getDefaultDisplay().getRotation();

        // BEHIND is resolved to the activity's own requested orientation so it can match a case in
        // the switch below.
        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_BEHIND) {
            // 跟随当前Activity请求的方向
            screenOrientation = mActivity.getRequestedOrientation();
        }

        // 指定了横屏或竖屏时，以指定的方向为准
        switch (screenOrientation) {
            // A forced orientation overrides the real display rotation: landscape values map to
            // ROTATION_90 and portrait values to ROTATION_180; anything else keeps the display
            // rotation.
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                uiOrientation = Surface.ROTATION_90;
                break;

            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                uiOrientation = Surface.ROTATION_180;
                break;
        }

        // In rotation 0 or 180 the width field gets the converted getScreenWidth value and the
        // height field the getScreenHeight value; in 90 or 270 the two are exchanged.
        switch (uiOrientation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                mScreenWidthDp = screenHeight;
                mScreenHeightDp = screenWidth;
                break;

            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                mScreenWidthDp = screenWidth;
                mScreenHeightDp = screenHeight;
                break;
        }
    }

}
