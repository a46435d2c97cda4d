/*
 * Clears cached WebView data: cookies and the Cordova WebView cache, Glide's web image files older
 * than a given age, and the contents of the WebView's chromium cache folder. It also builds the
 * cache directory paths these methods use. Exceptions are caught and printed, so each cleanup
 * stops quietly at the first failure.
 */
package com.quadelin.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import com.quadelin.shiji.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.cordova.CordovaWebView;

public class CacheUtil {

	/****
	 * 清楚webview缓存
	 * 
	 */
	public static void clearWebCache(CordovaWebView webView) {
		try {
			//清除webview 的 cookie缓存
	        int version = Build.VERSION.SDK_INT;
	        // Below API 21 the legacy CookieSyncManager must be created before CookieManager is
	        // used, and a sync pushes the removal to storage.
	        if (version < 21) {
	            CookieSyncManager.createInstance(MyApplication.getAppContext());
	            CookieManager.getInstance().removeAllCookie();
	            CookieSyncManager.getInstance().sync();
	        } else {
	            // On newer APIs, removal is asynchronous. Cookies are flushed to storage only
	            // after the callback reports that some were removed, which may happen after this
	            // method has returned.
	            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
					
					@Override
					public void onReceiveValue(Boolean value) {
						if (value) {
	                        CookieManager.getInstance().flush();
	                    }
						
					}
				});
	        }
			//清除web缓存
			webView.clearCache();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	//删除超过多长时间的图片资源
	public static void clearWebImageCache(int hours) {
		try {
			// When the folder is missing, listFiles returns null and Arrays.asList then throws
			// NullPointerException, which the catch below turns into a no-op.
			File webImageCacheFile = new File(GlideLoadUtil.getWebImageCacheFold());
			
			File[] listFiles = webImageCacheFile.listFiles();
			ArrayList<File> temList = new ArrayList<>(Arrays.asList(listFiles));
			
	        for(File f:temList){
	        	int delay = DateUtils.getHourDelay(f.lastModified());
	        	// A file is deleted once its age in hours reaches the limit. For example, with
	        	// hours = 24, a file last modified 30 hours ago is removed, while one modified 5
	        	// hours ago is kept.
	        	if (delay >= hours) {
	        		f.delete();
				}
	        }
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	
	public static void clearWebviewCache(Context context) {
		
		try {
			String cacheFilePath = getWebImageCacheFilePath(context);
			
	        File cacheFolder = new File(cacheFilePath);
	        // Only the folder's contents are removed; the chromium cache folder itself is kept.
	        if(cacheFolder != null && cacheFolder.exists() && cacheFolder.isDirectory()){

	            File[] folders = cacheFolder.listFiles();

	            for (File folder : folders) {
	                if(!folder.isDirectory()){
	                	folder.delete();
	                } else {
	                    deleteFile(folder);
	                }
	            }
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    }
	
	/**
	 * Deletes depth-first, so every directory is emptied before its own delete, because
	 * File.delete does not remove a non-empty directory.
	 */
	public static void deleteFile(File file) {
		
		try {
			File[] folders = file.listFiles();
			for (File fl : folders) {
				if (!fl.isDirectory()) {
					fl.delete();
				} else {
					deleteFile(fl);
				}
			}
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Builds the path from the external storage root plus data/data/<package>/cache/, so it is an
	 * external-storage path, not the app's internal cache directory.
	 */
	public static  String getAppCachePath(Context context){
        String packageName = AppUtil.getPackageName(context);
        File sdRoot = Environment.getExternalStorageDirectory();
        String dir = new File(sdRoot, "data/data").getAbsolutePath() + File.separator + packageName + "/cache/";
        return dir;
    }

    public static  String getWebImageCacheFile(Context context){
    	
    	String dir = getAppCachePath(context);
    	
        File file = new File(dir, "image_manager_disk_cache");
        return file.getAbsolutePath();
    }
    
    /**
     * Despite its name, this returns the WebView's chromium cache folder under the internal data
     * directory; clearWebviewCache empties it.
     */
    public static  String getWebImageCacheFilePath(Context context){
    	
    	String packageName = AppUtil.getPackageName(context);
    	return "/data/data/" + packageName + "/cache/org.chromium.android_webview";
    }
}
