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
 * message_type = "token_error"      + error                       -> onTokenError(exception, extras)
 * message_type = "received_message" + message_id, from, to, data, sent_time (long)
 *                                                                  -> onMessageReceived(message)
 * message_type = "sent_message"     + message_id                  -> onMessageSent(messageId)
 * message_type = "delivery"         + message_id [, error]        -> onMessageDelivered(messageId, exception or null)
 * </pre>
 * handleIntentMessage(Intent) routes the same way and doMsgReceived(Intent) reads a received
 * message; onNewToken(String, Bundle) and onTokenError(Exception, Bundle) hand on to their
 * one-argument forms.
 */
public class HmsMessageService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.huawei.push.action.MESSAGING_EVENT";

    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String EXTRA_DEVICE_TOKEN = "device_token";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_TO = "to";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_SENT_TIME = "sent_time";

    public static final String TYPE_NEW_TOKEN = "new_token";
    public static final String TYPE_TOKEN_ERROR = "token_error";
    public static final String TYPE_RECEIVED_MESSAGE = "received_message";
    public static final String TYPE_SENT_MESSAGE = "sent_message";
    public static final String TYPE_DELIVERY = "delivery";

    public HmsMessageService() {
    }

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
        onTokenError(exception);
    }

    /** Reads a received message from the Intent's extras and hands it to onMessageReceived. */
    public void doMsgReceived(Intent intent) {
        onMessageReceived(RemoteMessage.fromExtras(intent.getExtras()));
    }

    /** Routes the Intent to its callback, as onStartCommand does. */
    public void handleIntentMessage(Intent intent) {
        route(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            route(intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void route(Intent intent) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String type = extras.getString(EXTRA_MESSAGE_TYPE);
        if (type == null) {
            return;
        }
        String error = extras.getString(EXTRA_ERROR);
        switch (type) {
            case TYPE_NEW_TOKEN:
                onNewToken(extras.getString(EXTRA_DEVICE_TOKEN), extras);
                break;
            case TYPE_TOKEN_ERROR:
                onTokenError(new Exception(error), extras);
                break;
            case TYPE_RECEIVED_MESSAGE:
                onMessageReceived(RemoteMessage.fromExtras(extras));
                break;
            case TYPE_SENT_MESSAGE:
                onMessageSent(extras.getString(EXTRA_MESSAGE_ID));
                break;
            case TYPE_DELIVERY:
                onMessageDelivered(extras.getString(EXTRA_MESSAGE_ID), error == null ? null : new Exception(error));
                break;
            default:
                break;
        }
    }
}
