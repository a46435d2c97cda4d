/*
 * Handles JPush broadcasts. Each intent's extras are flattened into text by printBundle, uploaded
 * through AliyunLogHelper and logged, and the intent is then dispatched on its action.
 * Registration, custom-message, notification-received and rich-push actions are only logged. A
 * tapped notification is routed by the "type" field of its JSON extra to the home screen, an order
 * page, a web path or a tab of MainActivity, each started from the receiver's context with
 * FLAG_ACTIVITY_NEW_TASK. Exceptions thrown while handling are caught and printed.
 */
package com.quadelin.shiji.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.shiji.CommonCordovaActivity;
import com.quadelin.shiji.MainActivity;
import com.quadelin.utils.CheckVersionHelper;
import com.quadelin.utils.LogUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "Push";


    @Override
    public void onReceive(Context context, Intent intent) {
        VdsAgent.onBroadcastReceiver(this, context, intent);
        try {
            // getExtras() can return null; printBundle then throws on keySet(), the outer catch
            // takes the exception, and nothing is logged or opened.
            Bundle bundle = intent.getExtras();
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "MyReceiver Action:" + intent.getAction() + ", extras:" + printBundle(bundle));
            LogUtil.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                LogUtil.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);

            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                LogUtil.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
                receivingNotification(context, bundle);

            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                LogUtil.d(TAG, "[MyReceiver] 接收到推送下来的通知");
                LogUtil.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + bundle.getInt("cn.jpush.android.NOTIFICATION_ID"));

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                LogUtil.d(TAG, "[MyReceiver] 用户点击打开了通知");

                String extras = bundle.getString("cn.jpush.android.EXTRA");
                LogUtil.d(TAG, "receicer extrs--" + extras);
                try {
                    // A missing extra becomes "", which JSONObject rejects with JSONException, so
                    // the catch below opens the home screen; for example, a tap with no EXTRA at
                    // all lands in MainActivity.
                    JSONObject jsonObject = new JSONObject(extras == null ? "" : extras);
                    String type = jsonObject.optString("type");

                    // optString returns "" for a missing key, so a JSON extra without "type" also
                    // goes to the home screen.
                    if (type == null || type.isEmpty()) {
                        enterHomeActivity(context);
                    } else if (type.equals("0")) {
                        String orderId = jsonObject.optString("orderId");
                        String orderNum = jsonObject.optString("orderNum") == null ? "" : jsonObject.optString("orderNum");
                        openOrderDetail(context, orderNum, type);
                    } else if (type.equals("path")) {
                        String url = jsonObject.optString("url");
                        openCommonWebUrl(context, url, type);
                    } else if (type.equals("main")) {
                        String url = jsonObject.optString("url");
                        // optInt gives 0 when "index" is missing or not numeric, so such a payload
                        // targets tab 0.
                        int index = jsonObject.optInt("index");
                        openPageinMain(context, index, url);
                    } else {
                        enterHomeActivity(context);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    enterHomeActivity(context);
                }

            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                LogUtil.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
            } else {
                LogUtil.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void receivingNotification(Context context, Bundle bundle) {
        LogUtil.d(TAG, " title : " + bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE"));
        LogUtil.d(TAG, "message : " + bundle.getString("cn.jpush.android.ALERT"));
        LogUtil.d(TAG, "extras : " + bundle.getString("cn.jpush.android.EXTRA"));
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        // Builds one "\nkey:..., value:..." line per extra. NOTIFICATION_ID is read as an int and
        // CONNECTION_CHANGE as a boolean. EXTRA is parsed as JSON and emitted as one line per JSON
        // key, each line still labelled with the EXTRA key name.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                // An empty or absent EXTRA adds nothing to the output and only logs a note.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    LogUtil.i(TAG, "This message has no Extra data");
                    continue;
                }

                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next().toString();
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    // A non-JSON EXTRA is logged and skipped; lines already appended for earlier
                    // keys stay in the result.
                    LogUtil.e(TAG, "Get message extra JSON error! " + e.getMessage());
                }

            } else {
                // Bundle.get returns a value of any type, so other keys print through string
                // concatenation, with "null" shown for null values.
                sb.append("\nkey:" + key + ", value:" + bundle.get(key));
            }
        }
        return sb.toString();
    }


    /**
     * Passes the url and tab index to MainActivity as JPushUrl and tabIndex. NEW_TASK is required
     * because a receiver context has no task of its own, and CLEAR_TOP finishes the activities
     * above an existing MainActivity in that task.
     */
    private void openPageinMain(Context context, int index, String url) {
        Intent i = new Intent(context, MainActivity.class);
        i.putExtra("JPushUrl", url);
        i.putExtra("tabIndex", index);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    private void openOrderDetail(Context context, String orderNumber, String type) {
        // The page type always goes in the fragment; e.g. type "0" with an empty order number
        // yields just ...#type=0.
        String finalUrl = "external://feature/notification/notification.html#type=" + type;
        if (!TextUtils.isEmpty(orderNumber)) {
            finalUrl += "&orderId=" + orderNumber;
        }
        Intent intent = new Intent(context, CommonCordovaActivity.class);
        intent.putExtra("url", finalUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    private void openCommonWebUrl(Context context, String url, String type) {
        String finalUrl = "external://feature/notification/notification.html#type=" + type;
        if (!TextUtils.isEmpty(url)) {
            // The url is appended as given, so e.g. url "a/b" gives ...#type=path&url=a/b.
            finalUrl += "&url=" + url;
        }
        Intent intent = new Intent(context, CommonCordovaActivity.class);
        intent.putExtra("url", finalUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    /**
     * Builds the same order-page URL as openOrderDetail directly from the bundle. A null or
     * non-JSON extra makes parsing throw; the catch below logs a warning and nothing is opened.
     */
    private void openNotification(Context context, Bundle bundle) {
        String orderId = "";
        String type = "";
        String extras = bundle.getString("cn.jpush.android.EXTRA");
        Log.d(TAG, "open:" + extras);
        try {
            JSONObject jsonObject = new JSONObject(extras);
            type = jsonObject.optString("type");
            orderId = jsonObject.optString("orderId");
            String orderNum = jsonObject.optString("orderNum") == null ? "" : jsonObject.optString("orderNum");
            String url = "external://feature/notification/notification.html#type=" + type;
            if (!TextUtils.isEmpty(orderNum)) {
                url += "&orderId=" + orderNum;
            }
            Intent intent = new Intent(context, CommonCordovaActivity.class);
            intent.putExtra("url", url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Log.d(TAG, "startActivity in push");
        } catch (Exception e) {
            LogUtil.w(TAG, "Unexpected: extras is not a valid json" + e.getMessage());
            return;
        }
    }

    public void enterHomeActivity(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        // launchUrl is added only when the local version is higher than the asset version; e.g.
        // asset 3 and local 5 passes getLocalUrl(), while equal versions leave it out.
        if (CheckVersionHelper.getInstance().getAssetVersion() < CheckVersionHelper.getInstance().getLocalVersion()) {
            i.putExtra("launchUrl", CheckVersionHelper.getInstance().getLocalUrl());
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("banner_pos_id", "");
        i.putExtra("type", "2");
        context.startActivity(i);

    }

    public String getRealUrl(String url) {
        String realUrl = "";

        // Uses the same version test as enterHomeActivity to pick the base; e.g. url "x" becomes
        // getLocalUrl() + "#x" when the local version is newer, else getAssetLanchUrl() + "#x".
        if (CheckVersionHelper.getInstance().getAssetVersion() < CheckVersionHelper.getInstance().getLocalVersion()) {
            realUrl = CheckVersionHelper.getInstance().getLocalUrl() + "#" + url;
        } else {
            realUrl = CheckVersionHelper.getInstance().getAssetLanchUrl() + "#" + url;
        }

        LogUtil.d("trueurl::" + realUrl);
        return realUrl;

    }

}
