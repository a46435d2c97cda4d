package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the TPNS SDK's XGPushBaseReceiver (not served here): the receiver the app
 * subclasses (TPNSMessageReceiver). onReceive turns each broadcast below into the matching
 * callback, so the manifest declares the subclass with these actions and a run delivers a push by
 * sending one of them.
 * <pre>
 * com.tencent.android.xg.vip.action.FEEDBACK              (result of XGPushManager.registerPush, sent by
 *                                                          it after its callback)
 *     operation  String  register
 *     errorCode  int     0 = success (default 0)
 *     token      String
 * com.tencent.android.xg.vip.action.PUSH_MESSAGE          -> onTextMessage
 * com.tencent.android.xg.vip.action.NOTIFICATION_CLICKED  -> onNotificationClickedResult
 * com.tencent.android.xg.vip.action.NOTIFICATION_SHOWED   -> onNotificationShowedResult
 *     msgId long, title String, content String, custom_content String (JSON text)
 * </pre>
 * Other actions and unknown operations are ignored. The other operation results are declared for the
 * app's overrides.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_FEEDBACK = "com.tencent.android.xg.vip.action.FEEDBACK";
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.xg.vip.action.PUSH_MESSAGE";
    public static final String ACTION_NOTIFICATION_CLICKED = "com.tencent.android.xg.vip.action.NOTIFICATION_CLICKED";
    public static final String ACTION_NOTIFICATION_SHOWED = "com.tencent.android.xg.vip.action.NOTIFICATION_SHOWED";

    public static final String EXTRA_OPERATION = "operation";
    public static final String EXTRA_ERROR_CODE = "errorCode";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_MSG_ID = "msgId";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";

    public static final String OPERATION_REGISTER = "register";

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onSetAccountResult(Context context, int errorCode, String account);

    public abstract void onDeleteAccountResult(Context context, int errorCode, String account);

    public abstract void onSetAttributeResult(Context context, int errorCode, String attribute);

    public abstract void onDeleteAttributeResult(Context context, int errorCode, String attribute);

    public abstract void onQueryTagsResult(Context context, int errorCode, String tags, String otherInfo);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotificationClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotificationShowedResult(Context context, XGPushShowedResult message);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        long msgId = intent.getLongExtra(EXTRA_MSG_ID, 0L);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        String customContent = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
        switch (intent.getAction()) {
            case ACTION_FEEDBACK:
                onFeedback(context, intent);
                break;
            case ACTION_PUSH_MESSAGE:
                onTextMessage(context, new XGPushTextMessage(msgId, title, content, customContent));
                break;
            case ACTION_NOTIFICATION_CLICKED:
                onNotificationClickedResult(context, new XGPushClickedResult(msgId, title, content, customContent));
                break;
            case ACTION_NOTIFICATION_SHOWED:
                onNotificationShowedResult(context, new XGPushShowedResult(msgId, title, content, customContent));
                break;
            default:
                break;
        }
    }

    private void onFeedback(Context context, Intent intent) {
        String operation = intent.getStringExtra(EXTRA_OPERATION);
        if (operation == null) {
            return;
        }
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
        switch (operation) {
            case OPERATION_REGISTER:
                onRegisterResult(context, errorCode, new XGPushRegisterResult(intent.getStringExtra(EXTRA_TOKEN)));
                break;
            default:
                break;
        }
    }
}
