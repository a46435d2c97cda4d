/*
 * Builds analytics events for app launches and sends them through the GrowingIO tracker. A launch
 * link enters the two-argument gioSMSLink, which picks a flag from the link's type and passes it
 * to the three-argument version. That version parses either an SMS-link query or a PDF-link
 * segment into a JSONObject. gioVisit builds a visit event from the TalkingData id. Both send
 * their events through gioUplaod, which stamps shared fields before calling track. gioSetEver sets
 * evar values with the same environment field.
 */
package com.quadelin.utils.event;

import com.growingio.android.sdk.collection.AbstractGrowingIO;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.talkingdata.TalkingDataHelper;
import com.quadelin.utils.DateUtils;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.ShareprefrenceHelper;

import io.paperdb.Paper;

import org.json.JSONException;
import org.json.JSONObject;

public class GrowingIOHelper {


    /**
     * 拉起app时调用，传入拉起的链接
     */
    public static void gioSMSLink(String data, String event)
    {
        // A link with type=h5 maps to flag 2 and type=rn to flag 1, and a link with neither is not
        // tracked. A null data throws NullPointerException. The h5 check runs first, so a link
        // containing both uses flag 2.
        if(data.contains("type=h5"))
        {
            gioSMSLink(data, 2, event);
        }else if(data.contains("type=rn"))
        {
            gioSMSLink(data, 1, event);
        }
    }

    /**
     * Adds environment=production to the caller's own object before passing it to setEvar. A
     * JSONException from put is only printed, and setEvar still runs.
     */
    public static void gioSetEver(JSONObject eventProps)
    {
        AbstractGrowingIO growingIO = AbstractGrowingIO.getInstance();
        try {
            eventProps.put("environment","production");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        growingIO.setEvar(eventProps);
    }

    /**
     * Mutates the passed object in place and then tracks it under the given event name.
     */
    public static void gioUplaod(String event, JSONObject eventProps)
    {
        AbstractGrowingIO growingIO = AbstractGrowingIO.getInstance();
        try {
            eventProps.put("environment","production");
            // created_at_var is overwritten with the current date string, so the value that
            // callers such as gioVisit already put is replaced.
            eventProps.put("created_at_var", DateUtils.getStringDate());
            // areaVersion is filled only when the caller did not set it, from the regionType entry
            // of the default Paper book; a missing entry becomes an empty string.
            if(!eventProps.has("areaVersion")) {
                LogUtil.d("regionType:"+ (Paper.book().read("regionType")==null?"":(String)Paper.book().read("regionType")));
                eventProps.put("areaVersion", (Paper.book().read("regionType")==null?"":(String)Paper.book().read("regionType")));
            }
        } catch (JSONException e) {
            // If a put fails, the event is still tracked with whatever fields were added before
            // the failure.
            e.printStackTrace();
        }

        LogUtil.d("gioUplaod:"+ eventProps.toString());
        growingIO.track(event, eventProps);
    }


    /**
     * visitTag 0 selects the first-login-open status; any other value gets the login/registration
     * status.
     */
    public static void gioVisit(int visitTag) {
        try {
            String talkData = TalkingDataHelper.getInstance().getTalkingDataId();
            JSONObject talkingDataObj = new JSONObject();
            talkingDataObj.put("TalkingData_id", talkData);
            String status = "登录/注册过程";
            if(visitTag == 0) status = "首次登录打开";

            talkingDataObj.put("status", status);

            talkingDataObj.put("created_at_var", DateUtils.getStringDate());
            gioUplaod("TalkingDataVisit", talkingDataObj);

        } catch (JSONException e) {
            // A JSON failure is reported to the Aliyun log, and no event is tracked.
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"gioVisit埋点错误:"+e.getMessage());
        }
    }

