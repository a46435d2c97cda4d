/*
 * Serves as the shared base for Cordova web screens. It forwards lifecycle and scroll-to-top
 * signals into the page as 'getNativeData' document events, and routes deep links to H5 pages,
 * React Native pages or MainActivity tabs. It also drives the app update, download and install
 * dialogs. Deep links arrive through EventBus into mDeepLinkObj and are acted on in onStart only
 * when the application flag asks for it. The floating fragment is created in onCreate, added in
 * onResume or after an openLink jump, and removed in onPause. Key-value data goes through the
 * page's SecureLocalStorage plugin.
 */
package com.quadelin.shiji;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.eventbus.EventBusHelper;
import com.quadelin.eventbus.EventBusMessage;
import com.quadelin.model.AppInfo;
import com.quadelin.model.WebActivityModel;
import com.quadelin.share.FloatingFragment;
import com.quadelin.shiji.imagesearch.utils.StringUtils;
import com.quadelin.shiji.react.BaseReactActivity;
import com.quadelin.shiji.web.NetBroadcastReceiver;
import com.quadelin.shiji.web.NetworkUtil;
import com.quadelin.shiji.web.OnNetworkResponse;
import com.quadelin.utils.CacheUtil;
import com.quadelin.utils.CheckVersionHelper;
import com.quadelin.utils.JsonUtils;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.NetUtils;
import com.quadelin.utils.ShareprefrenceHelper;
import com.quadelin.utils.SpUtils;
import com.quadelin.utils.ToastUtil;
import com.quadelin.utils.event.GrowingIOHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.storage.CommonLocalStorage;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses change routing through instanceof checks: tab switches are pushed in place only when
 * this is a MainActivity, otherwise MainActivity is started with the tab name.
 */
public class BaseCordovaActivity extends CordovaActivity {

    /**
     * Absolute path of the apk downloaded through the update dialog's OK button; set just before
     * installing or before opening the unknown-sources settings screen.
     */
    public String mApkPath;
    /**
     * Status bar height in pixels, read once in onCreate; a touch at or above this y triggers
     * scroll-to-top, and it is zero when the system dimension is not found.
     */
    private int stateBarHeight;
    /**
     * Holds the dialog most recently built by makePermissionDialog; both of its buttons dismiss
     * whatever this field points to at click time.
     */
    private AlertDialog mDialog;
    //app update dialog
    private AlertDialog appUpdateDialog;
    //app download progress dialog
    private AlertDialog downloadDialog;
    /**
     * Progress bar and percent text inside downloadDialog's view; they are reassigned only when
     * downloadDialog is rebuilt, so they belong to the current dialog.
     */
    private ProgressBar pb;
    private TextView tv;
    /**
     * Registered in onCreate and unregistered in onDestroy; unregistering a receiver that was
     * never registered throws IllegalArgumentException, so the two calls must stay paired.
     */
    private NetBroadcastReceiver mNetworkStatusReceiver;
    /**
     * Last 'data' string returned by the landing-page config request; each response overwrites it.
     */
    private String promotionUrl;

    //浮窗
    private FloatingFragment floatingFragment;

    /**
     * Most recent deep-link message with the whole-notice tag; it is kept after use, so a later
     * onStart with the application flag set replays the same link.
     */
    public EventBusMessage mDeepLinkObj = null;

    /**
     * 置顶
     */
    private void ScrollToTop() {
        // appView exists only after Cordova init. The page gets a 'scrollPageTop' event with its
        // URL, quoted by JSONObject.quote so quotes or backslashes cannot break the script;
        // String.valueOf turns a null URL into the text null.
        if (appView != null) {
            String cmd = "cordova.fireDocumentEvent('getNativeData', {name: 'scrollPageTop',url:" + JSONObject.quote(String.valueOf(appView.getUrl())) + "} ,false);";
            appView.sendJavascript(cmd);
        }
    }

    /**
     * 关闭浮窗
     */
    private void closeXhsFloating() {
        // Called from onPause, so the floating fragment is taken down whenever the screen pauses;
        // openXhsFloating adds it again on resume while backXHS is still set.
        getFragmentManager().beginTransaction().remove(floatingFragment).commit();
    }

    /**
     * 更新apk时候使用的, 显示下载dialog,
     */
    private void createAndShowDownload(Activity activity) {

        // Built once and cached, with pb and tv bound to its view at that moment. The OK path of
        // the update dialog sets downloadDialog to null after success, so the next call inflates a
        // fresh view and rebinds pb and tv.
        if (downloadDialog == null) {
            View progressView = LayoutInflater.from(MyApplication.getAppContext()).inflate(R.layout.progress_dialog, null);

            pb = (ProgressBar) progressView.findViewById(R.id.pb);
            tv = (TextView) progressView.findViewById(R.id.tv_precent);

            AlertDialog.Builder downloadBuilder = new AlertDialog.Builder(activity);
            downloadBuilder.setView(progressView);
            downloadDialog = downloadBuilder.create();
            downloadDialog.setCancelable(false);
        }

        // Reset to 0 on every call, including when a cached dialog is reused, so a second download
        // does not start from the old percentage.
        if (pb != null) {
            pb.setProgress(0);
        }

        if (tv != null) {
            tv.setText(getString(R.string.uplodad_progress, 0));
        }

        // An already visible dialog is not shown again, so repeated calls while a download runs
        // only reset the progress.
        if (!downloadDialog.isShowing()) {
            downloadDialog.show();
            VdsAgent.showDialog(downloadDialog);
        }

    }

    /** A failed apk download closes the download dialog and says so. */
    private void showDownloadFailed(Activity activity) {
        // The dismiss and the toast are posted to the UI thread regardless of which thread reports
        // the failure.
        activity.runOnUiThread(() -> {
            if (downloadDialog != null && downloadDialog.isShowing()) {
                downloadDialog.dismiss();
            }
            ToastUtil.show("app下载失败");
        });
    }

