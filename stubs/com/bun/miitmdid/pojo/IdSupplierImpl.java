package com.bun.miitmdid.pojo;

import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * Stand-in for the MSA OAID SDK's IdSupplierImpl (not served here): the supplier of a device that
 * offers no ids: not supported, not limited, no OAID.
 */
public class IdSupplierImpl implements IdSupplier {

    public IdSupplierImpl() {
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean isLimited() {
        return false;
    }

    @Override
    public boolean isSupportRequestOAIDPermission() {
        return false;
    }

    @Override
    public String getOAID() {
        return "";
    }
}
