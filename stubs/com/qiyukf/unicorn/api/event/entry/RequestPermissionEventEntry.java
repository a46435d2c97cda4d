package com.qiyukf.unicorn.api.event.entry;

import java.util.List;

/**
 * Stand-in for the Qiyu SDK's RequestPermissionEventEntry (not served here): the customer
 * service screen is about to ask for permissions, for the scene given by its type.
 */
public class RequestPermissionEventEntry {
    private final List<String> permissionList;
    private final int scenesType;

    public RequestPermissionEventEntry(List<String> permissionList, int scenesType) {
        this.permissionList = permissionList;
        this.scenesType = scenesType;
    }

    public List<String> getPermissionList() {
        return permissionList;
    }

    public int getScenesType() {
        return scenesType;
    }
}
