/*
 * Fetches short-lived storage credentials from the app's own backend for the Tencent COS SDK,
 * whose BasicLifecycleCredentialProvider base class calls fetchNewCredentials. The URL is built
 * from the NetUtils host and route and sent with a blocking OkHttp call. The "data" object of the
 * reply supplies the secret ID, key, token, bucket name and server time. Values that pass the
 * check are cached in sessionCredentials, and the bucket name is pushed into the TencentCosUpload
 * singleton before the credentials object is built.
 */
package com.quadelin.authlogin.tencent.cos;

import android.text.TextUtils;

import com.quadelin.utils.LogUtil;
import com.quadelin.utils.NetUtils;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;
import com.tencent.qcloud.core.common.QCloudClientException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentSessionCredentialProvider extends BasicLifecycleCredentialProvider {

    /**
     * Index 0 holds the secret ID, 1 the key and 2 the token; the array is kept across calls, so a
     * reply that fails the check below returns the previous values, or nulls before any good
     * reply.
     */
    String[] sessionCredentials = new String[3];

    @Override
    protected QCloudLifecycleCredentials fetchNewCredentials() throws QCloudClientException {
        // Diagnostic only: the times actually returned come from the server's systemTime, not this
        // device clock.
        LogUtil.d("startTime--" + System.currentTimeMillis() / 1000 + "  expiredTime--" + (System.currentTimeMillis() / 1000 + 60 * 60));

        String url = "/imapptoc/tencent/cos/get/credential";
        url = NetUtils.route(NetUtils.getHost()+url);
        Call call = new OkHttpClient().newCall(new Request.Builder()
                .url(url)
                .build());
        try {
            String responseStr = call.execute().body().string();
            // the response carries temporary secrets, so only its size is logged
            LogUtil.d("responseStr----length:" + responseStr.length());
            JSONObject jsonObject = new JSONObject(responseStr);
            String tmpSecretId = jsonObject.optJSONObject("data").optString("tmpSecretId");
            String tmpSecretKey = jsonObject.optJSONObject("data").optString("tmpSecretKey");
            String sessionToken = jsonObject.optJSONObject("data").optString("sessionToken");
            String bucketName = jsonObject.optJSONObject("data").optString("bucketName");
            // systemTime is read as milliseconds, so 5000 gives a start of 5 s and an expiry of
            // 3605 s; a missing key throws JSONException, which is wrapped below.
            long startTime = jsonObject.optJSONObject("data").getLong("systemTime")/1000;//unit: second
            long expiredTime = startTime + 60 * 60;
            // The token is not part of this check, so an empty token is still stored when the ID,
            // key and bucket are present.
            if (!TextUtils.isEmpty(tmpSecretId) && !TextUtils.isEmpty(tmpSecretKey) && !TextUtils.isEmpty(bucketName)) {
                sessionCredentials[0] = tmpSecretId;
                sessionCredentials[1] = tmpSecretKey;
                sessionCredentials[2] = sessionToken;
                TencentCosUpload.getInstance().setBucketName(bucketName);
            }
            return new SessionQCloudCredentials(sessionCredentials[0], sessionCredentials[1], sessionCredentials[2], startTime, expiredTime);
        } catch (IOException e) {

            LogUtil.d("e1:" + e.getMessage());
            throw new QCloudClientException(e);
        } catch (JSONException e) {
            LogUtil.d("e2:" + e.getMessage());
            throw new QCloudClientException(e);
        }
    }
}
