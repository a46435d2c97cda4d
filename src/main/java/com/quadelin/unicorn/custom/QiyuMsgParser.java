/*
 * Turns chat attachment strings into the card attachment types shown by the custom holders,
 * through two entry points on one lazily created instance. parse picks a type by searching the raw
 * string for marker words. parseCustomProduct deserializes the JSON with Gson, picks a type by
 * cardType, and copies productCustomField into whichever attachment it builds.
 */
package com.quadelin.unicorn.custom;

import com.google.gson.Gson;
import com.quadelin.utils.LogUtil;
import com.qiyukf.nimlib.sdk.msg.attachment.MsgAttachment;
import com.qiyukf.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.qiyukf.unicorn.api.msg.attachment.CustomProductParser;
import com.qiyukf.unicorn.api.msg.attachment.UnicornAttachmentBase;

import lombok.Data;

public class QiyuMsgParser implements CustomProductParser, MsgAttachmentParser {
    private final static String TAG = "QiyuMsgParser";

    private static QiyuMsgParser instance;

    private QiyuMsgParser() {

    }

    /**
     * Creates the single instance on the first call and returns it on every later call.
     */
    public static QiyuMsgParser getInstance() {
        if (instance == null) {
            instance = new QiyuMsgParser();
        }
        return instance;
    }

    // 本方法用于解析七鱼自定义消息
    @Override
    public MsgAttachment parse(String s) {
        LogUtil.d(TAG, "parse, attach---" + s);
        // 这里的解析是将自定义消息通过attachstring字段携带传输的解析；
        if (s.contains("orderItem")) {
            return new QiyuCustomOrderAttachment(s);
        } else {
            if(s.contains("cardTitle")){
                return new QiyuCustomMsgOrderAttachment(s);
            }
            return new QiyuCustomProductAttachment(s);
        }
    }

    // 根据cardType选择解析消息所用的附件类型
    @Override
    public UnicornAttachmentBase parseCustomProduct(String attach) {
        LogUtil.d(TAG, "parseCustomProduct, attach---" + attach);
        MsgCustomAttachment info = null;
        try {
            info = new Gson().fromJson(attach, MsgCustomAttachment.class);

            // cardType 0 gives a product card, 1 a message order card and any other value an order
            // card. A missing cardType makes the unboxing throw a NullPointerException; like a
            // JSON syntax error, it is caught and the method returns null.
            if (info.getCardType() == 0) {
                QiyuCustomProductAttachment attachment = new QiyuCustomProductAttachment(attach);
                attachment.setCustomProductString(info.getProductCustomField());
                return attachment;
            } else if (info.getCardType() == 1) {
                QiyuCustomMsgOrderAttachment attachment = new QiyuCustomMsgOrderAttachment(attach);
                attachment.setCustomProductString(info.getProductCustomField());
                return attachment;
            } else {
                QiyuCustomOrderAttachment attachment = new QiyuCustomOrderAttachment(attach);
                attachment.setCustomProductString(info.getProductCustomField());
                return attachment;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Data
    public static class MsgCustomAttachment {
        private Long auto;
        private String goodsId;
        private Integer showCustomMsg;
        private Integer cardType;
        private Long sessionid;
        private String title;
        private String picture;
        private String url;
        private Long price;
        private Integer cmd;
        private Boolean isOpenCustomProduct;
        private String desc;
        private String productCustomField;
    }

}
