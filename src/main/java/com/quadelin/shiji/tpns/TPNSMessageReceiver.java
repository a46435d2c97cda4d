/*
 * Handles Tencent push (TPNS) callbacks, and on a notification click turns the JSON custom content
 * into a screen launch. For type "path" the url is trimmed of its push markers and opened as a
 * hash route in CommonCordovaActivity. For type "rn" it is parsed into a tab name and optional
 * parameters that are passed to MainActivity. Content with no type key relaunches the current
 * screen. Both routes first report the click text through reportClickGioEvent, the other callbacks
 * only log, and screen choice depends on the current activity that MyApplication returns from
 * getCrtActivity.
 */
package com.quadelin.shiji.tpns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.shiji.CommonCordovaActivity;
import com.quadelin.shiji.MainActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.utils.CheckVersionHelper;
import com.quadelin.utils.CommonUtils;
import com.quadelin.utils.DateUtils;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.ShareprefrenceHelper;
import com.quadelin.utils.SpUtils;
import com.quadelin.utils.event.GrowingIOHelper;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class TPNSMessageReceiver extends XGPushBaseReceiver {

    private final String TAG="TPush";
    // 通知展示
    @Override
    public void onNotificationShowedResult(Context context, XGPushShowedResult notifiShowedRlt) {
        LogUtil.d(TAG,"onNotificationShowedResult:"+notifiShowedRlt.toString());
    }
    // 通知点击回调
    @Override
    public void onNotificationClickedResult(Context context, XGPushClickedResult message) {
        LogUtil.d(TAG,"onNotificationClickedResult---"+message.getCustomContent());
        // Runs before any parsing, so the badge is cleared even when the custom content is not
        // valid JSON.
        MyApplication.getApplication().removeMsgBadge();
        try {
            // A payload that is not valid JSON throws JSONException here; the catch at the end of
            // the method uploads its message to the Aliyun log and starts no screen.
            JSONObject mJson=new JSONObject(message.getCustomContent());
            // Only the values "path" and "rn" start a screen; any other type value ends the method
            // after the badge clear, while a missing type key calls restartApp.
            if(mJson.has("type")){
                String type=mJson.optString("type");
                if(type.equals("path")){
                    String rawUrl=mJson.optString("url");
                    LogUtil.d("jPush url--"+rawUrl);
                    String url=rawUrl;
                    // Cuts the url at the first ";jpushType" to drop the push markers; e.g.
                    // "goods/12;jpushType=1;jpushDesc=Sale" becomes "goods/12". Without the marker
                    // the url is used as is.
                    if(rawUrl.contains(";jpushType")){
                        url=rawUrl.substring(0,rawUrl.indexOf(";jpushType"));
                    }
                    // 取出推送文案用于点击统计
                    String desc = "";
                    // The offset 10 is the length of "jpushDesc=", so desc is everything after it
                    // to the end of the string; in the example above desc is "Sale". rawUrl is
                    // searched, so the text is still found after the url was trimmed.
                    if(rawUrl.contains("jpushDesc=")) {
                        desc = rawUrl.substring(rawUrl.indexOf("jpushDesc=") + 10);
                    }
                    LogUtil.d(TAG,"pushViewclick444:"+url);
                    reportClickGioEvent(desc);
                    String trueToUrl = "";
                    // With no stored token, MainActivity is also started here with the trimmed
                    // url, clearing activities above it, and the CommonCordovaActivity launch
                    // below still runs with the fixed "#home/my" route. With a token, the url
                    // becomes the hash route like any other path.
                    if(url.contains("userHomepage")) {
                        if (SpUtils.getString(context,"token","").isEmpty()) {
                            trueToUrl = "external://feature/homePage/homePage.html"+"#home/my";
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("url",url);
                            context.startActivity(intent);
                        } else {
                            trueToUrl = "external://feature/homePage/homePage.html#" + url;
                        }
                    } else {
                        trueToUrl = "external://feature/homePage/homePage.html#" + url;
                    }
                    // FLAG_ACTIVITY_NEW_TASK is needed because the receiver's Context is not an
                    // Activity Context.
                    Intent intent = new Intent(context, CommonCordovaActivity.class);
                    intent.putExtra("url", trueToUrl);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                else if(type.equals("rn")){
                    // tabName falls back to "home" and tabParam to null when the url carries no
                    // tab that can be parsed.
                    String tabName="home",tabParam=null;
                    String rawUrl=mJson.optString("url");
                    String url=rawUrl;
                    // Both separators are checked against rawUrl, so when both "?jpushType" and
                    // "&jpushType" occur the second cut wins; e.g. "tab=cart?id=5&jpushType=1"
                    // becomes "tab=cart?id=5".
                    if(rawUrl.contains("?jpushType")){
                        url=rawUrl.substring(0,rawUrl.indexOf("?jpushType"));
                    }
                    if (rawUrl.contains("&jpushType")) {
                        url = rawUrl.substring(0,rawUrl.indexOf("&jpushType"));
                    }
                    // 取出推送文案用于点击统计
                    String desc = "";
                    if(rawUrl.contains("jpushDesc=")) {
                        desc = rawUrl.substring(rawUrl.indexOf("jpushDesc=")+10);
                    }
                    LogUtil.d(TAG,"pushViewclick333:"+desc);
                    reportClickGioEvent(desc);
                    JSONObject object=null;
                    // An empty url, which is also what the cut gives when the url starts with the
                    // marker, relaunches the current screen with no tab and skips the MainActivity
                    // launch.
                    if(TextUtils.isEmpty(url)){
                        restartApp(context, null);
                        return;
                    } else {
                        // With a query, the part before "?" gives the tab and the rest becomes a
                        // JSON object of parameters; e.g. "tab=cart?id=5&from=push" yields tabName
                        // "cart" and params {"id":"5","from":"push"}. A pair with no "=" throws
                        // ArrayIndexOutOfBoundsException, which relaunches the current screen, and
                        // the MainActivity launch below still follows with whatever was parsed
                        // before the error.
                        if(url.contains("?")){
                            try{
                                String[] urls=url.split("\\?");
                                if(urls.length>1){
                                    tabName=urls[0].split("=")[1];
                                    url=urls[1];
                                    if(!TextUtils.isEmpty(url)){
                                        object=new JSONObject();
                                        String[] params=url.split("&");
                                        for(int i=0;i<params.length;i++){
                                            String[] param=params[i].split("=");
                                            object.put(param[0],param[1]);
                                        }
                                    }
                                }

                            }catch (Exception e){
                                restartApp(context, null);
                                e.printStackTrace();
                            }
                        }else{
                            try{
                                // Without a query the url is a single key=value pair: "tab=me"
                                // gives tabName "me" and tabParam "tab". A url with no "=" throws
                                // here and triggers restartApp.
                                tabName=url.split("=")[1];
                                tabParam=url.split("=")[0];
                            }catch (Exception e){
                                restartApp(context, null);
                                e.printStackTrace();
                            }

                        }
                    }

                    Intent intent=new Intent(context, MainActivity.class);
                    intent.putExtra("tabName",tabName);
                    intent.putExtra("tabParam",tabParam);
                    if(object!=null){
                        intent.putExtra("params",object.toString());
                    }
                    LogUtil.d("Push","tabName----"+tabName+", tabParam----"+tabParam);
                    // When an activity is tracked as current, it starts MainActivity itself, so no
                    // new-task flag is added. Before that, if the current activity is not
                    // MainActivity, the selected React Native tab is stored through
                    // getTabNameToRN.
                    Activity crtActivity=MyApplication.getApplication().getCrtActivity();
                    if(crtActivity!=null){
                        LogUtil.d(TAG,"crtActName----"+MyApplication.getApplication().getCrtActivity().getClass().getSimpleName());
                        if(!(MyApplication.getApplication().getCrtActivity() instanceof MainActivity)){
                            getTabNameToRN(tabName,"");
                        }
                        crtActivity.startActivity(intent);
                    }else{
                        // With no tracked activity, the receiver Context starts MainActivity,
                        // which requires FLAG_ACTIVITY_NEW_TASK.
                        LogUtil.d(TAG,"crtActName----is null");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            }else{
                restartApp(context);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"onNotifyMessageOpened error--"+e.getMessage());
        }
    }

    /**
     * Sends the click text twice: first the raw desc, JSON-encoded by Gson, to the Aliyun log,
     * then a URL-decoded copy with special characters removed to GrowingIO. The GrowingIO event is
     * "pushViewclick" and also carries the user id and click time. Each upload has its own try
     * block, so a failure of the first does not stop the second. A decode failure, such as a
     * malformed % escape, is logged to Aliyun and nothing is sent to GrowingIO.
     */
    private void reportClickGioEvent(String desc){
        try {
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, new Gson().toJson(desc));
        }catch (Exception e){
            e.printStackTrace();
        }
        if(desc!=null){
            try {
                desc = CommonUtils.removeSpecialChar(URLDecoder.decode(desc, "utf-8"));
                JSONObject gaJsonObject = new JSONObject();
                gaJsonObject.put("push_Name_var", desc);//推送文案
                gaJsonObject.put("user_id", ShareprefrenceHelper.getUserId());//用户User ID
                gaJsonObject.put("created_time", DateUtils.getStringDate());//点击push的时间
                LogUtil.d("pushViewclick" + gaJsonObject.toString());
                GrowingIOHelper.gioUplaod("pushViewclick", gaJsonObject);
            }catch(Exception e){
                e.printStackTrace();
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"上送gio日志错误："+e.getMessage());
            }
        }
    }

    // 反注册的回调
    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        LogUtil.d("onUnregisterResult");

    }

    // 设置标签的回调
    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        LogUtil.d("onSetTagResult");
    }

    // 删除标签的回调
    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        LogUtil.d(TAG,"onDeleteTagResult");
    }

    //注册的回调
    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
        LogUtil.d(TAG,"onRegisterResult");
    }

    // 消息透传的回调
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        // Pass-through messages are only logged as JSON and start no screen.
        LogUtil.d(TAG,"onTextMessage:"+new Gson().toJson(message));
    }

    // 绑定账号的回调
    @Override
    public void onSetAccountResult(Context context, int errorCode, String account) {
        LogUtil.d(TAG,"onSetAccountResult");
    }

    // 解绑定账号的回调
    @Override
    public void onDeleteAccountResult(Context context, int errorCode, String account) {
        LogUtil.d(TAG,"onDeleteAccountResult");
    }

    // 设置属性的回调
    @Override
    public void onSetAttributeResult(Context context, int errorCode, String attribute) {
        LogUtil.d(TAG,"onSetAttributeResult");
    }

    //删除属性的回调
    @Override
    public void onDeleteAttributeResult(Context context, int errorCode, String attribute) {
        LogUtil.d(TAG,"onDeleteAttributeResult");
    }

    //查询标签的回调
    @Override
    public void onQueryTagsResult(Context context, int errorCode, String tagsName, String otherInfo) {

        LogUtil.d(TAG,"onQueryTagsResult");

    }

    /**
     * Brings the app back to the front by starting the current activity's class as a launcher MAIN
     * intent with NEW_TASK and RESET_TASK_IF_NEEDED. It is called when the payload has no type
     * key. When no activity is tracked, only the log line runs. The MainActivity and
     * CommonCordovaActivity branches pick the same class that getClass() already gives.
     */
    private void restartApp(Context context){
        LogUtil.d(TAG,"restartApp");
        if(MyApplication.getApplication().getCrtActivity()!=null){
            Intent intent=new Intent(context, MyApplication.getApplication().getCrtActivity().getClass());
            Activity activity=MyApplication.getApplication().getCrtActivity();
            LogUtil.d("activity is "+activity.getClass().getSimpleName());
            if(activity instanceof MainActivity){
                LogUtil.d("activity2222 is "+activity.getClass().getSimpleName());
                intent=new Intent(context, MainActivity.class);
            }
            else if(activity instanceof CommonCordovaActivity){
                LogUtil.d("activity3333 is "+activity.getClass().getSimpleName());
                intent=new Intent(context, CommonCordovaActivity.class);
            }
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setAction(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(intent);
        }else{
            LogUtil.d(TAG,"activity is null");
        }
    }
    /**
     * Builds a hash-routed page URL from the downloaded local bundle when its version is newer
     * than the bundled asset version, and from the asset launch URL otherwise; e.g. asset 3 and
     * local 5 give the local URL + "#" + url. Equal versions use the asset URL.
     */
    public String getRealUrl(String url){
        String trueUrl="";
        if(CheckVersionHelper.getInstance().getAssetVersion()<CheckVersionHelper.getInstance().getLocalVersion()){
            trueUrl=CheckVersionHelper.getInstance().getLocalUrl()+"#"+url;
        }else{
            trueUrl=CheckVersionHelper.getInstance().getAssetLanchUrl()+"#"+url;
        }
        LogUtil.d(TAG,"trueurl::"+trueUrl);
        return trueUrl;
    }
    /**
     * Works like the one-argument restartApp, but adds no launcher category or action and adds a
     * tabName extra when one is given. The click handler passes null on each of its calls, so
     * those calls add no tab.
     */
    private void restartApp(Context context,String tabName){
        LogUtil.d(TAG,"restartApp");
        if(MyApplication.getApplication().getCrtActivity()!=null){
            Intent intent=new Intent(context, MyApplication.getApplication().getCrtActivity().getClass());
            Activity activity=MyApplication.getApplication().getCrtActivity();
            LogUtil.d("activity is "+activity.getClass().getSimpleName());
            if(activity instanceof MainActivity){
                intent=new Intent(context, MainActivity.class);
            }
            else if(activity instanceof CommonCordovaActivity){
                intent=new Intent(context, CommonCordovaActivity.class);
            }
            if(!TextUtils.isEmpty(tabName)){
                intent.putExtra("tabName",tabName);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }else{
            LogUtil.d("activity is null");
        }
    }
    /**
     * Maps a tab name, ignoring case, onto the capitalised React Native tab name and stores it
     * through MyApplication.setRNselectedTab; e.g. "CART" becomes "Cart". Any name not in the
     * switch stores "Home".
     */
    public void getTabNameToRN(String result,String params){
        LogUtil.d("sendTabStatusToRN---"+result);
        String tabName="Home";
        String match=result.toLowerCase();
        switch(match){
            case "home":
                tabName="Home";
                break;
            case "filter":
                tabName="Filter";
                break;
            case "search":
                tabName="Search";
                break;
            case "me":
                tabName="Me";
                break;
            case "cart":
                tabName="Cart";
                break;
            case "community":
                tabName="Community";
                break;
        }
        MyApplication.setRNselectedTab(tabName);
    }
}
