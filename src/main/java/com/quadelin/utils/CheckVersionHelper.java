/*
 * Manages the versioned H5 bundle that the Cordova WebView loads, and downloads app updates. The
 * asset www/version and the cached www/version are compared, and the launch URL is chosen from the
 * cache directory or from assets. A downloaded zip is unpacked to www-new, merged over fresh asset
 * copies into www-target, and later swapped into www by replaceH5Source. A single shared instance
 * parses config.xml once for the asset launch URL, and the isDownloading flag is cleared when a
 * download finishes.
 */
package com.quadelin.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.quadelin.model.AppInfo;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.web.NetworkUtil;
import com.quadelin.shiji.web.OnNetworkResponse;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.cordova.ConfigXmlParser;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersionHelper {

    /**
     * Holds the shared instance; getInstance creates it on the first call.
     */
    private static CheckVersionHelper instance;
    /**
     * Parsed once in the constructor; getAssetLanchUrl reads the launch URL from it.
     */
    private ConfigXmlParser mParser;
    /**
     * Set by downLoadApp and cleared in every completion callback of both downloads.
     */
    private boolean isDownloading = false;

    private CheckVersionHelper() {
        mParser = new ConfigXmlParser();
        mParser.parse(MyApplication.getAppContext());
    }

    public static CheckVersionHelper getInstance() {
        synchronized (CheckVersionHelper.class) {
            // Creation happens while the class lock is held, so concurrent first calls build only
            // one instance.
            if (instance == null) {
                synchronized (CheckVersionHelper.class) {
                    instance = new CheckVersionHelper();
                }
            }
        }
        return instance;
    }


    public long getLocalVersion() {
        long cacheVersion = getCacheVersion();
        long assetVersion = getAssetVersion();

        LogUtil.d("localVersion:" + cacheVersion + "  assetVersion:" + assetVersion);
        //返回资源版本和缓存版本中较大的一个
        return cacheVersion > assetVersion ? cacheVersion : assetVersion;
    }

    /**
     * Only the first 12 characters are parsed, so any suffix is ignored: "123456789012xyz" gives
     * 123456789012. Empty input, or text that is not a number, gives 0.
     */
    public long getVerion(String version) {

        long versionLong = 0;

        if (TextUtils.isEmpty(version)) {
        } else {

            version = version.substring(0, 12);
            if (TextUtils.isEmpty(version)) {
                versionLong = 0;
            } else {
                try {
                    versionLong = Long.parseLong(version);
                } catch (Exception e) {
                    versionLong = 0;
                }
            }
        }
        return versionLong;
    }

    public long getCacheVersion() {
        String localInfo = FileUtils.getFromCacheDir(MyApplication.getAppContext(), "/files/" + MyApplication.getAppContext().getString(R.string.file_path) + "/www/version", "utf-8");
        LogUtil.d("getCacheVersion: localInfo --" + localInfo);
        return getVerion(localInfo);
    }

    public long getAssetVersion() {
        String asset = FileUtils.getFromAssets(MyApplication.getAppContext(), "www/version", "utf-8");
        // Asset text is trimmed before parsing; cached text is passed as read.
        asset = asset.trim();
        return getVerion(asset);
    }

    /**
     * Returns the largest child name under the cache bundle folder that starts with "202" and has
     * at least 12 characters, parsed as a number, or "0" when no name qualifies.
     */
    public String getCacheFileVersion() {
        long longVersion = 0;
        String path = MyApplication.getAppContext().getCacheDir() + File.separator + "files/" + MyApplication.getAppContext().getString(R.string.file_path);
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            File[] childFiles = file.listFiles();
            for (File childFile : childFiles) {
                String fileName = childFile.getName();
                if (fileName.startsWith("202") && fileName.length() >= 12) {
                    long ver = Long.parseLong(fileName);
                    if (ver > longVersion) {
                        longVersion = ver;
                    }
                }
                LogUtil.d("file name:" + childFile.getName());
            }
        }

        return String.valueOf(longVersion);
    }

    /**
     * Returns a filesystem directory, not a URL; getLocalUrl splices it into the asset launch URL.
     */
    public String getLocalLaunchUrl() {
        String path = MyApplication.getAppContext().getCacheDir() + File.separator + "files/" + MyApplication.getAppContext().getString(R.string.file_path);
        return path;
    }

    public String getAssetLanchUrl() {
        return mParser.getLaunchUrl();
    }

    /**
     * Starts an rm -r process and does not wait for it to finish, so the directory may still exist
     * when this method returns.
     */
    public void delLocalWwwSource(String path) {
        File file = new File(path);
        if (file.exists()) {
            String[] cmd = {"rm", "-r", path};
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(cmd);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String replaceLocalPath2Asset(String url) {
        String localPre = url.split("www")[0];
        return url.replace(localPre, "file:///android_asset/");
    }

    //本地版本比asset版本新时使用缓存目录下的h5，否则使用asset目录
    public String getH5SourcePath() {
        String srcPath = "";
        // Because getLocalVersion is the larger of the cached and asset versions, this branch is
        // taken only when the cached version is strictly newer. On a tie, the assets win.
        if (getAssetVersion() < getLocalVersion()) {
            srcPath = getLocalUrl();
        } else {
            srcPath = getAssetLanchUrl();
        }
        return srcPath;
    }


    /**
     * 检测下载包是否存在
     **/
    public boolean isNewPackageExits() {
        // Returns true only when the staged www-target directory exists; any exception while
        // checking gives false.
        boolean result = false;
        String downloadH5Path = String.valueOf(MyApplication.getAppContext().getCacheDir()) + File.separator + "files/" + MyApplication.getAppContext().getString(R.string.file_path) + File.separator + "www-target";
        LogUtil.d("isNewPackageExits path:" + downloadH5Path);
        try {
            File file = new File(downloadH5Path);
            boolean isNewPacExit = file.exists();
            if (isNewPacExit) {
                return true;
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Removes the staged www-target directory; a failure is printed and ignored.
     */
    public void deleteExitPackage() {
        //删除缓存目录
        String downloadH5Path = String.valueOf(MyApplication.getAppContext().getCacheDir()) + File.separator + "files/" + MyApplication.getAppContext().getString(R.string.file_path) + File.separator + "www-target";
        try {
            FileUtils.delete(new File(downloadH5Path));
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Synchronized on the instance, so two swaps cannot interleave. The old www is deleted first
     * and www-target then takes its name. Success means only that neither call threw.
     */
    public synchronized boolean replaceH5Source() {
        boolean isSuccess = false;
        String fromH5Path = String.valueOf(MyApplication.getAppContext().getCacheDir()) + File.separator + "files/" + MyApplication.getAppContext().getString(R.string.file_path) + File.separator + "www";
        String toH5Path = MyApplication.getAppContext().getCacheDir() + File.separator + "files/" + MyApplication.getAppContext().getString(R.string.file_path) + File.separator + "www-target";
        try {
            File fromFile = new File(fromH5Path);
            File toFile = new File(toH5Path);
            //删除老目录
            FileUtils.delete(fromH5Path);
            //把新目录改名成老目录的名称
            FileUtils.renameFile(toFile, fromFile);
            isSuccess = true;
            LogUtil.d("replaceH5Source success");
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Every "android_asset" in the asset launch URL is replaced by the cache bundle directory, so
     * the same www-relative page loads from the cache instead of the assets.
     */
    public String getLocalUrl() {
        String localAssetLancUrl = getAssetLanchUrl();
        String localLanchBaseUrl = getLocalLaunchUrl();
        return localAssetLancUrl.replace("android_asset", localLanchBaseUrl);
    }


    /**
     * The map is sent as the JSON body, and paramMap is passed separately. The endpoint path is
     * given both inside the full URL and on its own.
     */
    public void getOnlineVersionV2(Map<String, String> map, Map<String, String> paramMap, OnNetworkResponse onNetworkResponse) {
        Gson gson = new Gson();
        String dataStr = gson.toJson(map);
        NetworkUtil networkUtil = NetworkUtil.Companion.getInstance();
        networkUtil.doHttpPostString(NetUtils.getHost() + "/imapptoc/user/get/version", "/imapptoc/user/get/version", paramMap, dataStr, onNetworkResponse);
    }


    /**
     * Same endpoint as the V2 call, requested through NetUtils with no parameters.
     */
    public void getOnlineVersion(NetUtils.Callback callback) {
        NetUtils netUtils = NetUtils.getInstance();
        netUtils.request(NetUtils.getHost() + "/imapptoc/user/get/version", null, callback);
    }

    public void downLoadApp(AppInfo appInfo, CheckVersionCallback checkVersionInterface) {
        // The flag is set here, and cleared only when the download succeeds or fails.
        isDownloading = true;
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        String[] apkUrlSplit = appInfo.androidDownloadUrl.split("/");
        String apkName = apkUrlSplit[apkUrlSplit.length - 1];
        // The current time in milliseconds is prefixed to the last URL segment. For example,
        // ".../app.apk" becomes "<millis>_app.apk", so repeated downloads get distinct names.
        File file = new File(dir, System.currentTimeMillis() + "_" + apkName);
        // The APK's absolute path is stored on the application object, so other code can read it
        // after the download.
        MyApplication.getApplication().DOWNLOAD_APK_NAME = file.getAbsolutePath();
        FileDownloader downloader = new FileDownloader();
        downloader.downloadFileWithProgress(appInfo.androidDownloadUrl, file, new FileDownloader.DownloadProgressCallback() {
            @Override
            public void onSuccess(File downloadedFile) {
                isDownloading = false;
                if (checkVersionInterface != null) {
                    checkVersionInterface.onDownloadSuccess(downloadedFile);
                }

            }

            @Override
            public void onFailure(Exception e) {
                isDownloading = false;
                if (checkVersionInterface != null) {
                    // An APK download failure is always reported with code 0.
                    checkVersionInterface.onFail(0, e.getMessage());
                }

            }

            @Override
            public void onProgress(int progress) {
                if (checkVersionInterface != null) {
                    checkVersionInterface.onLoading(progress);
                }

            }
        });
    }

    public void downloadZipPackage(AppInfo appInfo, CheckVersionCallback checkVersionCallback) {
        File parentFile = new File(MyApplication.getAppContext().getCacheDir(), "files/" + MyApplication.getAppContext().getString(R.string.file_path));
        File dstFile = new File(parentFile, "www.zip");
        String dstPath = dstFile.getAbsolutePath();
        NetUtils.getInstance().downLoad(appInfo.h5DownloadUrl, dstPath, null, new NetUtils.Callback() {
            @Override
            public void onScucess(String data) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // optString never returns null, so only the presence of "file" decides. If the
                    // key is missing, no callback fires, but isDownloading is still cleared below.
                    if (jsonObject.has("file") && jsonObject.optString("file") != null) {
                        //zip包下载成功，解压到cache目录，并复制到www目录
                        boolean isSuccess = FileUtils.unZipPackage(dstFile.getAbsolutePath(), parentFile.getAbsolutePath() + File.separator + "www-new");
                        if (isSuccess) {
                            // The asset copies form the base first. Then feature is replaced
                            // outright, while assets, css, img, js and version from the zip are
                            // copied over the asset copies. Finally the www-new staging folder is
                            // deleted.
                            FileUtils.copyAssetTo("font", parentFile.getAbsolutePath() + File.separator + "font", true);
                            FileUtils.copyAssetTo("img", parentFile.getAbsolutePath() + File.separator + "img", true);
                            FileUtils.copyAssetTo("www", parentFile.getAbsolutePath() + File.separator + "www-target", true);
                            FileUtils.delete(parentFile.getAbsolutePath() + File.separator + "www-target/feature");
                            FileUtils.copyTo(parentFile.getAbsolutePath() + File.separator + "www-new/feature", parentFile.getAbsolutePath() + File.separator + "www-target/feature", true);
                            FileUtils.copyTo(parentFile.getAbsolutePath() + File.separator + "www-new/assets", parentFile.getAbsolutePath() + File.separator + "www-target/assets", true);
                            FileUtils.copyTo(parentFile.getAbsolutePath() + File.separator + "www-new/css", parentFile.getAbsolutePath() + File.separator + "www-target/css", true);
                            FileUtils.copyTo(parentFile.getAbsolutePath() + File.separator + "www-new/img", parentFile.getAbsolutePath() + File.separator + "www-target/img", true);
                            FileUtils.copyTo(parentFile.getAbsolutePath() + File.separator + "www-new/js", parentFile.getAbsolutePath() + File.separator + "www-target/js", true);
                            FileUtils.copyTo(parentFile.getAbsolutePath() + File.separator + "www-new/version", parentFile.getAbsolutePath() + File.separator + "www-target/version", true);
                            FileUtils.delete(parentFile.getAbsolutePath() + File.separator + "www-new");
                        }
                        if (checkVersionCallback != null) {
                            if (isSuccess) {
                                // Success is reported with the zip file, not the unpacked folder.
                                checkVersionCallback.onDownloadSuccess(dstFile);
                            } else {
                                checkVersionCallback.onFail(-1, "unzip failed");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached on every path of this callback, including a JSON parse error, which is
                // printed and otherwise not reported.
                isDownloading = false;
            }

            @Override
            public void onError(int resultCode, String message) {
                if (checkVersionCallback != null) {
                    checkVersionCallback.onFail(-1, message);
                }
                isDownloading = false;
            }

            @Override
            public void onNetError(int resultCode, String message) {
                if (checkVersionCallback != null) {
                    checkVersionCallback.onFail(-1, message);
                }
                isDownloading = false;
            }
        }, integer -> {
            // Forwards download progress unchanged.
            if (checkVersionCallback != null) {
                checkVersionCallback.onLoading(integer);
            }
        });
    }


    /**
     * Reports download outcomes. onFail gets 0 when an APK download fails, and -1 when a zip
     * download or unzip fails.
     */
    public interface CheckVersionCallback {
        void onDownloadSuccess(File file);

        public void onLoading(int progress);

        public void onFail(long resultCode, String msg);
    }

}
