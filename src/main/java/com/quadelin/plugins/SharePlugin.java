/*
 * Bridges JavaScript calls from the hosted web page to native Android work through one Cordova
 * plugin. execute reads the first argument's "name" key (or "type" when "name" is absent) and
 * dispatches on it. Each branch either answers at once through the CallbackContext or starts
 * something that finishes later: an activity, a payment SDK call, a download or a share. Late
 * results come back through onActivityResult, onRequestPermissionResult, the WX_PAY_* broadcast
 * receiver and the EventBus subscriber. These answer through CallbackContext fields saved when the
 * request began, so the fields mOrderId, mPayCallbackContext and the lazily looked-up sls storage
 * plugin are shared by all those paths.
 */
package com.quadelin.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.os.EnvironmentCompat;

import cn.jpush.android.api.JPushInterface;

import com.alipay.sdk.app.PayTask;
import com.allpayx.sdk.AllPayEngine;
import com.cmic.gen.sdk.view.GenLoginAuthActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.collection.AbstractGrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.authlogin.tencent.TencentLogin;
import com.quadelin.authlogin.tencent.cos.TencentCosUpload;
import com.quadelin.eventbus.EventBusHelper;
import com.quadelin.eventbus.EventBusMessage;
import com.quadelin.model.ActivityModel;
import com.quadelin.model.AliPayResponse;
import com.quadelin.model.WechatPament;
import com.quadelin.share.DownloadResultDialogFragment;
import com.quadelin.shiji.AppBaseActivity;
import com.quadelin.shiji.BaseCordovaActivity;
import com.quadelin.shiji.CommonCordovaActivity;
import com.quadelin.shiji.Constants;
import com.quadelin.shiji.MainActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.community.ImagePickerActivity;
import com.quadelin.shiji.community.PublishActivity;
import com.quadelin.shiji.imagesearch.ImageSelectorActivity;
import com.quadelin.shiji.imagesearch.MediaPickerActivity;
import com.quadelin.shiji.imagesearch.VideoPlayerActivity;
import com.quadelin.shiji.react.BaseReactActivity;
import com.quadelin.talkingdata.OrderTrackHelper;
import com.quadelin.talkingdata.TalkingDataHelper;
import com.quadelin.unicorn.UnicornHelper;
import com.quadelin.utils.AppUtil;
import com.quadelin.utils.CheckVersionHelper;
import com.quadelin.utils.CommonUtils;
import com.quadelin.utils.FileSizeUtil;
import com.quadelin.utils.GlideLoadUtil;
import com.quadelin.utils.ImageDownLoadUtil;
import com.quadelin.utils.ImageUtils;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.NetUtils;
import com.quadelin.utils.PermissionUtil;
import com.quadelin.utils.ProgressDialogUtil;
import com.quadelin.utils.ShareprefrenceHelper;
import com.quadelin.utils.SpUtils;
import com.quadelin.utils.ToastUtil;
import com.quadelin.utils.WXShareHelper;
import com.quadelin.utils.event.AdvEventUtil;
import com.quadelin.widget.dragviewpager.page.ADDragImageActivity;
import com.qiyukf.unicorn.api.Unicorn;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yanzhenjie.permission.Action;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.storage.CommonLocalStorage;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps per-request state in plain fields between execute and the asynchronous callbacks. Those
 * callbacks run on the UI thread, on worker threads started by doPayment, and on a Timer thread.
 * No field is synchronized, and only initWXAPI takes a lock. Adding a new deferred action means
 * choosing which saved CallbackContext it answers, because a newer call of the same kind replaces
 * the older one.
 */
