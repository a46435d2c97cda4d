/*
 * Configures the one-click login page as a bottom dialog sized to 60% of the measured screen
 * height. configAuthPage first clears earlier registered views and measures the screen through the
 * base class. It then derives a row unit from the dialog height, and registers a click listener, a
 * hidden message view, an XML layout with a close button and the full AuthUIConfig on the shared
 * helper. Vertical offsets for the number, button, message view and privacy line are multiples of
 * that row unit, so they scale with the dialog.
 */
package com.quadelin.aliyun.authlogin.uiconfig;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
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

public class DialogBottomConfig extends BaseUIConfig {
    public DialogBottomConfig(Activity activity, PhoneNumberAuthHelper authHelper,String scene) {
        super(activity, authHelper,scene);
        // Reassigns the field the base constructor already set, with the same activity.
        mActivity = activity;
    }

    @Override
    public void configAuthPage() {

        // Both registries are emptied before this method adds its own entries, so a second call
        // starts from the same state as the first.
        mAuthHelper.removeAuthRegisterXmlConfig();
        mAuthHelper.removeAuthRegisterViewConfig();


        // On API 26 exactly, BEHIND is passed so the measurement follows the activity's requested
        // orientation; every other level forces sensor portrait. The same value is later given to
        // setScreenOrientation.
        int screenOrientation = Build.VERSION.SDK_INT == Build.VERSION_CODES.O ?
                ActivityInfo.SCREEN_ORIENTATION_BEHIND : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        updateScreenDimensions(screenOrientation);

        // Dialog height is 60% of the measured height in dp, truncated to an int.
        int dialogHeight = (int) (mScreenHeightDp * 0.6f);

        // Worked example: mScreenHeightDp 800 gives dialogHeight 480 and itemHeight (480 - 50) /
        // 10 = 43 with integer division. That places the number at 43 * 4 - 12 = 160, the login
        // button at 215, the message view at 258 and the privacy line at 288.
        int itemHeight = (dialogHeight - 50) / 10;

        UIUtil.px2dp(MyApplication.getAppContext(),MyApplication.getAppContext().
                getResources().getDimensionPixelSize(R.dimen.tencent_auth_btn_width));

        // The button height resource is read in pixels and converted to dp, like the other sizes
        // passed to the builder.
        int logBtnHeight = UIUtil.px2dp(MyApplication.getAppContext(),MyApplication.getAppContext().
                getResources().getDimensionPixelSize(R.dimen.tencent_auth_btn_height));

        // 授权页控制事件回调
        mAuthHelper.setUIClickListener(new AuthUIControlClickListener() {
            @Override
            public void onClick(String code, Context context, String jsonObj) {
                JSONObject jsonObject;
                // Empty text gives null and malformed JSON gives an empty object, so optBoolean
                // reads false in the non-null fallback case.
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
                    // For code 700002 a toast asks the user to accept the terms unless the payload
                    // says isChecked is true; a null or empty payload also shows it. Other codes
                    // are ignored.
                    case "700002":
                        if (jsonObject == null || !jsonObject.optBoolean("isChecked")) {
                            Toast toast = Toast.makeText(mContext, "请勾选同意服务条款", Toast.LENGTH_SHORT);
                            toast.show();
                            VdsAgent.showToast(toast);
                        }
                        break;
                    default:
                        break;
                }
            }
        });


        //注册控件
        AuthRegisterViewConfig.Builder builderSwitchMsg = new AuthRegisterViewConfig.Builder()
                .setView(createMessageView(itemHeight * 6))
                .setRootViewId(0)
                .setCustomInterface(new CustomInterface() {
                    @Override
                    public void onClick(Context context) {

                    }
                });

        // The message view sits itemHeight * 6 dp from the top, stays hidden, and its click
        // handler does nothing; it is registered under the key switch_msg with root view id 0.
        mAuthHelper.addAuthRegistViewConfig("switch_msg", builderSwitchMsg.build());

