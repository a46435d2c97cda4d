/*
 * Opens a Cordova page at launchUrl plus "#/imgGoodsList/" and the URL-encoded "data" extra. When
 * the local version is newer than the asset version, the asset prefix is first swapped for the
 * local location.
 */
package com.quadelin.shiji.imagesearch;

import android.os.Bundle;

import com.quadelin.utils.CheckVersionHelper;
import com.quadelin.utils.LogUtil;

import java.net.URLEncoder;

import org.apache.cordova.CordovaActivity;

public class GoToWebActivity extends CordovaActivity {

    public static GoToWebActivity instance;
    @Override
    public void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        String data = getIntent().getStringExtra("data");
        if (CheckVersionHelper.getInstance().getAssetVersion() < CheckVersionHelper.getInstance().getLocalVersion()) {
            String localUrl =CheckVersionHelper.getInstance().getLocalUrl();
            String[] split = localUrl.split("www");
            if (launchUrl.contains("android_asset")) {
                launchUrl = launchUrl.replace("file:///android_asset/", split[0]);
            }
        }
        launchUrl = launchUrl + "#/imgGoodsList/";
        LogUtil.d("goto:"+launchUrl + URLEncoder.encode(data));
        loadUrl(launchUrl + URLEncoder.encode(data));
    }
}
