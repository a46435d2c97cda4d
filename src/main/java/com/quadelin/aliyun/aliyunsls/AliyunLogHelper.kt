/*
 * Collects app log entries into grouped records and posts them asynchronously to a cloud
 * log-storage project through the SLS Android SDK. One shared instance holds the client, the user
 * and device identifiers and the public IP. setupSLSClient must run first, because asyncUploadLog
 * returns without sending while the client is null. Each upload adds fixed metadata to the
 * caller's map, picks a builder by message type, wraps the built group in a request and hands it
 * to the client, whose callbacks only log the result. getIp fills the source IP in the background,
 * and until it answers, groups carry an empty source.
 */
package com.quadelin.aliyun.aliyunsls

import android.app.ActivityManager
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
import com.google.gson.Gson
import com.quadelin.shiji.MyApplication
import com.quadelin.utils.AppUtil
import com.quadelin.utils.LogUtil
import com.quadelin.utils.NetUtils
import com.quadelin.utils.ShareprefrenceHelper
import com.quadelin.utils.SpUtils

/**
 * The private constructor makes logInstance the only way to get an instance, so every caller
 * shares the same identifiers and client.
 */
class AliyunLogHelper private constructor() {
    val TAG = "AliyunLogHelper"
    var mEndPoint = "https://eu-central-1.log.aliyuncs.com"
    var mProject = "im-sc-log" // 日志存储的project
    var mLogStore = "im-shiji-android-log" // 日志项目存储的私有仓库
    var AK = "YOUR_ACCESS_KEY_ID" // 这里的AK和SK要替换成你自己的
    var SK = "YOUR_ACCESS_KEY_SECRET"
    /**
     * Written into every log as user_id. It is filled from the stored user id on the first upload
     * that finds it empty.
     */
    var uniqId = ""
    var mDeviceId = ""
    var mAndroidId = ""
    var isDebug = false

    var mLogClient: LOGClient? = null
    /**
     * Stays empty until the handler gets the IP reply, and is passed as the source of every
     * LogGroup.
     */
    var mSourceId = ""
    var activityManager:ActivityManager? = null

    /**
     * Type codes accepted by asyncUploadLog. A value outside these five builds no group.
     */
    val MSG_TYPE_DEBUG = 1
    val MSG_TYPE_ERROR = 2
    val MSG_TYPE_EXCEPTION = 5
    val ALERT_TYPE_URL_ERROR = 3
    var ALERT_TYPE_URL_STATUS = 4

    // receives the public IP posted back by IPService
    var mHandler: Handler =
        Handler {
            // Only messages with this what value are taken as the IP reply, and their obj is cast
            // straight to String.
            if (it.what == 1530101) {
                mSourceId = it.obj as String
            }
            // Returning false lets the Handler's own handleMessage still run after this callback.
            false
        }

