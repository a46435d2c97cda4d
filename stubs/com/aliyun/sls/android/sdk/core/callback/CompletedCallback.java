/** Small replacement for Aliyun SLS's CompletedCallback (not served): the outcome of an async request, on a background thread. */
package com.aliyun.sls.android.sdk.core.callback;

import com.aliyun.sls.android.sdk.LogException;

public interface CompletedCallback<T1, T2> {

    void onSuccess(T1 request, T2 result);

    void onFailure(T1 request, LogException exception);
}
