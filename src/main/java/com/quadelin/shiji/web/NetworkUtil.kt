/*
 * Offers a lazily created singleton that builds zhy OkHttpUtils GET, POST and PUT requests. Each
 * request method runs the URL through NetUtils.route and wraps the caller's OnNetworkResponse in a
 * new MyNetworkCallback carrying the query string for logging. Most requests get their headers
 * from reoperateHeader, which guarantees a baseparams header built from CommonUtils.getCommonInfo.
 * Two cases send the caller's headers unchanged: the GET ending in queryPlatformRnConfig and the
 * GET with needBaseParams set to false. The timeout overloads apply one value to the connect, read
 * and write timeouts of the built call. One file POST sets only a read timeout, and the other
 * methods set none.
 */
package com.quadelin.shiji.web

import android.util.ArrayMap

import com.google.gson.Gson
import com.quadelin.shiji.MyApplication
import com.quadelin.utils.CommonUtils
import com.quadelin.utils.LogUtil
import com.quadelin.utils.NetUtils
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.builder.GetBuilder
import com.zhy.http.okhttp.builder.OtherRequestBuilder
import com.zhy.http.okhttp.builder.PostFormBuilder

import java.io.File

import okhttp3.MediaType.Companion.toMediaType

class NetworkUtil private constructor() {

    /**
     * 常量 默认设置的连接超时 读取超时
     */
    private val READ_TIME_OUT = 7 * 1000L  //超时时间7S
    private val WRITE_TIME_OUT = 7 * 1000L  //写的超时时间7S

    //伴生对象的静态方法
    companion object {
        /**
         * SYNCHRONIZED lazy initialization, together with the private constructor, yields one
         * shared instance even when first accessed from several threads.
         */
        val Instance: NetworkUtil by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { NetworkUtil() }
    }
    fun doHttpGet(url: String, queryString: String, header: Map<String, String>?, body: Map<String, String>?, callback: OnNetworkResponse) {
        LogUtil.d("doHttpGet_Url:$url")
        // Only the platform RN config query skips reoperateHeader, so its request carries exactly
        // the caller's headers and no added baseparams.
        if (queryString.endsWith("imapptoc/grayscale/queryPlatformRnConfig")) {
            val networkCallback = MyNetworkCallback(callback, queryString)

            OkHttpUtils.get()
                    .url(NetUtils.route(url))
                    .headers(header)
                    .params(body)
                    .build()
                    .execute(networkCallback)
        } else {
            // Every other GET through this overload gets baseparams merged into its headers.
            val netHeader = reoperateHeader(header)
            LogUtil.d("final header----" + Gson().toJson(netHeader))
            val networkCallback = MyNetworkCallback(callback, queryString)
            OkHttpUtils.get()
                    .url(NetUtils.route(url))
                    .headers(netHeader)
                    .params(body)
                    .build()
                    .execute(networkCallback)
        }
    }

    /**
     * needBaseParams decides whether the headers pass through reoperateHeader; false sends the
     * caller's headers as given.
     */
    fun doHttpGet(url: String, queryString: String,header: Map<String, String>?, body: Map<String, String>?,needBaseParams:Boolean,callback: OnNetworkResponse) {
        LogUtil.d("doHttpGet_Url:$url")
        if (needBaseParams) {
            val netHeader = reoperateHeader(header)
            val networkCallback = MyNetworkCallback(callback, queryString)
            OkHttpUtils.get()
                    .url(NetUtils.route(url))
                    .headers(netHeader)
                    .params(body)
                    .build()
                    .execute(networkCallback)
        }else{
            val networkCallback = MyNetworkCallback(callback, queryString)
            OkHttpUtils.get()
                .url(NetUtils.route(url))
                .headers(header)
                .params(body)
                .build()
                .execute(networkCallback)
        }

    }

    /**
     * The single timeOut value is applied to the connect, read and write timeouts, on top of the
     * merged headers.
     */
    fun doHttpGet(url: String,queryString: String, timeOut:Long,header: Map<String, String>?, body: Map<String, String>?,callback: OnNetworkResponse) {
        LogUtil.d("doHttpGet_Url:$url")
        val netHeader = reoperateHeader(header)
        val networkCallback = MyNetworkCallback(callback, queryString)
        OkHttpUtils.get()
                .url(NetUtils.route(url))
                .headers(netHeader)
                .params(body)
                .build()
                .connTimeOut(timeOut)
                .readTimeOut(timeOut)
                .writeTimeOut(timeOut)
                .execute(networkCallback)

    }

