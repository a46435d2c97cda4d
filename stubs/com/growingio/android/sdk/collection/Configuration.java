package com.growingio.android.sdk.collection;

/**
 * Stand-in for GrowingIO's Configuration (the SDK is not served here): the settings given to
 * GrowingIO.startWithConfiguration. The stand-in sends nothing anywhere, so none of them changes
 * what it does; they show in the recorded "start" call (toString).
 */
public class Configuration {
    private boolean trackAllFragments;
    private boolean testMode;
    private boolean debugMode;
    private String channel;

    public Configuration() {
    }

    public Configuration trackAllFragments() {
        this.trackAllFragments = true;
        return this;
    }

    public Configuration setTestMode(boolean testMode) {
        this.testMode = testMode;
        return this;
    }

    public Configuration setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        return this;
    }

    public Configuration setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    @Override
    public String toString() {
        return "Configuration [trackAllFragments=" + trackAllFragments + ", testMode=" + testMode
                + ", debugMode=" + debugMode + ", channel=" + channel + "]";
    }
}
