package com.tendcloud.tenddata;

/**
 * Stand-in for TalkingData's TalkingDataSDKConfig (the SDK is not served here): which device data
 * the SDK may collect. The stand-in collects none, so the switches change nothing.
 */
public class TalkingDataSDKConfig {

    public TalkingDataSDKConfig() {
    }

    public TalkingDataSDKConfig setIMEIAndMEIDEnabled(boolean enabled) {
        return this;
    }

    public TalkingDataSDKConfig setMACEnabled(boolean enabled) {
        return this;
    }

    public TalkingDataSDKConfig setAppListEnabled(boolean enabled) {
        return this;
    }

    public TalkingDataSDKConfig setLocationEnabled(boolean enabled) {
        return this;
    }
}
