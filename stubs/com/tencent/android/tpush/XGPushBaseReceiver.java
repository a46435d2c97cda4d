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
 * com.tencent.android.xg.vip.action.FEEDBACK              (result of an operation)
 *     operation  String  register | unregister | setTag | deleteTag | setAccount | deleteAccount
 *                        | setAttribute | deleteAttribute | queryTags
 *     errorCode  int     0 = success (default 0)
 *     data       String  the tag, account or attribute; for queryTags the tags
 *     otherInfo  String  queryTags only
 *     token      String, accessId long, account String: register only
 * com.tencent.android.xg.vip.action.PUSH_MESSAGE          -> onTextMessage
 * com.tencent.android.xg.vip.action.NOTIFICATION_CLICKED  -> onNotificationClickedResult
 * com.tencent.android.xg.vip.action.NOTIFICATION_SHOWED   -> onNotificationShowedResult
 *     msgId long, title String, content String, custom_content String (JSON text)
 * </pre>
 * Other actions and unknown operations are ignored.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_FEEDBACK = "com.tencent.android.xg.vip.action.FEEDBACK";
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.xg.vip.action.PUSH_MESSAGE";
    public static final String ACTION_NOTIFICATION_CLICKED = "com.tencent.android.xg.vip.action.NOTIFICATION_CLICKED";
    public static final String ACTION_NOTIFICATION_SHOWED = "com.tencent.android.xg.vip.action.NOTIFICATION_SHOWED";

    public static final String EXTRA_OPERATION = "operation";
    public static final String EXTRA_ERROR_CODE = "errorCode";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_OTHER_INFO = "otherInfo";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_ACCESS_ID = "accessId";
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_MSG_ID = "msgId";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";

    public static final String OPERATION_REGISTER = "register";
    public static final String OPERATION_UNREGISTER = "unregister";
    public static final String OPERATION_SET_TAG = "setTag";
    public static final String OPERATION_DELETE_TAG = "deleteTag";
    public static final String OPERATION_SET_ACCOUNT = "setAccount";
    public static final String OPERATION_DELETE_ACCOUNT = "deleteAccount";
    public static final String OPERATION_SET_ATTRIBUTE = "setAttribute";
    public static final String OPERATION_DELETE_ATTRIBUTE = "deleteAttribute";
    public static final String OPERATION_QUERY_TAGS = "queryTags";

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
        String data = intent.getStringExtra(EXTRA_DATA);
        switch (operation) {
            case OPERATION_REGISTER:
                onRegisterResult(context, errorCode, new XGPushRegisterResult(
                        intent.getStringExtra(EXTRA_TOKEN),
                        intent.getLongExtra(EXTRA_ACCESS_ID, 0L),
                        intent.getStringExtra(EXTRA_ACCOUNT)));
                break;
            case OPERATION_UNREGISTER:
                onUnregisterResult(context, errorCode);
                break;
            case OPERATION_SET_TAG:
                onSetTagResult(context, errorCode, data);
                break;
            case OPERATION_DELETE_TAG:
                onDeleteTagResult(context, errorCode, data);
                break;
            case OPERATION_SET_ACCOUNT:
                onSetAccountResult(context, errorCode, data);
                break;
            case OPERATION_DELETE_ACCOUNT:
                onDeleteAccountResult(context, errorCode, data);
                break;
            case OPERATION_SET_ATTRIBUTE:
                onSetAttributeResult(context, errorCode, data);
                break;
            case OPERATION_DELETE_ATTRIBUTE:
                onDeleteAttributeResult(context, errorCode, data);
                break;
            case OPERATION_QUERY_TAGS:
                onQueryTagsResult(context, errorCode, data, intent.getStringExtra(EXTRA_OTHER_INFO));
                break;
            default:
                break;
        }
    }
}
