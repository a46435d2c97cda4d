package com.baidu.location;

/**
 * Stand-in for Baidu's BDLocation (the Baidu location SDK is not served here): a location fix.
 * The app reads none of its members, and nothing in the app requests fixes.
 */
public class BDLocation {

    public BDLocation() {
    }
}