    /**
     * Fetches a server config for a landing key. The 'data' string of the JSON reply is stored in
     * promotionUrl. If it contains promotionLink, it is fed back into JumpWithDeepLink and handed
     * to FlashActivity. Example: for a link ending in '?p=abc' the request goes to host plus
     * /imapptoc/wx/param/config/abc.
     */
    private void getPromotionLinkFromUrl(String lockey) {
        String url = NetUtils.getHost() + "/imapptoc/wx/param/config/" + lockey;
        // Path without the host, passed next to the full URL to the network helper.
        String urlSign = "/imapptoc/wx/param/config/" + lockey;
        HashMap<String, String> headerMaps = new HashMap<>();

        NetworkUtil.Companion.getInstance().doHttpGet(url, urlSign, headerMaps, null, new OnNetworkResponse() {
            @Override
            public void OnNetworkSuccess(@NonNull String response) {
                LogUtil.d(CordovaActivity.TAG, "OnNetworkSuccess: ");
                try {
                    JSONObject object = new JSONObject(response);
                    // getString throws JSONException when 'data' is missing; the catch below
                    // prints it and nothing is opened.
                    promotionUrl = object.getString("data");

                    // 微信的处理
                    if (promotionUrl.contains("promotionLink")) {
                        // A JSON value such as {"type":"h5","promotionLink":"..."} has no 'type='
                        // text, so JumpWithDeepLink skips its query pass and opens it in the JSON
                        // pass.
                        JumpWithDeepLink(promotionUrl);
                        FlashActivity.postPromotionLinkData(promotionUrl);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnNetworkFail(@NonNull String message) {
                LogUtil.d(CordovaActivity.TAG, "OnNetworkFail: ");
            }

            @Override
            public void OnNetworkServerError() {
                LogUtil.d(CordovaActivity.TAG, "OnNetworkServerError: ");
            }
        });
    }

    /**
     * 打开小红书浮窗
     */
    private void openXhsFloating() {
        // Shows the fragment only when jumpWithOpenLink stored a non-empty backXHS, and only if
        // the content container has no fragment yet, so repeated resumes do not stack copies.
        if (StringUtils.isNotEmptyString(MyApplication.backXHS)) {
            // 检查 Fragment 是否已经添加
            if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                FragmentTransaction addTransaction = transaction.add(android.R.id.content, floatingFragment);
                VdsAgent.onFragmentTransactionAdd(transaction, android.R.id.content, floatingFragment, addTransaction);
                addTransaction.commit();
            }
        }
    }

    /**
     * Routes a deep link in three independent passes: query-style links containing 'type='
     * (smsLink, pdfLink or openLink), a landing key after '?p=', and a JSON object with
     * promotionLink. Only the openLink case returns early; other query links still run through the
     * later passes.
     */
    public void JumpWithDeepLink(String deeplinkStr) {
        // types[1] is everything after the first 'type='; for 'x?type=rn&smsLink=page=cart' it is
        // 'rn&smsLink=page=cart'.
        String[] types = deeplinkStr.split("type=");

        String sqlite_str = "sqlite--";

        if (types.length > 1) {
            LogUtil.d(sqlite_str + types[1]);

            // openLink links are parsed as a real URI in jumpWithOpenLink and must not reach the
            // passes below.
            if (deeplinkStr.contains("openLink")) {
                jumpWithOpenLink(deeplinkStr);
                return;
            } else {
                String linkdata = "";
                String linktag = "smsLink=";
                if (deeplinkStr.contains("smsLink")) {
                    linktag = "smsLink=";
                } else if (deeplinkStr.contains("pdfLink")) {
                    linktag = "pdfLink=";
                }

                // linkdata is the text after the chosen tag, for example 'page=cart' from
                // '...&smsLink=page=cart'.
                int tagIndex = deeplinkStr.indexOf(linktag);
                linkdata = deeplinkStr.substring(tagIndex + linktag.length());
                // Matched with startsWith, so 'rn&smsLink=...' counts as rn; other types open
                // nothing in this pass.
                if (types[1].startsWith("h5")) {
                    LogUtil.d("h5Url---" + linkdata);
                    // 统一用growingIO做统计埋点,deeplink类型数据 -- start--  url_to_page_exposures
                    if (linktag.equals("smsLink=")) {
                        // url_to_page_exposures 唤醒app次数统计
                        GrowingIOHelper.gioSMSLink(deeplinkStr, 2, "url_to_page_exposures");
                    }

                    // 打开H5路径
                    startWebPage(linkdata);
                } else if (types[1].startsWith("rn")) {
                    // 统一用growingIO做统计埋点,deeplink类型数据 -- start--  url_to_page_exposures
                    if (linktag.equals("smsLink=")) {
                        // url_to_page_exposures 唤醒app次数统计
                        GrowingIOHelper.gioSMSLink(deeplinkStr, 1, "url_to_page_exposures");
                    }

                    // Defaults to Home, which is kept when the parsing below throws and the
                    // exception is caught.
                    String rnUrl = "Home";
                    String key = null;
                    JSONObject data = null;
                    LogUtil.d("rnUrl---" + linkdata);

                    // 关于rn界面+若干参数跳转
                    if (linkdata.contains("?")) {
                        // 路径
                        try {
                            // Example: linkdata 'page=cart?user=466&page=1' splits into
                            // 'page=cart' and 'user=466&page=1', giving rnUrl 'cart' and data
                            // {user:466, page:1}.
                            String[] linkArray = linkdata.split("\\?");
                            if (linkArray.length > 1) {
                                String userMall = linkArray[0];
                                rnUrl = userMall.split("=")[1];
                                String paramData = linkArray[1];

                                // 数据 paramData = user=466&page=1
                                if (!TextUtils.isEmpty(paramData)) {
                                    data = new JSONObject();
                                    String[] paramDataArr = paramData.split("&");

                                    for (int i = 0; i < paramDataArr.length; i++) {
                                        String[] kvArr = paramDataArr[i].split("=");
                                        // A pair without '=' makes kvArr[1] throw; the catch
                                        // swallows it and rnUrl keeps the value set before the
                                        // loop.
                                        data.put(kvArr[0], kvArr[1]);
                                    }

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            // Example: 'rnPage=orderList' gives rnUrl 'orderList' and key
                            // 'rnPage'. With no '=' the [1] access throws first, leaving rnUrl as
                            // Home and key null.
                            rnUrl = linkdata.split("=")[1];
                            key = linkdata.split("=")[0];
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // 将第一个字母大写
                    char toUp = rnUrl.charAt(0);
                    // Only the first letter is raised: 'cart' becomes 'Cart' and 'orderList'
                    // becomes 'OrderList'.
                    rnUrl = Character.toUpperCase(toUp) + rnUrl.substring(1);

                    // Inside MainActivity a tab switch is pushed in place. From any other screen,
                    // MainActivity is started with CLEAR_TOP and the tab name in the 'tabName'
                    // extra.
                    if (this instanceof MainActivity) {

                        // Key 'rnPage' means a standalone React Native page, opened in
                        // BaseReactActivity with the page name and 'rnPage' as pageParam; any
                        // other key is handled as a tab.
                        if (!TextUtils.isEmpty(key) && "rnPage".equals(key)) {
                            Intent rnIntent = new Intent(this, BaseReactActivity.class);

                            Bundle bundle = new Bundle();
                            bundle.putString("pageName", rnUrl);
                            bundle.putString("pageParam", key);

                            rnIntent.putExtra("data", bundle);
                            //启动这个activity
                            cordovaInterface.getActivity().startActivity(rnIntent);
                        } else {
                            // Stored in the application before being sent, so onResume can pass
                            // the same tab to the page again.
                            MyApplication.setRNselectedTab(rnUrl);
                            ((MainActivity) this).sendTabStatusToRN(rnUrl, rnUrl.toString());
                        }
                    } else {

                        if (!TextUtils.isEmpty(key) && "rnPage".equals(key)) {
                            Intent rnIntent = new Intent(this, BaseReactActivity.class);

                            Bundle bundle = new Bundle();
                            bundle.putString("pageName", rnUrl);
                            bundle.putString("pageParam", key);

                            rnIntent.putExtra("data", bundle);
                            //启动这个activity

                            cordovaInterface.getActivity().startActivity(rnIntent);
                        } else {
                            Intent intent = new Intent(BaseCordovaActivity.this, MainActivity.class);
                            // CLEAR_TOP finishes screens above an existing MainActivity, so the
                            // tab switch lands on that instance.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("tabName", rnUrl);
                            startActivity(intent);
                        }

                    }

                }
            }
        }

        //落地页 -- start
        String lockey = "p=";
        LogUtil.d(TAG, "JumpWithDeepLink: " + deeplinkStr);
        // Everything after the first '?p=' is used as the key: 'x?p=abc' yields 'abc', which
        // getPromotionLinkFromUrl resolves asynchronously.
        if (deeplinkStr.contains("?p=")) {
            String keyStr = deeplinkStr.split("\\?" + lockey)[1];
            getPromotionLinkFromUrl(keyStr);
        }

        //落地页: --end


        if (!JsonUtils.isJsonContent(deeplinkStr)) {
            return;
        }

        try {
            //{"type":"h5","promotionLink":"@md-web-3/wechat/records"}
            //{"type":"rn","promotionLink":"xiaoding"}
            JSONObject deepLink = new JSONObject(deeplinkStr);

            //有分享链接
            if (deepLink.has("promotionLink")) {
                Object oType = deepLink.get("type");

                // oType is an Object; equals matches only when 'type' holds the string rn or h5,
                // and any other value opens nothing.
                if (oType.equals("rn")) {
                    String rnUrl = (String) deepLink.get("promotionLink");
                    // Not capitalised here: 'xiaoding' is used as is and 'tab=cart' yields 'cart'.
                    String rnName = rnUrl.contains("=") ? rnUrl.split("=")[1] : rnUrl;

                    if (this instanceof MainActivity) {

                        MyApplication.getApplication();
                        // Written straight to the static field, not through setRNselectedTab as in
                        // the query pass.
                        MyApplication.RN_SELECTED_TAB = rnName;
                        //如果当前在MainActivity 则发送底tab切换事件
                        String name = MyApplication.getRnSelectedTab();
                        LogUtil.d("JUMP---" + name);
                        ((MainActivity) this).sendTabStatusToRN(rnName, rnName.toString());
                    } else {
                        Intent intent = new Intent(BaseCordovaActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("tabName", rnName);
                        startActivity(intent);
                    }
                } else if (oType.equals("h5")) {
                    String h5Url = (String) deepLink.get("promotionLink");
                    LogUtil.d("h5Url---" + h5Url);
                    // 打开H5路径
                    startWebPage(h5Url);
                }

            }


        } catch (JSONException e) {
            // A body that passes the JSON check but fails to parse reaches the caller as an
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * update app and show download dialog after updating.
     */
    public void ShowSimpleAppUpdate(Activity activity, AppInfo info) {
        // Starts the download at once, with no confirmation dialog, unless the activity is
        // finishing or destroyed, because a dialog cannot be shown on such an activity.
        LogUtil.d("ShowSimpleAppUpdate:" + new Gson().toJson(info));
        if (activity.isFinishing()) {
            return;
        }
        // Activity.isDestroyed exists only from API 17, hence the SDK guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                activity.isDestroyed()) {
            return;
        }
        ToastUtil.show("开始下载app");
        //对更新升级加入打印
        AliyunLogHelper instance = AliyunLogHelper.Companion.getLogInstance();
        String log = "开始更新Apk, 当前版本:200013 目标版本:" + info.androidVersion;
        instance.asyncUploadLog(1, log);
        // The dialog is shown before downLoadApp so that onLoading has pb and tv to update.
        createAndShowDownload(activity);

        CheckVersionHelper.getInstance().downLoadApp(info, new CheckVersionHelper.CheckVersionCallback() {
            @Override
            public void onDownloadSuccess(File file) {
                activity.runOnUiThread(() -> {
                    File saveFile = file;

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    //24以上使用contentProvider
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri contentUri = FileProvider.getUriForFile(MyApplication.getAppContext(), "com.quadelin.shiji.fileprovider", saveFile);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    } else {
                        intent.setDataAndType(Uri.fromFile(saveFile), "application/vnd.android.package-archive");
                    }
                    // Dismissed but not set to null, so a later createAndShowDownload reuses this
                    // dialog and its progress views.
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        downloadDialog.dismiss();
                    }
                    startActivity(intent);
                });
            }

            @Override
            public void onLoading(int completed) {
                // completed is written to pb as is and formatted into the percent string; both
                // updates are posted to the UI thread.
                activity.runOnUiThread(() -> {
                    if (pb != null) {
                        pb.setProgress(completed);
                    }

                    if (tv != null) {
                        tv.setText(getString(R.string.uplodad_progress, completed));
                    }
                });
            }

            @Override
            public void onFail(long errCode, String failMsg) {
                LogUtil.d("on" + "Fail::::" + failMsg);
                showDownloadFailed(activity);
            }

        });
    }

    /**
     * 清除缓存并加载某个地址
     */
    public void clearAndLoadUrl(String url) {

        // When Cordova has not built appView yet, init() creates it and there is no cache to
        // clear. Otherwise the cache and back history are wiped, so the new page does not keep old
        // entries.
        if (appView == null) {
            AliyunLogHelper instance = AliyunLogHelper.Companion.getLogInstance();
            instance.asyncUploadLog(1, "clearAndLoadUrl: appView is null, init!");
            init();
        } else {
            appView.clearCache();
            appView.clearHistory();
        }

        // Relies on appView being non-null at this point, either from earlier or from the init()
        // call above.
        appView.stopLoading();
        // Re-read from the Cordova preferences, defaulting to true when the key is absent.
        keepRunning = this.preferences.getBoolean("KeepRunning", true);
        LogUtil.d("loadInto---" + url);
        // The true argument asks Cordova to recreate its plugins for the new page.
        appView.loadUrlIntoView(url, true);

        // When the stored RNEnable value is '1', the page is also reloaded through JavaScript
        // after the load call.
        if (this.getRNEnable()) {
            webWindowReload();
        }
    }

    /**
     * create and show AppUpdate dialog when network response action success.
     */
    public void createAndShowAppUpdate(Activity activity, AppInfo info) {

        // Not cancelable, so only its buttons close it, and it is shown only if the activity is
        // not finishing.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BaseCordovaActivity.this);
        View appUpdate = LayoutInflater.from(MyApplication.getAppContext()).inflate(R.layout.dialog_app_update, null);
        alertDialogBuilder.setView(appUpdate);

        TextView titleText = (TextView) appUpdate.findViewById(R.id.alertTitle);
        titleText.setVisibility(View.VISIBLE);
        VdsAgent.onSetViewVisibility(titleText, View.VISIBLE);
        if (!TextUtils.isEmpty(info.updateTitle)) {
            titleText.setText(info.updateTitle);
        }

        TextView message = (TextView) appUpdate.findViewById(R.id.message);
        if (!TextUtils.isEmpty(info.androidUpdateDescription)) {
            message.setText(info.androidUpdateDescription);
        }

        View cancelView = appUpdate.findViewById(R.id.button2);
        View ignoreView = appUpdate.findViewById(R.id.button3);
        View okView = appUpdate.findViewById(R.id.button1);

        // The value '1' means a forced update: cancel, ignore and both dividers are hidden,
        // leaving only OK. Any other value shows all three buttons and both dividers, and each
        // visibility change is mirrored to VdsAgent.
        if (info.androidForceUpdateApp.equals("1")) {
            // force update
            cancelView.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(cancelView, View.GONE);
            ignoreView.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(ignoreView, View.GONE);
            View LineView1 = appUpdate.findViewById(R.id.title_divider_line1);
            LineView1.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(LineView1, View.GONE);
            View LineView2 = appUpdate.findViewById(R.id.title_divider_line2);
            LineView2.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(LineView2, View.GONE);

            okView.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(okView, View.VISIBLE);
        } else {
            cancelView.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(cancelView, View.VISIBLE);
            ignoreView.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(ignoreView, View.VISIBLE);
            okView.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(okView, View.VISIBLE);

            View colView1 = appUpdate.findViewById(R.id.title_divider_line1);
            colView1.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(colView1, View.VISIBLE);

            View colView2 = appUpdate.findViewById(R.id.title_divider_line2);
            colView2.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(colView2, View.VISIBLE);
        }

        // Only closes the dialog and records nothing, unlike the ignore button.
        cancelView.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (!activity.isFinishing()) {
                if (appUpdateDialog != null && appUpdateDialog.isShowing()) {
                    appUpdateDialog.dismiss();
                }
            }
        });

        ignoreView.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (!activity.isFinishing()) {
                if (appUpdateDialog != null && appUpdateDialog.isShowing()) {
                    appUpdateDialog.dismiss();
                }
            }
            // Stores the parsed target version through setIgnoreVersion. androidVersion must be a
            // decimal integer string such as '200014', or parseInt throws inside the click
            // handler.
            ShareprefrenceHelper.setIgnoreVersion(Integer.parseInt(info.androidVersion));
        });

        okView.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            // Each guard returns silently: no dialog yet, activity finishing or destroyed, or
            // dialog already closed. The last check also stops a second tap from starting a second
            // download.
            if (appUpdateDialog == null) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                    activity.isDestroyed()) {
                return;
            }
            if (!appUpdateDialog.isShowing()) {
                return;
            }
            appUpdateDialog.dismiss();
            ToastUtil.show("开始下载app");
            //对更新升级加入打印
            AliyunLogHelper instance = AliyunLogHelper.Companion.getLogInstance();
            String log = "开始更新Apk, 当前版本:200013 目标版本:" + info.androidVersion;
            instance.asyncUploadLog(1, log);
            createAndShowDownload(activity);

            //清理缓存
            CacheUtil.clearWebviewCache(MyApplication.getAppContext());
            // Unlike ShowSimpleAppUpdate, this path clears the WebView cache just before
            // downloading and nulls downloadDialog on success.
            CheckVersionHelper.getInstance().downLoadApp(info, new CheckVersionHelper.CheckVersionCallback() {

                @Override
                public void onDownloadSuccess(File file) {
                    activity.runOnUiThread(() -> {
                        if (downloadDialog != null && downloadDialog.isShowing()) {
                            downloadDialog.dismiss();
                            // Nulling makes the next createAndShowDownload inflate a new dialog
                            // instead of reusing this dismissed one.
                            downloadDialog = null;
                        }
                        String url = info.androidDownloadUrl;
                        String[] splitArray = url.split("/");
                        LogUtil.d("INSTALL file:" + file.getAbsolutePath());
                        // Recorded before the permission check, so the path is kept even when
                        // installation waits on the settings screen.
                        mApkPath = file.getAbsolutePath();

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);

                        //26以上需要安装未知来源应用的权限
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // From API 26, installing needs the per-app permission to install
                            // unknown apps. Without it, the settings screen is opened with request
                            // code 90001 and no install starts here.
                            boolean hasInstallPermission = getPackageManager().canRequestPackageInstalls();
                            if (!hasInstallPermission) {
                                //新建授权页面
                                Intent intent2 = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                                activity.startActivityForResult(intent2, 90001);
                            } else {
                                //contentProvider
                                Uri contentUri = FileProvider.getUriForFile(activity, "com.quadelin.shiji.fileprovider", file);
                                //打开安装界面
                                Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                                // ACTION_INSTALL_PACKAGE with the content URI and a read grant
                                // opens the system installer on the downloaded file.
                                installIntent.setData(contentUri);
                                installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                activity.startActivity(installIntent);
                            }
                        } else {
                            // android8以下
                            Uri uri = Uri.fromFile(new File(file.getAbsolutePath()));

                            Intent installIntent = new Intent(
                                    Intent.ACTION_VIEW);
                            installIntent.setDataAndType(uri,
                                    "application/vnd.android.package-archive");
                            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(installIntent);
                        }

                    });
                }

                @Override
                public void onLoading(int completed) {
                    activity.runOnUiThread(() -> {
                        if (pb != null) {
                            pb.setProgress(completed);
                        }

                        if (tv != null) {
                            tv.setText(getString(R.string.uplodad_progress, completed));
                        }
                    });
                }

                @Override
                public void onFail(long errCode, String failMsg) {
                    // The update prompt is already dismissed at this point; the failure closes the
                    // download dialog and shows a toast.
                    showDownloadFailed(activity);
                }
            });

        });

        appUpdateDialog = alertDialogBuilder.create();
        appUpdateDialog.setCancelable(false);

        if (!activity.isFinishing()) {
            appUpdateDialog.show();
            VdsAgent.showDialog(appUpdateDialog);
        }

    }

    /**
     * Home键时置顶
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only KEYCODE_MOVE_HOME is acted on; every key event still goes to super, so normal
        // handling is unchanged.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MOVE_HOME:
                ScrollToTop();
                break;

        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * 点击状态栏区域时置顶
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, so one tap scrolls once. With a 72 px status bar, a touch
        // at y=40 scrolls and one at y=100 does not; the event is passed on either way.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (ev.getY() <= stateBarHeight) {
                ScrollToTop();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public String getCordovaData(String keyStr) {
        String cdvData = "";
        try {
            // The cast gives null when the plugin is missing, and getItem then throws. That case
            // and a null appView are caught, leaving the empty string; a null stored value is
            // returned as null.
            CommonLocalStorage storage = ((CommonLocalStorage) appView.getPluginManager().getPlugin("SecureLocalStorage"));
            cdvData = storage.getItem(MyApplication.getAppContext(), keyStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cdvData;
    }

    public CordovaInterfaceImpl getCordovaInterface() {
        return cordovaInterface;
    }

    public boolean getRNEnable() {
        String rnEnable = "0";
        try {
            CommonLocalStorage storage = ((CommonLocalStorage) appView.getPluginManager().getPlugin("SecureLocalStorage"));
            rnEnable = storage.getItem(MyApplication.getAppContext(), "RNEnable");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the exact string '1' enables RN; null, a storage failure or any other value gives
        // false.
        return rnEnable != null && rnEnable.equals("1");
    }

    /**
     * Picks the base of a hash route. If the bundled asset version is lower than the local one,
     * the local base is used; otherwise the asset launch URL is used. Example: asset 5, local 7
     * and '/wechat/records' give getLocalUrl() + '#/wechat/records'; equal versions pick the asset
     * base.
     */
    public String getRealUrl(String url) {
        long readlVersion = CheckVersionHelper.getInstance().getAssetVersion();
        long localVersion = CheckVersionHelper.getInstance().getLocalVersion();
        String finalUrl;
        if (readlVersion < localVersion) {
            finalUrl = CheckVersionHelper.getInstance().getLocalUrl() + "#" + url;
        } else {
            finalUrl = CheckVersionHelper.getInstance().getAssetLanchUrl() + "#" + url;
        }

        return finalUrl;
    }

    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform has no status_bar_height dimension, and then 0
        // is returned.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Any exception, including a null storage argument, yields the empty string.
     */
    public String getUserId(CommonLocalStorage storage) {
        String userId = "";
        try {
            userId = storage.getItem(MyApplication.getAppContext(), "userId");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return userId;
    }

    public CordovaWebView getWebView() {
        return appView;
    }

    /**
     * Parses like JumpWithDeepLink's rn pass, but only stores the chosen tab and returns true; it
     * opens nothing. Returns false when there is no 'type=' or the type does not start with rn.
     * The smsLink analytics event is still sent.
     */
    public boolean isJumpLinkToRn(String deeplinkStr) {
        String[] types = deeplinkStr.split("type=");

        String sqlite_str = "sqlite--";
        if (types.length > 1) {
            LogUtil.d(sqlite_str + types[1]);
            // Unlike JumpWithDeepLink, openLink is also recognised as a tag here.
            String linktag = "smsLink=";
            if (deeplinkStr.contains("smsLink")) {
                linktag = "smsLink=";
            } else if (deeplinkStr.contains("pdfLink")) {
                linktag = "pdfLink=";
            } else if (deeplinkStr.contains("openLink")) {
                linktag = "openLink=";
            }

            String linkdata = "";
            int tagIndex = deeplinkStr.indexOf(linktag);
            linkdata = deeplinkStr.substring(tagIndex + linktag.length());

            if (types[1].startsWith("rn")) {
                // 统一用growingIO做统计埋点,deeplink类型数据 -- start--  url_to_page_exposures
                if (linktag.equals("smsLink=")) {
                    // url_to_page_exposures 唤醒app次数统计
                    GrowingIOHelper.gioSMSLink(deeplinkStr, 1, "url_to_page_exposures");
                }
                String rnUrl = "Home";
                LogUtil.d("rnUrl---" + linkdata);
                String key = null;
                JSONObject data = null;

                // 关于rn界面+若干参数跳转
                if (linkdata.contains("?")) {
                    // 路径
                    try {
                        String[] linkArray = linkdata.split("\\?");
                        if (linkArray.length > 1) {
                            String userMall = linkArray[0];
                            rnUrl = userMall.split("=")[1];
                            String paramData = linkArray[1];

                            // 数据 paramData = user=466&page=1
                            if (!TextUtils.isEmpty(paramData)) {
                                data = new JSONObject();
                                String[] paramDataArr = paramData.split("&");

                                for (int i = 0; i < paramDataArr.length; i++) {
                                    String[] kvArr = paramDataArr[i].split("=");
                                    data.put(kvArr[0], kvArr[1]);
                                }

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Key 'rnPage' leaves rnUrl as Home; otherwise 'x=cart' gives 'cart'. Text
                        // without '=' makes the [1] access throw, which also leaves Home.
                        key = linkdata.split("=")[0];
                        if (!TextUtils.isEmpty(key) && "rnPage".equals(key)) {

                        } else
                            rnUrl = linkdata.split("=")[1];

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // 将第一个字母大写
                char toUp = rnUrl.charAt(0);
                rnUrl = Character.toUpperCase(toUp) + rnUrl.substring(1);

                // Storing the tab is the only effect of a true result besides logging and the
                // analytics event.
                MyApplication.setRNselectedTab(rnUrl);
                return true;

            }
        }

        return false;

    }

    /**
     * 打开H5路径
     */
    public void startWebPage(String url) {
        // A null URL or an H5 update in progress opens nothing. Otherwise getRealUrl turns the
        // path into a full launch address, which is opened in CommonCordovaActivity under the
        // 'url' extra.
        if (url == null) {
            return;
        }
        if (!MyApplication.getApplication().isH5Update()) {
            Intent toWeb = new Intent(this, CommonCordovaActivity.class);
            String startUrl = getRealUrl(url);
            toWeb.putExtra("url", startUrl);
            startActivity(toWeb);
        }
    }

    /**
     * Handles links such as '...?type=rn&openLink=cart'. It opens the target, reports the whole
     * link to the server, then tries to show the floating fragment. The report and the floating
     * check run whatever the type.
     */
    public void jumpWithOpenLink(String deeplinkStr) {
        LogUtil.d(TAG, "jumpWithOpenLink, redirectUrl: " + deeplinkStr);

        // getQueryParameter throws UnsupportedOperationException for opaque URIs such as
        // 'mailto:x', so the link must be hierarchical.
        Uri uri = Uri.parse(deeplinkStr);
        if (uri != null) {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = uri.getPath();
            String query = uri.getQuery();

            // type=${h5/rn},openLink=${}
            String type = uri.getQueryParameter("type");
            String openLink = uri.getQueryParameter("openLink");
            String linkType = uri.getQueryParameter("linkType");
            String backXHS = uri.getQueryParameter("backXHS"); // 用于小红书浮窗

            // Kept only when non-empty, so a later link without backXHS does not clear an earlier
            // value; openXhsFloating here and in onResume reads it.
            if (StringUtils.isNotEmptyString(backXHS)){
                MyApplication.backXHS = backXHS;
            }

            LogUtil.d(TAG, "jumpWithOpenLink, type: " + type + ", openLink: " + openLink + ", linkType:" + linkType);
            // 打开H5路径
            if ("h5".equals(type)) {
                startWebPage(openLink);

            } else if ("rn".equals(type)) {
                // rnType stays empty when openLink is empty, which routes to the Home tab.
                String rnType = "";
                String rnPage = "Home";
                if (StringUtils.isNotEmptyString(openLink)) {
                    // 首字母大写的特殊处理
                    char toUp = openLink.charAt(0);
                    rnPage = Character.toUpperCase(toUp) + openLink.substring(1);

                    boolean isRn = true;
                    // These six names are handled as tab switches: openLink 'cart' becomes tab
                    // 'Cart'. Any other name, such as 'orderDetail' becoming 'OrderDetail', opens
                    // a standalone page in BaseReactActivity.
                    if ("Home".equals(rnPage) || "Filter".equals(rnPage) || "Search".equals(rnPage) || "WishList".equals(rnPage) || "Cart".equals(rnPage) || "Me".equals(rnPage)) {
                        isRn = false;
                    }

                    if (isRn) {
                        rnType = "rnPage";
                    } else {
                        rnType = "";
                    }
                }

                if (this instanceof MainActivity) {
                    if (!TextUtils.isEmpty(rnType) && "rnPage".equals(rnType)) {
                        Intent rnIntent = new Intent(this, BaseReactActivity.class);

                        Bundle bundle = new Bundle();
                        bundle.putString("pageName", rnPage);
                        bundle.putString("pageParam", rnType);

                        rnIntent.putExtra("data", bundle);
                        //启动这个activity
                        cordovaInterface.getActivity().startActivity(rnIntent);
                    } else {
                        MyApplication.setRNselectedTab(rnPage);
                        ((MainActivity) this).sendTabStatusToRN(rnPage, rnPage.toString());
                    }
                } else {
                    if (!TextUtils.isEmpty(rnType) && "rnPage".equals(rnType)) {
                        Intent rnIntent = new Intent(this, BaseReactActivity.class);

                        Bundle bundle = new Bundle();
                        bundle.putString("pageName", rnPage);
                        bundle.putString("pageParam", rnType);

                        rnIntent.putExtra("data", bundle);
                        //启动这个activity
                        cordovaInterface.getActivity().startActivity(rnIntent);
                    } else {
                        Intent intent = new Intent(BaseCordovaActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("tabName", rnPage);
                        startActivity(intent);
                    }
                }

            }

            // 上报数据
            // imapp/toc/xhs/point，
            String urlSign = "/imapptoc/toc/xhs/point";
            // Sent as a JSON POST to the host plus this path, with urlSign carrying the path
            // alone.
            String url = NetUtils.getHost() + "/imapptoc/toc/xhs/point";
            HashMap<String, String> headerMaps = new HashMap<>();
            headerMaps.put("Content-Type", "application/json");
            headerMaps.put("Accept", "application/json");

            // 请求参数
            Map<String, Object> params = new ArrayMap<>();
            // The body is {"paramUrl": "<whole link>"}; building it through JSONObject escapes the
            // link.
            params.put("paramUrl", deeplinkStr);
            JSONObject paramObj = new JSONObject(params);

            String body = paramObj.toString();
            // Each callback only writes a local log and uploads a remote log entry; navigation
            // above does not wait for this report.
            NetworkUtil.Companion.getInstance().doHttpPostString(url, urlSign, headerMaps, body, new OnNetworkResponse() {
                @Override
                public void OnNetworkSuccess(@NonNull String response) {
                    LogUtil.d("jumpWithOpenLink, OnNetworkSuccess::" + response + "   url==" + url + ", params--" + body);
                    AliyunLogHelper instance = AliyunLogHelper.Companion.getLogInstance();
                    instance.asyncUploadLog(1, "/imapp/toc/xhs/point, fail：" + response);
                }

                @Override
                public void OnNetworkFail(@NonNull String message) {
                    LogUtil.d("jumpWithOpenLink, OnNetworkFail::" + message + "   url==" + url + ", params--" + body);
                    AliyunLogHelper instance = AliyunLogHelper.Companion.getLogInstance();
                    instance.asyncUploadLog(1, "/imapp/toc/xhs/point, fail：" + message);

                }

                @Override
                public void OnNetworkServerError() {
                    LogUtil.d("jumpWithOpenLink, OnNetworkServerError:: url--" + url + ", params--" + body);
                    AliyunLogHelper instance = AliyunLogHelper.Companion.getLogInstance();
                    instance.asyncUploadLog(1, "/imapp/toc/xhs/point, error：");
                }
            });

            // 小红书浮窗, 判断显示
            openXhsFloating();

        }

    }

    @Override
    public void loadUrl(String url) {
        // super.loadUrl runs first, so the URL is added to the application's activity list only if
        // loading did not throw. A RuntimeException is printed and uploaded as a level 2 log
        // instead of ending the screen.
        try {
            super.loadUrl(url);
            LogUtil.d("loadURLLL--" + url);
            WebActivityModel model = new WebActivityModel(url, this);
            MyApplication.getApplication().getActivityUrls().add(model);
        } catch (RuntimeException re) {
            re.printStackTrace();
            AliyunLogHelper instance = AliyunLogHelper.Companion.getLogInstance();
            instance.asyncUploadLog(2, "BaseActivity loadUrl ERROR:" + re.getLocalizedMessage());
        }
    }

    /**
     * 权限提示 dialog
     */
    public AlertDialog makePermissionDialog(String titleText, String content, String sureText,
                                            String cancekText,
                                            AppBaseActivity.onPermissionRequestClick onItemClickLitener) {


        // Returns the dialog without showing it; callers call show. The font is loaded from assets
        // on each call. The content gets LinkMovementMethod so links inside it respond to taps.
        // Being cancelable, back or outside taps close it without calling either callback.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        View alertView;
        alertView = (View) getLayoutInflater().inflate(R.layout.dialog_permission_alert, null);

        final TextView tvTitle = (TextView) alertView.findViewById(R.id.alert_title);
        final TextView tvText = (TextView) alertView.findViewById(R.id.alert_text);
        //修改字体
        Typeface typeFaceContent = Typeface.createFromAsset(getAssets(), "fonts/HYa3gj.ttf");
        tvText.setTypeface(typeFaceContent);
        tvTitle.setTypeface(typeFaceContent);

        tvTitle.setText(titleText);
        TextView tvCancel = (TextView) alertView.findViewById(R.id.btn_cancel);
        tvCancel.setText(cancekText);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Dismisses whatever dialog mDialog holds at click time, then reports the choice
                // to the caller's listener.
                if (mDialog != null)
                    mDialog.dismiss();
                onItemClickLitener.onCancelClick();
            }
        });


        TextView tvSure = (TextView) alertView.findViewById(R.id.btn_ok);
        tvSure.setText(sureText);
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (mDialog != null)
                    mDialog.dismiss();
                onItemClickLitener.onConfirmClick();
            }
        });

        tvText.append(content);
        tvText.setMovementMethod(LinkMovementMethod.getInstance());

        alertDialogBuilder.setView(alertView);
        alertDialogBuilder.setCancelable(true);
        mDialog = alertDialogBuilder.create();
        return mDialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the false call in onDestroy.
        EventBusHelper.register(this, true);
        //获取屏幕状态栏高度
        stateBarHeight = getStatusBarHeight();

        // 注册网络改变监听
        mNetworkStatusReceiver = new NetBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStatusReceiver, filter);

        // Created here, so the add and remove calls in onResume, onPause and jumpWithOpenLink have
        // an instance to work with once onCreate has run.
        floatingFragment = new FloatingFragment();
    }

    @Override
    public void onDestroy() {
        EventBusHelper.register(this, false);

        super.onDestroy();
        unregisterReceiver(mNetworkStatusReceiver);
    }

    // MainThread是直接在主线程当中运行Background也是子线程当中运行
    // Async是直接在子线程当中运行，Posting是在当前执行的线程当中运行
    // MainThread与Async主线程和子线程切换，Posting是不需要线程切换
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusMessage event) {
        // Only the whole-notice deep-link tag is recorded, and each such message replaces the
        // previous one. Nothing opens here; onStart acts on it when the application flag is set.
        if (event.tag == Constants.DEEPLINK_WHOLE_NOTICE) {
            // 记录了当前页面最后一次收到的消息
            mDeepLinkObj = event;
            if (event == null) {
                LogUtil.d("收到deeplink 消息444: null");
            }
            LogUtil.d(getClass().getSimpleName() + " 收到deeplink 消息:" + mDeepLinkObj.object);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page gets name 'onPause' and from 'native' with its quoted URL; afterwards the
        // floating fragment is removed.
        if (appView != null) {
            String cmd = "cordova.fireDocumentEvent('getNativeData', {name: 'onPause',from:'native',url:" + JSONObject.quote(String.valueOf(appView.getUrl())) + "} ,false);";
            appView.sendJavascript(cmd);
        }
        // 浮窗关闭
        closeXhsFloating();
    }

    /**
     * * 申请权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 17 is handled as storage and 18 as camera; grantResults[0] < 0 means
        // PERMISSION_DENIED (-1). An empty result falls into the allowed branch for 17 and the
        // denied branch for 18.
        if (requestCode == 17) {
            if (grantResults.length > 0 && grantResults[0] < 0) {//用户拒绝
                AlertDialog alertDialog = makePermissionDialog("获取存储权限失败", getApplicationContext().getString(R.string.permission_storage), "去设置", "取消", new AppBaseActivity.onPermissionRequestClick() {
                    @Override
                    public void onConfirmClick() {
                        startAppSettings();
                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
                alertDialog.show();
                VdsAgent.showDialog(alertDialog);
                SpUtils.putBoolean(MyApplication.getAppContext(), "key_notification_permission_storage_image_download",
                    true);
            } else {//用户允许
                LogUtil.d("abababa");
            }
        } else if (requestCode == 18) {
            if (grantResults.length > 0 && grantResults[0] >= 0) {//用户允许
                LogUtil.d("PERMISSION_OPEN_CAMERA_REQUEST_CODE admit");
            } else {//用户拒绝
                LogUtil.d("PERMISSION_OPEN_CAMERA_REQUEST_CODE ");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 如果是Main页面 web页面回到前台，发送c端原rn_selected_tab或者分享所要打开的选择底部选项卡url
        if (appView != null) {
            // MainActivity also gets the tab stored in the application, quoted like the URL. For
            // tab Cart the page receives {name:'onResume', from:'native', url:..., tab:"Cart"}.
            if (this instanceof MainActivity) {
                LogUtil.d("Main activity");
                String tab = MyApplication.getRnSelectedTab();
                String cmd = "cordova.fireDocumentEvent('getNativeData', {name: 'onResume',from:'native',url:" + JSONObject.quote(String.valueOf(appView.getUrl())) + ", tab:" + JSONObject.quote(String.valueOf(tab)) + "} ,false);";
                appView.sendJavascript(cmd);
                LogUtil.d("onResume------:" + cmd);
            } else {
                String cmd = "cordova.fireDocumentEvent('getNativeData', {name: 'onResume',from:'native',url:" + JSONObject.quote(String.valueOf(appView.getUrl())) + "} ,false);";
                appView.sendJavascript(cmd);
            }
        }

        if (mDeepLinkObj != null){
            LogUtil.d("收到deeplink 消息1:" + mDeepLinkObj.object);

        }

        // 小红书浮窗, 判断显示
        openXhsFloating();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // 广播接收到消息 BaseCordovaActivity的onMessageEvent没处理到
        if (MyApplication.getApplication().isNeedToProcessDeepLink()) {
            // Cleared before jumping, so the stored link is handled once per flag. It is also
            // cleared when no message was stored, and then nothing opens.
            MyApplication.getApplication().setNeedToProcessDeepLink(false);
            LogUtil.d("收到deeplink 消息22:" + (mDeepLinkObj == null));

            if (mDeepLinkObj != null) {
                LogUtil.d("收到deeplink 消息2:" + mDeepLinkObj.object);
                JumpWithDeepLink(mDeepLinkObj.object.toString());
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 有几个Activity继承它，他们所设计的刷新规则不一样，需要额外的方法处理
     */
    public void reload() {
        // Reloads through the native WebView only after a page has been loaded. The cast assumes
        // the system WebView engine, and a failing cast or any other exception is caught and
        // printed.
        try {
            if (appView != null) {
                if (appView.getUrl() != null) {
                    ((android.webkit.WebView) appView.getView()).reload();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 辅助js存入c 本地数据
    public boolean setCordovaData(String keyStr, String value) {
        // Returns false instead of throwing when appView, the plugin lookup or the write fails.
        try {
            CommonLocalStorage storage = ((CommonLocalStorage) appView.getPluginManager().getPlugin("SecureLocalStorage"));
            storage.setItem(MyApplication.getAppContext(), keyStr, value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Needs appView to be set. Example: key a"b becomes "a\"b" in the script. evaluateJavascript
     * runs asynchronously, and the null callback drops its result.
     */
    public void setItemIntoWebStorage(String objKey, String objValue) {
        LogUtil.d("Cordova setItemIntoWebStorage key:" + objKey + "  value::" + objValue);
        // key与value作为js字符串字面量转义
        String cmd = "window.localStorage.setItem(" + JSONObject.quote(objKey) + "," + JSONObject.quote(objValue) + ")";
        LogUtil.d("cmd-----" + cmd);
        ((android.webkit.WebView) appView.getView()).evaluateJavascript(cmd, null);
    }

    /**
     * Shows the same storage-denied dialog as permission request 17, without setting the
     * preference flag.
     */
    public void showExceptionDialog() {

        AlertDialog alertDialog = makePermissionDialog("获取存储权限失败", getApplicationContext().getString(R.string.permission_storage), "去设置", "取消", new AppBaseActivity.onPermissionRequestClick() {
            @Override
            public void onConfirmClick() {
                startAppSettings();
            }

            @Override
            public void onCancelClick() {

            }
        });
        alertDialog.show();
        VdsAgent.showDialog(alertDialog);

    }

    /**
     * start setting
     */
    public void startAppSettings() {
        // The 'package:' URI with this app's package name opens its own details page in system
        // settings.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Reloads the document from inside the page through JavaScript; the callback only logs the
     * value evaluateJavascript reports.
     */
    public void webWindowReload() {

        if (appView != null) {
            LogUtil.d("webWindowReload");
            ((android.webkit.WebView) appView.getView()).evaluateJavascript("window.location.reload();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    LogUtil.d("onReceiveValue--" + s);
                }
            });
        }
    }

}
