package com.tendcloud.tenddata;

/**
 * Stand-in for TalkingData's TalkingDataProfile (the SDK is not served here): the user reported
 * with TalkingDataSDK.onLogin / onRegister.
 */
public class TalkingDataProfile {
    private String name;

    private TalkingDataProfile() {
    }

    public static TalkingDataProfile createProfile() {
        return new TalkingDataProfile();
    }

    public TalkingDataProfile setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String toString() {
        return "profile[name=" + name + "]";
    }
}
