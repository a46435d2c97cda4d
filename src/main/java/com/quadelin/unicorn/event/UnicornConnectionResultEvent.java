/*
 * Handles the customer-service SDK's staff-connection result. A result code other than 200 is only
 * logged; a successful result stores the session id in UnicornHelper, builds an analytics JSON
 * payload and uploads it both as the GrowingIO event "connectSuccess" and to the Aliyun log. Page
 * source and product JSON come from the setters, so callers set them before the SDK fires the
 * event. For product and order pages it also schedules a delayed message carrying productObj to
 * UnicornHelper's handler. eventCallback is never invoked.
 */
package com.quadelin.unicorn.event;

import android.app.Activity;
import android.content.Context;
import android.os.Message;

import com.google.gson.Gson;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.unicorn.UnicornHelper;
import com.quadelin.unicorn.enums.PageSourceEnum;
import com.quadelin.utils.DateUtils;
import com.quadelin.utils.event.GrowingIOHelper;
import com.qiyukf.unicorn.api.event.EventCallback;
import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.entry.ConnectionStaffResultEntry;

import org.json.JSONException;
import org.json.JSONObject;

public class UnicornConnectionResultEvent implements UnicornEventBase<ConnectionStaffResultEntry> {

    /**
     * Raw code resolved through PageSourceEnum.getBySource; left at 0 it resolves to UNKNOWN, so
     * no page_source is sent and nothing is posted to the handler.
     */
    private int pageSource;
    /**
     * Optional payload; it is read for "spuId" or "orderId" and forwarded as the message object,
     * and null is tolerated.
     */
    private JSONObject productObj;

    public void setPageSource(int pageSource) {
        this.pageSource = pageSource;
    }

    public void setProductObj(JSONObject productObj) {
        this.productObj = productObj;
    }

    @Override
    public void onEvent(ConnectionStaffResultEntry connectionStaffResultEntry, Context context, EventCallback<ConnectionStaffResultEntry> eventCallback) {


        // Serializes the whole entry with Gson so the log shows every field of the failed result;
        // no analytics event is sent in this case.
        if (connectionStaffResultEntry.getCode() != 200) {
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"客服连接结果事件, error code: " + new Gson().toJson(connectionStaffResultEntry));
            return;
        }

        // A zero session id leaves the id already stored in UnicornHelper untouched.
        if (connectionStaffResultEntry.getSessionId() != 0){
            UnicornHelper.getInstance().setCrtSessionId(connectionStaffResultEntry.getSessionId());

        }
        try {

            JSONObject conStaffJson = new JSONObject();
            PageSourceEnum pageSourceEnum = PageSourceEnum.getBySource(pageSource);

            // UNKNOWN is excluded so that an unset or unmatched source leaves page_source out
            // instead of sending the placeholder name.
            if (!pageSourceEnum.equals(PageSourceEnum.UNKNOWN)) {
                conStaffJson.put("page_source", pageSourceEnum.getName());
            }

            switch (pageSourceEnum) {
                case SPU_DETAIL:
                    if (productObj != null && productObj.has("spuId")) {
                        conStaffJson.put("product_spu_id", productObj.optString("spuId"));
                    }

                    // Only with an Activity context, productObj (possibly null) is posted to
                    // UnicornHelper's handler as MSG_SEND_PRODUCT after 500 ms.
                    if (context instanceof Activity) {
                        Message message = new Message();
                        message.what = UnicornHelper.MSG_SEND_PRODUCT;
                        message.obj = productObj;
                        UnicornHelper.getInstance().mHandler.sendMessageDelayed(message, 500);
                    }

                    break;
                case ORDER_DETAIL:
                    if (productObj != null && productObj.has("orderId")) {
                        conStaffJson.put("orderID_var", productObj.optString("orderId"));
                    }
                    // Same delayed hand-off as the product case, but tagged MSG_SEND_ORDER so the
                    // handler can tell the two payloads apart.
                    if (context instanceof Activity) {
                        Message message = new Message();
                        message.what = UnicornHelper.MSG_SEND_ORDER;
                        message.obj = productObj;
                        UnicornHelper.getInstance().mHandler.sendMessageDelayed(message, 500);
                    }
                    break;
                default: break;
            }

            // This status value separates the full connection from the staff-request event, which
            // is uploaded under the same GrowingIO event name.
            conStaffJson.put("status", "深连接");
            conStaffJson.put("serviceName_var", connectionStaffResultEntry.getStaffName());
            conStaffJson.put("pageName_var", "客服页面");
            conStaffJson.put("service_id", connectionStaffResultEntry.getStaffRealId());

            conStaffJson.put("created_at_var", DateUtils.getStringDate());
            conStaffJson.put("session_id_var", connectionStaffResultEntry.getSessionId());

            GrowingIOHelper.gioUplaod("connectSuccess", conStaffJson);
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "客服连接结果事件: " + conStaffJson);
        } catch (JSONException | NullPointerException e) {
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "客服连接结果事件, error: " + e.getMessage());
        }
    }


}
