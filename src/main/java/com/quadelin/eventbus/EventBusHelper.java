/*
 * Static wrappers around the default greenrobot EventBus: plain and sticky posting, optionally
 * wrapped in EventBusMessage with an int tag; register and unregister that can be called
 * repeatedly; and sticky lookup, removal and delivery cancelling that run only when the given
 * subscriber is registered and otherwise just log.
 */
package com.quadelin.eventbus;

import android.util.Log;

import org.greenrobot.eventbus.EventBus;

public class EventBusHelper {
    private static final String TAG = "EventBusHelper";

    /**
     * The subscriber only gates the call; EventBus cancels the event itself, which it allows only
     * from a handler running on the posting thread.
     */
    public static void cancelEventDelivery(Object subscriber, Object event) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().cancelEventDelivery(event);
        } else {
            Log.e(TAG, "EventBus no register");
        }
    }

    /**
     * 获取缓存的消息
     */
    public static <T> T getStickyEvent(Object subscriber,Class<T> eventType) {
        // Null comes back both when the subscriber is unregistered and when no sticky event of
        // that type exists, so callers cannot tell these apart.
        if (EventBus.getDefault().isRegistered(subscriber)) {
            return EventBus.getDefault().getStickyEvent(eventType);
        } else {
            Log.d(TAG, "EventBus no register");
        }

        return null;
    }

    /**
     * 发送消息
     */
    public static void post(Object object) {
        EventBus.getDefault().post(object);
    }

    /**
     * 发送消息带Tag
     */
    public static void post(Object object, int tag) {
        post(new EventBusMessage(object, tag));
    }

    /**
     * 发送粘性事件
     */
    public static void postSticky(Object object) {
        EventBus.getDefault().postSticky(object);
    }

    /**
     * 发送粘性事件带Tag
     */
    public static void postSticky(Object object, int tag) {
        postSticky(new EventBusMessage(object, tag));
    }

    /**
     * 注册或注销EventBus
     */
    public static void register(Object subscriber, boolean flag) {
        // Null subscribers are ignored, and the isRegistered checks make repeated calls harmless,
        // since EventBus rejects a second register of the same subscriber.
        if (subscriber == null) {
            return;
        }
        if (flag) {
            if (!EventBus.getDefault().isRegistered(subscriber)) {
                EventBus.getDefault().register(subscriber);
            }
        } else {
            if (EventBus.getDefault().isRegistered(subscriber)) {
                EventBus.getDefault().unregister(subscriber);
            }
        }
    }

    /**
     * 移除所有消息
     */
    public static void removeAllStickyEvents(Object subscriber) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            // Clears sticky events of every type, not only ones this subscriber receives.
            EventBus.getDefault().removeAllStickyEvents();
        } else {
            Log.e(TAG, "EventBus no register");
        }
    }

    /**
     * 根据类型移除消息
     */
    public static <T> T removeStickyEvent(Object subscriber,Class<T> eventType) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            return EventBus.getDefault().removeStickyEvent(eventType);
        } else {
            Log.e(TAG, "EventBus no register");
        }
        return null;
    }
}
