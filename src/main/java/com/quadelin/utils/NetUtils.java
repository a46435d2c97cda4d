/*
 * Groups network helpers: a shared worker pool that runs GET, POST and download tasks with caller
 * callbacks, a URL rewriter driven by a system property, and static probes of the device's
 * connectivity and addresses. The request methods only submit a task and return at once, and the
 * outcome arrives through Callback from the submitted task. The probes read ConnectivityManager,
 * TelephonyManager or WifiManager and log what they find. Some also upload a log line through
 * AliyunLogHelper, and any exception becomes a fallback value.
 */
package com.quadelin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.synconset.CordovaHttpDownload;
import org.apache.cordova.synconset.CordovaHttpGet;
import org.apache.cordova.synconset.CordovaHttpPost;
import org.jetbrains.annotations.NotNull;

public class NetUtils {


    /**
     * Shared by every request method: at most 20 tasks run at once, and further ones wait in the
     * pool's queue.
     */
    private ExecutorService executorService;
    private static NetUtils instance;

    public static final String PERFORMANCE_HOST ="http://203.0.113.41";

  public static final String PRODUCTION_HOST = "https://api.example";

    public static final String NEWTEST_HOST = "http://test-api.example";
    public static final String MARIMO_HOST = "http://203.0.113.253";

    public static final String IMG_GATEWAY = "https://gateway.example";

    public static final String LABLE_URL = "https://gateway.example";

    /**
     * The backend setting: when the system property "shiji.backend" is set (for example
     * http://127.0.0.1:8080), each request goes to that server with the same path and query;
     * unset, the url stays as given.
     */
    public static String route(String url) {
        String backend = System.getProperty("shiji.backend");
        // A null url, or one without ://, is returned unchanged even when the property is set; any
        // url is also returned unchanged when the property is empty.
        int scheme = url == null ? -1 : url.indexOf("://");
        if (backend == null || backend.isEmpty() || scheme < 0) {
            return url;
        }
        int path = scheme + 3;
        // Skips the host and any port, stopping at the first '/', '?' or '#'. If none follows, the
        // whole remainder is dropped and the backend alone is returned.
        while (path < url.length() && "/?#".indexOf(url.charAt(path)) < 0) {
            path++;
        }
        return backend + url.substring(path);
    }

    private NetUtils() {
        executorService = Executors.newFixedThreadPool(20);
    }

    /**
     * A new empty map on each call, so GET and download tasks get no caller-supplied headers.
     */
    private Map<String, String> getHeader() {
        return new HashMap<>();
    }

    /**
     * Created on the first call and reused afterwards; building it also creates the 20-thread
     * pool.
     */
    public static NetUtils getInstance() {
        if (instance == null) {
            instance = new NetUtils();
        }
        return instance;
    }

    /**
     * Returns as soon as the task is queued; the result reaches the caller only through callback.
     */
    public void post(String url, Map<String, String> params, Map<String, String> headers, Callback callback) {
        executorService.submit(new CordovaHttpPost(url, params, headers, callback));
    }

    public void request(String url, Map<String, String> params, Callback callback) {
        executorService.submit(new CordovaHttpGet(url, params, getHeader(), callback));
    }

    /**
     * The result callback, progress callback and target path all go to one download task; the log
     * line includes the whole params map.
     */
    public void downLoad(String url, String localPath, Map<String, String> params, Callback callback, ProgressCallBack progressCallBack) {
        LogUtil.d("download::" + url + "   params::" + params);
        executorService.submit(new CordovaHttpDownload(url, params, getHeader(), callback,progressCallBack,localPath));
    }

    /**
     * 网络请求回调函数
     */
    public interface Callback {
        /**
         * 如果网络请求成功，回调该方法
         *
         * @param data
         */
        void onScucess(String data);

        /**
         * 如果网络请求失败，回调该方法
         *
         * @param errCode
         * @param msg
         */
        void onError(int errCode, String msg);

        void onNetError(int netCode, String msg);
    }

    private static final String NET_CALLBACK = "net_callback";

