/*
 * Reads device identifiers such as the OAID through the MSA SDK and hands them to an AppIdsUpdater
 * as a map. The constructor loads the native library only on non-x86 devices and sets
 * isArchSupport, which onSupport checks before reading any value from the supplier. getDeviceIds
 * sets up the certificate once per instance: first from a copy in internal storage, then from the
 * bundled asset, and otherwise by downloading it and calling itself again. It then starts the SDK
 * with this object as listener. onSupport is the one place that builds the result map and notifies
 * the updater.
 */
package com.quadelin.utils.msa;

import android.content.Context;
import android.util.ArrayMap;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.pojo.IdSupplierImpl;
import com.quadelin.shiji.imagesearch.utils.StringUtils;
import com.quadelin.utils.FileUtils;
import com.quadelin.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * 通过MSA SDK获取OAID等设备标识
 */

public class MSAHelper implements IIdentifierListener {

    public static final String TAG = "MSAHelper";
    public static final int HELPER_VERSION_CODE = 20230919;
    /**
     * Key under which onSupport stores the OAID in the result map.
     */
    public static final String OAID = "MSA_SDK_OAID";
    private static final String LIBRARY_NAME = "msaoaidsec";
    /**
     * The same name serves for the bundled asset and for the downloaded copy saved in the app's
     * files directory.
     */
    public static final String ASSET_FILE_NAME_CERT = "com.quadelin.shiji.cert.pem";
    public static final String REMOTE_ASSET_FILE_NAME_CERT = "https://cert.example/policy/com.quadelin.shiji.cert.pem";

    /**
     * Set only by InitCert's result; while false, each getDeviceIds call repeats the certificate
     * setup.
     */
    private boolean isCertInit = false;
    private final AppIdsUpdater appIdsUpdater;
    /**
     * Set by loadLibrary. It is false on x86 or when the ABI lookup fails, and then onSupport
     * reports defaults instead of supplier values.
     */
    private boolean isArchSupport = false;
    /**
     * Passed to InitSdk as its log switch on every getDeviceIds call.
     */
    public boolean isSDKLogOn = true;

    public MSAHelper(AppIdsUpdater updater) {
        try {
            // Runs before any getDeviceIds call, so isArchSupport is already decided when
            // onSupport runs; errors are swallowed inside loadLibrary itself.
            loadLibrary(LIBRARY_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A version mismatch is only logged; the helper carries on with the loaded SDK.
        if (isArchSupport && MdidSdkHelper.SDK_VERSION_CODE != HELPER_VERSION_CODE) {
            LogUtil.d(TAG, "SDK version not match.");
        }

        this.appIdsUpdater = updater;
    }

    /**
     * 读取证书内容
     * @param context 上下文
     * @param fileName 证书名称
     * @return 证书内容
     */
    public static String loadPemFromAssetFile(Context context, String fileName) {
        // Lines are re-joined with '\n', so the result always ends in a newline. An unreadable
        // asset yields "".
        // Open input stream to read file into buffered reader
        // Read file contents into a string builder
        try (InputStream inFile = context.getAssets().open(fileName);
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inFile))) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append('\n');
            }

