package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the MSA OAID SDK's IIdentifierListener (not served here): receives the device ids.
 */
public interface IIdentifierListener {

    void onSupport(IdSupplier supplier);
}
