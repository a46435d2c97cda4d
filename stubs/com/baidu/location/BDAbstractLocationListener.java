package com.baidu.location;

/**
 * Stand-in for Baidu's BDAbstractLocationListener (the Baidu location SDK is not served here):
 * receives location fixes and diagnostics. The stand-in has no location client, so nothing calls
 * it by itself.
 */
public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);

    public void onConnectHotSpotMessage(String message, int code) {
    }

    public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
    }

    public void onReceiveLocString(String locString) {
    }

    public void onReceiveVdrLocation(BDLocation location) {
    }
}
