package com.qiyukf.unicorn.api.event;

import android.content.Context;

/**
 * Stand-in for the Qiyu SDK's UnicornEventBase (not served here): an app handler for one kind of
 * customer service event.
 */
public interface UnicornEventBase<T> {

    void onEvent(T event, Context context, EventCallback<T> callback);

    /** Called when the user refused what the event asked for; true when the app handled it. */
    default boolean onDenyEvent(Context context, T event) {
        return false;
    }
}
