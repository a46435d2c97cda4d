/*
 * Turns each OkHttp string response into one of three outcomes on OnNetworkResponse and uploads a
 * log entry through AliyunLogHelper with the URL, query string, response and elapsed time.
 * onBefore records the URL and start time. onError or onResponse then measure the elapsed time
 * from that start. onResponse parses the body as JSON and picks the outcome from its status field.
 * All of this is per-request state, so NetworkUtil creates a new instance for every call.
 */
package com.quadelin.shiji.web

import android.util.ArrayMap

import com.quadelin.aliyun.aliyunsls.AliyunLogHelper
import com.quadelin.utils.LogUtil
import com.zhy.http.okhttp.callback.StringCallback

import okhttp3.Call
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class MyNetworkCallback: StringCallback {
    /**
     * Gets exactly one outcome for each completed response or error; both constructors set it.
     */
    var mCallback: OnNetworkResponse
    /**
     * Goes into every log entry, and onResponse matches it against the two pay endpoints. It stays
     * empty when the one-argument constructor is used.
     */
    var mQueryString= ""
    /**
     * Stays 0 until onBefore runs; connTime is measured from this value.
     */
    var startTime = 0L
    var endTime = 0L
    var mUrl =""
    override fun onAfter(id: Int) {
        super.onAfter(id)
    }

    override fun onBefore(request: Request?, id: Int) {
        super.onBefore(request, id)
        // The URL string is kept for the log entries; the non-null assertion makes a null request
        // throw here.
        mUrl = request!!.url.toString()
        startTime = System.currentTimeMillis()
    }

    constructor(callback: OnNetworkResponse){
        mCallback = callback
    }
    constructor(callback: OnNetworkResponse, querystring:String):this(callback){
        mQueryString = querystring
    }

    override fun onError(call: Call?, e: Exception?, id: Int) {
        endTime = System.currentTimeMillis()
        var connTime =  endTime-startTime
        // The log entry is uploaded only when an exception is given, but the server-error callback
        // below fires either way.
        if(e!=null)
            uploadErrorLog(3, mUrl, mQueryString, e.message, connTime)
        if(e!=null)
            LogUtil.d("onError:" + e.message)
        mCallback.OnNetworkServerError()
    }

    /**
     * The caller chooses the log type: this class passes 3 for transport errors and 4 for rejected
     * or unparseable responses. The "error" key always carries the same fixed label, and conn_time
     * is formatted with a unit, so 350 becomes "350ms".
     */
    fun uploadErrorLog(type:Int, url:String, queryString:String, res:String? , usetime:Long){
        var map = ArrayMap<String,String>()
        map.put("url",url)
        map.put("querystring", queryString)
        map.put("response",res)
        map.put("error", "接口访问失败")
        map.put("conn_time","${usetime}ms")
        AliyunLogHelper.logInstance.asyncUploadLog(type,map)
    }

    /**
     * Uses the same keys as uploadErrorLog minus the error label, and always passes log type 1.
     */
    fun uploadSuccessLog(url:String, queryString:String, obj:String, usetime:Long){
        var map = ArrayMap<String,String>()
        map.put("url",url)
        map.put("querystring", queryString)
        map.put("response",obj)
        map.put("conn_time","${usetime}ms")
        AliyunLogHelper.logInstance.asyncUploadLog(1,map)
    }

    override fun inProgress(progress: Float, total: Long, id: Int) {
        super.inProgress(progress, total, id)
    }

    override fun onResponse(response: String?, id: Int) {
        endTime = System.currentTimeMillis()
        var connTime =  endTime-startTime
        LogUtil.d("NetworkUtil resp:" + response)
        try{
            // Runs before parsing, so every non-null body gets a type-1 entry, including bodies
            // that later fail JSON parsing or carry a status other than 1.
            uploadSuccessLog(mUrl,mQueryString,response!!,connTime)
            var obj = JSONObject(response)
            if(obj.has("status")){
                // optInt coerces a numeric string, so {"status":"1"} counts as success, while a
                // non-numeric value such as true yields 0 and goes to OnNetworkFail.
                val code = obj.optInt("status")
                if (code==1)
                    mCallback.OnNetworkSuccess(response)
                else {
                    mCallback.OnNetworkFail(response)
                    // For the two pay endpoints a failed status is never logged as an error. A
                    // second type-1 entry is written only when "data" contains one of the three
                    // listed messages. Every other query gets a type-4 entry.
                    if(mQueryString.contains("imapp/transferEasy/pay") || mQueryString.contains("imapp/its/aliPay")){
                        if(obj.has("data")){
                            val msg = obj.getString("data")
                            if(msg.contains("订单已超时失效") || msg.contains("请勿重复支付") || msg.contains("该订单已支付")){
                                uploadSuccessLog(mUrl,mQueryString,response,connTime)
                            }
                        }
                    }else{
                        uploadErrorLog(4,mUrl, mQueryString, response, connTime)
                    }

                }

            } else
                mCallback.OnNetworkFail(response)
        }catch (e:JSONException){
            // Reached when the body is not a JSON object, for example an HTML page. The caller
            // receives a server error rather than a fail, and a type-4 entry follows the type-1
            // entry written earlier.
            LogUtil.d( "onResponse JsonException:"+e.message)
            mCallback.OnNetworkServerError()
            uploadErrorLog(4,mUrl,mQueryString,response ,connTime)
            e.printStackTrace()
        }
    }

    /**
     * This override, like onAfter and inProgress, only calls the base class.
     */
    override fun validateReponse(response: Response?, id: Int): Boolean {
        return super.validateReponse(response, id)
    }
}