    companion object {
        /**
         * SYNCHRONIZED lazy builds the instance once, even when several threads ask for it first
         * at the same moment.
         */
        val logInstance: AliyunLogHelper by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            AliyunLogHelper()
        }
    }

    fun getSourceIp():String{
        return mSourceId
    }

    /**
     * Wraps a single text under the key "msg" so it takes the same path as a full parameter map.
     */
    fun asyncUploadLog(type: Int, msg: String) {
        val params = ArrayMap<String, String>()
        params["msg"] = msg
        asyncUploadLog(type, params)
    }

    /**
     * The IP request goes through NetUtils.route, and its result arrives later through mHandler.
     * Any exception thrown while starting it is only printed.
     */
    fun getIp() {
        try {
            IPService.getInstance().asyncGetIp(NetUtils.route("https://api.ipify.org?format=text"),mHandler)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun makeDebugLog(ip: String?, parms: ArrayMap<String, String>): LogGroup {
        LogUtil.d("makeDebugLog1")
        // The fallback applies only to null. The empty mSourceId from before the IP reply passes
        // through as "".
        val mLogGroup = LogGroup("DEBUG", ip ?: "0.0.0.0")
        val mLog = Log()
        mLog.PutContent("user_id", uniqId)
        mLog.PutContent("current_time ", "" + AppUtil.convertStampToDateTime(System.currentTimeMillis()))
        mLog.PutContent("channel", "tencent")
        // Caller keys are written after the fixed fields, so a map holding "msg" gives one extra
        // field per entry.
        for ((key, value) in parms) {
            LogUtil.d("makeDebugLog key:$key   value:$value")
            mLog.PutContent(key, value)
        }
        mLogGroup.PutLog(mLog)
        return mLogGroup
    }

    fun makeErrorLog(ip: String?, parms: ArrayMap<String, String>): LogGroup {
        LogUtil.d("makeDebugLog3")
        val mLogGroup = LogGroup("ERROR", ip ?: "0.0.0.0")
        val mLog = Log()
        mLog.PutContent("user_id", uniqId)
        mLog.PutContent("current_time ", "" + AppUtil.convertStampToDateTime(System.currentTimeMillis()))
        mLog.PutContent("channel", "tencent")
        for ((key, value) in parms) {
            mLog.PutContent(key, value)
        }
        mLogGroup.PutLog(mLog)
        return mLogGroup
    }

    fun makeExceptionLog(ip: String?, parms: ArrayMap<String, String>): LogGroup {
        LogUtil.d("makeDebugLog2")
        val mLogGroup = LogGroup("Exception", ip ?: "0.0.0.0")
        val mLog = Log()
        mLog.PutContent("user_id", uniqId)
        mLog.PutContent("current_time ", "" + AppUtil.convertStampToDateTime(System.currentTimeMillis()))
        mLog.PutContent("channel", "tencent")
        for ((key, value) in parms) {
            mLog.PutContent(key, value)
        }
        mLogGroup.PutLog(mLog)
        return mLogGroup
    }


    /**
     * alerttype is stored as text under error_type, so an ALERT_TYPE_URL_ERROR call writes "1" and
     * an ALERT_TYPE_URL_STATUS call writes "2".
     */
    fun makeURLDebugLog(alerttype: Int, ip: String?, parms: ArrayMap<String, String>): LogGroup {
        val mLogGroup = LogGroup("ALERT", ip ?: "0.0.0.0")
        val mLog = Log()
        mLog.PutContent("user_id", uniqId)
        mLog.PutContent("current_time ", "" + AppUtil.convertStampToDateTime(System.currentTimeMillis()))
        mLog.PutContent("error_type", "" + alerttype)
        mLog.PutContent("channel", "tencent")
        for ((key, value) in parms) {
            mLog.PutContent(key, value)
        }
        mLogGroup.PutLog(mLog)
        return mLogGroup
    }

    fun setAndroidId(id: String) {
        mAndroidId = id
    }

    fun setDeviceId(id: String) {
        mDeviceId = id
    }

    fun setUniqTag(id: String) {
        uniqId = id
    }

    /**
     * Must run before any upload. It builds the credentials from AK and SK and sends every request
     * to the routed endpoint.
     */
    fun setupSLSClient(
        ctx: Context,
        debugmode: Boolean
    ) {
        isDebug = debugmode
        activityManager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        val credentialProvider = PlainTextAKSKCredentialProvider(AK, SK)
        val configuration = ClientConfiguration()
        // The values are in milliseconds, so 10 * 1000 is a 10 s connect limit and 15 * 1000 is a
        // 15 s socket limit.
        configuration.connectionTimeout = 10 * 1000 // 连接超时
        configuration.socketTimeout = 15 * 1000 // socket超时
        configuration.maxConcurrentRequest = 5 // 最大并发请求数
        configuration.maxErrorRetry = 2 // 失败后最大重试次数
        configuration.isCachable = false
        configuration.setConnectType(ClientConfiguration.NetworkPolicy.WWAN_OR_WIFI)
        mLogClient = LOGClient(ctx, NetUtils.route(mEndPoint), credentialProvider, configuration)
        if (mLogClient == null) {
            android.util.Log.d(TAG, "mLogClient init error!")
            return
        }
    }

    /**
     * Any exception from the upload is caught and printed, so a failed page-timing log never
     * reaches the caller.
     */
    public fun uploadPageTimeLog(content: String) {
        try {
            asyncUploadLog(MSG_TYPE_DEBUG, content!!);
            LogUtil.d(content)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Mutates the map it is given, so the caller's map keeps the added keys afterwards.
     */
    fun asyncUploadLog(
        type: Int,
        params: ArrayMap<String, String>
    ) {
        // Without setupSLSClient the whole call is dropped silently, and params are not even
        // changed.
        if (mLogClient == null) {
            return
        }
        // These fixed keys overwrite any caller entries that use the same names.
        params["versionCode"] = "200013"
        params["deviceId"] = mDeviceId
        params["androidId"] = mAndroidId
        params["oaid"] = SpUtils.getString(MyApplication.getAppContext(),"SP_KEY_OAID")
        params["buildVariant"] = "release"
        if (TextUtils.isEmpty(uniqId))
            uniqId = ShareprefrenceHelper.getUserId()
        var mLogGroup:LogGroup? = null
        LogUtil.d("asyncUploadLog:"+Gson().toJson(params))
        // Chooses the builder by type. Both URL alert types share makeURLDebugLog and differ only
        // in the error_type code.
        if (type == MSG_TYPE_DEBUG) {
            mLogGroup = makeDebugLog(mSourceId, params)
        }else if (type == MSG_TYPE_ERROR) {
            mLogGroup = makeErrorLog(mSourceId, params)
        }else if (type == MSG_TYPE_EXCEPTION) {
            mLogGroup = makeExceptionLog(mSourceId, params)
        }else if (type == ALERT_TYPE_URL_ERROR) {
            mLogGroup = makeURLDebugLog(1, mSourceId, params)
        }else if (type == ALERT_TYPE_URL_STATUS) {
            mLogGroup = makeURLDebugLog(2, mSourceId, params)
        }

        try {
            val request =
                PostLogRequest(mProject, mLogStore, mLogGroup!!)
            // Sending is asynchronous, so the request starts after this call returns. Success and
            // failure only write a debug line and retry nothing.
            mLogClient!!.asyncPostLog(request, object : CompletedCallback<PostLogRequest, PostLogResult> {
                override fun onSuccess(request: PostLogRequest, result: PostLogResult) {
                    android.util.Log.d(TAG, "asyncUploadLog upload msg success!")
                }

                override fun onFailure(request: PostLogRequest, exception: LogException) {
                    android.util.Log.d(TAG, "asyncUploadLog upload msg fail!")
                }
            })
        } catch (e: LogException) {
            e.printStackTrace()
        }
    }

}
