package com.growingio.android.sdk.collection;

import android.app.Application;

/**
 * Stand-in for GrowingIO's GrowingIO (the SDK is not served here): starting it records a "start"
 * call; see AbstractGrowingIO for what is recorded.
 */
public class GrowingIO extends AbstractGrowingIO {

    GrowingIO() {
    }

    public static GrowingIO startWithConfiguration(Application application, Configuration configuration) {
        GrowingIO growingIO = (GrowingIO) getInstance();
        growingIO.record(new Call("start", null, null));
        return growingIO;
    }
}
