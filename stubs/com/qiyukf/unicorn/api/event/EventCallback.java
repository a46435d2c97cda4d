package com.qiyukf.unicorn.api.event;

/**
 * Stand-in for the Qiyu SDK's EventCallback (not served here): how an event handler tells the
 * SDK to go on with the event or to drop it.
 */
public interface EventCallback<T> {

    void onProcessEventSuccess(T event);

    void onInterceptEvent();
}