        /**
         * XML布局方式添加布局控件
         */
        AuthRegisterXmlConfig xmlConfig = new AuthRegisterXmlConfig.Builder()
                .setLayout(R.layout.dialog_tencent_login, new AbstractPnsViewDelegate() {
                    @Override
                    public void onViewCreated(View view) {
                        // The dialog's close control leaves the login page, uploads a log entry
                        // (first argument 1) recording that the user exited one-click login, and
                        // writes a debug line.
                        findViewById(com.rich.oauth.R.id.cmcc_ouath_navi_return).setOnClickListener(new View.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View v) {
                                VdsAgent.onClick(this, v);
                                mAuthHelper.quitLoginPage();
                                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户注册登录流程:用户退出一键登录");
                                LogUtil.d("用户关闭谈框");
                            }
                        });
                    }
                })
                .build();

        mAuthHelper.addAuthRegisterXmlConfig(xmlConfig);

        // 授权页UI配置
        mAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                // 状态栏
                .setWebViewStatusBarColor(Color.TRANSPARENT) // 设置协议页状态栏颜色
                .setNavHidden(true)  // 隐藏导航栏
                .setSwitchAccHidden(true)     // 隐藏切换按钮

                .setPrivacyState(false)      //复选框默认状态
                .setCheckboxHidden(false)    //勾选框是否隐藏
                // Number框
                .setNumFieldOffsetY(itemHeight * 4 - 12)
                .setNumberSizeDp(24)
                .setNumberColor(0xFF333333)

                .setSloganHidden(true)

                // 一键登录按钮
                .setLogBtnOffsetY(itemHeight * 5)
                .setLogBtnMarginLeftAndRight(20)
                .setLogBtnHeight(logBtnHeight)
                .setLogBtnTextSizeDp(15)
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnText(MyApplication.getAppContext().getResources().getString(R.string.once_login))  //一键登录的文本
                .setLogBtnBackgroundDrawable(MyApplication.getAppContext().getDrawable(R.drawable.btn_sharp_black))

                // 页面背景
                .setPageBackgroundPath("dialog_page_background")
                // 授权页进场、退场动画
                .setAuthPageActIn("in_activity","out_activity")
                .setAuthPageActOut("in_activity","out_activity")

                // 协议内容
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setAppPrivacyOne("隐私政策", MyApplication.PRIVACYPOLICY_URL)
                .setAppPrivacyTwo("服务协议", MyApplication.SERVICEPOLICY_URL)
                .setAppPrivacyColor(0xFF666666, 0xFF0085D0) //协议字体颜色，协议颜色

                // 协议栏相关
                .setPrivacyState(false)    //复选框默认状态
                .setLogBtnToastHidden(true)
                .setPrivacyTextSizeDp(12)
                .setPrivacyOffsetY(itemHeight * 6+30)
                .setUncheckedImgDrawable(MyApplication.getAppContext().getDrawable(R.drawable.ali_umcsdk_uncheck_image))
                .setCheckedImgDrawable(MyApplication.getAppContext().getDrawable(R.drawable.ali_umcsdk_check_image))
                .setProtocolGravity(3)    //设置协议居左
                .setPrivacyBefore("阅读并同意")
                .setPrivacyOperatorIndex(3) // 运营商协议的位置
                .setPrivacyConectTexts(new String[]{"、","、"})

                // webview相关
                .setWebNavColor(Color.WHITE)
                .setWebNavTextColor(Color.BLACK)
                .setNavReturnImgDrawable(MyApplication.getAppContext().getDrawable(R.mipmap.icon_back))
                .setNavReturnImgWidth(24)
                .setNavReturnImgHeight(24)

                // 弹窗相关
                .setDialogHeight(dialogHeight)
                .setDialogBottom(true) // 设置弹窗模式下，设置其是否位于底部

                .setScreenOrientation(screenOrientation)
                .create());
    }
}