    //获取本机的局域网ip地址
    public static String getLocalIpAddress() {
        // Walks every interface and each of its addresses in enumeration order and returns the
        // first non-loopback one, which may be an IPv6 address. Returns null when there is none or
        // when enumeration throws SocketException.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("QuadeLin", ex.toString());
        }
        return null;
    }

    /**
     * 获取数据网络开关状态
     *
     * @param context
     * @return 0 已开启，1 未开启，-1 获取失败
     */
    public static int getMobileDataState(@NotNull Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return -1;
            }
            // Looks up getDataEnabled by reflection on the runtime class only. When it is absent,
            // getDeclaredMethod throws instead of returning null, so that case ends in the catch
            // with -1.
            Method getMobileDataEnable = telephonyManager.getClass().getDeclaredMethod("getDataEnabled");
            if (null == getMobileDataEnable) {
                return -1;
            }
            // A null result fails on unboxing and also ends as -1 through the catch. The branch
            // below only logs and uploads a log line.
            Boolean isMobileDataEnable = (Boolean) getMobileDataEnable.invoke(telephonyManager);
            if (isMobileDataEnable) {
                LogUtil.d("用户蜂窝网络开启");
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"用户注册登录流程::用户蜂窝网络启用");
            } else {
                LogUtil.d("用户蜂窝网络未开启");
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"用户注册登录流程::用户蜂窝网络未启用");
            }
            // The returned state comes from this second call, not from the value logged above:
            // true maps to 0 and false to 1.
            isMobileDataEnable = (Boolean) getMobileDataEnable.invoke(telephonyManager);
            return isMobileDataEnable ? 0 : 1;

        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Gets a value indicating whether the active network uses the cellular transport.
     *
     * @param context the context
     * @return true if the active network is a cellular network
     */
     public static boolean getMobileDataAvailable(@NotNull Context context) {
        // True only when an active network exists and its capabilities include the cellular
        // transport. A null manager, no active network, or any exception (for example null
        // capabilities) gives false. Both outcomes of the transport check upload a log line.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (null == networkInfo) {
                return false;
            }
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            boolean connect =  networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            if (connect) {
                LogUtil.d("用户蜂窝网络开启2");
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"用户注册登录流程::用户蜂窝网络启用");
                return true;
            } else {
                LogUtil.d("用户蜂窝网络未开启2");
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"用户注册登录流程::用户蜂窝网络未启用");
            }
            return false;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * 当前网络类型：0 移动网络，1 WIFI，2 其他，-1 不可用
     */
    public static int getMobileNetworkStatus(Context context) {
        // A null manager, no active network or any exception gives -1.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return -1;
            }

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (null == networkInfo) {
                return -1;
            }

            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            boolean wifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            if(wifi){
                LogUtil.d("用户打开了WI-FI");
            }
           boolean connect =  networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            if (connect) {
                LogUtil.d("用户蜂窝网络开启1");
            } else {
                LogUtil.d("用户蜂窝网络未开启1");
            }

            boolean vpn = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            if(vpn){
                LogUtil.d("用户使用VPN");
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"用户使用了VPN");
            }

            // The return value depends only on the legacy NetworkInfo type and availability. The
            // Wi-Fi, cellular and VPN checks above only log, and a VPN also uploads a log line.
            LogUtil.d("networkInfo type:::" + networkInfo.getType());
            // Example: an available TYPE_MOBILE network gives 0, TYPE_WIFI gives 1, any other
            // available type such as Ethernet gives 2, and an unavailable network gives -1.
            if (networkInfo.isAvailable()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {//mobile
                    return 0;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return 1;
                }else{
                    return 2;
                }
            } else {
                return -1;
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * 当前网络的IP地址
     */
    public static String getWIFIIpAddress(Context context) {
        // Any exception, such as a null WifiManager, yields an error message followed by the
        // exception message instead of an address.
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            return int2ip(ipAddress);
        } catch (Exception ex) {
            return " 获取IP出错鸟!!!!请保证是WIFI,或者请重新打开网络!\n" + ex.getMessage();
        }
    }

    /**
     * Reads the four bytes lowest first, so 0x0100A8C0 becomes 192.168.0.1. The 0xFF mask keeps
     * each octet within 0-255 even when the sign bit is set.
     */
    public static String int2ip(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

    /**
     * 手机网络可用状态
     *
     * @param context
     * @return
     */
    public static boolean isMobileEnable(Context context) {
        // True whenever an active network exists and reports itself available, whatever its type,
        // so Wi-Fi counts as well as mobile. Every failure path returns false.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (null == networkInfo) {
                return false;
            }

            if (networkInfo != null && networkInfo.isAvailable()) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Returns the image gateway constant as is; route is not applied here.
     */
    public static String getHost() {
        return IMG_GATEWAY;
    }

    public interface ProgressCallBack {
        void onProgress(int progress);
    }

}
