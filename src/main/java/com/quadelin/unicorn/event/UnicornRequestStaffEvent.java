/*
 * Handles the SDK's request-for-staff event. It builds the same kind of analytics payload as the
 * connection-result handler and uploads it as the GrowingIO event "connectSuccess" and to the
 * Aliyun log. It then always lets the request proceed through eventCallback. Page source and
 * product JSON must be set through the setters beforehand, and the session id is always sent
 * empty.
 */
package com.quadelin.unicorn.event;

import android.content.Context;

import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.unicorn.enums.PageSourceEnum;
import com.quadelin.utils.DateUtils;
import com.quadelin.utils.event.GrowingIOHelper;
import com.qiyukf.unicorn.api.event.EventCallback;
import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.entry.RequestStaffEntry;

import org.json.JSONException;
import org.json.JSONObject;

public class UnicornRequestStaffEvent implements UnicornEventBase<RequestStaffEntry> {

    /**
     * Left at 0, this resolves to PageSourceEnum.UNKNOWN, which leaves page_source out of the
     * payload.
     */
    private int pageSource;
    private JSONObject productObj;



    public void setPageSource(int pageSource) {
        this.pageSource = pageSource;
    }

    public void setProductObj(JSONObject productObj) {
        this.productObj = productObj;
    }

    @Override
    public void onEvent(RequestStaffEntry staffInfoEntry, Context context, EventCallback<RequestStaffEntry> eventCallback) {

        try {

            JSONObject staffJson = new JSONObject();

            PageSourceEnum pageSourceEnum = PageSourceEnum.getBySource(pageSource);

            if (!pageSourceEnum.equals(PageSourceEnum.UNKNOWN)) {
                staffJson.put("page_source", pageSourceEnum.getName());
            }

            // Adds only the id that matches the page; unlike the connection-result handler,
            // nothing is posted to UnicornHelper's handler.
            switch (pageSourceEnum) {
                case SPU_DETAIL:
                    if (productObj != null && productObj.has("spuId")) {
                        staffJson.put("product_spu_id", productObj.optString("spuId"));
                    }

                    break;
                case ORDER_DETAIL:
                    if (productObj != null && productObj.has("orderId")) {
                        staffJson.put("orderID_var", productObj.optString("orderId"));
                    }

                    break;
                default:
                    break;
            }

            // status and serviceName_var are written only when the request has no label; with a
            // label the payload carries neither field.
            if (staffInfoEntry.getLabel() == null || staffInfoEntry.getLabel().isEmpty()) {
                staffJson.put("status", "浅连接");
                staffJson.put("serviceName_var", "");
            }
            staffJson.put("service_id", staffInfoEntry.getStaffId());
            staffJson.put("created_at_var", DateUtils.getStringDate());

            //加入通用属性
            staffJson.put("pageName_var", "客服页面");
            staffJson.put("session_id_var", "");


            GrowingIOHelper.gioUplaod("connectSuccess", staffJson);
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "请求客服事件: " + staffJson);
         } catch (JSONException | NullPointerException e) {
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(2, "请求客服事件, error: " + e.getMessage());
        }
        // This call sits outside the try, so the staff request continues whether or not building
        // the payload failed.
        eventCallback.onProcessEventSuccess(staffInfoEntry);
    }

}
