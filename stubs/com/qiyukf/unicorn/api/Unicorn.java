package com.qiyukf.unicorn.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.unicorn.ui.activity.ServiceMessageActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Qiyu customer service SDK's Unicorn (not served here). No service desk is
 * reached: the SDK starts when asked, remembers the user given to setUserInfo until logout, keeps
 * every message sent in a list (getSentMessages), never receives a staff message (the unread count
 * stays 0), and its service screen is the plain ServiceMessageActivity, which shows the messages
 * sent through the app's registrations in the options (getOptions).
 */
public final class Unicorn {

    private static boolean init;
    private static YSFUserInfo userInfo;
    private static YSFOptions options;
    private static final List<IMMessage> SENT_MESSAGES = new ArrayList<>();

    private Unicorn() {
    }

    /** Keeps the options and starts the SDK. */
    public static synchronized boolean init(Context context, String appKey, YSFOptions options) {
        Unicorn.options = options;
        init = true;
        return true;
    }

    /** The options given to init; null before. */
    public static synchronized YSFOptions getOptions() {
        return options;
    }

    public static synchronized boolean isInit() {
        return init;
    }

    public static synchronized boolean setUserInfo(YSFUserInfo info) {
        userInfo = info;
        return true;
    }

    /** The user given to setUserInfo, or null after logout. */
    public static synchronized YSFUserInfo getUserInfo() {
        return userInfo;
    }

    public static synchronized void logout() {
        userInfo = null;
    }

    /**
     * Opens the service screen. Its intent carries the title and the source's title
     * (ServiceMessageActivity.EXTRA_*).
     */
    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        Intent intent = new Intent(context, ServiceMessageActivity.class);
        intent.putExtra(ServiceMessageActivity.EXTRA_TITLE, title);
        if (source != null) {
            intent.putExtra(ServiceMessageActivity.EXTRA_SOURCE_TITLE, source.sourceTitle);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Messages from staff never arrive here, so none is unread. */
    public static int getUnreadCount() {
        return 0;
    }

    /**
     * Sends a message made by MessageBuilder: it is kept, in order, in getSentMessages, and the
     * open service screen shows it (call on the main thread).
     */
    public static void sendMessage(IMMessage message) {
        synchronized (Unicorn.class) {
            SENT_MESSAGES.add(message);
        }
        ServiceMessageActivity.onMessageSent(message);
    }

    /** A copy of the messages sent so far, oldest first. */
    public static synchronized List<IMMessage> getSentMessages() {
        return new ArrayList<>(SENT_MESSAGES);
    }
}
