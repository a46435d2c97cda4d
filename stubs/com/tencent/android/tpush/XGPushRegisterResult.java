package com.tencent.android.tpush;

/**
 * Stand-in for the TPNS SDK's XGPushRegisterResult (not served here): the outcome of a
 * registration, named by XGPushBaseReceiver.onRegisterResult, which the stand-in never calls.
 */
public class XGPushRegisterResult {
}
