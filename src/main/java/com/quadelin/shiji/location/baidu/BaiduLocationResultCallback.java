/*
 * Receives Baidu location outcomes: a fix on success, or a message on failure.
 */
package com.quadelin.shiji.location.baidu;

import com.baidu.location.BDLocation;

public interface BaiduLocationResultCallback {
    void OnLocationSuccess(BDLocation location);
    void OnLocationFailure(String errorStr);
}
