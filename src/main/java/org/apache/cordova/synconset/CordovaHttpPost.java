/*
 * Sends a form-encoded POST on whatever thread runs it, then reports the outcome either to a
 * Cordova CallbackContext or to a NetUtils.Callback, depending on which constructor built the
 * object. run() times the exchange and logs success or failure through uploadSuccessLog and
 * uploadErrorLog from CordovaHttp. For some URLs it also checks the status field of the JSON body
 * before handing the raw body to the caller. A non-2xx code or a transport error ends the call
 * with an error report instead of the body.
 */
package org.apache.cordova.synconset;

import android.util.ArrayMap;

import com.quadelin.shiji.MyApplication;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.NetUtils;

import java.net.UnknownHostException;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.cordova.CallbackContext;
import com.github.kevinsawicki.http.HttpRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaHttpPost extends CordovaHttp implements Runnable {

	/**
	 * Set only by the callback constructor. When it is non-null, run() reports errors through
	 * respondError instead of building its own JSON error, and it hands the body to onScucess.
	 */
	private NetUtils.Callback mInnerCallback;
    /**
     * Creates a new HTTP request.
     * @param url 请求地址
     * @param params 请求参数
     * @param headers 请求头
     * @param callbackContext
     */
    public CordovaHttpPost(String url, Map<?, ?> params, Map<String, String> headers, CallbackContext callbackContext) {
		// This constructor leaves mInnerCallback null, so the outcome goes only to the
		// CallbackContext.
		super(url, params, headers, callbackContext);
	}

    @Override
	public void run() {
    	try {
            starttime = System.currentTimeMillis();
            LogUtil.d("CordovaHttpPost---Url:"+getUrl());
			HttpRequest request = HttpRequest.post(getUrl());
			// Headers, the accepted charset and the form fields are added after
			// configure(request), and all of them before the request is sent.
			configure(request);
			request.acceptCharset("UTF-8");
			request.headers(getHeaders());
			request.form(getParams());

			// 请求完成，记录结束时间
			int code = request.code();
			// request.code() above sends the request and waits for the status, and body() then
			// reads the whole response, so endtime also covers the time to read the body.
			String body = request.body();

			JSONObject response = new JSONObject();
            endtime = System.currentTimeMillis();
            if (code >= 200 && code < 300) {
            	// 正常，上传记录的接口成功
                uploadSuccessLog(getUrl(),body,endtime-starttime);
			} else {
                // 异常，上传错误日志
                if(MyApplication.getApplication()!=null) {
                	LogUtil.e("CordovaHTTP","");
                    // The caller gets a reply only when MyApplication.getApplication() is
                    // non-null. In either case the failure is logged as type 3, and run() returns
                    // without delivering the body.
                    if (mInnerCallback != null) {
                    	respondError("code is "+code);
                    } else {
						response.put("status", code);
						response.put("error", "code is "+code);
						if (getCallbackContext() != null) {
							getCallbackContext().error(response);
						}
                    }
                }
                uploadErrorLog(3,getUrl(),code+"",endtime-starttime);
                return;
			}

            try{
                // A body that is not JSON throws here and is logged as type 4 by the catch below,
                // but the raw body is still delivered to the caller afterwards.
                JSONObject json = new JSONObject(body);
                LogUtil.d("CordovaPost:"+body);
                if(json.optInt("status") == 1){
                    // 状态码==1 接口成功
                    if(getUrl().contains("shoplus-buyer/login/query/user")){
                        JSONObject user = json.optJSONObject("user");
                        String userId = user.optString("user_id");
                        String mobile = user.optString("mobile");
                    }
                }else{
                    // When status is not 1, the order-submission URL logs a map of msg and the
                    // full body, but only if msg is present. The user-query login URL logs type 1
                    // only for status -1009, and any other URL logs the body as type 4.
                    if(getUrl().contains("shoplus-buyer/v2/submit_order")){
                        // 提单接口
                        if(json.has("msg")){
                            String msg = json.optString("msg");
                            ArrayMap<String,String> map = new ArrayMap<String, String>();
                            map.put("msg",msg);
                            map.put("response",body);
                            uploadErrorLog(4,getUrl(),map,endtime-starttime);
                        }
                    }else if(getUrl().contains("shoplus-buyer/login/query/user")){
                        if(json.has("status") && json.optInt("status") == -1009){
                            uploadErrorLog(1,getUrl(),body,endtime-starttime);
                        }
                    }else{
                        uploadErrorLog(4,getUrl(),body,endtime-starttime);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                uploadErrorLog(4,getUrl(),body,endtime-starttime);
            }

			response.put("data", body);
			if (getCallbackContext() != null) {
				// success receives the raw body string, and the response object filled here is not
				// passed on.
				getCallbackContext().success(body);
			}

            // Both deliveries are checked, but each constructor sets up only one of them, because
            // the callback constructor passes a null CallbackContext.
            if (mInnerCallback != null) {
                mInnerCallback.onScucess(body);
            }
		} catch (JSONException e) {
			respondError("There was an error generating the response");
            uploadErrorLog(4,getUrl(),e.getMessage(),endtime-starttime);
        } catch (HttpRequest.HttpRequestException e) {
            final HttpRequest.HttpRequestException exception = (HttpRequest.HttpRequestException) e;
            // The cause of the exception picks the message. An unresolvable host uses the
            // two-argument respondError with 0, and every other case passes only a message.
            if (exception.getCause() instanceof UnknownHostException) {
                respondError(0, "The host could not be resolved");
            } else if (exception.getCause() instanceof SSLHandshakeException) {
                respondError("SSL handshake failed");
            } else {
                respondError("There was an error with the request");
            }
            uploadErrorLog(4,getUrl(),e.getMessage(),endtime-starttime);
		}catch (Exception e) {
            // Any other exception is logged, but no error reaches the caller.
            uploadErrorLog(4,getUrl(),e.getMessage(),endtime-starttime);
		}
	}

    /**
     * 兼容使用接口回调的请求
     * @param url
     * @param params
     * @param headers
     * @param innerCallback
     */
    public CordovaHttpPost(String url, Map<?, ?> params, Map<String, String> headers, NetUtils.Callback innerCallback) {
        // Passes a null CallbackContext to super, so only innerCallback receives the outcome.
        super(url, params, headers, null);
        this.mInnerCallback = innerCallback;
    }
}
