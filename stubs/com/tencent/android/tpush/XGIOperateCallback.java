package com.tencent.android.tpush;

/**
 * Stand-in for the TPNS SDK's XGIOperateCallback (not served here): the answer to
 * XGPushManager.registerPush / unregisterPush.
 */
public interface XGIOperateCallback {

    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
