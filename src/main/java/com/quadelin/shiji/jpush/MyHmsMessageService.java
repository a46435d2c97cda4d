/*
 * Receives Huawei HMS push callbacks and mostly logs them. Incoming messages are serialized to
 * JSON with Gson for the log, and token and service lifecycle events are logged. Several overrides
 * then hand off to the HmsMessageService base implementation, and onStartCommand also reports the
 * start to VdsAgent before delegating.
 */
package com.quadelin.shiji.jpush;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.gson.Gson;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.quadelin.utils.LogUtil;

/**
 * <p>
 * HMS push 消息
 *
 */
public class MyHmsMessageService extends HmsMessageService {

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Gson serializes the RemoteMessage object's fields, so the log shows the message object's
        // state, not only its payload text.
        LogUtil.d("onMessageReceived:" + new Gson().toJson(message));

        super.onMessageReceived(message);
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onMessageDelivered(String s, Exception e) {
    }

    @Override
    public void onNewToken(String s, Bundle bundle) {
        LogUtil.d("onNewtoken2--" + s);
    }

    @Override
    public void onTokenError(Exception e, Bundle bundle) {

    }

    @Override
    public void onNewToken(String token) {
        // Unlike the two-argument overload, this one passes the token to the base class before
        // logging it.
        super.onNewToken(token);
        LogUtil.d("onNewtoken--" + token);
    }

    @Override
    public void doMsgReceived(Intent intent) {
        LogUtil.d("doMsgReceived:");
    }

    @Override
    public void onTokenError(Exception e) {
        super.onTokenError(e);
    }

    @Override
    public void handleIntentMessage(Intent intent) {
        LogUtil.d("handleIntentMessage:");
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d("MyHmsMessageService onBind");

        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // VdsAgent is told about the start first; the base class's return value is then returned
        // unchanged and decides how the service is restarted.
        VdsAgent.onServiceStartCommand(this, intent, flags, startId);
        LogUtil.d("MyHmsMessageService onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
