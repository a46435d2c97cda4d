/*
 * Sends a GET request with the stored URL, query parameters and headers, and reports the result to
 * either a Cordova callback context or a NetUtils callback, depending on which constructor built
 * the object. A 2xx response delivers the raw body as success; any other code reports an error and
 * logs it with type 3. Only when a NetUtils callback is set does a 2xx body go on to be parsed as
 * JSON, where a status other than 1 is logged as a type 4 error. Transport and JSON failures are
 * turned into failure messages in the catch blocks, and the starttime and endtime fields time each
 * request for the logs.
 */
package org.apache.cordova.synconset;

import com.quadelin.utils.LogUtil;
import com.quadelin.utils.NetUtils;

import java.net.UnknownHostException;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import com.github.kevinsawicki.http.HttpRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable that sends the request as a GET rest call
 */
public class CordovaHttpGet extends CordovaHttp implements Runnable {
  private NetUtils.Callback mInnerCallback;
  private CordovaInterface mCordova;

  public CordovaHttpGet(String urlString, Map<?, ?> params, Map<String, String> headers, CallbackContext callbackContext) {
    super(urlString, params, headers, callbackContext);
  }

  public CordovaHttpGet(CordovaInterface cordova, String urlString, Map<?, ?> params, Map<String, String> headers, CallbackContext callbackContext) {
    super(urlString, params, headers, callbackContext);
    this.mCordova= cordova;
  }
  
  /**
   * Passes a null callback context to the parent, so results from this path reach only the
   * NetUtils callback.
   */
  public CordovaHttpGet(String urlString, Map<?, ?> params, Map<String, String> headers, NetUtils.Callback callback){
    super(urlString, params, headers, null);
    this.mInnerCallback = callback;
  }

  @Override
  public void run() {
    try {
      starttime = System.currentTimeMillis();
      LogUtil.d("CordovaHttpGet---Url:" + getUrl());
      // The false flag tells HttpRequest not to URL-encode the parameters when it appends them to
      // the query string.
      HttpRequest request = HttpRequest.get(getUrl(), getParams(), false);
      this.configureRequest(request);
      request.acceptCharset("UTF-8");
      request.headers(getHeaders());


      // Send the response back to the client
      int code = request.code();
      String str = request.body("UTF-8");

      JSONObject response = new JSONObject();

        // Taken after the body is read, so the logged duration covers the full download, not just
        // the status line.
        endtime = System.currentTimeMillis();
      if(code >= 200 && code < 300){
          LogUtil.d("url:"+getUrl()+"   body:"+str);
          uploadSuccessLog(getUrl(),str,endtime - starttime);
          // The raw body is stored as is, so a body that is not a JSON object still reaches the
          // success callback.
          response.put("data", str);
          if (this.getCallbackContext() != null) {
              this.getCallbackContext().success(str);
          }
          // When there is no NetUtils callback, the method returns here, so the JSON status check
          // below runs only for NetUtils callers.
          if(mInnerCallback==null){
              getUrl().contains("shoplus-buyer/wechat/is_register");
              return;
          }else{
            this.mInnerCallback.onScucess(str);
          }
      }else {
        // 记录失败信息到 response 中
        if(this.mInnerCallback != null){
          // A NetUtils caller gets only a message string, while a Cordova caller gets a JSON
          // object holding both the status code and the message.
          this.fail("code is "+code);
        } else {
          response.put("status", code);
          response.put("error", "code is "+code);
          if (this.getCallbackContext() != null) {
              this.getCallbackContext().error(response);
          }
        }

        // Type 3 marks a non-2xx HTTP code; the other error logs in this method use type 4.
        uploadErrorLog(3,getUrl(),code+"",endtime - starttime);
          return;
      }
      try{
          JSONObject resultJsob=new JSONObject(str);
          LogUtil.d("CordovaGet:"+str);
          if(resultJsob.optInt("status")==1){

          }else{
              // On this payment endpoint, a body containing either of the two listed messages is
              // logged as a success, not as an error.
              if(getUrl().contains("shoplus-buyer/apppay/get/tn")){
                  if(resultJsob.has("data")){
                      if(resultJsob.getString("data").contains("订单已超时失效") || resultJsob.getString("data").contains("请勿重复支付")){
                          uploadSuccessLog(getUrl(),str,endtime - starttime);
                      }else {
                          uploadErrorLog(4,getUrl(),str,endtime - starttime);
                      }
                  }
              }else {
                  uploadErrorLog(4,getUrl(),str,endtime - starttime);
              }
          }
      }catch (Exception e){
          e.printStackTrace();
          uploadErrorLog(4,getUrl(),str,endtime - starttime);
      }
    } catch (JSONException e) {
        this.fail("There was an error generating the response");
        uploadErrorLog(4,getUrl(),e.getMessage(),(endtime-starttime));
        return;
    } catch (HttpRequest.HttpRequestException e2) {
        // HttpRequest wraps the underlying I/O exception, so the cause decides which message is
        // reported; an unresolved host is also given code 0.
        Throwable exception = e2.getCause();
        if (exception instanceof UnknownHostException) {
            this.failWithCode(0,"The host could not be resolved");

        } else if(exception instanceof SSLHandshakeException) {
            this.fail("SSL handshake failed");
        } else {
            this.fail("There was an error with the request");
        }
        uploadErrorLog(4,getUrl(),e2.getMessage(),(endtime-starttime));
        return;
    }catch (NullPointerException e) {
        this.fail("There was an nullpoint error generating the response");
        uploadErrorLog(4,getUrl(),e.getMessage(),(endtime-starttime));
        return;
    }
  }
}
