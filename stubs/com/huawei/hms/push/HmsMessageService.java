package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Huawei's HmsMessageService (HMS is not served here): the push service the app
 * subclasses. No push server reaches it; a run starts the service with an Intent (action
 * {@link #ACTION_MESSAGING_EVENT}) whose extras say what happened, and onStartCommand calls the
 * matching callback:
 * <pre>
 * message_type = "new_token"        + device_token                -> onNewToken(token, extras)
 * message_type = "received_message" + message_id, from, to, data, sent_time (long)
 *                                                                  -> onMessageReceived(message)
 * </pre>
 * The other callbacks are there for the app to override; the stand-in never calls them.
 */
public class HmsMessageService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.huawei.push.action.MESSAGING_EVENT";

    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String EXTRA_DEVICE_TOKEN = "device_token";
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_TO = "to";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_SENT_TIME = "sent_time";

    public static final String TYPE_NEW_TOKEN = "new_token";
    public static final String TYPE_RECEIVED_MESSAGE = "received_message";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onMessageSent(String messageId) {
    }

    public void onMessageDelivered(String messageId, Exception exception) {
    }

    public void onNewToken(String token) {
    }

    public void onNewToken(String token, Bundle bundle) {
        onNewToken(token);
    }

    public void onTokenError(Exception exception) {
    }

    public void onTokenError(Exception exception, Bundle bundle) {
    }

    public void doMsgReceived(Intent intent) {
    }

    public void handleIntentMessage(Intent intent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : Bundle.EMPTY;
        String type = extras.getString(EXTRA_MESSAGE_TYPE);
        if (TYPE_NEW_TOKEN.equals(type)) {
            onNewToken(extras.getString(EXTRA_DEVICE_TOKEN), extras);
        } else if (TYPE_RECEIVED_MESSAGE.equals(type)) {
            onMessageReceived(RemoteMessage.fromExtras(extras));
        }
        return START_NOT_STICKY;
    }
}