    /**
     * post请求
     */
    fun doHttpPost(url: String, queryString: String, header: Map<String, String>?, body: Map<String, String>?, file: File, filename: String, callback: OnNetworkResponse) {
        // The file is sent as multipart part "file" under the given filename. Only the read
        // timeout is raised, to 15L*1000L = 15000, while the connect and write timeouts are left
        // unset.
        LogUtil.d("doHttpPost:$url")
        val netHeader = reoperateHeader(header)
        val networkCallback = MyNetworkCallback(callback, queryString)
        OkHttpUtils.post()
                .addFile("file", filename, file)
                .url(NetUtils.route(url))
                .params(body)
                .headers(netHeader)
                .build()
                .readTimeOut(15L*1000L)
                .execute(networkCallback)
    }

    /**
     * Sends bodystr as a raw JSON body. The log line prints the caller's header map, not the
     * merged one actually sent.
     */
    fun doHttpPostString(url: String,queryString: String,  header: Map<String, String>?, bodystr: String, callback: OnNetworkResponse) {
        val networkCallback = MyNetworkCallback(callback,queryString)
        val netHeader = reoperateHeader(header)
        LogUtil.d("doHttpPostString_Url:$url" +"   header:"+Gson().toJson(header))
        OkHttpUtils.postString()
                .url(NetUtils.route(url)).mediaType("application/json; charset=utf-8".toMediaType())
                .headers(netHeader)
                .content(bodystr)
                .build()
                .execute(networkCallback)
    }


    /**
     * put请求
     */
    fun doHttpPut(url: String, queryString:String,header: Map<String, String>?, body: String, callback: OnNetworkResponse) {
        // The body string is passed to requestBody as given, with the merged headers.
        LogUtil.d("doHttpPut_Url:$url")
        val netHeader = reoperateHeader(header)
        val networkCallback = MyNetworkCallback(callback,queryString)
        OkHttpUtils.put()
                .url(NetUtils.route(url)).headers(netHeader).requestBody(body).build()
                .execute(networkCallback)
    }


    /**
     * 获取超时时间
     */
    fun getREAD_TIME_OUT(): Long {
        return READ_TIME_OUT
    }

    fun getWRITE_TIME_OUT(): Long {
        return WRITE_TIME_OUT
    }

    /**
     * 重铸头部
     */

    fun reoperateHeader(header: Map<String, String>?) : ArrayMap<String, String>{
        // Always returns a new map and never changes the caller's map. With null input the map
        // holds only baseparams, or nothing if getCommonInfo throws, since that case is caught.
        // With {"token":"x"} it returns baseparams plus token; here getCommonInfo is not inside a
        // try. A map that already contains baseparams is copied unchanged.
        LogUtil.d("reoperateHeader-----")
        var netHeader = ArrayMap<String, String>()
        if (header == null) {
            try {
                val reportHeader = CommonUtils.getCommonInfo(MyApplication.getAppContext()).toString()
                LogUtil.d("reportHeader--$reportHeader")

                netHeader.put("baseparams", reportHeader)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            if (!header!!.containsKey("baseparams")) {
                val reportHeader = CommonUtils.getCommonInfo(MyApplication.getAppContext()).toString()
                netHeader.put("baseparams", reportHeader)
                for ((key, value) in header) {
                    netHeader.put(key,value)
                }
            } else {
                netHeader.putAll(header)
            }
        }

        return netHeader
    }

    /**
     * Same multipart upload as the other file POST, but the given timeout is applied to the
     * connect, read and write timeouts.
     */
    fun doHttpPost(url: String,timeout: Long, queryString: String, header: Map<String, String>?, body: Map<String, String>?, file: File, filename: String, callback: OnNetworkResponse) {
        LogUtil.d("doHttpPost:$url")
        val netHeader = reoperateHeader(header)
        val networkCallback = MyNetworkCallback(callback, queryString)
        OkHttpUtils.post()
            .addFile("file", filename, file)
            .url(NetUtils.route(url))
            .params(body)
            .headers(netHeader)
            .build()
            .connTimeOut(timeout)
            .readTimeOut(timeout)
            .writeTimeOut(timeout)
            .execute(networkCallback)
    }
}
