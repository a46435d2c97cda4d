/*
 * Receives WeChat Open SDK callbacks: MyApplication's IWXAPI hands each incoming intent to this
 * activity. Requests from WeChat are routed to app screens, and responses are turned into
 * broadcasts or EventBus posts. onReq reads extInfo from an app-extend message and either opens
 * MainActivity or hands the parsed JSON to jumpPageFromResp. onResp separates share results,
 * successful login authorisation and mini program payment results. The activity finishes itself
 * once a callback is handled in most paths.
 */
package com.quadelin.shiji.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.eventbus.EventBusHelper;
import com.quadelin.shiji.CommonCordovaActivity;
import com.quadelin.shiji.MainActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.utils.CheckVersionHelper;
import com.quadelin.utils.LogUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is fixed on every release except Android 8.0 (API 26).
        if(Build.VERSION.SDK_INT!=Build.VERSION_CODES.O){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        LogUtil.d("WXEntryActivity onCreate");
        // handleIntent parses the WeChat intent and calls onReq or onResp below on this handler.
        MyApplication.getIWXAPI().handleIntent(getIntent(), this);
    }

    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        // GrowingIO SDK instrumentation hook, called before the normal onNewIntent handling.
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent. The activity finishes right
        // after dispatch.
        setIntent(intent);
        MyApplication.getIWXAPI().handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        LogUtil.d("onReq----" + new Gson().toJson(req));
        // Assumes the request is a ShowMessageFromWX.Req carrying a WXAppExtendObject; any other
        // request type fails this cast with ClassCastException.
        WXAppExtendObject appExtendObject = (WXAppExtendObject) ((ShowMessageFromWX.Req) req).message.mediaObject;
        String extInfo=appExtendObject.extInfo;
        LogUtil.d("onReq----" + extInfo);
        // extInfo "wechat" opens MainActivity directly. Anything else must be JSON, and a parse
        // failure only logs and leaves this activity open.
        if (extInfo.equals("wechat")) {
            startActivity(new Intent(this,MainActivity.class));
            finish();
        } else {
            try {
                JSONObject object = new JSONObject(appExtendObject.extInfo);
                if (object.has("url")) {
                    String url = object.optString("url");
                    // A url of "home" opens MainActivity; any other object, including one with no
                    // url, goes to jumpPageFromResp.
                    if (url.equals("home")) {
                        startActivity(new Intent(this,MainActivity.class));
                        finish();
                        return;
                    }
                }
                jumpPageFromResp(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        LogUtil.d("onResp----" + new Gson().toJson(resp));
        Intent intent = new Intent();
        // Share responses are broadcast app-wide as WX_SHARE_SUCCESS or WX_SHARE_FAIL, depending
        // on errCode.
        if (resp instanceof SendMessageToWX.Resp) {
            if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    //分享成功的处理
                    intent.setAction("WX_SHARE_SUCCESS");
                } else {
                    intent.setAction("WX_SHARE_FAIL");
                }
                LogUtil.d("sendBroad");
                sendBroadcast(intent);
            }
        }else{
            // Any other successful response sends a local "action.wx.login.complete" broadcast,
            // and auth responses add their code and state. Failed responses of these types send
            // nothing here.
            if(resp.errCode == BaseResp.ErrCode.ERR_OK){
                // 通知登录结果
                Intent resultLogin = new Intent("action.wx.login.complete");
                resultLogin.putExtra("error_code", resp.errCode);
                resultLogin.putExtra("error_str", resp.errStr);
                resultLogin.putExtra("auth_type", resp.getType());

                // 授权类调用
                if (resp instanceof SendAuth.Resp) {
                    SendAuth.Resp temp = (SendAuth.Resp) resp;
                    resultLogin.putExtra("auth_code", temp.code);
                    resultLogin.putExtra("state", temp.state);
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(resultLogin);
            }

            // Mini program results arrive as JSON in extMsg. payResult 1 and 2 are posted as "1"
            // and "2"; any other value, including a missing key read as 0, posts "0", and so does
            // an extMsg that cannot be parsed.
            if(resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM){
                String extMsg = ((WXLaunchMiniProgram.Resp) resp).extMsg;
                try {
                    JSONObject jsonObject = new JSONObject(extMsg);
                    int payResult = jsonObject.optInt("payResult");
                    if(payResult == 1){
                        LogUtil.d("sendBroad");
                        intent.setAction("WX_SHARE_SUCCESS");
                        EventBusHelper.post("1", ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM);
                    }else if (payResult == 2){
                        LogUtil.d("sendBroad2");
                        intent.setAction("WX_SHARE_SUCCESS");
                        EventBusHelper.post("2", ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM);
                    }else {
                        LogUtil.d("sendBroad22");
                        intent.setAction("WX_SHARE_FAIL");
                        EventBusHelper.post("0", ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM);
                    }
                } catch (Exception e) {
                    LogUtil.d("eXcep-----");
                    e.printStackTrace();
                    EventBusHelper.post("0", ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM);
                }
            }
        }
        // Reached for every response type, so the activity always closes after onResp.
        finish();

    }

    /**
     * Opens a page from the JSON sent by WeChat: productDetail goes to MainActivity with a product
     * route, h5 opens the decoded url as a route, and any other type falls through to the package
     * launch intent.
     */
    private void jumpPageFromResp(JSONObject object){
        String targetH5Url;
        String type=object.optString("type");
        if(type.equals("productDetail")){
            targetH5Url="file:///android_asset/www/feature/homePage/homePage.html#/productDetail/"+object.optString("spuId");
            if(CheckVersionHelper.getInstance().getAssetVersion()<CheckVersionHelper.getInstance().getLocalVersion()){
                String tempUrl=CheckVersionHelper.getInstance().getLocalUrl();
                String[] urls=tempUrl.split("www");
                if(targetH5Url.contains("android_asset")){
                    targetH5Url=targetH5Url.replace("file:///android_asset/",urls[0]);
                }
            }
            Intent intent=new Intent(this,MainActivity.class);
            intent.putExtra("url", targetH5Url);
            intent.putExtra("jumpType","wxredirect");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }else if(type.equals("h5")){
            //跳转H5
            String url=object.optString("url");
            // An empty url starts nothing and leaves this activity open.
            if(!url.isEmpty()){
                try{
                    List<Activity> acts= MyApplication.getApplication().getActivities();
                    LogUtil.d("acts length--"+acts.size());
                    // With any tracked activity, the page opens in CommonCordovaActivity on top of
                    // it; with none, the app starts through MainActivity with jumpType
                    // "wxredirect". In both cases the url is URL-decoded before it becomes the
                    // hash route.
                    if(acts.size()>0) {
                        targetH5Url="file:///android_asset/www/feature/homePage/homePage.html#"+ URLDecoder.decode(url,"utf-8");
                        Intent intent=new Intent(this,CommonCordovaActivity.class);
                        intent.putExtra("url", targetH5Url);
                        startActivity(intent);
                    } else {
                        targetH5Url="file:///android_asset/www/feature/homePage/homePage.html#"+ URLDecoder.decode(url,"utf-8");
                        Intent intent=new Intent(this,MainActivity.class);
                        intent.putExtra("url", targetH5Url);
                        intent.putExtra("jumpType","wxredirect");
                        startActivity(intent);
                    }
                    finish();
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                    LogUtil.d("decode wechat url error～");
                }
            }
        }else{
            // Any other type starts the launch intent for this package, and this screen stays open.
            startActivity(getPackageManager().getLaunchIntentForPackage("com.quadelin.shiji"));
        }
    }
}
