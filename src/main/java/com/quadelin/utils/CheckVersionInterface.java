/*
 * Callback that receives the AppInfo of a newly found version.
 */
package com.quadelin.utils;

import com.quadelin.model.AppInfo;

public interface CheckVersionInterface {
    void onReceiveNewVersion(AppInfo appInfo);
}