    /**
     * 统计打开的短信链接的内容
     */
    public static void gioSMSLink(String data, int flag, String event)
    {
        // Only one branch runs. A link containing smsLink is handled as an SMS link even if it
        // also contains pdfLink, and a link with neither sends nothing. Parsing and tracking sit
        // in separate try blocks, so a parse error still sends an event with the fields found so
        // far.
        String userId;
        String template = "";
        String page_source = "";
        String pageName = "";
        String by = "";
        String spuId = "";
        if(data.contains("smsLink"))
        {
            page_source = "短信链接";
            try {
                String[] smsLinks = null;
                int last = 0;
                // Only the text after the first '?' is parsed, and only when it holds an '&'. A
                // query with a single parameter leaves template and pageName empty.
                if(data.contains("?") && data.split("\\?").length>1)
                {
                    if(data.split("\\?")[1].contains("&"))
                    {
                        smsLinks = data.split("\\?")[1].split("&");
                        for(int i = 0; i<smsLinks.length; i++)
                        {
                            if(smsLinks[i].startsWith("template"))
                            {
                                // split("=")[1] throws when a parameter has no '=' value, which
                                // ends the whole loop through the catch below and keeps the
                                // remaining fields empty.
                                template = smsLinks[i].split("=")[1];
                            }
                            if(smsLinks[i].startsWith("tabName"))
                            {
                                by = smsLinks[i].split("=")[1];
                            }
                            if(smsLinks[i].startsWith("smsLink"))
                            {
                                last = smsLinks[i].indexOf(";");
                                if(last != -1)
                                {
                                    // Offset 8 is the length of the smsLink= prefix. For
                                    // smsLink=home;x the page name is home, cut at the first ';'.
                                    pageName = smsLinks[i].substring(8, last);
                                }else
                                {
                                    pageName = smsLinks[i].substring(8);
                                }

                            }
                        }
                    }



                }
                LogUtil.d("templete---"+template);
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            try {
                userId = ShareprefrenceHelper.getUserId();
                JSONObject userObj = new JSONObject();
                userObj.put("user_id", userId);
                // The link counts as expired whenever it contains expired=1 anywhere.
                userObj.put("urlStatus", data.contains("expired=1")?"失效":"有效");
                userObj.put("template", template);
                userObj.put("page_source", page_source);
                // Flag 1 (rn links) reports the tabName value, and any other flag reports the page
                // name taken from smsLink.
                userObj.put("pageName_var", flag==1?by:pageName);

                userObj.put("created_at_var", DateUtils.getStringDate());
                gioUplaod(event, userObj);

            } catch (JSONException e) {
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"gioVisit，gioSMSLink埋点错误:"+e.getMessage());
            }
        }else  if(data.contains("pdfLink"))
        {
            String salespuid = "";
            try {
                String[] pdfLinks = null;
                // Only the text between the first pdfLink= and any later one is read, and it is
                // split only when it contains ';'. For pdfLink=productDetail/123;pdfId=9;spuId=7,
                // the sale spu id is 123, the pdf source is 9 and the product spu id is 7.
                if(data.split("pdfLink=").length>1)
                {
                    if(data.split("pdfLink=")[1].contains(";"))
                    {
                        pdfLinks = data.split("pdfLink=")[1].split(";");
                        for(int i = 0; i<pdfLinks.length; i++)
                        {
                            if(pdfLinks[i].startsWith("productDetail"))
                            {
                                LogUtil.d("pdfLink-"+pdfLinks[i]);
                                if(pdfLinks[i].contains("/") && pdfLinks[i].split("/").length>1) {
                                    // Keeps only the part between the first and second '/', so
                                    // productDetail/123/4 also gives 123.
                                    salespuid = pdfLinks[i].split("/")[1];
                                }
                            }
                            if(pdfLinks[i].startsWith("pdfId"))
                            {
                                template = pdfLinks[i].split("=")[1];
                            }
                            if(pdfLinks[i].startsWith("spuId"))
                            {
                                spuId = pdfLinks[i].split("=")[1];
                            }
                        }
                    }
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            try {
                userId = ShareprefrenceHelper.getUserId();
                JSONObject userObj = new JSONObject();
                userObj.put("user_id", userId);
                // The pdfId value parsed into template is reported under pdf_source.
                userObj.put("pdf_source", template);
                userObj.put("sale_spu_id", salespuid);
                userObj.put("product_spu_id", spuId);
                userObj.put("created_at_var", DateUtils.getStringDate());
                gioUplaod(event, userObj);

            } catch (JSONException e) {
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"gioVisit，gioSMSLink埋点错误:"+e.getMessage());
            }
        }
    }

}
