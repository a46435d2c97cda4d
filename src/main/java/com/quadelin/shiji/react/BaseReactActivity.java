package com.quadelin.shiji.react;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.shiji.BaseCordovaActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.utils.CheckVersionHelper;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.ToastUtil;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * One React Native page. Started with the extra "data": a Bundle whose "pageName" names the RN
 * component; the whole Bundle (pageParam and any other keys) goes to it as initial props.
 *
 * Behind the RN view sits a hidden Cordova web view with the H5 app loaded, so the RN modules
 * reach the secure storage plugin, web localStorage and H5 events through getWebView().
 */
public class BaseReactActivity extends BaseCordovaActivity {

    private static final String TAG = "BaseReactActivity";

    private SystemWebView webRootView;
    private ReactRootView mReactRootView;
    private ReactInstanceManager mReactInstanceManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        FrameLayout.LayoutParams fill = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webRootView = new SystemWebView(this);
        webRootView.setVisibility(View.INVISIBLE);
        root.addView(webRootView, fill);
        mReactRootView = new ReactRootView(this);
        root.addView(mReactRootView, new FrameLayout.LayoutParams(fill));
        setContentView(root);

        // The web view is already in the layout, so this only starts it and its plugins.
        initCordovaView();
        loadUrl(CheckVersionHelper.getInstance().getH5SourcePath());

        startReactPage();
    }

    private void startReactPage() {
        Bundle data = getIntent() == null ? null : getIntent().getBundleExtra("data");
        String pageName = data == null ? null : data.getString("pageName");
        LogUtil.d(TAG, "start RN page: " + pageName);
        if (TextUtils.isEmpty(pageName)) {
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(2, "BaseReactActivity: no pageName");
            finish();
            return;
        }
        mReactInstanceManager = MyApplication.getApplication().getReactBuilder(this);
        if (mReactInstanceManager == null) {
            ToastUtil.show("页面出错,请重试");
            finish();
            return;
        }
        mReactRootView.startReactApplication(mReactInstanceManager, pageName, new Bundle(data));
    }

    @Override
    protected CordovaWebView createCordovaWebView() {
        return new CordovaWebViewImpl(new SystemWebViewEngine(webRootView));
    }

    /** The page's Cordova web view (the same one as getWebView()). */
    public CordovaWebView getAppWebview() {
        return appView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostPause(this);
        }
    }

    @Override
    public void onDestroy() {
        if (mReactRootView != null) {
            mReactRootView.unmountReactApplication();
        }
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostDestroy(this);
        }
        mReactRootView = null;
        super.onDestroy();
    }

    /** With RN running, JS decides (it closes the page through NativeExecutor "back"). */
    @Override
    public void onBackPressed() {
        if (mReactInstanceManager != null && mReactInstanceManager.getCurrentReactContext() != null) {
            mReactInstanceManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onActivityResult(this, requestCode, resultCode, intent);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
