/*
 * Sends app log records to a remote log service through one shared client. Callers run
 * setupSLSClient first; until then asyncUploadLog returns without sending anything. Each upload
 * adds version, device and build fields to the caller's map and fills the user id from stored
 * preferences if it is unset. It then wraps the map in a DEBUG, ERROR or ALERT log group tagged
 * with the source IP and posts it asynchronously. The source IP is filled in only after getIp's
 * lookup reports back through mHandler.
 */
package com.quadelin.aliyunsls

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.util.ArrayMap

import com.aliyun.sls.android.sdk.ClientConfiguration
import com.aliyun.sls.android.sdk.LOGClient
import com.aliyun.sls.android.sdk.LogException
import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback
import com.aliyun.sls.android.sdk.model.Log
import com.aliyun.sls.android.sdk.model.LogGroup
import com.aliyun.sls.android.sdk.request.PostLogRequest
import com.aliyun.sls.android.sdk.result.PostLogResult
import com.aliyun.sls.android.sdk.utils.IPService
import com.quadelin.utils.AppUtil
import com.quadelin.utils.ShareprefrenceHelper


class AliyunLogHelper private constructor() {

    private val TAG: String = "AliyunLogHelper"
    var mEndPoint = "https://eu-central-1.log.aliyuncs.com"
    var mProject = "im-sc-log"
    var mLogStore = "im-shiji-android-log"

    /** 以下参数无需修改  */
    val AK = "YOUR_ACCESS_KEY_ID"
    val SK = "YOUR_ACCESS_KEY_SECRET"

    var mLogClient: LOGClient? = null

