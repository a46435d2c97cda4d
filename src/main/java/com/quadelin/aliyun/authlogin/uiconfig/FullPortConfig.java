/*
 * Configures the one-click login page as a full-screen portrait activity. configAuthPage installs
 * a click listener for the SDK's built-in controls and clears earlier registrations. It then adds
 * an XML layout whose return, other-way and carrier-text views are wired in onViewCreated, a
 * hidden message view, and an AuthUIConfig with fixed dp offsets. The other-way button reads
 * mScene to choose a web login route and opens it through startWebActivity, which launches
 * CommonCordovaActivity only while no H5 update is in progress.
 */
package com.quadelin.aliyun.authlogin.uiconfig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.shiji.CommonCordovaActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.UIUtil;
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.CustomInterface;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;

import org.json.JSONException;
import org.json.JSONObject;

public class FullPortConfig extends BaseUIConfig {
    /**
     * Log tag for the click listener's Log.e calls.
     */
    private final String TAG = "全屏竖屏样式";

    public FullPortConfig(Activity activity, PhoneNumberAuthHelper authHelper,String scene) {
        super(activity, authHelper,scene);
    }

    @Override
    public void configAuthPage(){

        // 授权页控制事件回调
        mAuthHelper.setUIClickListener(new AuthUIControlClickListener() {
            @Override
            public void onClick(String code, Context context, String jsonObj) {
                JSONObject jsonObject;
                // Empty text gives null and malformed JSON gives an empty object, so optBoolean
                // and optString return defaults on the fallback object.
                try {
                    if (!TextUtils.isEmpty(jsonObj)) {
                        jsonObject = new JSONObject(jsonObj);
                    } else {
                        jsonObject = null;
                    }
                } catch (JSONException e) {
                    jsonObject = new JSONObject();
                }

                switch (code) {
                    // Code 700000 logs, uploads an exit record and closes the login page.
                    case "700000":
                        LogUtil.d("点击了授权页默认返回按钮");
                        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:用户退出一键登录");
                        mAuthHelper.quitLoginPage();
                        break;

                    case "700001":
                        Log.e(TAG, "点击了授权页默认切换其他登录方式");
                        break;

                    case "700002":
                        // Same rule as the dialog style: the toast appears unless the payload has
                        // isChecked true, including when the payload was empty.
                        if (jsonObject == null || !jsonObject.optBoolean("isChecked")) {
                            Toast toast = Toast.makeText(mContext, "请勾选同意服务条款", Toast.LENGTH_SHORT);
                            toast.show();
                            VdsAgent.showToast(toast);
                        }
                        break;

                    // Codes 700003 and 700004 only log fields read from the parsed payload: the
                    // new checkbox state, or the agreement name and url.
                    case "700003":
                        Log.e(TAG, "checkbox状态变为" + jsonObject.optBoolean("isChecked"));
                        break;

                    case "700004":
                        Log.e(TAG, "点击协议，name: " + jsonObject.optString("name") + ", url: " + jsonObject.optString("url"));
                        break;

                }
            }
        });


        // Clearing happens after the listener is set and before the new layout and view are added,
        // so each call registers one layout and one message view from an empty start.
        mAuthHelper.removeAuthRegisterXmlConfig();
        mAuthHelper.removeAuthRegisterViewConfig();

        /**
         * XML布局方式添加布局控件
         */
        AuthRegisterXmlConfig xmlConfig = new AuthRegisterXmlConfig.Builder()
                .setLayout(R.layout.view_ali_auth_fullview, new AbstractPnsViewDelegate() {
                    @Override
                    public void onViewCreated(View view) {
                        // The custom return control only closes the page; unlike code 700000 it
                        // uploads no log.
                        findViewById(com.rich.oauth.R.id.cmcc_ouath_navi_return).setOnClickListener(new View.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View v) {
                                VdsAgent.onClick(this, v);
                                mAuthHelper.quitLoginPage();
                            }
                        });

                        findViewById(com.rich.oauth.R.id.cmcc_ouath_other_way).setOnClickListener(new View.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View v) {
                                VdsAgent.onClick(this, v);
                                // 根据来源场景打开对应的登录页
                                LogUtil.d("其他方式登录:"+mScene);
                                // Scene 1 opens the logon route and scene 2 the logon/home route;
                                // for the default "0" or any other scene the button does nothing
                                // beyond logging.
                                if(mScene.equals("1")){
                                    startWebActivity(mActivity,"external://feature/homePage/homePage.html#/logon");

                                }else if(mScene.equals("2")){
                                    startWebActivity(mActivity,"external://feature/homePage/homePage.html#/logon/home");
                                }
                            }
                        });
                        // The notice text is set only for the three carrier codes CMCC, CUCC and
                        // CTCC; any other name leaves the layout's own text.
                        String currentCarrierName = mAuthHelper.getCurrentCarrierName();
                        switch (currentCarrierName) {
                            case "CMCC":
                                ((TextView) findViewById(com.rich.oauth.R.id.cmcc_ouath_state_text)).setText("手机认证服务由中国移动提供");
                                break;
                            case "CUCC":
                                ((TextView) findViewById(com.rich.oauth.R.id.cmcc_ouath_state_text)).setText("手机认证服务由中国联通提供");
                                break;
                            case "CTCC":
                                ((TextView) findViewById(com.rich.oauth.R.id.cmcc_ouath_state_text)).setText("手机认证服务由中国电信提供");
                                break;
                        }

                    }
                }).build();

        mAuthHelper.addAuthRegisterXmlConfig(xmlConfig);


        //注册控件
        mAuthHelper.addAuthRegistViewConfig("switch_msg", new AuthRegisterViewConfig.Builder()
                .setView(createMessageView(350))
                .setRootViewId(R.layout.auth_other_login)
                .setCustomInterface(new CustomInterface() {
                    @Override
                    public void onClick(Context context) {
                    }
                })
                .build());

        // 授权页UI配置
        int screenOrientation = Build.VERSION.SDK_INT == Build.VERSION_CODES.O ?
                ActivityInfo.SCREEN_ORIENTATION_BEHIND : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        // Same orientation rule as the dialog style: BEHIND on API 26 exactly, sensor portrait
        // elsewhere. Measuring refreshes the shared dimension fields, while the offsets below are
        // fixed numbers.
        updateScreenDimensions(screenOrientation);

        // Button height comes from a pixel dimension resource converted to dp.
        int logBtnHeight = UIUtil.px2dp(MyApplication.getAppContext(),MyApplication.getAppContext().
                getResources().getDimensionPixelSize(R.dimen.tencent_auth_btn_height));

        // Offsets here are absolute rather than derived: the number at 186 and the privacy line at
        // 426. The privacy box starts unchecked, and setProtocolShakePath receives the resource
        // name protocol_shake.
        mAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                // 状态栏
                .setNavHidden(true)
                .setStatusBarColor(0xFFFFFFFF)

                .setSwitchAccHidden(true)
                .setLogBtnToastHidden(true)

                // 运营商隐私协议webview
                .setWebViewStatusBarColor(0xFFFFFFFF)

                // 号码栏
                .setNumFieldOffsetY(186)
                .setNumberSizeDp(24)
                .setNumberColor(0xFF333333)

                .setSloganHidden(true)
                // 一键登录按钮
                .setLogBtnHeight(logBtnHeight)
                .setLogBtnMarginLeftAndRight(20)

                .setLogBtnTextSizeDp(15)
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnText(MyApplication.getAppContext().getResources().getString(R.string.once_login))  //一键登录的文本
                .setLogBtnBackgroundDrawable(MyApplication.getAppContext().getDrawable(R.drawable.btn_sharp_black))
                .setLogBtnToastHidden(true)

                .setLightColor(false)

                .setWebNavTextSizeDp(20)
                .setAuthPageActIn("in_activity","out_activity")
                .setAuthPageActOut("in_activity","out_activity")
                .setProtocolShakePath("protocol_shake")

                // 协议内容
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setAppPrivacyOne("隐私政策", MyApplication.PRIVACYPOLICY_URL)
                .setAppPrivacyTwo("服务协议", MyApplication.SERVICEPOLICY_URL)
                .setAppPrivacyColor(0xFF666666, 0xFF0085D0) //协议字体颜色，协议颜色

                // 协议栏相关
                .setPrivacyState(false)    //复选框默认状态
                .setPrivacyTextSizeDp(12)
                .setUncheckedImgDrawable(MyApplication.getAppContext().getDrawable(R.drawable.ali_umcsdk_uncheck_image))
                .setCheckedImgDrawable(MyApplication.getAppContext().getDrawable(R.drawable.ali_umcsdk_check_image))
                .setProtocolGravity(3)    //设置协议居左
                .setPrivacyBefore("阅读并同意")   //设置复选框图标的左边文本
                .setPrivacyOperatorIndex(3) // 运营商协议的位置
                .setPrivacyOffsetY(426)
                .setPrivacyConectTexts(new String[]{"、","、"})

                // webview相关
                .setWebNavColor(Color.WHITE)
                .setWebNavTextColor(Color.BLACK)
                .setNavReturnImgDrawable(MyApplication.getAppContext().getDrawable(R.mipmap.icon_back))
                .setNavReturnImgWidth(24)
                .setNavReturnImgHeight(24)

                .setScreenOrientation(screenOrientation)
                .create());

    }

    /**
     * Does nothing while MyApplication reports an H5 update; otherwise it starts
     * CommonCordovaActivity on the UI thread with the route in the url extra.
     */
    private void startWebActivity(Activity activity, String url) {
        if (!MyApplication.getApplication().isH5Update()) {
            // runOnUiThread runs the block at once when already on the UI thread and queues it
            // otherwise, so the method may be called from any thread.
            activity.runOnUiThread(() -> {

                Intent intent = new Intent(activity, CommonCordovaActivity.class);
                intent.putExtra("url", url);
                activity.startActivity(intent);

            });
        }
    }


}