public class SharePlugin extends CordovaPlugin {
    public static final int authBaseRequestCode = 1;
    private BroadcastReceiver callbackReceiver;
    /**
     * Replaced by every execute call that passes a non-null context. Deferred answers read it when
     * they arrive, so they go to whichever call came last. These include the id-card and seek
     * image (request 104), the avatar (request 21), the refresh results, the unread count, the app
     * version and the one-tap login.
     */
    private CallbackContext mCallbackContext;
    /**
     * Set only by doPayment and never cleared here. The Alipay result threads, onActivityResult
     * for request 100, the WX_PAY_* receiver and the mini-program EventBus event all answer
     * through it. A second payment started before the first finishes takes over the answer.
     */
    private CallbackContext mPayCallbackContext;
    /**
     * Saved by takeCameraPhoto and answered only after the camera result (request 16) has been
     * uploaded. No answer is sent when the user denies permission, cancels the camera or the file
     * is too large.
     */
    private CallbackContext mCameraCosContext;
    /**
     * Saved by the uploadBigImage action and answered from the COS_UPLOAD_IMAGE branch of
     * onActivityResult once the upload succeeds. A failed upload only hides the loading dialog.
     */
    private CallbackContext mUploadCosContext;
    /**
     * The one saved context that is set back to null after answering. A late or repeated picker
     * result therefore cannot answer the same JavaScript call twice.
     */
    private CallbackContext mMediaPickerCallback;
    /**
     * Absolute path of the file handed to the camera as EXTRA_OUTPUT by openCamera. Read back in
     * onActivityResult request 16, because the camera writes to that file rather than returning
     * the image in the intent.
     */
    private String mPhotoPath;
    /**
     * Timer whose single task clears doubleReceive one second after a logout broadcast.
     */
    private Timer tExit;
    /**
     * The SecureLocalStorage plugin instance, looked up from the plugin manager the first time a
     * method that checks for null needs it. doPayment, sendMiniPaySuccessMsg and the request-100
     * branch read it without that lookup. Inside their try blocks, a missing instance leaves the
     * token empty or skips the step.
     */
    private CommonLocalStorage sls;
    /**
     * Permission dialog built by makePermissionDialog. Its own buttons dismiss it through this
     * field, so the field must point at the dialog being shown.
     */
    private AlertDialog mDialog;
    /**
     * Upload progress dialog. showLoading builds it lazily and hideLoading sets it to null, so the
     * next showLoading builds a fresh one tied to the activity it is given at that time.
     */
    private AlertDialog mImageDialog;
    public static final String WEIXIN_LOGIN = "WEIXIN_LOGIN";
    /**
     * Used as a case label in execute, so the page must send exactly this string as its name or
     * type to get the WeChat-login availability answer.
     */
    public static final String CHECK_WEIXIN = "CHECK_WEIXIN";
    /**
     * In onActivityResult this value is compared with the result code, not the request code.
     */
    public static final int UPLOAD_AVATOR_DATA = 100;
    /**
     * Serves both as the request code when editWear opens PublishActivity and as a result code
     * tested in onActivityResult. The result-code test comes first in that method, so a result
     * code of 101 is caught by the earlier branch.
     */
    public static final int UPLOAD_QRCODE = 101;
    public static final int ORDER_EMS = 102;
    /**
     * Same value, 104, as the literal request code used by uploadIdCardImage, so both pickers
     * return through one branch of onActivityResult.
     */
    public static final int SEARCH_PIC = 103;
    public static final int SEEK_IMAGE = 104;
    /**
     * Request code for the uploadBigImage picker; its result triggers the Tencent COS upload
     * answered through mUploadCosContext.
     */
    public static final int COS_UPLOAD_IMAGE = 105;
    /**
     * Request code for MediaPickerActivity; the matching branch answers mMediaPickerCallback with
     * the JSON array in the upload_result extra.
     */
    public static final int REQUEST_CODE_MEDIA_PICKER = 106;
    private boolean isUpdating = false;
    private String copyTitle = "";
    /**
     * Set after a logout sends its pageRefresh broadcast and cleared by the tExit timer one second
     * later. While it is set, further logout calls skip the broadcast but still run all other
     * logout steps.
     */
    private boolean doubleReceive = false;
    /**
     * Arguments of a shareMini call that had to ask for storage or media permission.
     * onRequestPermissionResult code 17 replays them once the user grants access.
     */
    private CordovaArgs shareArgs;
    /**
     * Current keyboard layout listener. showKeyborad removes the previous one before adding a new
     * one, so repeated calls do not stack listeners that each move the web view.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardListener;
    /**
     * Allows uploadFirstEnterInfo to run once per five-second window during growingSetUserId. It
     * is set before the upload and cleared when mPluginHandler receives H5_LOGIN_UPLOAD.
     */
    private boolean isPostFirstLogin = false;
    /**
     * Created on first use by initWXAPI with the app id of that first payment. Later payments
     * reuse it even if their parameters carry a different app id.
     */
    private IWXAPI sIWXAPI;
    /**
     * Order number of the payment in progress. doPayment resets it to an empty string before
     * reading params.orderNo. Every result path reports it as requestId and uses it for order
     * tracking.
     */
    private String mOrderId;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that builds the plugin. It handles two message codes: LOGOUT_AND_REPRELOGIN restarts
     * pre-login for the current activity, and H5_LOGIN_UPLOAD re-opens the first-login upload
     * gate.
     */
    private Handler mPluginHandler = new Handler() {

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int requestCode = msg.what;
            switch (requestCode) {
                // Passes true as the last argument only when the page lives in MainActivity, and
                // false for any other host. Nothing happens when no activity is attached.
                case Constants.LOGOUT_AND_REPRELOGIN:
                    if (cordova.getActivity() != null) {
                        if (cordova.getActivity() instanceof MainActivity) {
                            MyApplication.getApplication()
                                    .tencentPreLogin(cordova.getActivity(), null, true);
                        } else {
                            MyApplication.getApplication()
                                    .tencentPreLogin(cordova.getActivity(), null, false);
                        }
                    }
                    break;
                case Constants.H5_LOGIN_UPLOAD:
                    // Posted 5000 ms after a first-login upload, so another growingSetUserId call
                    // after that delay may upload again.
                    isPostFirstLogin = false;
                    break;
            }

        }
    };


    private void LoginSuccess(CordovaArgs args) {
    }


    /**
     * Runs once when Cordova attaches the plugin, before any execute call. The receiver registered
     * here stays active until onDestroy unregisters it from the same activity. Activity results
     * are routed here only when the host is a CommonCordovaActivity; other hosts get results only
     * for requests started through cordova.startActivityForResult.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Activity activity = cordova.getActivity();
        if (activity instanceof CommonCordovaActivity) {
            // 让页面把 onActivityResult 转给本插件
            ((BaseCordovaActivity) cordova.getActivity()).getCordovaInterface()
                    .setActivityResultCallback(this);
        }
        // The three actions map one-to-one to sendPaySuccessMsg, sendPayErrorMsg and
        // sendPayCancelMsg in mReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("WX_PAY_SUCCESS");
        filter.addAction("WX_PAY_FAIL");
        filter.addAction("WX_PAY_CANCEL");
        activity.registerReceiver(mReceiver, filter);
    }


    /**
     * Returns true for branches that answered or will answer, and false for branches ending in
     * break, for unknown names, and when a JSONException escapes. Branches that start activities
     * or touch views wrap the work in runOnUiThread where the code needs the UI thread. Other
     * branches call the activity directly.
     */
    @Override
    public boolean execute(String action, final CordovaArgs args,
            CallbackContext callbackContext) {
        // A null context leaves the earlier one in place, so deferred answers still reach the
        // earlier caller.
        if (callbackContext != null) {
            mCallbackContext = callbackContext;
        }
        LogUtil.d("SharePlugin: action::" + action + "  args::" + args.getBaseArgs().toString());
        if (TextUtils.equals("obtainData", action)) {
            try {

                // A missing first argument makes getString throw JSONException. The catch at the
                // bottom swallows it and execute returns false.
                if (!TextUtils.isEmpty(args.getString(0))) {
                    String type;

                    // "name" wins when both keys exist. For example, {name: 'back', type: 'x'}
                    // runs the back branch. When neither key exists, optString yields an empty
                    // string, which matches no case.
                    if (!args.optJSONObject(0).has("name")) {
                        type = args.optJSONObject(0).optString("type");
                    } else {
                        type = args.optJSONObject(0).optString("name");
                    }

                    switch (type) {
                        case "routerRemove":
                            if (args.optJSONObject(0).optString("url") != null) {
                                String url = args.optJSONObject(0).optString("url");
                                // Three outcomes. A url ending in home/index returns to
                                // MainActivity. With LoginType 1, a url ending in userCouponList
                                // also returns to MainActivity and selects the Home tab. Any other
                                // url, an empty one included, replaces the current page with a new
                                // CommonCordovaActivity for that url.
                                if (url.endsWith("home/index")) {
                                    backRoot(args);
                                } else if (MyApplication.getApplication().LoginType == 1 && url
                                        .endsWith("userCouponList")) {
                                    MyApplication.setRNselectedTab("Home");
                                    Intent intent = new Intent(cordova.getActivity(),
                                            MainActivity.class);
                                    // FLAG_ACTIVITY_CLEAR_TOP finishes every activity above an
                                    // existing MainActivity in the task, so the user lands on the
                                    // running main screen instead of a second copy.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("tabName", "Home");
                                    cordova.getActivity().startActivity(intent);

                                } else {
                                    cordova.getActivity().runOnUiThread(() -> {
                                        Intent intent = new Intent(cordova.getActivity(),
                                                CommonCordovaActivity.class);
                                        intent.putExtra("url",
                                                args.optJSONObject(0).optString("url"));

                                        cordova.getActivity().startActivity(intent);
                                        // The refresh event is posted and the current page
                                        // finished only after the new page has been started. The
                                        // task therefore keeps an activity throughout the switch.
                                        EventBusHelper.post("refresh", MainActivity.PAGE_REFRESH);
                                        cordova.getActivity().finish();
                                    });

                                }

                            }
                            return true;
                        // The handler it calls has an empty body, and the case breaks, so the page
                        // receives the invalid-action result described at the end of execute.
                        case "onLoginSuccess":
                            LoginSuccess(args);
                            break;
                        case "back":
                            return goBack(callbackContext);

                        // Does nothing while isH5Update() reports true. Otherwise it replaces the
                        // current page with one for pacyUrl. Because the case breaks, execute
                        // returns false either way.
                        case "pacy":
                            String pacyUrl = args.optJSONObject(0).optString("pacyUrl");

                            if (!MyApplication.getApplication().isH5Update()) {
                                cordova.getActivity().runOnUiThread(() -> {
                                    Intent intent = new Intent(cordova.getActivity(),
                                            CommonCordovaActivity.class);
                                    intent.putExtra("url", pacyUrl);
                                    cordova.getActivity().startActivity(intent);
                                    cordova.getActivity().finish();
                                });
                            }

                            break;
                        case "backRoot": {
                            backRoot(args);
                        }
                        return true;
                        case "reLaunch":
                            reLaunch(args);
                            break;
                        // Answers webRouter '1' while a package download is running, returning
                        // before any new check starts. Otherwise it answers '0' only when
                        // CheckVersionHelper reports a new package on disk, and '1' when there is
                        // none. The update check below runs after the answer, and only for
                        // MainActivity hosts.
                        case "checkWebVersion":
                            LogUtil.d(
                                    "updateStatus--" + MyApplication.getApplication().isUpdating()
                                            + "  H5Status:" + MyApplication.getApplication()
                                            .isH5Update());
                            String url = args.optJSONObject(0).optString("url");
                            LogUtil.d("checkWebVersion--" + url);
                            if (MyApplication.getApplication().isUpdating()) {
                                LogUtil.d("ShopApp", "正在下载更新包...");
                                // Only logs to the remote log service; the page gets the same '1'
                                // it would get with no new package.
                                AliyunLogHelper.Companion.getLogInstance()
                                        .asyncUploadLog(1, "正在下载H5更新包");
                                try {
                                    JSONObject jobj = new JSONObject();
                                    jobj.put("webRouter", "1");
                                    callbackContext.success(jobj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }

                            if (CheckVersionHelper.getInstance().isNewPackageExits()) {
                                try {
                                    JSONObject jobj = new JSONObject();
                                    jobj.put("webRouter", "0");
                                    callbackContext.success(jobj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                try {
                                    JSONObject jobj = new JSONObject();
                                    jobj.put("webRouter", "1");
                                    callbackContext.success(jobj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                            // The update check runs only from MainActivity, so pages opened in
                            // CommonCordovaActivity get the answer without triggering a download.
                            if (cordova.getActivity() != null
                                    && cordova.getActivity() instanceof MainActivity) {
                                MyApplication.getApplication().checkUpdate(cordova.getActivity(),
                                        url,
                                        1);
                            }
                            return true;
                        case "downloadImage":
                            downloadImages(args);
                            return true;
                        case "openURL":
                            openUrl(args);
                            return true;
                        case "save":
                            saveIamge(args);
                            return true;
                        case "toggleWishListProductBuy":
                            //是否显示/隐藏 底部tab
                            if (cordova.getActivity() != null && cordova.getActivity()
                                    instanceof MainActivity) {
                                MainActivity mainActivity = (MainActivity) cordova.getActivity();
                                // optInt returns 0 for a missing or non-numeric value, so only an
                                // explicit 1 calls resizeWebView(true); anything else calls it
                                // with false.
                                int value = args.optJSONObject(0).optInt("value");
                                LogUtil.d("toggleWishListProductBuy:" + value);
                                if (value == 1) {
                                    mainActivity.resizeWebView(true);
                                } else {
                                    mainActivity.resizeWebView(false);
                                }
                            }
                            break;
                        // Clears all wear-editing state held on MyApplication before opening a
                        // picker, so a previous draft does not leak into the new one. The screen
                        // depends on wearType: 1 or 2 open the multi-image picker with room for 9
                        // images, 3 to 6 open PublishActivity for result UPLOAD_QRCODE, and any
                        // other value opens nothing but still returns true.
                        case "editWear":
                            MyApplication.getDownloadProducts().clear();
                            MyApplication.getSelectedProduct().clear();
                            MyApplication.getUploadModel().clear();
                            MyApplication.getCommunityActivities().clear();
                            MyApplication.setWearNo("");
                            MyApplication.setWearTitle("");
                            MyApplication.setWearContent("");
                            MyApplication.setExpandJson(null);

                            int wearType = args.optJSONObject(0).optInt("wearType");
                            String wearNo = args.optJSONObject(0).optString("wearNo");
                            // expandJson stays null when the key is absent or when
                            // CommonUtils.toMap cannot parse it; the empty catch keeps the null
                            // set a few lines above.
                            if (args.optJSONObject(0).has("expandJson")) {
                                String m =args.optJSONObject(0).optString("expandJson");
                                try {
                                    MyApplication.setExpandJson(CommonUtils.toMap(m));
                                } catch (JSONException e) {

                                }
                            }

                            // Copies the secure-storage token into SpUtils for the native screens
                            // opened next. If reading storage fails, SpUtils keeps whatever token
                            // it had before.
                            try {
                                if (sls == null) {
                                    //是为了调用android 原生securelocalstorage类，来获取token
                                    sls = (CommonLocalStorage) webView.getPluginManager()
                                            .getPlugin("SecureLocalStorage");
                                }
                                String token = sls.getItem(MyApplication.getAppContext(), "token");
                                SpUtils.putString(MyApplication.getAppContext(), "token", token);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Stored before the picker opens so that onActivityResult can read
                            // getWearType and skip the refresh answer for types 5 and 6.
                            MyApplication.setWearType(wearType);
                            if (wearType == 1 || wearType == 2) {
                                // Request code SELECT_MUT_IMAGE_REQUEST_CODE brings the result
                                // back to the refresh branch of onActivityResult.
                                ImagePickerActivity.openActivity(cordova, this,
                                        ImagePickerActivity.SELECT_MUT_IMAGE_REQUEST_CODE, false, false,
                                        false,
                                        9,
                                        null);
                            } else if (wearType == 3 || wearType == 4 || wearType == 5
                                    || wearType == 6) {
                                Intent intent = new Intent(cordova.getContext(),
                                        PublishActivity.class);
                                intent.putExtra("wearType", wearType);
                                intent.putExtra("wearNo", wearNo);
                                intent.putExtra("userId", getUserIdByCordova());
                                cordova.startActivityForResult(this, intent, UPLOAD_QRCODE);
                            }

                            return true;
                        // Copies every entry of the behaviorBaseData map into one flat JSON object
                        // and answers with it. If a put throws, the answer is skipped, but the
                        // mask handling below still runs with the same arguments.
                        case "behaviorBaseData":
                            Map<String, Object> baseData = MyApplication.getApplication().behaviorBaseData();
                            try {
                                JSONObject jobj = new JSONObject();
                                for (Map.Entry<String, Object> entry : baseData.entrySet()) {
                                    jobj.put(entry.getKey(), entry.getValue());
                                }
                                LogUtil.d("behaviorBaseData:" + jobj);
                                callbackContext.success(jobj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // 没有 break，接着执行 toggleWishListMask 的逻辑
                        case "toggleWishListMask":
                            Activity activi = cordova.getActivity();
                            if (activi != null && activi instanceof MainActivity) {
                                try {
                                    JSONObject params = args.getJSONObject(0);
                                    LogUtil.d("toggleWishListMask:" + params);
                                    // Only value 1 shows the bottom overlay; any other value,
                                    // including a missing one read as 0, hides it.
                                    if (params.optInt("value") == 1) {
                                        // 显示/隐藏底部遮罩
                                        ((MainActivity) activi).showBottomModal(true);
                                    } else {
                                        ((MainActivity) activi).showBottomModal(false);
                                    }

                                    LogUtil.d(
                                            "activity name--" + cordova.getActivity().getClass()
                                                    .getSimpleName());

                                } catch (Exception e) {

                                    e.printStackTrace();
                                }

                            }
                            break;
                        case "shareMiniApp":
                            shareMini(args);
                            return true;
                        case "callNativeImage":
                            getImageByCache(args, callbackContext);
                            return true;
                        case "showBrowseImage":
                            showProductImage(args, callbackContext);
                            return true;
                        // Breaks instead of returning true, so the page gets the invalid-action
                        // result even though the listener was installed.
                        case "showKeyBoard":
                            showKeyborad(args);
                            break;
                        // Opens the same picker as editWear but with the first flag set and
                        // request code 21. The avatar branch of onActivityResult answers
                        // mCallbackContext with avatarUrl.
                        case "uploadAvatar":
                            ImagePickerActivity
                                    .openActivity(cordova, this, 21, true, false, false, 9,
                                            null);
                            return true;
                        // Both this case and uploadIdCardImage return through the request-104
                        // branch, which answers mCallbackContext with the picked imageUrl as
                        // image. They differ only in the actionType extra.
                        case "uploadSeekImage":
                            Intent uploadSeekImageIntent = new Intent(cordova.getActivity(),
                                    ImageSelectorActivity.class);
                            uploadSeekImageIntent.putExtra("actionType", "upload");
                            cordova.startActivityForResult(this, uploadSeekImageIntent,
                                    SEEK_IMAGE);
                            return true;
                        case "uploadBigCameraImage":
                            takeCameraPhoto(callbackContext);
                            return true;
                        case "uploadIdCardImage":
                            Intent uploadIdCardImage = new Intent(cordova.getActivity(),
                                    ImageSelectorActivity.class);
                            uploadIdCardImage.putExtra("actionType", "newUpload");
                            cordova.startActivityForResult(this, uploadIdCardImage,
                                    104);
                            return true;
                        // backRefresh always reports true, so the page receives a true success
                        // value straight away.
                        case "backRefresh":
                            return backRefresh();
                        case "activity":
                            String url1 = args.optJSONObject(0).optString("url");
                            // The timing log sits in its own try so that a logging failure cannot
                            // stop the navigation below.
                            try {
                                AliyunLogHelper.Companion.getLogInstance().uploadPageTimeLog(
                                        "页面启动统计用户点击跳转url: " + url1 + "|" + System
                                                .currentTimeMillis());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            startWebActivity(url1);
                            return true;
                        case "getAppVersion":
                            getAppVersion();
                            return true;
                        case "getAppShareToFriend":
                            shareWebUrl(args);
                            return true;
                        // WebLog expects an object at index 0 and NTLog accepts any value; both
                        // only write to the local log and break.
                        case "WebLog":
                            LogUtil.d(args.optJSONObject(0).toString());
                            break;
                        case "NTLog":
                            LogUtil.d(args.opt(0).toString());
                            break;
                        // Always answers an empty city; no location lookup happens here.
                        case "getLocationInfo":
                            try {
                                JSONObject jobj = new JSONObject();
                                jobj.put("city", "");
                                callbackContext.success(jobj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return true;
                        case "clearNativeImageCache":
                            GlideLoadUtil.getInstance().clearImageDiskCache(MyApplication.getAppContext());
                            return true;
                        case "getHttpHeader":
                            getHttpHeader();
                            return true;
                        // Acts only when the host is a BaseCordovaActivity and LoginType is 2.
                        // Scene '0' shows one-tap login only from MainActivity, and only after
                        // Tencent pre-login has finished. Other scenes show it from any host once
                        // pre-login has finished. Without pre-login, scene '1' and scene '2' open
                        // their logon pages and any other scene does nothing. The login flow
                        // answers later through mCallbackContext.
                        case "showOnesLogin":
                            LogUtil.d("showOnesLogin for H5:" + cordova.getActivity().getClass()
                                    .getSimpleName());
                            if (cordova.getActivity() != null && cordova.getActivity()
                                    instanceof BaseCordovaActivity
                                    && MyApplication.getApplication().LoginType == 2) {
                                String scene = args.optJSONObject(0).optString(
                                    "scene");

                                if (scene.equals("0")) {
                                    if (cordova.getActivity() != null && cordova.getActivity()
                                            instanceof MainActivity) {
                                        MainActivity mainActivity = (MainActivity) cordova.getActivity();
                                        if (MyApplication.getApplication().isTencentPreLogin()) {
                                            TencentLogin.getInstance()
                                                    .showOnesLogin(mainActivity, scene,
                                                            this.mCallbackContext);
                                        }

                                    }

                                } else {
                                    if (MyApplication.getApplication().isTencentPreLogin()) {
                                        TencentLogin.getInstance()
                                                .showOnesLogin(cordova.getActivity(), scene,
                                                        this.mCallbackContext);
                                    } else {
                                        if (scene.equals("1")) {
                                            startWebActivity(
                                                    "external://feature/homePage/homePage.html#/logon");
                                        } else if (scene.equals("2")) {
                                            startWebActivity(
                                                    "external://feature/homePage/homePage.html#/logon/home");
                                        }
                                    }

                                }

                            }

                            return true;
                        // Keeps this call's context separately from mCallbackContext, so other
                        // calls made while the user is picking and uploading do not take over the
                        // answer.
                        case "uploadBigImage":
                            if (callbackContext != null) {
                                mUploadCosContext = callbackContext;
                            }
                            Intent imageSeekIntent = new Intent(cordova.getActivity(),
                                    ImageSelectorActivity.class);
                            imageSeekIntent.putExtra("actionType", "cos_upload");
                            cordova.startActivityForResult(this, imageSeekIntent,
                                    COS_UPLOAD_IMAGE);
                            return true;
                        case "callNativePay":
                            doPayment(args, callbackContext);
                            return true;
                        case "userInfo":
                            return this.getUserinfo(callbackContext);

                        // hiddenWXLogin declares JSONException; if thrown, the outer catch
                        // swallows it and execute returns false without an answer.
                        case CHECK_WEIXIN:
                            hiddenWXLogin(callbackContext);
                            return true;
                        case "onSubmitOrder":
                            //提交订单统计事件
                            onSubmitOrder(args);
                            return true;
                        case "onAddCart":
                            onAddCart(args);
                            break;

                        // Runs after the page logs a user in. It records the user id, gates the
                        // first-enter upload, sets the one-tap login flags, posts login or
                        // register tracking events according to businessType, and broadcasts
                        // pageRefresh. It then copies the secure-storage token into SpUtils and
                        // fetches location config and app switches with it.
                        case "growingSetUserId":
                            LogUtil.d(
                                    "--------growingSetUserId------------:" + cordova.getActivity()
                                            .getClass().getSimpleName());
                            // Cleared before any check below, so it is cleared even if the rest of
                            // the step fails.
                            MyApplication.getApplication().setIsFirstLogin(false);
                            String nativeUserId = args.optJSONObject(0).optString(
                                    "userId");

                            MyApplication.getApplication().checkAndUploadInfo(nativeUserId);
                            String businessType = "";
                            try {
                                if (args.optJSONObject(0).has("businessType")) {
                                    businessType = args.optJSONObject(0).optString("businessType");
                                    // Uploads only when IP_INFO already holds a 'query' key and
                                    // the gate is open. The gate closes before the upload and
                                    // reopens 5000 ms later through mPluginHandler. For example,
                                    // calls at 0 s and 3 s upload once, and a third call at 6 s
                                    // uploads again.
                                    if (MyApplication.IP_INFO != null
                                            && MyApplication.IP_INFO.has("query")
                                            && !isPostFirstLogin) {
                                        isPostFirstLogin = true;
                                        MyApplication.getApplication().uploadFirstEnterInfo("1010002", nativeUserId);
                                        mPluginHandler.sendMessageDelayed(mPluginHandler.obtainMessage(Constants.H5_LOGIN_UPLOAD), 5000);
                                    }

                                    if (MyApplication.getApplication().LoginType == 1 && businessType
                                            .equals("1")) {
                                        MyApplication.getApplication().isH5Login = true;
                                    }
                                    // With LoginType 1, every GenLoginAuthActivity still in the
                                    // tracked activity list is finished.
                                    if (MyApplication.getApplication().LoginType == 1) {
                                        Iterator<ActivityModel> iterator2 = MyApplication
                                                .getApplication().getmActivities().iterator();
                                        while (iterator2.hasNext()) {
                                            ActivityModel model = iterator2.next();
                                            if (model
                                                    .getmActivity() instanceof GenLoginAuthActivity) {
                                                ((Activity) model.getmActivity()).finish();
                                            }
                                        }
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // An empty user id skips storage, the pageRefresh broadcast and every
                            // tracking event. An empty businessType posts a login event with 0.
                            // '0' posts a register event with 1 and two log lines, '1' posts a
                            // login event with 1 and two log lines, and any other value posts
                            // nothing.
                            if (!TextUtils.isEmpty(nativeUserId)) {
                                ShareprefrenceHelper.setUserId(nativeUserId);
                                AdvEventUtil.getInstance().setEventUserId(nativeUserId);
                                Intent intent = new Intent();
                                LogUtil.d("growingSetUserId-----");
                                intent.setAction("pageRefresh");

                                cordova.getActivity().sendBroadcast(intent);
                                if (businessType.isEmpty()) {
                                    AdvEventUtil.getInstance()
                                            .postLoginEvent(nativeUserId, 0);
                                    LogUtil.d("businessType onLogin");
                                } else {
                                    if (businessType.equals("0")) {
                                        LogUtil.d("businessType onRegister");
                                        AdvEventUtil.getInstance()
                                                .postRegisterEvent(nativeUserId,
                                                        1);
                                        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,
                                                "用户注册登录流程:" + "用户注册成功" + "growingSetUserId:"
                                                        + args
                                                        .toJSONString());
                                        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,
                                                "用户注册登录流程:" + "用户H5页面登录成功" + "growingSetUserId:"
                                                        + args
                                                        .toJSONString());

                                    } else if (businessType.equals("1")) {
                                        AdvEventUtil.getInstance()
                                                .postLoginEvent(nativeUserId,
                                                        1);
                                        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,
                                                "用户注册登录流程:" + "用户登录成功" + "growingSetUserId:"
                                                        + args
                                                        .toJSONString());
                                        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,
                                                "用户注册登录流程:" + "用户H5页面登录成功" + "growingSetUserId:"
                                                        + args
                                                        .toJSONString());
                                    }
                                }

                            }


                            // The token is re-read here so that the location and app-switch
                            // requests use whatever the page stored just before calling. Both run
                            // only when an activity is attached.
                            try {
                                if (sls == null) {
                                    sls = (CommonLocalStorage) webView.getPluginManager()
                                            .getPlugin("SecureLocalStorage");
                                }
                                String token = sls
                                        .getItem(MyApplication.getAppContext(), "token");
                                SpUtils.putString(cordova.getContext(), "token", token);
                                LogUtil.d("定位登录token---" + (TextUtils.isEmpty(token) ? "" : "***"));
                                if (cordova.getActivity() != null) {
                                    MyApplication.getApplication()
                                            .getLocationConfig(cordova.getActivity(),
                                                    token,
                                                    3);
                                    MyApplication.getApplication()
                                            .checkAppInfoSwitch(token);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return true;

                        // Logout. It clears the user identity from every store written here:
                        // application flags, ShareprefrenceHelper, the log id, secure storage, the
                        // analytics user id and SpUtils. It then ends the Unicorn session if one
                        // is open, broadcasts pageRefresh, unregisters push and, with LoginType 1,
                        // finishes every CommonCordovaActivity. The steps run in this order
                        // whatever earlier ones did.
                        case "growingClearUserId":
                            LogUtil.d("OnesLogin",
                                    "用户退出登录:" + cordova.getActivity().getClass()
                                            .getSimpleName());
                            MyApplication.getApplication().setmTencentMobile("");
                            MyApplication.getApplication().setMainPageShowTencent(false);
                            MyApplication.getApplication().setTencentPreLogin(false);
                            ShareprefrenceHelper.setUserId("");
                            ShareprefrenceHelper.setUserPhoneNumber("");
                            AliyunLogHelper.Companion.getLogInstance().setUniqId("");
                            // The EventBus message carries the same code that mPluginHandler
                            // handles, so subscribers elsewhere can restart pre-login after
                            // logout.
                            EventBusHelper.post("preLogin", Constants.LOGOUT_AND_REPRELOGIN);
                            if (sls == null) {
                                //是为了调用android 原生securelocalstorage类，来获取token
                                sls = (CommonLocalStorage) webView.getPluginManager()
                                        .getPlugin("SecureLocalStorage");
                            }
                            // All three setItem calls share one try, so a failure on token leaves
                            // userId and telephone unchanged.
                            try {
                                sls.setItem(MyApplication.getAppContext(), "token", "");
                                sls.setItem(MyApplication.getAppContext(), "userId", "");
                                sls.setItem(MyApplication.getAppContext(), "telephone", "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            AbstractGrowingIO.getInstance().clearUserId();
                            SpUtils.putString(cordova.getContext(), "token", "");
                            if (UnicornHelper.getInstance().isLogin) {
                                Unicorn.logout();
                                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,
                                        "用户注销，七鱼退出登录");
                            }

                            if (!doubleReceive) {
                                Intent intentReflush = new Intent();
                                intentReflush.setAction("pageRefresh");
                                cordova.getActivity().sendBroadcast(intentReflush);
                            }

                            // 1 秒内重复调用只发一次刷新广播
                            doubleReceive = true;
                            // The timer runs its task on its own thread, so doubleReceive is
                            // written from outside the thread that calls execute.
                            tExit = new Timer();
                            tExit.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    doubleReceive = false;
                                }
                            }, 1000);

                            // The callback only logs; logout goes on without waiting for
                            // unregistration to finish.
                            XGPushManager
                                    .unregisterPush(MyApplication.getAppContext(),
                                            new XGIOperateCallback() {
                                                @Override
                                                public void onSuccess(Object o, int i) {
                                                    LogUtil.d("反注册成功");
                                                }

                                                @Override
                                                public void onFail(Object o, int i,
                                                        String s) {
                                                    LogUtil.d("反注册失败");
                                                }
                                            });

                            if (MyApplication.getApplication().LoginType == 1) {
                                for (ActivityModel activityModel : MyApplication.getApplication()
                                        .getmActivities()) {
                                    LogUtil.d(
                                            "all Activitys---" + activityModel.getActivityName());
                                    if (activityModel.getmActivity() instanceof CommonCordovaActivity) {
                                        LogUtil.d("finish FlashActivity2:" + activityModel
                                                .getActivityName());
                                        ((Activity) activityModel.getmActivity())
                                                .finish();
                                    }

                                }
                            }

                            return true;
                        case "allUnreadCount":
                            allUnreadCount();
                            return true;
                        // Started with startActivity, not for a result, so the search picker never
                        // answers through this plugin.
                        case "imageSearch":
                            AliyunLogHelper.Companion.getLogInstance()
                                    .asyncUploadLog(1, "H5打开图搜");
                            Intent intentImage = new Intent(cordova.getActivity(),
                                    ImageSelectorActivity.class);
                            intentImage.putExtra("actionType", "search");
                            cordova.getActivity().startActivity(intentImage);
                            return true;
                        case "backPhotos":
                            if (cordova.getActivity() != null) {
                                cordova.getActivity().finish();
                            }
                            return true;
                        case "receiveH5Env":
                            receiveH5Env(args);
                            break;
                        // WebView.getUrl must be called on the UI thread, so both the read and the
                        // timing log happen inside runOnUiThread. Only CommonCordovaActivity hosts
                        // are measured.
                        case "H5LoadEnd":
                            try {
                                if (cordova.getActivity() != null && cordova
                                        .getActivity() instanceof CommonCordovaActivity) {
                                    cordova.getActivity().runOnUiThread(() -> {
                                        String url2 = ((CommonCordovaActivity) cordova
                                                .getActivity()).getWebView()
                                                .getUrl();
                                        AliyunLogHelper.Companion.getLogInstance()
                                                .uploadPageTimeLog(
                                                        "页面启动统计H5回调完成 URL:"
                                                                + url2 + "｜"
                                                                + System
                                                                .currentTimeMillis());
                                    });

                                }
                            } catch (Exception e) {
                                LogUtil.d("启动错误：" + e.getMessage());
                                e.printStackTrace();
                            }

                            break;
                        // Passes the current web view url to showPreloadView on the UI thread for
                        // the same reason as above; other hosts are ignored.
                        case "businessLoadEnd":
                            try {
                                if (cordova.getActivity() != null && cordova
                                        .getActivity() instanceof CommonCordovaActivity) {
                                    cordova.getActivity().runOnUiThread(() -> {
                                        String url5 = ((CommonCordovaActivity) cordova
                                                .getActivity()).getWebView()
                                                .getUrl();
                                        ((CommonCordovaActivity) cordova
                                                .getActivity()).showPreloadView(url5);
                                        LogUtil.d("关闭骨架1" + url5);

                                    });

                                }
                            } catch (Exception e) {
                                LogUtil.d("启动错误：" + e.getMessage());
                                e.printStackTrace();
                            }

                            break;
                        // Copies every key of the first argument into a Bundle as text using
                        // toString, so numbers and nested objects arrive as strings. For example,
                        // {page: 'a', id: 5} gives page='a' and id='5'. A needResult key of any
                        // value starts BaseReactActivity for a result with request code 1 through
                        // the activity itself.
                        case "rnActivity":
                            try {
                                JSONObject params = args.getJSONObject(0);
                                Bundle bundle = new Bundle();
                                Iterator<String> staffkey = params.keys();
                                while (staffkey.hasNext()) {
                                    String key = staffkey.next();
                                    bundle.putString(key, params.opt(key)
                                            .toString());

                                }
                                Intent intent = new Intent(cordova.getActivity(),
                                        BaseReactActivity.class);

                                intent.putExtra("data", bundle);
                                if (cordova.getActivity() != null) {
                                    if (params.has("needResult")) {
                                        LogUtil.d("startActivity for result");
                                        cordova.getActivity().startActivityForResult(intent, 1);
                                    } else {
                                        LogUtil.d("startActivity common");
                                        cordova.getActivity().startActivity(intent);
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "setRNTabIndex":
                            //RN 跳转对应tab
                            if (cordova.getActivity() != null && cordova.getActivity() instanceof MainActivity) {
                                try {
                                    JSONObject params = args.getJSONObject(0);
                                    String tabName = params.optString("url");
                                    String index = params.optString("index");
                                    // Sends a selectedTab event carrying the tab name from the
                                    // 'url' key and the index as text; both default to empty
                                    // strings when absent.
                                    WritableMap map = Arguments.createMap();
                                    map.putString("type", "selectedTab");
                                    map.putString("selectedTab", tabName);
                                    map.putString("index", index);
                                    ((MainActivity) cordova.getActivity()).sendEvent("TabEventReminder", map);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "setRNTabName":
                            //RN 修改tab名称
                            if (cordova.getActivity() != null && cordova.getActivity() instanceof MainActivity) {
                                try {
                                    JSONObject params = args.getJSONObject(0);
                                    String tabName = params.optString("tabName");
                                    // Sends a changeTabName event on the same TabEventReminder
                                    // channel that setRNTabIndex uses; a missing tabName is sent
                                    // as an empty string.
                                    WritableMap map = Arguments.createMap();
                                    map.putString("tabName", tabName);
                                    map.putString("type", "changeTabName");
                                    ((MainActivity) cordova.getActivity()).sendEvent("TabEventReminder", map);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "appUserConsultantJumpMini":
                            doAppUserConsultantJumpMini(args);
                            break;
                        // optInt yields 0 for a missing mediaType or maxCount, and selectedIds,
                        // when present, must be an array whose items can be read as strings. The
                        // answer comes later from the REQUEST_CODE_MEDIA_PICKER branch. If
                        // building the request throws, the saved context is told the upload
                        // failed.
                        case "mediaPicker":
                            try {
                                if (callbackContext != null) {
                                    mMediaPickerCallback = callbackContext;
                                }
                                LogUtil.d("mediaPicker, args: " + new Gson().toJson(args));
                                JSONObject params = args.getJSONObject(0);
                                Integer mediaType = params.optInt("mediaType");
                                Integer maxCount = params.optInt("maxCount");
                                ArrayList<String> selectedIds = new ArrayList<>();
                                if (params.has("selectedIds")) {
                                    JSONArray images = params.optJSONArray("selectedIds");
                                    for (int i = 0; i < images.length(); i++) {
                                        selectedIds.add(images.getString(i));
                                    }
                                }
                                Intent intentMedia = new Intent(cordova.getActivity(),
                                        MediaPickerActivity.class);
                                intentMedia.putExtra("max_select_count", maxCount);
                                intentMedia.putExtra("media_type", mediaType);
                                intentMedia.putExtra("selected", selectedIds);
                                cordova.startActivityForResult(this, intentMedia,
                                        REQUEST_CODE_MEDIA_PICKER);
                            } catch (Exception e) {
                                e.printStackTrace();
                                mMediaPickerCallback.error("上传失败");
                            }

                            return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A false return makes Cordova answer the page with an invalid-action result instead of
        // silence.
        return false;
    }

    /**
     * All three of originId, appId and miniPath must be non-empty. Otherwise the call is logged, a
     * retry toast is shown and no mini program opens. No callback is answered on either path.
     */
    private void doAppUserConsultantJumpMini(CordovaArgs args) {
        LogUtil.d("doAppUserConsultantJumpMini, args: " + new Gson().toJson(args));
        String originId = args.optJSONObject(0).optString("originId");
        String appId = args.optJSONObject(0).optString("appId");
        String appPatch = args.optJSONObject(0).optString("miniPath");
        if (TextUtils.isEmpty(originId) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appPatch)) {
            AliLog("doAppUserConsultantJumpMini, 参数不全:");
            ToastUtil.show("失败请重试");
            return;
        }
        WXShareHelper.launchMini(cordova.getActivity(), originId, appId, appPatch);
    }

    /**
     * Starts a payment for params.orderNo with the SDK selected by params.paymentType and always
     * returns true. The answer is sent later through mPayCallbackContext: by the Alipay threads,
     * by onActivityResult for request 100, by mReceiver, or by onMessageEvent for mini-program
     * types. A missing params object sets paymentType to -1, which reaches only the final log-only
     * branch.
     */
    private boolean doPayment(CordovaArgs args, final CallbackContext callbackContext) {
        /**
         * 原生接收支付参数埋点记录
         */
        AliLog("原生接受支付参数:" + args.toJSONString());
        // Cleared first so that a call without orderNo never reports the previous order's id.
        mOrderId = "";
        mPayCallbackContext = callbackContext;
        int paymentType;
        JSONObject finalParam = args.optJSONObject(0);
        String orderNo = "";
        try {

            orderNo = finalParam.getJSONObject("params").optString("orderNo");
            paymentType = finalParam.getJSONObject("params").optInt("paymentType");
        } catch (Exception exception) {
            exception.printStackTrace();
            paymentType = -1;
        }

        LogUtil.d("orderId--" + orderNo);
        if (!TextUtils.isEmpty(orderNo)) {
            mOrderId = orderNo;
        }
        String userId = getUserIdByCordova();
        String savedToken = "";
        // When the read fails, including when sls was never looked up, the token stays empty. The
        // checkOrder call below is then skipped and the mini-program branch refuses to launch.
        try {
            //是为了调用android 原生securelocalstorage类，来获取token
            savedToken = sls.getItem(MyApplication.getAppContext(), "token");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String token = savedToken;
        // saveOrder runs even with an empty order id or user id; only checkOrder is gated on a
        // non-empty token and user id.
        OrderTrackHelper.getInstance(token).saveOrder(mOrderId, userId);
        if (!token.isEmpty() && !userId.isEmpty()) {
            OrderTrackHelper.getInstance(token).checkOrder(15, true);
        }


        // Reads the transaction number from result.tn on a new thread and passes it to
        // AllPayEngine.pay. An empty tn is only logged, and the saved context is not answered from
        // here.
        if (paymentType == 25 || paymentType == 26) {
            //allpay
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String tn = "";
                    try {
                        tn = finalParam.getJSONObject("result").optString("tn");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    LogUtil.d("tn--" + tn + "   --orderId" + mOrderId);
                    if (!TextUtils.isEmpty(tn)) {
                        AllPayEngine.pay(cordova.getActivity(), tn, false);
                    } else {
                        AliLog("TN参数为空:" + mOrderId);
                    }
                }
            }).start();

        } else if (paymentType == 28) {
            //alipay

            new Thread() {
                @Override
                public void run() {
                    PayTask payTask = new PayTask(cordova.getActivity());
                    try {
                        String aliOrder = finalParam.optJSONObject("result")
                                .getString("pay_apptrade");
                        AliLog(1, mOrderId, "AliPayment-OnmakeupPay-获取order成功,准备起调支付宝");
                        String aliResult = payTask.pay(aliOrder, true);
                        AliPayResponse response = new AliPayResponse(aliResult);

                        final String resultStatus = response.getResultStatus();


                        cordova.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (TextUtils.equals(resultStatus, "9000")) {
                                    //支付成功
                                    try {
                                        JSONObject params = new JSONObject();
                                        params.put("requestId", mOrderId);
                                        params.put("payResultStatus", "success");
                                        OrderTrackHelper.getInstance(token).updateOrder(mOrderId, 1);
                                        TalkingDataHelper.getInstance()
                                                .uploadPayOrder(getUserIdByCordova(), mOrderId);
                                        mPayCallbackContext.success(params);
                                        AliLog(mOrderId + ":支付成功");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    // 非“9000”按支付失败回调
                                    if (TextUtils.equals(resultStatus, "6001")) {
                                        try {
                                            JSONObject params = new JSONObject();
                                            params.put("requestId", mOrderId);
                                            params.put("payResultStatus", "fail");
                                            mPayCallbackContext.success(params);
                                            AliLog(mOrderId + "支付失败，code:" + resultStatus);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    } else {
                                        try {
                                            JSONObject params = new JSONObject();
                                            params.put("requestId", mOrderId);
                                            params.put("payResultStatus", "fail");
                                            mPayCallbackContext.success(params);
                                            AliLog(mOrderId + "支付失败，code:" + resultStatus);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        AliLog(2, mOrderId, "AliPayment--OnMakeupPay--调用支付宝支付出错，支付终止。Error:" + e
                                .getMessage());
                        e.printStackTrace();
                    }
                }
            }.start();
        } else if (paymentType == 27) {
            //wechat Pay
            new Thread() {
                @Override
                public void run() {
                    if (finalParam == null) {
                        //发起支付失败
                        ToastUtil.show(cordova.getContext().getResources()
                                .getString(R.string.operate_fail));
                        AliLog(2, mOrderId, "wxPaySDK方法:" + "起调参数接口:," + "返回结果result==null，支付终止");
                        return;
                    }

                    // An empty order id is logged but does not stop the request, so the later
                    // answer carries an empty requestId.
                    if (TextUtils.isEmpty(mOrderId)) {
                        AliLog(2, mOrderId, "requestAllpay requestIdJS设置orderNum失败，orderNum为空");
                    }

                    AliLog(1, mOrderId, "requestAllpay requestIdJS设置orderNum:" + mOrderId);
                    JSONObject wechatParams = finalParam.optJSONObject("result");

                    WechatPament wechatPament = WechatPament.parse(
                            wechatParams.optJSONObject("pay_apptrade"));

                    if (wechatPament != null) {
                        // initWXAPI creates and registers the instance on first use, so the null
                        // branch below only runs if that creation yielded nothing.
                        initWXAPI(wechatPament.appid);
                        PayReq module = new PayReq();
                        module.appId = wechatPament.appid;
                        module.partnerId = wechatPament.partnerId;
                        module.prepayId = wechatPament.prepayId;
                        module.packageValue = wechatPament.pkg;
                        module.nonceStr = wechatPament.nonceStr;
                        module.timeStamp = wechatPament.timeStamp;
                        module.sign = wechatPament.sign;
                        LogUtil.d("module--" + new Gson().toJson(module));
                        AliLog(1, mOrderId, "wxPaySDK方法:" + "起调参数接口:获取requestId:" + mOrderId + ",起调WX支付");
                        if (sIWXAPI == null) {
                            LogUtil.d("is null");
                            AliLog(2, mOrderId, "wxPaySDK方法: ,微信支付实例为空，重新创建对象后尝试发送支付请求）");
                            // Retries the send once, 200 ms later, on the global handler instead
                            // of the worker thread.
                            MyApplication.getGlobalHandler().postDelayed(() -> {
                                sIWXAPI.sendReq(module);
                            }, 200);

                        } else {
                            AliLog(1, mOrderId, "wxPaySDK方法: 微信支付实例发送支付请求");
                            sIWXAPI.sendReq(module);
                        }

                    }
                }
            }.start();


        } else if (paymentType == 30) {
            //SingleAliPay

            new Thread() {
                @Override
                public void run() {
                    PayTask payTask = new PayTask(cordova.getActivity());
                    try {
                        String aliOrder = finalParam.optJSONObject("result").getString("body");
                        AliLog(1, mOrderId, "AliPayment-OnmakeupPay-获取order成功,准备起调支付宝");
                        String aliResult = payTask.pay(aliOrder, false);
                        AliPayResponse response = new AliPayResponse(aliResult);

                        final String resultStatus = response.getResultStatus();
                        LogUtil.d("resultStatus---" + resultStatus);

                        cordova.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (TextUtils.equals(resultStatus, "9000")) {
                                    //支付成功
                                    try {
                                        JSONObject params = new JSONObject();
                                        params.put("requestId", mOrderId);
                                        params.put("payResultStatus", "success");
                                        OrderTrackHelper.getInstance(token).updateOrder(mOrderId, 1);
                                        TalkingDataHelper.getInstance()
                                                .uploadPayOrder(getUserIdByCordova(), mOrderId);
                                        mPayCallbackContext.success(params);
                                        AliLog(mOrderId + ":支付成功");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    // 非“9000”按支付失败回调
                                    if (TextUtils.equals(resultStatus, "6001")) {
                                        try {
                                            JSONObject params = new JSONObject();
                                            params.put("requestId", mOrderId);
                                            params.put("payResultStatus", "fail");
                                            mPayCallbackContext.success(params);
                                            AliLog(mOrderId + "支付失败，code:" + resultStatus);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    } else {
                                        try {
                                            JSONObject params = new JSONObject();
                                            params.put("requestId", mOrderId);
                                            params.put("payResultStatus", "fail");
                                            mPayCallbackContext.success(params);
                                            AliLog(mOrderId + "支付失败，code:" + resultStatus);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        AliLog(2, mOrderId, "AliPayment--OnMakeupPay--调用支付宝支付出错，支付终止。Error:" + e
                                .getMessage());
                        e.printStackTrace();
                    }


                }
            }.start();
        } else if (paymentType == 31) {
            //WechatSinglePay
            new Thread() {
                @Override
                public void run() {
                    if (finalParam == null) {
                        //发起支付失败
                        ToastUtil.show("失败请重试");
                        AliLog(2, mOrderId, "wxPaySDK方法:" + "起调参数接口:," + "返回结果result==null，支付终止");
                        return;
                    }

                    if (TextUtils.isEmpty(mOrderId)) {
                        AliLog(2, mOrderId, "requestAllpay requestIdJS设置orderNum失败，orderNum为空");
                    }
                    AliLog(1, mOrderId, "requestAllpay requestIdJS设置orderNum:" + mOrderId);
                    LogUtil.d("requestIdJS设置orderNum:" + mOrderId);
                    try {
                        JSONObject wechatParams = new JSONObject(
                                finalParam.optJSONObject("result").optString("packageParams"));
                        LogUtil.d("package---" + wechatParams.toString());
                        initWXAPI(wechatParams.optString("appid"));
                        PayReq module = new PayReq();
                        module.appId = wechatParams.optString("appid");
                        module.partnerId = wechatParams.optString("partnerid");
                        module.prepayId = wechatParams.optString("prepayid");
                        module.packageValue = wechatParams.optString("package");
                        module.nonceStr = wechatParams.optString("noncestr");
                        module.timeStamp = wechatParams.optString("timestamp");
                        module.sign = wechatParams.optString("sign");
                        LogUtil.d("module--" + new Gson().toJson(module));
                        AliLog(1, mOrderId, "wxPaySDK方法:" + "起调参数接口:获取requestId:" + mOrderId + ",起调WX支付");
                        if (sIWXAPI == null) {
                            LogUtil.d("is null");
                            AliLog(2, mOrderId, "wxPaySDK方法: ,微信支付实例为空，重新创建对象后尝试发送支付请求）");
                            MyApplication.getGlobalHandler().postDelayed(() -> {
                                sIWXAPI.sendReq(module);
                            }, 200);

                        } else {
                            AliLog(1, mOrderId, "wxPaySDK方法: 微信支付实例发送支付请求");
                            LogUtil.d("is not null");
                            sIWXAPI.sendReq(module);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AliLog(mOrderId + "支付失败，code:" + e.getMessage());
                        LogUtil.d("json ex====" + e.getMessage());
                    }

                }
            }.start();

        } else if (paymentType == 60) {
            //wechat pay
            new Thread() {
                @Override
                public void run() {
                    if (finalParam == null) {
                        //发起支付失败
                        ToastUtil.show("失败请重试");
                        AliLog(2, mOrderId, "wxPaySDK方法:" + "起调参数接口:," + "返回结果result==null，支付终止");
                        return;
                    }

                    if (TextUtils.isEmpty(mOrderId)) {
                        AliLog(2, mOrderId, "requestAllpay requestIdJS设置orderNum失败，orderNum为空");
                    }
                    AliLog(1, mOrderId, "requestAllpay requestIdJS设置orderNum:" + mOrderId);
                    LogUtil.d("requestIdJS设置orderNum:" + mOrderId);
                    try {
                        JSONObject wechatParams = finalParam.optJSONObject("result");
                        LogUtil.d("package---" + wechatParams.toString());
                        initWXAPI(wechatParams.optString("appid"));
                        PayReq module = new PayReq();
                        module.appId = wechatParams.optString("appid");
                        module.partnerId = wechatParams.optString("partnerId");
                        module.prepayId = wechatParams.optString("prepayId");
                        module.packageValue = wechatParams.optString("packageVal");
                        module.nonceStr = wechatParams.optString("nonceStr");
                        module.timeStamp = wechatParams.optString("timestamp");
                        module.sign = wechatParams.optString("sign");
                        LogUtil.d("module--" + new Gson().toJson(module));
                        AliLog(1, mOrderId, "wxPaySDK方法:" + "起调参数接口:获取requestId:" + mOrderId + ",起调WX支付");
                        if (sIWXAPI == null) {
                            LogUtil.d("is null");
                            AliLog(2, mOrderId, "wxPaySDK方法: ,微信支付实例为空，重新创建对象后尝试发送支付请求）");
                            MyApplication.getGlobalHandler().postDelayed(() -> {
                                sIWXAPI.sendReq(module);
                            }, 200);

                        } else {
                            AliLog(1, mOrderId, "wxPaySDK方法: 微信支付实例发送支付请求");
                            LogUtil.d("is not null");
                            sIWXAPI.sendReq(module);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AliLog(mOrderId + "支付失败，code:" + e.getMessage());
                        LogUtil.d("json ex====" + e.getMessage());
                    }

                }
            }.start();

        } else if (paymentType == 42) {
            new Thread() {
                @Override
                public void run() {
                    if (finalParam == null) {
                        //发起支付失败
                        ToastUtil.show(cordova.getContext().getResources()
                                .getString(R.string.operate_fail));
                        AliLog(2, mOrderId, "wxPaySDK方法:" + "起调参数接口:," + "返回结果result==null，支付终止");
                        return;
                    }

                    if (TextUtils.isEmpty(mOrderId)) {
                        AliLog(2, mOrderId, "requestAllpay requestIdJS设置orderNum失败，orderNum为空");
                    }

                    AliLog(1, mOrderId, "requestAllpay requestIdJS设置orderNum:" + mOrderId);
                    JSONObject wechatParams = finalParam.optJSONObject("result");

                    WechatPament wechatPament = WechatPament.parse(
                            wechatParams.optJSONObject("pay_apptrade"));

                    if (wechatPament != null) {
                        initWXAPI(wechatPament.appid);
                        PayReq module = new PayReq();
                        module.appId = wechatPament.appid;
                        module.partnerId = wechatPament.partnerId;
                        module.prepayId = wechatPament.prepayId;
                        module.packageValue = wechatPament.pkg;
                        module.nonceStr = wechatPament.nonceStr;
                        module.timeStamp = wechatPament.timeStamp;
                        module.sign = wechatPament.sign;
                        LogUtil.d("module--" + new Gson().toJson(module));
                        AliLog(1, mOrderId, "wxPaySDK方法:" + "起调参数接口:获取requestId:" + mOrderId + ",起调WX支付");
                        if (sIWXAPI == null) {
                            LogUtil.d("is null");
                            AliLog(2, mOrderId, "wxPaySDK方法: ,微信支付实例为空，重新创建对象后尝试发送支付请求）");
                            MyApplication.getGlobalHandler().postDelayed(() -> {
                                sIWXAPI.sendReq(module);
                            }, 200);

                        } else {
                            AliLog(1, mOrderId, "wxPaySDK方法: 微信支付实例发送支付请求");
                            LogUtil.d("is not null");

                            sIWXAPI.sendReq(module);
                        }

                    }
                }
            }.start();

        } else if (paymentType == 43) {
            //alipay
            new Thread() {
                @Override
                public void run() {
                    PayTask payTask = new PayTask(cordova.getActivity());
                    try {
                        String aliOrder = finalParam.optJSONObject("result")
                                .getString("pay_apptrade");
                        AliLog(1, mOrderId, "AliPayment-OnmakeupPay-获取order成功,准备起调支付宝");
                        String aliResult = payTask.pay(aliOrder, true);
                        AliPayResponse response = new AliPayResponse(aliResult);

                        final String resultStatus = response.getResultStatus();
                        LogUtil.d("43 resultStatus:" + resultStatus);

                        cordova.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (TextUtils.equals(resultStatus, "9000")) {
                                    //支付成功
                                    try {
                                        JSONObject params = new JSONObject();
                                        params.put("requestId", mOrderId);
                                        params.put("payResultStatus", "success");
                                        String userid = getUserIdByCordova();
                                        OrderTrackHelper.getInstance(token).updateOrder(mOrderId, 1);
                                        TalkingDataHelper.getInstance()
                                                .uploadPayOrder(getUserIdByCordova(), mOrderId);
                                        mPayCallbackContext.success(params);
                                        AliLog(mOrderId + ":支付成功");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    // 非“9000”按支付失败回调
                                    if (TextUtils.equals(resultStatus, "6001")) {
                                        try {
                                            JSONObject params = new JSONObject();
                                            params.put("requestId", mOrderId);
                                            params.put("payResultStatus", "fail");
                                            mPayCallbackContext.success(params);
                                            AliLog(mOrderId + "支付失败，code:" + resultStatus);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    } else {
                                        try {
                                            JSONObject params = new JSONObject();
                                            params.put("requestId", mOrderId);
                                            params.put("payResultStatus", "fail");
                                            mPayCallbackContext.success(params);
                                            AliLog(mOrderId + "支付失败，code:" + resultStatus);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        AliLog(2, mOrderId, "AliPayment--OnMakeupPay--调用支付宝支付出错，支付终止。Error:" + e
                                .getMessage());
                        e.printStackTrace();
                    }
                }
            }.start();
        } else if (paymentType == 55 || paymentType == 56) {
            //wechat mini-program pay
            try {
                // Registers on EventBus before checking the parameters, so onMessageEvent can
                // report the result under tag 19. When validation fails and returns, the
                // registration stays until a tag 19 event or onDestroy removes it.
                EventBusHelper.register(this, true);
                String orderId = finalParam.getJSONObject("params").optString("orderId");
                String pagePath = finalParam.getJSONObject("params").optString("page_path");
                String originId = finalParam.getJSONObject("params").optString("originId");
                String appId = finalParam.getJSONObject("params").optString("appId");
                String amount = finalParam.getJSONObject("params").optString("amount");
                // All seven values must be non-empty: the five read here, orderNo from the top of
                // the method and the stored token. For example, a logged-out user with no token
                // gets only the retry toast.
                if (orderId.isEmpty() || pagePath.isEmpty() || originId.isEmpty() || appId.isEmpty() || amount
                        .isEmpty() || orderNo.isEmpty() || token.isEmpty()) {
                    AliLog(mOrderId + "支付失败，参数不全:");
                    ToastUtil.show("失败请重试");
                    return true;
                }
                WXShareHelper.launchMini(cordova.getActivity(), orderId, orderNo, paymentType, amount, originId, appId, pagePath,
                        token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Any other type, -1 from unreadable params included, is only logged and the page
            // receives no payment answer.
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "其他支付方式：" + paymentType);
        }
        return true;
    }

    /**
     * Returns a file in the public Pictures directory named JPEG_ followed by the local date and
     * time as yyyyMMdd_HHmmss, so two photos taken in the same second share a name. mkdir creates
     * only the last directory level. The method returns null when the storage holding that file is
     * not mounted, and openCamera then does nothing.
     */
    private File createImageFile() throws IOException {
        String imageFileName =
                String.format("JPEG_%s.jpg", new SimpleDateFormat("yyyyMMdd_HHmmss",
                        Locale.getDefault()).format(new Date()));
        File storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        if (!storageDir.exists()) {
            storageDir.mkdir();
        }

        File photoFile = new File(storageDir, imageFileName);
        String state = EnvironmentCompat.getStorageState(photoFile);
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return null;
        }

        return photoFile;

    }

    /**
     * Brings MainActivity back with CLEAR_TOP. With LoginType 1 on a CommonCordovaActivity whose
     * url contains 'logon', it also finishes the current page. It always reports true.
     */
    private boolean backRefresh() {
        Intent intent = new Intent(cordova.getActivity(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        cordova.getActivity().startActivity(intent);

        if (MyApplication.getApplication().LoginType == 1
                && cordova.getActivity() != null
                && cordova.getActivity() instanceof CommonCordovaActivity) {
            String url = ((CommonCordovaActivity) cordova.getActivity()).getWebView()
                    .getUrl();
            LogUtil.d("backRefresh url---" + url);

            if (url.contains("logon")) {
                cordova.getActivity().finish();
            }

        }

        return true;
    }

    /**
     * Returns to the existing MainActivity with CLEAR_TOP, finishing everything above it; the args
     * are not read.
     */
    private boolean backRoot(CordovaArgs args) {
        Intent intent = new Intent(cordova.getActivity(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        cordova.getActivity().startActivity(intent);
        return true;
    }

    /**
     * Reads userId from secure storage, looking up the storage plugin on first use. Any exception
     * yields an empty string, which callers pass on as the user id for tracking.
     */
    private String getUserIdByCordova() {
        String userId = "";
        try {
            if (sls == null) {
                sls = (CommonLocalStorage) webView.getPluginManager().getPlugin(
                        "SecureLocalStorage");
            }
            userId = sls.getItem(MyApplication.getAppContext(), "userId");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userId;
    }

    /**
     * Sets the launcher badge before answering, so the badge updates even if building the JSON
     * answer fails.
     */
    private void allUnreadCount() {
        // 更新未读数
        int count = UnicornHelper.getInstance().getUnreadCount();
        AppUtil.setBadgeNum(count, cordova.getContext());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("allUnreadCount", count);
            mCallbackContext.success(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            mCallbackContext.error("allUnreadCount JSONException");
        }
    }

    /**
     * With CAMERA already granted, the camera opens at once. Otherwise an explanation dialog
     * appears first, and its confirm button requests the permission with code 18;
     * onRequestPermissionResult then opens the camera or the settings dialog. Cancelling the
     * dialog leaves mCameraCosContext unanswered.
     */
    private void takeCameraPhoto(CallbackContext callbackContext) {
        if (callbackContext != null) {
            mCameraCosContext = callbackContext;
        }
        if (ContextCompat.checkSelfPermission(MyApplication.getApplication(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            //判断是否有相机权限
            openCamera();

        } else {
            //没有权限，申请权限
            Activity activity = cordova.getActivity();
            if (activity != null) {
                PermissionUtil.showAndRequestPermissionDialog(activity,
                        activity.getResources().getString(R.string.permission_camera_request),
                        activity.getResources().getString(R.string.permission_camera_request_msg),
                        new PermissionUtil.OnPermissionDialogCallback() {
                            @Override
                            public void OnConfirmClick() {
                                cordova.requestPermissions(SharePlugin.this,
                                        18,
                                        new String[]{Manifest.permission.CAMERA});
                            }

                            @Override
                            public void OnCancelClick() {

                            }
                        });
            }

        }
    }

    /**
     * Shares the target file with the camera app through a FileProvider with authority packageName
     * + '.fileprovider', which must match a provider declared in the manifest. The write grant
     * lets the camera app save into it. Request 16 brings control back to onActivityResult, which
     * uploads mPhotoPath.
     */
    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        LogUtil.d("openCamera----");
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if (photoFile != null) {
            mPhotoPath = photoFile.getAbsolutePath();
            Uri photoUri = FileProvider
                    .getUriForFile(cordova.getActivity(),
                            cordova.getActivity().getPackageName() + ".fileprovider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cordova.startActivityForResult(this, takePictureIntent, 16);
        } else {
            LogUtil.d("photoFile is null");
        }
    }

    /**
     * Answers with CommonUtils.getCommonInfo as-is through mCallbackContext, which execute has
     * just set to this call's context.
     */
    private boolean getHttpHeader() {
        JSONObject jobject = CommonUtils.getCommonInfo(MyApplication.getAppContext());
        LogUtil.d("getHttpHeader---" + jobject.toString());
        mCallbackContext.success(jobject);
        return true;
    }

    /**
     * Copies copyText to the clipboard first. It then downloads every thumbnail into the app image
     * directory and shows DownloadResultDialogFragment with the local paths and the product
     * fields. When checkStoragePemission must ask for access, its callback starts the download
     * after the grant. When it returns true, the download starts directly and copyText also goes
     * into the dialog as desc.
     */
    private void saveIamge(CordovaArgs args) {
        WeakReference<Activity> weakReference = new WeakReference<>(cordova.getActivity());
        ImageDownLoadUtil.showLoading(weakReference.get());
        String token = args.optJSONObject(0).optString("token");
        long shopproductId = args.optJSONObject(0).optLong("shopProductId");
        // Each optional product field defaults to an empty string when its key is absent, so the
        // dialog always receives all four keys.
        String product_spu_id = "";
        if (args.optJSONObject(0).has("product_spu_id")) {
            product_spu_id = args.optJSONObject(0)
                    .optString("product_spu_id");
        }
        String sale_spu_id = "";
        if (args.optJSONObject(0).has("sale_spu_id")) {
            sale_spu_id = args.optJSONObject(0).optString("sale_spu_id");
        }
        String page_source = "";
        if (args.optJSONObject(0).has("page_source")) {
            page_source = args.optJSONObject(0).optString("page_source");
        }
        String parent_area_code = "";
        if (args.optJSONObject(0).has("parent_area_code")) {
            parent_area_code = args.optJSONObject(0)
                    .optString("parent_area_code");
        }
        JSONArray jsonArray = args.optJSONObject(0).optJSONArray("thumbnails");
        String copyText = args.optJSONObject(0).optString("copyText");
        ClipboardManager cmb = (ClipboardManager) cordova.getActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText(null, copyText));

        final ArrayList<String> imageUrls = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            imageUrls.add(jsonArray.optString(i));
        }

        // Downloads run on Cordova's thread pool; with no pool the method returns after the
        // clipboard has been set.
        final ExecutorService threadPool = cordova.getThreadPool();
        if (threadPool == null) {
            return;
        }
        // Final copies so the anonymous callbacks below can read the values.
        final String productSpuId = product_spu_id;
        final String saleSpuId = sale_spu_id;
        final String pageSource = page_source;
        final String parentAreaCode = parent_area_code;

        final String cacheImageFold = MyApplication.getApplication().getImageDir();

        Activity mcontext = weakReference.get();

        if (PermissionUtil
                .checkStoragePemission(mcontext,
                        new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                ImageDownLoadUtil.doDownloadImage(weakReference
                                                .get(), threadPool, imageUrls,
                                        cacheImageFold,
                                        new ImageDownLoadUtil.OnImageLoaded() {
                                            @Override
                                            public void onDownloadComplete(
                                                    ArrayList<String> imagePathList) {
                                                try {
                                                    ImageDownLoadUtil.hideLoading();
                                                    // An existing fragment tagged mNewShareDialog is
                                                    // reused instead of adding a second one. Any
                                                    // exception while showing is only logged.
                                                    DownloadResultDialogFragment mNewShareDialog = (DownloadResultDialogFragment) cordova
                                                            .getActivity()
                                                            .getFragmentManager()
                                                            .findFragmentByTag(
                                                                    "mNewShareDialog");
                                                    if (mNewShareDialog == null) {
                                                        mNewShareDialog = new DownloadResultDialogFragment();
                                                    }
                                                    Bundle bundle = new Bundle();
                                                    bundle.putStringArrayList(
                                                            "imageurls",
                                                            imagePathList);
                                                    bundle.putString("product_spu_id",
                                                            productSpuId);
                                                    bundle.putString("sale_spu_id", saleSpuId);
                                                    bundle.putString("page_source", pageSource);
                                                    bundle.putString("parent_area_code",
                                                            parentAreaCode);
                                                    mNewShareDialog.setArguments(bundle);
                                                    mNewShareDialog.show(cordova.getActivity()
                                                                    .getFragmentManager(),
                                                            "mNewShareDialog");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onDownloadFailure() {
                                                ImageDownLoadUtil.hideLoading();
                                                ToastUtil
                                                        .show(cordova.getContext()
                                                                .getResources()
                                                                .getString(R.string.image_has_download));
                                            }
                                        });
                            }
                        })) {

                    ImageUtils.getInstance(cordova.getActivity())
                            .downloadImages(
                                    jsonArray, cordova.getActivity());
                    ImageDownLoadUtil.doDownloadImage(weakReference.get(),
                            threadPool,
                            imageUrls, cacheImageFold,
                            new ImageDownLoadUtil.OnImageLoaded() {
                                @Override
                                public void onDownloadComplete(
                                        ArrayList<String> imagePathList) {
                                    try {
                                        ImageDownLoadUtil.hideLoading();
                                        DownloadResultDialogFragment mNewShareDialog = (DownloadResultDialogFragment) cordova
                                                .getActivity()
                                                .getFragmentManager()
                                                .findFragmentByTag(
                                                        "mNewShareDialog");
                                        if (mNewShareDialog == null) {
                                            mNewShareDialog = new DownloadResultDialogFragment();
                                        }
                                        Bundle bundle = new Bundle();
                                        bundle.putStringArrayList(
                                                "imageurls",
                                                imagePathList);
                                        bundle.putString("desc", copyText);
                                        bundle.putString("product_spu_id",
                                                productSpuId);
                                        bundle.putString("sale_spu_id", saleSpuId);
                                        bundle.putString("page_source", pageSource);
                                        bundle.putString("parent_area_code",
                                                parentAreaCode);
                                        mNewShareDialog.setArguments(bundle);
                                        mNewShareDialog.show(cordova.getActivity()
                                                        .getFragmentManager(),
                                                "mNewShareDialog");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onDownloadFailure() {
                                    ImageDownLoadUtil.hideLoading();
                                    ToastUtil.show(cordova.getContext()
                                            .getResources()
                                            .getString(
                                                    R.string.image_has_download));
                                }
                            });
                } else {
                    ToastUtil.show(R.string.no_permission_save);
                }

    }

    /**
     * mediaType 1, the default, opens ADDragImageActivity with the display list and a save list:
     * saveImages when given, otherwise the same images. mediaType 2 plays only the first entry of
     * videoUrl. Any other type answers an error. The success("") at the end runs on every path;
     * where error() has already finished the context, Cordova drops that later result.
     */
    private void showProductImage(CordovaArgs args, CallbackContext callbackContext) {
        LogUtil.d("showProductImage: " + args.getBaseArgs().toString());
        LogUtil.d("showProductImage:" + cordova.getActivity().getClass().getSimpleName());
        try {
            int type = args.optJSONObject(0).optInt("mediaType", 1);
            if (type == 1) {
                String images = args.optJSONObject(0).optJSONArray("images").toString();
                ArrayList<String> list = new Gson().fromJson(images,
                        new TypeToken<ArrayList<String>>() {
                        }.getType());
                ArrayList<String> rnList;
                if (args.optJSONObject(0).has("saveImages")) {
                    String thumbImages = args.optJSONObject(0).optJSONArray("saveImages").toString();
                    rnList = new Gson().fromJson(thumbImages,
                            new TypeToken<ArrayList<String>>() {
                            }.getType());
                } else {
                    rnList = new Gson().fromJson(images,
                            new TypeToken<ArrayList<String>>() {
                            }.getType());
                }

                // index must fall inside the save list. With two images and index 3, get throws
                // and the catch answers error with the exception message.
                int index = args.optJSONObject(0).optInt("index");
                String downloadImageBtnStatus =
                        args.optJSONObject(0).has("downloadImageBtnStatus") ? args.optJSONObject(0)
                                .optString("downloadImageBtnStatus") : "0";
                LogUtil.d("imgUrl----" + rnList.get(index));
                ADDragImageActivity
                        .startImagePage(cordova.getActivity(), list, rnList, index,
                                downloadImageBtnStatus, args.optJSONObject(0), null);

            } else if (type == 2) {
                List<String> videoUrlList = new Gson()
                        .fromJson(args.optJSONObject(0).optJSONArray("videoUrl").toString(),
                                new TypeToken<ArrayList<String>>() {
                                }.getType());
                if (videoUrlList != null && !videoUrlList.isEmpty()) {
                    String firstVideoUrl = videoUrlList.get(0);
                    LogUtil.d("videoUrl: " + firstVideoUrl);
                    Intent intentVideo = new Intent(cordova.getActivity(),
                            VideoPlayerActivity.class);
                    intentVideo.putExtra("videoUrl", firstVideoUrl);
                    cordova.getActivity().startActivity(intentVideo);

                } else {
                    callbackContext.error("Video URL is empty");
                }
            } else {
                callbackContext.error("Unsupported type value");
            }
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }


        callbackContext.success("");


    }

    /**
     * Needs READ_MEDIA_IMAGES on Android 13 (TIRAMISU) and later, and WRITE_EXTERNAL_STORAGE
     * before that. Without it, the args are saved in shareArgs, an explanation dialog asks for the
     * permission with code 17, and onRequestPermissionResult calls this method again. With the
     * permission, it downloads originalImageUrl, draws the mini-program bitmap from the file and
     * shares path, userName and title with it.
     */
    private void shareMini(CordovaArgs args) {
        int sdkVersion = Build.VERSION.SDK_INT;

        int permission = (sdkVersion >= Build.VERSION_CODES.TIRAMISU) ?
                ContextCompat.checkSelfPermission(MyApplication.getAppContext(),
                        Manifest.permission.READ_MEDIA_IMAGES) :
                ContextCompat.checkSelfPermission(MyApplication.getAppContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission == PackageManager.PERMISSION_GRANTED) {
            //允许打开相册
            ProgressDialogUtil.showProgressDialog(cordova.getActivity());
            String thunmbUrl = args.optJSONObject(0).optString("originalImageUrl");
            LogUtil.d("thunmbUrl----" + thunmbUrl);
            // The local name is everything after the last '/'. For example, .../p/q/c.png gives
            // c.png, and a url without any '/' keeps the whole string.
            String imgName = thunmbUrl.substring(thunmbUrl.lastIndexOf("/") + 1);
            LogUtil.d("imgName----" + imgName);
            File file = new File(MyApplication.getApplication().FILE_IMAGE_CACHE,
                    "shareTmp/" + MyApplication.getAppContext()
                            .getString(R.string.file_path));
            // A directory is not a file, so mkdirs also runs when the folder exists and then just
            // returns false.
            if (!file.isFile()) {
                file.mkdirs();
            }

            File Imgfile = new File(file, imgName);
            LogUtil.d("file----" + Imgfile.getAbsolutePath());
            NetUtils
                    .getInstance().downLoad(thunmbUrl, Imgfile.getAbsolutePath(),
                    null,
                    new NetUtils.Callback() {
                        @Override
                        public void onError(int i, String s) {
                            LogUtil.d("respinse error----" + s);
                            ProgressDialogUtil.hideProgressDialog();
                            AliyunLogHelper.Companion.getLogInstance()
                                    .asyncUploadLog(1, "分享小程序图下载失败1");
                        }

                        @Override
                        public void onNetError(int i, String s) {
                            ProgressDialogUtil.hideProgressDialog();
                            AliyunLogHelper.Companion.getLogInstance()
                                    .asyncUploadLog(1, "分享小程序图下载失败2");
                        }

                        @Override
                        public void onScucess(String s) {
                            LogUtil.d("respinse----" + s);
                            AliyunLogHelper.Companion.getLogInstance()
                                    .asyncUploadLog(1, "分享小程序图下载成功");
                            // The response is parsed only to check it is JSON; the bitmap is drawn
                            // from Imgfile, the path that was handed to downLoad.
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                String filePath = jsonObject.getString("file");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Bitmap bit = ImageUtils.drawWXMiniBitmap(Imgfile.getAbsolutePath());
                            // A null bitmap is logged but still passed to shareMiniProgram.
                            if (bit == null) {
                                LogUtil.d("bit is null");
                            }
                            ProgressDialogUtil.hideProgressDialog();
                            WXShareHelper.shareMiniProgram(0,
                                    "https://www.mall.example/",
                                    args.optJSONObject(0).optString("path"),
                                    true,
                                    args.optJSONObject(0).optString("userName"),
                                    args.optJSONObject(0).optString("title"),
                                    bit);
                        }
                    }, null);

        } else {
            //没有权限，先弹窗说明再申请
            shareArgs = args;
            String[] permissions =
                    (sdkVersion >= Build.VERSION_CODES.TIRAMISU) ?
                            new String[]{Manifest.permission.READ_MEDIA_IMAGES} :
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (cordova.getActivity() != null) {
                Activity activity = cordova.getActivity();
                PermissionUtil.showAndRequestPermissionDialog(activity,
                        activity.getResources().getString(R.string.permission_media_storage_request),
                        activity.getResources()
                                .getString(R.string.permission_media_storage_request_msg),
                        new PermissionUtil.OnPermissionDialogCallback() {
                            @Override
                            public void OnConfirmClick() {
                                cordova.requestPermissions(SharePlugin.this,
                                        17,
                                        permissions);
                            }

                            @Override
                            public void OnCancelClick() {
                            }
                        });
            }


        }


    }

    private void receiveH5Env(CordovaArgs args) {
        String env = args.optJSONObject(0).optString(
                "env");
        // 条件恒为 false，提示框不会弹出
        if (!env.equals("prd") & false
                && cordova.getActivity() instanceof CordovaActivity) {
            ((CordovaActivity) cordova.getActivity())
                    .displayError("出错了", "原生环境与H5环境不一致",
                            "确认", false);
        }
    }

    /**
     * Answers wxLogin '1' only when the WeChat app is installed and reports a supported API level
     * at or above the fixed threshold; otherwise '0'. The shared IWXAPI from MyApplication is
     * used, not sIWXAPI.
     */
    private void hiddenWXLogin(CallbackContext callbackContext) throws JSONException {
        JSONObject object = new JSONObject();

        IWXAPI api = MyApplication.getIWXAPI();

        if ((api.isWXAppInstalled()) && api.getWXAppSupportAPI() >= 570425345) {
            object.put("wxLogin", "1");
        } else {
            object.put("wxLogin", "0");
        }

        callbackContext.success(object);
    }

    /**
     * scene 1, the default when the key is absent, shares with target 0, and scene 2 with target
     * 1; any other scene shares nothing. A non-empty icon is downloaded first, and the share waits
     * for the decoded bitmap. A failed download or an undecodable file shares nothing. An empty
     * appid falls back to a fixed default id.
     */
    private void shareWebUrl(CordovaArgs args) {
        /** 分享web 链接*/
        String url = args.optJSONObject(0).optString("url");

        String title = args.optJSONObject(0).optString("title");
        String description = args.optJSONObject(0).optString("subTitle");
        String icon = args.optJSONObject(0).optString("icon");
        // usr decides whether an icon must be downloaded; an empty icon shares straight away with
        // a null thumbnail.
        boolean usr = !TextUtils.isEmpty(icon);
        int flag;
        if (args.optJSONObject(0).has("scene")) {
            flag = args.optJSONObject(0).optInt("scene");
        } else {
            flag = 1;
        }

        String wxAppid = "";
        if (args.optJSONObject(0).optString("appid") != null) {
            wxAppid = args.optJSONObject(0).optString("appid");
        }
        if (TextUtils.isEmpty(wxAppid)) {
            wxAppid = "YOUR_WX_APP_ID";
        }
        LogUtil.d("wxAppid---" + wxAppid);
        ArrayList<String> urls = new ArrayList<>();
        urls.add(icon);
        String cacheImageFold = MyApplication.getApplication().getImgCacheDir();
        // Effectively final copy so the download callback can use the resolved app id.
        String finalWxAppid = wxAppid;
        if (usr) {
            ImageDownLoadUtil
                    .doDownloadImage(cordova.getActivity(),
                            MyApplication.getApplication().mThreadPool, urls,
                            cacheImageFold,
                            false, new ImageDownLoadUtil.OnImageLoaded() {
                                @Override
                                public void onDownloadComplete(ArrayList<String> imagePathList) {

                                    LogUtil.d("path---" + new Gson().toJson(imagePathList));


                                    Bitmap bitmap;
                                    bitmap = BitmapFactory.decodeFile(imagePathList.get(0));
                                    if (bitmap != null) {
                                        if (flag == 1) {
                                            WXShareHelper
                                                    .shareWeb(finalWxAppid, url, title, description,
                                                            bitmap, 0);
                                        } else if (flag == 2) {
                                            WXShareHelper
                                                    .shareWeb(finalWxAppid, url, title, description,
                                                            bitmap, 1);
                                        }

                                    } else {
                                        LogUtil.d("bitmap is null");
                                    }

                                }

                                @Override
                                public void onDownloadFailure() {
                                    LogUtil.d("shareWebUrl-onDfvownloadFailure");
                                }
                            });
        } else {
            if (flag == 1) {
                WXShareHelper.shareWeb(wxAppid, url, title, description, null, 0);
            } else if (flag == 2) {
                WXShareHelper.shareWeb(wxAppid, url, title, description, null, 1);
            }

        }


    }

    /**
     * Answers version name and code through the context set by this execute call; a JSON failure
     * answers an error instead.
     */
    private void getAppVersion() {
        JSONObject jobj = new JSONObject();
        try {
            String versionName = AppUtil.getVersionName(MyApplication.getAppContext());
            int versionCode = AppUtil.getVersionCode(MyApplication.getAppContext());
            jobj.put("version", versionName);
            jobj.put("versionCode", versionCode);
            mCallbackContext.success(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
            mCallbackContext.error("getAppVersion JSONException");
        }
    }

    /**
     * Lifts the web view by the height hidden at the bottom of the window. For example, a decor
     * height of 2400 with a visible bottom of 1500 gives 900, and the view moves up 900 px. A gap
     * of 200 px or less, such as a navigation bar, resets the translation to 0. The page's args
     * are not read.
     */
    private void showKeyborad(CordovaArgs args) {
        if (cordova.getActivity() != null) {

            final FrameLayout content = (FrameLayout) cordova.getActivity().getWindow()
                    .getDecorView()
                    .findViewById(android.R.id.content);
            if (content != null) {
                // The web view is taken as the first child of the content frame.
                final WebView webView = (WebView) content.getChildAt(0);
                if (webView != null) {
                    final Rect r = new Rect();
                    /**mMarginBottom存储的是键盘的高度*/
                    final int[] mMarginBottom = {0};
                    // Removes the listener from an earlier call before adding the new one, so only
                    // one listener moves the view.
                    if (mKeyboardListener != null) {
                        content.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(mKeyboardListener);
                    }
                    mKeyboardListener =
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // 获取当前页面窗口的显示范围
                                    cordova.getActivity().getWindow().getDecorView()
                                            .getWindowVisibleDisplayFrame(r);
                                    int blankAreaHeight = cordova.getActivity().getWindow()
                                            .getDecorView()
                                            .getHeight()
                                            - r.bottom;
                                    if (mMarginBottom[0] != blankAreaHeight) {
                                        if (blankAreaHeight > 200) {
                                            webView.setTranslationY(-blankAreaHeight);
                                        } else {
                                            webView.setTranslationY(0);
                                        }
                                        mMarginBottom[0] = blankAreaHeight;
                                    }
                                }
                            };
                    content.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardListener);
                }
            }

        }
    }

    private void shareImage(CordovaArgs args) {
    }

    /**
     * Builds userId from the myUserId key of the stored user_info JSON, empty when the key or
     * user_info is absent. It adds a fresh device id, the push registration id and the push token.
     * As side effects it stores the device id, the phone number and the token in shared
     * preferences. Any failure answers error with the same fixed message, and the method returns
     * true either way.
     */
    private boolean getUserinfo(CallbackContext callbackContext) {
        JSONObject tempData = new JSONObject();
        JSONObject jsonObject;
        String registrationID = JPushInterface.getRegistrationID(cordova.getContext());
        try {
            if (sls == null) {
                //是为了调用android 原生securelocalstorage类，来获取token
                sls = (CommonLocalStorage) webView.getPluginManager()
                        .getPlugin("SecureLocalStorage");
            }
            String txPushToken = sls.getItem(cordova.getContext(), "txPushToken");
            String user_info = sls.getItem(cordova.getContext(), "user_info");

            String token = sls.getItem(cordova.getContext(), "token");
            if (user_info.isEmpty()) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(user_info);
            }

            tempData.put("userId", jsonObject.has("myUserId") ? jsonObject.optString("myUserId") : "");
            String uuid = CommonUtils.getUUID();
            tempData.put("deviceId", uuid);
            tempData.put("registrationID", registrationID);
            tempData.put("txPushToken", txPushToken);
            ShareprefrenceHelper.setDeviceId(uuid);
            ShareprefrenceHelper.setUserPhoneNumber(
                    jsonObject.has("mobile") ? jsonObject.optString("mobile") : "");
            SpUtils.putString(cordova.getContext(), "token", token);

            callbackContext.success(tempData);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("SecureLocalStorageException");
        }
        return true;
    }

    /**
     * First fires a getNativeData document event named webback in the page. It then answers {back:
     * '1'} before the posted back press runs on the UI thread. With no activity it returns without
     * answering, and nothing is answered when the fragment manager is missing or destroyed.
     */
    private boolean goBack(CallbackContext mCallbackContext) {
        webView.sendJavascript(
                "cordova.fireDocumentEvent('getNativeData', {name: 'webback'} ,false);");

        if (cordova.getActivity() == null) {
            return true;
        }

        if (cordova.getActivity().getFragmentManager() != null
                && !cordova.getActivity().getFragmentManager().isDestroyed()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("back", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {

                cordova.getActivity().getFragmentManager();
                cordova.getActivity().runOnUiThread(() -> {

                    Activity activity = cordova.getActivity();
                    // Logs a logout from the H5 login flow only when the current url ends with the
                    // logon page route.
                    if (webView.getUrl() != null && webView.getUrl()
                            .endsWith("homePage.html#/logon")) {
                        AliyunLogHelper.Companion.getLogInstance()
                                .asyncUploadLog(1, "用户注册登录流程:用户退出H5登录");
                    }

                    LogUtil.d("goBack-----" + webView.getUrl());
                    // Checked inside the posted runnable because the activity can be destroyed
                    // between posting and running.
                    if (!activity.isDestroyed()) {
                        cordova.getActivity().onBackPressed();
                    } else {
                        LogUtil.d("is destroy");
                    }

                });

                mCallbackContext.success(jsonObject);
            } catch (Exception e) {
                // If posting the back press throws, the page is finished instead, and the same
                // answer is still sent.
                cordova.getActivity().runOnUiThread(() -> cordova.getActivity().finish());

                mCallbackContext.success(jsonObject);

                e.printStackTrace();
            }
        }


        return true;
    }

    private void weixinLogin(CallbackContext mCallbackContext) {
    }

    /**
     * Does nothing while isH5Update() is true. Otherwise it opens url in a new
     * CommonCordovaActivity on top of the current page; unlike routerRemove, the current page is
     * not finished.
     */
    private void startWebActivity(String url) {

        if (!MyApplication.getApplication().isH5Update()) {
            cordova.getActivity().runOnUiThread(() -> {
                Intent intent = new Intent(cordova.getActivity(), CommonCordovaActivity.class);
                LogUtil.d("startWebActivity:" + url);
                intent.putExtra("url", url);
                cordova.getActivity().startActivity(intent);
            });
        }


    }

    /**
     * isStorage picks the storage or camera title and text. Confirm opens the app's system
     * settings page, where the user can grant the permission by hand; cancel only closes the
     * dialog.
     */
    private void showExceptionDialog(boolean isStorage) {
        String title = isStorage ? "获取存储权限失败" : "获取相机权限失败";
        String content = isStorage ? MyApplication.getApplication().getApplicationContext()
                .getString(R.string.permission_storage)
                : MyApplication.getApplication().getApplicationContext()
                        .getString(R.string.permission_camera);
        mDialog = makePermissionDialog(title, content,
                "去设置", "取消", new AppBaseActivity.onPermissionRequestClick() {
                    @Override
                    public void onConfirmClick() {
                        startAppSettings();
                    }

                    @Override
                    public void onCancelClick() {
                    }
                });
        mDialog.show();
        VdsAgent.showDialog(mDialog);
    }

    /**
     * Builds the dialog for the current activity, stores it in mDialog and returns it. The button
     * handlers dismiss through mDialog, so a later call replaces what they close. The font is
     * loaded from assets on every call. LinkMovementMethod lets link spans inside the message
     * respond to taps.
     */
    public AlertDialog makePermissionDialog(String title, String message,
            String okText,
            String cancelText,
            final AppBaseActivity.onPermissionRequestClick clickCallback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
        LayoutInflater layoutInflater = cordova.getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_permission_alert, null);
        TextView alertTitle = (TextView) view.findViewById(R.id.alert_title);
        TextView alertText = (TextView) view.findViewById(R.id.alert_text);

        Typeface face =
                Typeface.createFromAsset(cordova.getActivity().getAssets(), "fonts/HYa3gj.ttf");
        alertText.setTypeface(face);
        alertTitle.setTypeface(face);
        alertTitle.setText(title);

        TextView btn_cancel = (TextView) view.findViewById(R.id.btn_cancel);
        btn_cancel.setText(cancelText);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                clickCallback.onCancelClick();

            }
        });
        TextView btn_ok = (TextView) view.findViewById(R.id.btn_ok);
        btn_ok.setText(okText);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                clickCallback.onConfirmClick();
            }
        });
        alertText.append(message);
        alertText.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(view);
        builder.setCancelable(true);

        mDialog = builder.create();
        return mDialog;
    }

    /**
     * Opens the system details screen for this package, identified by a package: URI.
     */
    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + cordova.getContext().getPackageName()));
        cordova.getActivity().startActivity(intent);
    }

    /**
     * Code 18 is the camera request from takeCameraPhoto, and code 17 the media or storage request
     * from shareMini. Android hands back an empty grantResults when the request is interrupted,
     * which takes the denial path here and shows the settings dialog. Code 17 tests >= 0, which
     * matches only PERMISSION_GRANTED (0), not PERMISSION_DENIED (-1).
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
            int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        if (requestCode == 18) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                showExceptionDialog(false);
            }
        } else if (requestCode == 17) {
            if (grantResults.length > 0 && grantResults[0] >= 0) {
                shareMini(shareArgs);
            } else {
                showExceptionDialog(true);
            }
        }
    }

    /**
     * Branches are tested in order and the first match wins. Some test only the result code
     * (UPLOAD_AVATOR_DATA, UPLOAD_QRCODE, 103), so a result carrying one of those codes is handled
     * there whatever request it answers. The answers go to the saved context belonging to each
     * request kind.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        LogUtil.d("ShopApp", "requestCode ==========" + requestCode
                + "  resultCode ==========" + resultCode);
        // Reads status and data from the intent, which must be non-null here, and builds the
        // status JSON for the log.
        if (resultCode == UPLOAD_AVATOR_DATA) {
            LogUtil.d("UPLOAD_AVATOR_DATA");
            String status = intent.getStringExtra("status");
            String uri = intent.getStringExtra("data");
            LogUtil.d("status=" + status, "data =" + uri);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", status);
                jsonObject.put("userAvatarUrl", uri);
                LogUtil.d("status=====" + jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (resultCode == UPLOAD_QRCODE) {
            LogUtil.d("UPLOAD_QRCODE");
            String status = intent.getStringExtra("status");
            String uri = intent.getStringExtra("qrCode");
            LogUtil.d(" Qrcode status=" + status, "qrCode =" + uri);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", status);
                jsonObject.put("QRCode", uri);
                LogUtil.d("Qrcode status=====" + jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 100 && resultCode == 200) {
            try {
                String token = sls
                        .getItem(cordova.getContext(), "token");

                JSONObject json = new JSONObject(intent.getExtras().getString("pay_result"));
                LogUtil.d("payresuylt--" + json);
                JSONObject object = new JSONObject();
                object.put("requestId", mOrderId);
                if (json.has("state")) {
                    String state = json.optString("state");
                    if (TextUtils.equals("success", state)) {
                        object.put("payResultStatus", "success");
                        LogUtil.d("alipay success!");
                        String userid = getUserIdByCordova();
                        LogUtil.d("al payment Success! orderId---" + mOrderId);

                        TalkingDataHelper.getInstance()
                                .uploadPayOrder(getUserIdByCordova(), mOrderId);
                        if (mPayCallbackContext != null) {
                            mPayCallbackContext.success(object);
                        }

                    } else if (TextUtils.equals("fail", state)) {
                        String errorDetail = json.optString("errorDetail");
                        if (TextUtils.equals("tn error", errorDetail)) {
                            //tn error
                            if (mPayCallbackContext != null) {
                                object.put("payResultStatus", "fail");
                                mPayCallbackContext.success(object);
                            }

                        } else if (TextUtils
                                .equals("The environment does not support", errorDetail)) {
                            if (mPayCallbackContext != null) {
                                object.put("payResultStatus", "fail");
                                mPayCallbackContext.success(object);
                            }
                        } else {
                            if (mPayCallbackContext != null) {
                                object.put("payResultStatus", "fail");
                                mPayCallbackContext.success(object);
                            }
                        }
                    } else {
                        // the cancel
                        if (mPayCallbackContext != null) {
                            object.put("payResultStatus", "cancel");
                            mPayCallbackContext.success(object);
                        }
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            } catch (CommonLocalStorage.SecureLocalStorageException e) {
                e.printStackTrace();
            }

        } else if (requestCode == 104) {
            try {
                String imageUrl = intent.getStringExtra("imageUrl");

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("image", imageUrl);
                mCallbackContext.success(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.show("获取图片失败,请重试");
            }
        } else if (requestCode == COS_UPLOAD_IMAGE) {
            // Uploads the picked file with a loading dialog shown. Success answers
            // mUploadCosContext with the remote result as image, and failure only hides the
            // dialog.
            if (intent != null && intent.getStringExtra("cos_image_path") != null) {
                String uploadMediaPath = intent.getStringExtra("cos_image_path");
                showLoading(cordova.getActivity());
                TencentCosUpload.getInstance().setContext(cordova.getActivity());
                TencentCosUpload.getInstance()
                        .uploadFile(uploadMediaPath, new TencentCosUpload.CosFileUpload() {
                            @Override
                            public void onUploadFail() {
                                hideLoading();
                            }

                            @Override
                            public void onUploadSuccess(String result) {
                                LogUtil.d("callback Image----" + result);
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("image", result);
                                    if (mUploadCosContext != null) {
                                        mUploadCosContext.success(jsonObject);
                                    }
                                    hideLoading();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        } else if (requestCode == 21) {
            //avatar
            try {
                // A null intent or missing url extra throws inside the try and is only logged; an
                // empty url answers an error.
                String imageUrl = intent.getStringExtra("url");
                if (!imageUrl.isEmpty()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("avatarUrl", imageUrl);
                    mCallbackContext.success(jsonObject);
                } else {
                    mCallbackContext.error("URL is empty");
                }


            } catch (Exception e) {
                LogUtil.d("ex----" + e.getMessage());
                e.printStackTrace();
            }
        } else if (resultCode == 103) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("value", "refresh");
                LogUtil.d("refresh---" + jsonObject);
                mCallbackContext.success(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == ImagePickerActivity.SELECT_MUT_IMAGE_REQUEST_CODE || requestCode == UPLOAD_QRCODE) {
            // Reads the wear type stored by editWear before the picker opened, so the type must
            // still be the one set for this request.
            if (MyApplication.getWearType() == 5 || MyApplication.getWearType() == 6) {
                // 不回调刷新
            } else {
                // Only result codes at or above zero send the refresh answer.
                if (resultCode >= 0) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("value", "refresh");
                        mCallbackContext.success(jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } else if (requestCode == 16) {
            if (resultCode == Activity.RESULT_OK) {
                LogUtil.d("take camera::" + mPhotoPath);
                /** callback photo*/
                String uploadMediaPath = mPhotoPath;
                double fileOrFilesSize =
                        FileSizeUtil.getFileOrFilesSize(uploadMediaPath, 3);
                if (fileOrFilesSize <= 25) {
                    showLoading(cordova.getActivity());
                    TencentCosUpload.getInstance().setContext(cordova.getActivity());
                    TencentCosUpload.getInstance()
                            .uploadFile(uploadMediaPath, new TencentCosUpload.CosFileUpload() {
                                @Override
                                public void onUploadFail() {
                                    hideLoading();
                                }

                                @Override
                                public void onUploadSuccess(String result) {
                                    LogUtil.d("callback Image----" + result);
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("image", result);
                                        if (mCameraCosContext != null) {
                                            mCameraCosContext.success(jsonObject);
                                        }
                                        hideLoading();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                } else {
                    ToastUtil.show("不支持超过25MB的图片");
                }
            }
        } else if (requestCode == REQUEST_CODE_MEDIA_PICKER) {
            // Answers the picker's JSON array and clears the field, so each picker call is
            // answered once. RESULT_OK with no upload_result answers nothing and keeps the field.
            // Any other outcome reports the user cancelled.
            if (resultCode == Activity.RESULT_OK && intent != null) {
                String result = intent.getStringExtra("upload_result");
                if (mMediaPickerCallback != null && result != null) {
                    try {
                        JSONArray files = new JSONArray(result);
                        LogUtil.d("mediaPicker, jsonArray: " + files);
                        mMediaPickerCallback.success(files);
                        mMediaPickerCallback = null;
                    } catch (JSONException e) {
                        LogUtil.e("mediaPicker, error1");
                        if (mMediaPickerCallback != null) {
                            mMediaPickerCallback.error("解析失败");
                            mMediaPickerCallback = null;
                        }
                    }

                }
            } else {
                LogUtil.e("mediaPicker, error2");
                if (mMediaPickerCallback != null) {
                    mMediaPickerCallback.error("用户取消");
                    mMediaPickerCallback = null;
                }
            }
        }

    }

    /**
     * Level-1 remote log line prefixed with CDVPayPlugin so payment messages can be found among
     * other logs.
     */
    private void AliLog(String msg) {
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "CDVPayPlugin::" + msg);
    }

    /**
     * Sends orderId and msg as separate fields at the given level instead of one joined string.
     */
    private void AliLog(int level, String orderId, String msg) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("orderId", orderId);
        map.put("msg", msg);
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(level, map);
    }

    /**
     * Also clears the field, so the next showLoading builds a new dialog for the activity it is
     * given.
     */
    public void hideLoading() {
        if (mImageDialog != null && mImageDialog.isShowing()) {
            mImageDialog.dismiss();
            mImageDialog = null;
        }
    }

    /**
     * Skips a finishing or destroyed activity, where showing a dialog would fail. The dialog is
     * built once with the first activity passed, reused until hideLoading, and is not cancelable,
     * so only hideLoading closes it.
     */
    public void showLoading(Activity activity) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            LogUtil.d("showLoading");
            if (mImageDialog == null) {
                View view = LayoutInflater.from(MyApplication.getAppContext())
                        .inflate(R.layout.rn_progress_dialog, null);
                TextView precentText = (TextView) view.findViewById(R.id.tv_precent);
                precentText.setText("图片上传中...");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(view);
                mImageDialog = builder.create();
                mImageDialog.setCancelable(false);
            }
            try {
                // A show failure is only logged; the upload keeps going without the dialog.
                if (!mImageDialog.isShowing()) {
                    mImageDialog.show();
                    VdsAgent.showDialog(mImageDialog);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.d("not show!");
        }
    }

    /**
     * Undoes the receiver registration from initialize and any EventBus registration made by a
     * mini-program payment. Both calls sit in one try with the exceptions logged, so destruction
     * always reaches super.onDestroy.
     */
    @Override
    public void onDestroy() {
        try {
            LogUtil.d("SharePlugin---onDestroy");
            cordova.getActivity().unregisterReceiver(mReceiver);
            EventBusHelper.register(this, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }


    @Override
    public void onStop() {
        super.onStop();
        LogUtil.d("SharePlugin onStop");
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.d("SharePlugin onStart");

    }

    /**
     * Only logs; returning the superclass value leaves url loading decisions to Cordova.
     */
    @Override
    public boolean onOverrideUrlLoading(String url) {
        LogUtil.d("onOverrideUrlLoading---" + url);
        return super.onOverrideUrlLoading(url);
    }

    /**
     * Only logs the message before passing it on unchanged.
     */
    @Override
    public Object onMessage(String id, Object data) {
        LogUtil.d("onMessage id:" + id + "   data:" + data.toString());
        return super.onMessage(id, data);
    }

    /**
     * Ignores broadcasts with no action or with no saved payment context. After any doPayment
     * mOrderId is an empty string, not null, so the null check passes once a payment has started.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            VdsAgent.onBroadcastReceiver(this, context, intent);
            String action = intent.getAction();
            LogUtil.d("onReceive--" + action);
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (mPayCallbackContext == null) {
                return;
            }

            if (mOrderId != null) {
                if (TextUtils.equals("WX_PAY_SUCCESS", action)) {
                    sendPaySuccessMsg();
                } else if (TextUtils.equals("WX_PAY_FAIL", action)) {
                    sendPayErrorMsg();
                } else if (TextUtils.equals("WX_PAY_CANCEL", action)) {
                    sendPayCancelMsg();
                }
            }
        }
    };

    /**
     * 支付回调
     */
    private void sendPaySuccessMsg() {
        // Uploads the pay event before answering success with the order id. Unlike the Alipay
        // success path it does not call updateOrder.
        JSONObject json = new JSONObject();
        LogUtil.d("WX payment Success! orderId---" + mOrderId);

        TalkingDataHelper.getInstance().uploadPayOrder(getUserIdByCordova(), mOrderId);
        try {
            json.put("payResultStatus", "success");
            json.put("requestId", mOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mPayCallbackContext == null) {
            LogUtil.d("mPayCallbackContext is null!!");
        }
        LogUtil.d("success----" + json.toString());
        mPayCallbackContext.success(json);

        AliLog("orderId:" + mOrderId + ",支付成功");
    }


    /**
     * 微信mini-program 支付回调
     */
    private void sendMiniPaySuccessMsg(int status) {
        // Called from onMessageEvent after a mini-program payment. It marks the order paid with
        // the stored token, then answers success with payResultUrl 'list' for status 1 or 'index'
        // for any other status. A tracking failure is only logged and does not stop the answer.
        JSONObject json = new JSONObject();
        String userid = getUserIdByCordova();
        LogUtil.d("WX payment Success! orderId---" + mOrderId);

        try {
            String token = sls
                    .getItem(cordova.getContext(), "token");
            OrderTrackHelper.getInstance(token).updateOrder(mOrderId, 1);
            TalkingDataHelper.getInstance().uploadPayOrder(getUserIdByCordova(), mOrderId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {

            json.put("payResultStatus", "success");
            if (status == 1) {
                json.put("payResultUrl", "list");
            } else {
                json.put("payResultUrl", "index");
            }
            json.put("requestId", mOrderId);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mPayCallbackContext == null) {
            LogUtil.d("mPayCallbackContext is null!!");
        }
        LogUtil.d("success----2" + json.toString());
        mPayCallbackContext.success(json);

        AliLog("orderId:" + mOrderId + ",支付成功");
    }

    /**
     * Reports cancellation through error() with payResultStatus 'cancel'. Cancellation from Alipay
     * and the request-100 path comes through success() instead, so the page has to check both.
     */
    private void sendPayCancelMsg() {
        JSONObject json = new JSONObject();
        try {
            json.put("payResultStatus", "cancel");
            json.put("requestId", mOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mPayCallbackContext.error(json);

        AliLog("orderId:" + mOrderId + ":支付失败,用户取消支付");
    }

    /**
     * Uses the key 'status' with value 'error' instead of payResultStatus, and sends it through
     * error().
     */
    private void sendPayErrorMsg() {
        JSONObject json = new JSONObject();
        try {
            json.put("status", "error");
            json.put("requestId", mOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.d("sendPayErrorMsg");
        mPayCallbackContext.error(json);

        AliLog("orderId:" + mOrderId + ",支付异常");
    }

    private void getImageByCache(CordovaArgs args, CallbackContext callbackContext) {
        String src = args.optJSONObject(0).optString("src");
        String originalImageSrc = args.optJSONObject(0)
                .optString("origianlSrc");
        String name = ImageDownLoadUtil.createDldImageName(src);
        File cacheFile = new File(GlideLoadUtil.getWebImageCacheFold(), name);
        if (cacheFile.exists()) {
            //缓存图片
            LogUtil.d("imageFile:" + cacheFile.getAbsolutePath() + " exits");
            try {
                //缓存文件大小(KB)
                long sizeKb = cacheFile.length() / 1024;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("base64String", "file:///" + cacheFile.getAbsolutePath());
                LogUtil.d("base64String:" + "file:///" + cacheFile.getAbsolutePath());
                jsonObject.put("origianlSrc", originalImageSrc);
                jsonObject.put("src", src);
                jsonObject.put("size", String.valueOf(sizeKb));
                LogUtil.d("cache result--------" + jsonObject);
                callbackContext.success(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            //没有缓存图片
            GlideLoadUtil.getInstance().getImagePathFromCache(src);
            try {
                LogUtil.d("onError--------");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("base64String", "");
                jsonObject.put("origianlSrc", originalImageSrc);
                jsonObject.put("src", src);
                jsonObject.put("size", 0);
                callbackContext.success(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Does nothing when imageUrls is missing. It follows the same permission pattern as saveIamge
     * but uses the application thread pool. Results are reported only by toast, never through a
     * callback.
     */
    private void downloadImages(CordovaArgs args) {
        JSONArray jsonArray = args.optJSONObject(0).optJSONArray("imageUrls");
        if (jsonArray != null) {
            final ArrayList<String> imageUrls = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                imageUrls.add(jsonArray.optString(i));
            }

            final String cacheImageFold = MyApplication.getApplication().getImageDir();
            WeakReference<Activity> weakReference = new WeakReference<>(cordova.getActivity());
            if (PermissionUtil.checkStoragePemission(weakReference.get(),
                    new Action() {
                        @Override
                        public void onAction(List<String> permissions) {
                            ImageDownLoadUtil
                                    .doDownloadImage(weakReference
                                                    .get(),
                                            MyApplication
                                                    .getApplication().mThreadPool,
                                            imageUrls, cacheImageFold,
                                            new ImageDownLoadUtil.OnImageLoaded() {
                                                @Override
                                                public void onDownloadComplete(
                                                        ArrayList<String> imagePathList) {
                                                    ToastUtil.show(cordova.getContext()
                                                            .getResources()
                                                            .getString(
                                                                    R.string.image_download_complete_msg));
                                                }

                                                @Override
                                                public void onDownloadFailure() {
                                                    ToastUtil.show(cordova.getContext()
                                                            .getResources()
                                                            .getString(
                                                                    R.string.image_has_download));
                                                }
                                            });
                        }
                    })) {
                ImageDownLoadUtil.doDownloadImage(weakReference.get(),
                        MyApplication
                                .getApplication().mThreadPool,
                        imageUrls, cacheImageFold,
                        new ImageDownLoadUtil.OnImageLoaded() {
                            @Override
                            public void onDownloadComplete(ArrayList<String> imagePathList) {
                                ToastUtil
                                        .show(cordova.getContext().getResources()
                                                .getString(
                                                        R.string.image_download_complete_msg));
                            }

                            @Override
                            public void onDownloadFailure() {
                                ToastUtil
                                        .show(cordova.getContext().getResources()
                                                .getString(
                                                        R.string.image_has_download));
                            }
                        });
            } else {
                ToastUtil.show(R.string.no_permission_save);
            }
        }
    }

    /**
     * Hands the url to any app that handles ACTION_VIEW. Failures, including no app to handle it,
     * are only logged and the page gets no answer.
     */
    private void openUrl(CordovaArgs args) {
        try {
            String params = args.optJSONObject(0).toString();
            String url = new JSONObject(params).optString("url");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            cordova.getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * tag '1' does nothing. Any other tag, a missing one included, returns to MainActivity with
     * CLEAR_TOP and passes url as an extra.
     */
    private boolean reLaunch(CordovaArgs args) {
        String tag = args.optJSONObject(0).optString("tag");
        if (!tag.equals("1")) {
            String url = args.optJSONObject(0).optString("url");
            Intent intent = new Intent(cordova.getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("url", url);
            cordova.getActivity().startActivity(intent);
        }

        return true;
    }

    /**
     * Handles only tag 19, on the main thread. Payload '1' or '2' reports success with
     * payResultUrl 'list' or 'index' and uploads the pay event; any other payload reports an
     * error. The subscriber then unregisters itself, so one event settles one mini-program
     * payment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusMessage message) {
        if (message.tag == 19) {
            LogUtil.d("onMessageEvent SharePlugin:" + message.object.toString());
            if (message.object.toString() != null && mOrderId != null) {
                if (message.object.toString().equals("1")) {
                    sendMiniPaySuccessMsg(1);
                    TalkingDataHelper.getInstance().uploadPayOrder(getUserIdByCordova(), mOrderId);
                } else if (message.object.toString().equals("2")) {
                    sendMiniPaySuccessMsg(2);
                    TalkingDataHelper.getInstance().uploadPayOrder(getUserIdByCordova(), mOrderId);
                } else {
                    sendPayErrorMsg();
                }
            }
            EventBusHelper.register(this, false);

        }
    }

    /**
     * Lazily creates and registers one IWXAPI using double-checked locking on this plugin. The
     * first app id wins: paying with id A and then with id B keeps the instance registered for A.
     */
    private IWXAPI initWXAPI(String wxAppid) {
        if (sIWXAPI == null) {
            synchronized (this) {
                if (sIWXAPI == null) {
                    sIWXAPI = WXAPIFactory.createWXAPI(this.cordova.getContext(), wxAppid, true);
                    sIWXAPI.registerApp(wxAppid);
                }
            }
        }
        return sIWXAPI;
    }

    /**
     * orderId goes to the order-submit event and orderNum, empty when absent, to the make-order
     * event; both carry the stored user id.
     */
    private void onSubmitOrder(CordovaArgs args) {
        LogUtil.d("onSubmitOrder, args: " + new Gson().toJson(args));
        String orderId = args.optJSONObject(0).optString("orderId");
        String orderNumber = "";
        if (args.optJSONObject(0).has("orderNum")) {
            orderNumber = args.optJSONObject(0).optString("orderNum");
        }
        String userId = getUserIdByCordova();
        TalkingDataHelper.getInstance().uploadSubmitOrder(userId, orderId);
        AdvEventUtil.getInstance().postMakeOrderEvent(userId, orderNumber);

    }

    /**
     * Reads itemId as the product id and posts it to both add-to-cart events; execute then breaks
     * and returns false.
     */
    private void onAddCart(CordovaArgs args) {
        LogUtil.d("onAddCart, args: " + new Gson().toJson(args));
        String productId = args.optJSONObject(0).optString("itemId");
        TalkingDataHelper.getInstance().uploadAddItemToShoppingCart(productId);
        String userId = getUserIdByCordova();
        AdvEventUtil.getInstance().postAddToCart(userId, productId);
    }
}
