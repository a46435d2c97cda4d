package com.huawei.hms.push;

import android.content.Context;

import com.huawei.hmf.tasks.Task;

/**
 * Stand-in for Huawei's HmsMessaging (HMS is not served here): switching push on always succeeds.
 */
public class HmsMessaging {

    private static final HmsMessaging INSTANCE = new HmsMessaging();

    private HmsMessaging() {
    }

    public static HmsMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enabled) {
    }

    /** A task that has already completed successfully. */
    public Task<Void> turnOnPush() {
        return Task.forResult(null);
    }
}
