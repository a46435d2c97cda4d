package com.quadelin.shiji.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quadelin.shiji.MyApplication;
import com.quadelin.utils.LogUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat's pay-result screen: WeChat starts it with its reply to a pay request, the SDK hands the
 * reply to onResp, and the result goes out as the broadcast SharePlugin waits for
 * (WX_PAY_SUCCESS, WX_PAY_CANCEL or WX_PAY_FAIL). The screen then closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MyApplication.getIWXAPI().handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!MyApplication.getIWXAPI().handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        LogUtil.d("WXPayEntryActivity onResp type:" + resp.getType() + " errCode:" + resp.errCode);
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            String action;
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                action = "WX_PAY_SUCCESS";
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                action = "WX_PAY_CANCEL";
            } else {
                action = "WX_PAY_FAIL";
            }
            sendBroadcast(new Intent(action));
        }
        finish();
    }
}
