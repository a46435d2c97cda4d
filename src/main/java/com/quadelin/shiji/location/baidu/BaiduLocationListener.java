/*
 * Receives location results from the Baidu location SDK and forwards each fix to a
 * BaiduLocationResultCallback, set at construction or later through setCallback. onReceiveLocation
 * is the only override with branching; the other overrides only log or pass through to the base
 * class.
 */
package com.quadelin.shiji.location.baidu;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.utils.LogUtil;

public class BaiduLocationListener extends BDAbstractLocationListener {

    /**
     * Null after the no-arg constructor, so onReceiveLocation reports nothing until setCallback is
     * called.
     */
    private BaiduLocationResultCallback mCallback;

    public BaiduLocationListener(BaiduLocationResultCallback callback){
        this.mCallback = callback;
    }

    public BaiduLocationListener(){
    }

    public BaiduLocationResultCallback getCallback() {
        return mCallback;
    }

    @Override
    public void onConnectHotSpotMessage(String message, int code) {
        LogUtil.d("onConnectHotSpotMessage");
        super.onConnectHotSpotMessage(message, code);
    }

    @Override
    public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
        LogUtil.d("onLocDiagnosticMessage");
        super.onLocDiagnosticMessage(locType, diagnosticType, diagnosticMessage);
    }

    @Override
    public void onReceiveLocString(String locString) {
        super.onReceiveLocString(locString);
    }

    @Override
    @Instrumented
    public void onReceiveLocation(BDLocation location) {
        // Hands the call to the GrowingIO agent before any result is delivered.
        VdsAgent.onReceiveLocation(this, location);
        LogUtil.d("onReceiveLocation");
        // Success needs both a non-null location and a callback.
        if(location != null && mCallback != null){
            mCallback.OnLocationSuccess(location);
            return;
        }
        if(location == null){
            LogUtil.d("location is---- null");
        }
        // If a callback is set here, the location must have been null, so the callback gets a
        // fixed failure message; with no callback the result is dropped.
        if(mCallback != null){
            mCallback.OnLocationFailure("获取位置信息失败");
        }
    }

    @Override
    public void onReceiveVdrLocation(BDLocation location) {
        LogUtil.d("onReceiveVdrLocation");
        super.onReceiveVdrLocation(location);
    }

    public void setCallback(BaiduLocationResultCallback callback) {
        this.mCallback = callback;
    }
}
