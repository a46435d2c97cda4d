package com.growingio.android.sdk.collection;

/**
 * Stand-in for GrowingIO's Configuration (the SDK is not served here): the settings given to
 * GrowingIO.startWithConfiguration. The stand-in sends nothing anywhere, so none of them changes
 * what it does, and none is kept.
 */
public class Configuration {

    public Configuration trackAllFragments() {
        return this;
    }

    public Configuration setTestMode(boolean testMode) {
        return this;
    }

    public Configuration setDebugMode(boolean debugMode) {
        return this;
    }

    public Configuration setChannel(String channel) {
        return this;
    }
}