            //Return the contents as a string (PEM file format)
            return stringBuilder.toString();
        } catch (IOException e) {
            // After logging, the method falls through to return an empty string, which
            // getDeviceIds then hands to InitCert.
            LogUtil.e(TAG, "loadPemFromAssetFile failed");
        }
        return "";
    }

    public void getDeviceIds(Context context) {
        // Requests only the OAID, not the AAID or VAID.
        getDeviceIds(context, true, false, false);
    }

    public String loadLibrary(String library) {
        try {
            // The ABI is read from a hidden system property through reflection. Passing the Class
            // as receiver works because get is static.
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getMethod("get", String.class, String.class);
            Object[] params = new Object[2];
            params[0] = "ro.product.cpu.abi";
            params[1] = "";

            String cpuAbi = (String) getMethod.invoke(systemPropertiesClass, params);
            // Any x86 ABI skips the native library. A reflection error or a null ABI lands in the
            // catch before the flag is set, so isArchSupport stays false.
            if (cpuAbi.contains("x86")) {
                isArchSupport = false;
            } else {
                isArchSupport = true;
                System.loadLibrary(library);
            }
        } catch (Throwable e) {
            // ignore
        }

        // The returned text only describes the architecture, and the constructor ignores it.
        if (!isArchSupport) {
            return "Arch: x86\n";
        } else {
            return "Arch: Not x86";
        }
    }

    @Override
    public void onSupport(IdSupplier ids) {
        // Without a supplier or an updater, no result is delivered at all.
        if (ids == null) {
            LogUtil.d(TAG, "onSupport: supplier is null");
            return;
        }

        if (appIdsUpdater == null) {
            LogUtil.d(TAG, "onSupport: callbackListener is null");
            return;
        }

        boolean support = false, limit = false, isSupportRequestOAIDPermission = false;
        String oaid = null;

        // On x86 the map carries false for every flag and a null OAID, whatever the supplier
        // holds.
        if (isArchSupport) {
            support = ids.isSupported();
            limit = ids.isLimited();
            isSupportRequestOAIDPermission = ids.isSupportRequestOAIDPermission();
            oaid = ids.getOAID();
        }

        String idstext =
                "support: " + support + "\n"
                        + " limit: " + limit + "\n"
                        + " isArchSupport: " + isArchSupport + "\n"
                        + " isSupportRequestOAIDPermission: " + isSupportRequestOAIDPermission + "\n"
                        + " MSA SDK OAID:" + oaid + "|end" + "\n";

        LogUtil.d(TAG, "onSupport: ids: \n" + idstext);
        ArrayMap<String, Object> result = new ArrayMap<>();
        result.put("support", support);
        result.put("limit", limit);
        result.put("ArchSupport", isArchSupport);
        result.put("isSupportRequestOAIDPermission", isSupportRequestOAIDPermission);
        result.put(OAID, oaid);
        // Reached both from the SDK callback and directly from getDeviceIds for failure codes.
        appIdsUpdater.onIdsValid(result);
    }

    /**
     * 获取设备标识
     *
     * @param context 上下文
     * @param requiredOaid 是否需要OAID
     * @param requiredAaid 是否需要AAID
     * @param requiredVaid 是否需要VAID
     */
    public void getDeviceIds(Context context, boolean requiredOaid, boolean requiredAaid, boolean requiredVaid) {

        if (!isCertInit) {
            // An internal-storage copy, saved by an earlier download, takes priority over the
            // bundled asset.
            String certContent = FileUtils.readFileFromInternalStorage(context, ASSET_FILE_NAME_CERT);
            isCertInit = MdidSdkHelper.InitCert(context, StringUtils.isNotEmptyString(certContent) ? certContent : loadPemFromAssetFile(context, ASSET_FILE_NAME_CERT));
            // The download is tried only when no internal copy existed. After a download, the
            // retry reads that copy, so it goes on to InitSdk even if InitCert fails again rather
            // than downloading over and over.
            if (!isCertInit && StringUtils.isEmptyString(certContent)) {
                LogUtil.d(TAG, "getDeviceIds: cert init failed");
                FileUtils.readOnlineFile(REMOTE_ASSET_FILE_NAME_CERT, new FileUtils.Callback() {
                    @Override
                    public void onSuccess(String content) {
                        LogUtil.d(TAG, "getDeviceIds: online content: " + content);
                        if (StringUtils.isNotEmptyString(content)) {
                            // Saving before the retry lets the recursive call find the certificate
                            // in internal storage.
                            FileUtils.saveToFile(new File(context.getFilesDir(), ASSET_FILE_NAME_CERT), content);
                            getDeviceIds(context, requiredOaid, requiredAaid, requiredVaid);
                        }
                    }

                    // A download error ends the flow, and the updater gets no callback.
                    @Override
                    public void onError(Exception e) {

                    }
                });
                // Returns without starting the SDK; if the download succeeds, its callback resumes
                // the work.
                return;
            }
        }

        MdidSdkHelper.setGlobalTimeout(5000);
        int errCode = MdidSdkHelper.InitSdk(context, isSDKLogOn, requiredOaid, requiredAaid, requiredVaid, this);

        // For codes that report failure, onSupport receives this default supplier so the updater
        // still gets a result.
        IdSupplier ids = new IdSupplierImpl();
        if (errCode == 1008616) {
            LogUtil.d(TAG, "cert not init or check not pass");
            onSupport(ids);
        } else if (errCode == 1008612) {
            LogUtil.d(TAG, "device not supported");
            onSupport(ids);
        } else if (errCode == 1008613) {
            LogUtil.d(TAG, "failed to load config file");
            onSupport(ids);
        } else if (errCode == 1008611) {
            LogUtil.d(TAG, "manufacturer not supported");
            onSupport(ids);
        } else if (errCode == 1008614) {
            // Nothing is delivered here; the result is expected later through onSupport, since
            // this object was registered as listener in InitSdk.
            LogUtil.d(TAG, "result delay (async)");
            //async return values, wait for onSupport (callback)
            //need to wait for callback
        } else if (errCode == 1008615) {
            LogUtil.d(TAG, "sdk call error");
            onSupport(ids);
        } else if (errCode == 1008610) {
            //no need to wait for callback
            //the device supports and can directly obtain the return value synchronously
            LogUtil.d(TAG, "result ok (sync)");
        } else {
            // Unknown codes are only logged, and no result reaches the updater from this call.
            LogUtil.e(TAG, "getDeviceIds: unknown code: " + errCode);
        }
    }

    public interface AppIdsUpdater {
        void onIdsValid(ArrayMap<String, Object> result); // 获取接口是异步的，结果会在这个函数里返回
    }
}