    companion object {
        /**
         * One instance is created lazily under a lock on first access, so all callers share the
         * same client, ids and source IP.
         */
        val LogInstance: AliyunLogHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AliyunLogHelper() }
    }

    /**
     * 返回 TAG。
     */
    fun getTAG(): String {
        return TAG
    }

    fun setupSLSClient(ctx: Context, debugmode: Boolean) {
        // Stored so every later upload reports buildVariant as debug or release.
        isDebug = debugmode
        val credentialProvider = PlainTextAKSKCredentialProvider(AK, SK)

        val conf = ClientConfiguration()
        // Timeouts are in milliseconds: 10 seconds to connect and 15 seconds on the socket.
        conf.connectionTimeout = 10 * 1000 // 连接超时
        conf.socketTimeout = 15 * 1000 // socket超时
        conf.maxConcurrentRequest = 5 // 最大并发请求数
        conf.maxErrorRetry = 2 // 失败后最大重试次数
        conf.setCachable(false)
        conf.setConnectType(ClientConfiguration.NetworkPolicy.WWAN_OR_WIFI)

        // This replaces any earlier client and reads mEndPoint now, so endpoint changes must be
        // made before this call.
        mLogClient = LOGClient(ctx, mEndPoint, credentialProvider, conf)
        if (mLogClient == null) {
            android.util.Log.d(TAG, "mLogClient init error!")
        }
    }

    /**
     * 异步上传log
     */
    fun asyncUploadLog(type: Int, params: ArrayMap<String, String>) {
        if (mLogClient == null) {
            return
        }
        // These keys are written into the caller's own map, and they overwrite any caller values
        // under the same names.
        params["versionCode"]="100036"
        params["deviceId"]=mDeviceId
        params["buildVariant"]=if (isDebug) "debug" else "release"
        // The stored user id is loaded only while uniqId is still empty; after that it is kept
        // until setUniqTag changes it.
        if(TextUtils.isEmpty(uniqId)){
            uniqId=ShareprefrenceHelper.getUserId()
        }
        val ip: String = mSourceId

        // Type 1 builds a DEBUG group and type 2 an ERROR group. Types 3 and 4 build ALERT groups
        // with error_type 1 and 2.
        val log = if (type == MSG_TYPE_DEBUG) {
            makeDebugLog(ip, params)
        } else if (type == MSG_TYPE_ERROR) {
            makeErrorLog(ip, params)
        } else if (type == ALERT_TYPE_URL_ERROR) {
            makeURLDebugLog(1,ip, params)
        } else if (type == ALERT_TYPE_URL_STATUS) {
            makeURLDebugLog(2,ip, params)
        } else {
            null
        }

        try {
            val request = PostLogRequest(mProject, mLogStore, log!!)
            // Both callbacks only write a debug line, so the log is not resent from here.
            mLogClient!!.asyncPostLog(request, object : CompletedCallback<PostLogRequest, PostLogResult> {
                override fun onSuccess(request: PostLogRequest, result: PostLogResult) {
                    android.util.Log.d(getTAG(), "asyncUploadLog upload msg success!")
                }

                override fun onFailure(request: PostLogRequest, exception: LogException) {
                    android.util.Log.d(getTAG(), "asyncUploadLog upload msg fail!")
                }
            })

        } catch (e: LogException) {
            e.printStackTrace()
        }
    }

    var isDebug: Boolean = false
    var uniqId = "";
    var mDeviceId: String = "";
    var mSourceId: String = "";

    var mHandler : Handler

    init {
        // A Handler built without a looper binds to the current thread's Looper. The first thread
        // to access LogInstance must therefore have one.
        mHandler = Handler(Handler.Callback {
            // IP address delivered by IPService
            if (it.what == 1530101) {
                mSourceId = it.obj as String
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            false
        })
    }

    val MSG_TYPE_DEBUG = 1
    val MSG_TYPE_ERROR = 2

    val ALERT_TYPE_URL_ERROR = 3
    var ALERT_TYPE_URL_STATUS = 4

    public fun setUniqTag(id: String) {
        uniqId = id;
    }

    public fun setDeviceId(id: String) {
        mDeviceId = id;
    }

    /**
     * Wraps a single text message under the "msg" key and goes through the map-based upload.
     */
    fun asyncUploadLog(type: Int, msg: String) {
        val params = ArrayMap<String, String>()
        params["msg"] = msg
        asyncUploadLog(type, params)
    }


    public fun getIp() {
        try {
            // The lookup reports back later through mHandler, so uploads made before then carry
            // the earlier mSourceId.
            IPService.getInstance().asyncGetIp("https://api.ipify.org?format=text", mHandler)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    public fun getSourceIp(): String {
        return mSourceId
    }


    /**
     * Each map entry becomes its own content field, added after user_id and current_time.
     */
    fun makeDebugLog(ip: String?, parms: ArrayMap<String, String>): LogGroup {
        val lg = LogGroup("DEBUG", ip ?: "0.0.0.0");
        val log = Log();
        log.PutContent("user_id", uniqId)
        log.PutContent("current_time ", "" + AppUtil.convertStampToDateTime(System.currentTimeMillis()))
        for (i in parms.entries) {
            log.PutContent(i.key, i.value)
        }
        lg.PutLog(log)
        return lg;
    }


    fun makeErrorLog(ip: String?, parms: ArrayMap<String, String>): LogGroup {
        val lg = LogGroup("ERROR", ip ?: "0.0.0.0");
        val log = Log();
        log.PutContent("user_id", uniqId)
        log.PutContent("current_time ", "" + AppUtil.convertStampToDateTime(System.currentTimeMillis()))
        for (i in parms.entries) {
            log.PutContent(i.key, i.value)
        }
        lg.PutLog(log)
        return lg;
    }

    /**
     * alerttype is recorded as a string; for example, ALERT_TYPE_URL_STATUS arrives as 2 and is
     * stored as error_type "2".
     */
    fun makeURLDebugLog(alerttype: Int,ip: String?, parms: ArrayMap<String, String>): LogGroup {
        val lg = LogGroup("ALERT", ip ?: "0.0.0.0");
        val log = Log();
        log.PutContent("user_id", uniqId)
        log.PutContent("current_time ", "" + AppUtil.convertStampToDateTime(System.currentTimeMillis()))
        log.PutContent("error_type", "" + alerttype)
        for (i in parms.entries) {
            log.PutContent(i.key, i.value)
        }
        lg.PutLog(log)
        return lg;
    }
}
