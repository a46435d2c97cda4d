/*
 * Mirrors a payment reply with the keys listed in the comment below, holding every value as a
 * string, plus a nested PrepayParams. A newly built object has "" in all string fields, here and
 * in PrepayParams, but null for prepay_params. Readers therefore get empty text rather than null
 * for values never set, while prepay_params must be null-checked. Setters and getters only store
 * and return values; nothing validates or converts them.
 */
package com.quadelin.model;

public class HipoPay {

    /**
     * amount :
     * currency :
     * out_trade_id :
     * payment_no :
     * prepay_params : null
     * product_info :
     * settle_currency :
     * status :
     * trade_time :
     * trade_type :
     */

    private String amount = "";
    /**
     * Like amount, currency and settle_currency hold text exactly as stored; no conversion happens
     * in this class.
     */
    private String currency = "";
    private String out_trade_id = "";
    private String payment_no = "";
    /**
     * Fully qualified nested type; it starts null, unlike the string fields, so check it before
     * reading its values.
     */
    private com.quadelin.model.HipoPay.PrepayParams prepay_params = null;
    private String product_info = "";
    private String settle_currency = "";
    private String status = "";
    /**
     * trade_time is text in whatever format was set.
     */
    private String trade_time = "";
    private String trade_type = "";

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getOut_trade_id() {
        return out_trade_id;
    }

    public String getPayment_no() {
        return payment_no;
    }

    public com.quadelin.model.HipoPay.PrepayParams getPrepay_params() {
        return prepay_params;
    }

    public String getProduct_info() {
        return product_info;
    }

    public String getSettle_currency() {
        return settle_currency;
    }

    public String getStatus() {
        return status;
    }

    public String getTrade_time() {
        return trade_time;
    }

    public String getTrade_type() {
        return trade_type;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setOut_trade_id(String out_trade_id) {
        this.out_trade_id = out_trade_id;
    }

    public void setPayment_no(String payment_no) {
        this.payment_no = payment_no;
    }

    public void setPrepay_params(com.quadelin.model.HipoPay.PrepayParams prepay_params) {
        this.prepay_params = prepay_params;
    }

    public void setProduct_info(String product_info) {
        this.product_info = product_info;
    }

    public void setSettle_currency(String settle_currency) {
        this.settle_currency = settle_currency;
    }

    /**
     * Accepts null, and a null passed here replaces the "" default; the other setters behave the
     * same way.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public void setTrade_time(String trade_time) {
        this.trade_time = trade_time;
    }

    public void setTrade_type(String trade_type) {
        this.trade_type = trade_type;
    }

    /**
     * Parameters carried under prepay_params; all nine fields start as "" and hold plain text.
     */
    public static class PrepayParams {
        private String appid = "";
        private String nonceStr = "";
        private String order_no = "";
        private String packageValue = "";
        private String partnerId = "";
        /**
         * prepayId and prepay_id below are separate fields with their own accessors; writing one
         * leaves the other as it was.
         */
        private String prepayId = "";
        private String prepay_id = "";
        /**
         * sign is stored as received; no signature is computed or checked here.
         */
        private String sign = "";
        /**
         * timeStamp is text, so comparing it numerically needs a parse.
         */
        private String timeStamp = "";

        public String getAppid() {
            return appid;
        }

        public String getNonceStr() {
            return nonceStr;
        }

        public String getOrder_no() {
            return order_no;
        }

        public String getPackageValue() {
            return packageValue;
        }

        public String getPartnerId() {
            return partnerId;
        }

        public String getPrepayId() {
            return prepayId;
        }

        public String getPrepay_id() {
            return prepay_id;
        }

        public String getSign() {
            return sign;
        }

        public String getTimeStamp() {
            return timeStamp;
        }

        public void setAppid(String appid) {
            this.appid = appid;
        }

        public void setNonceStr(String nonceStr) {
            this.nonceStr = nonceStr;
        }

        public void setOrder_no(String order_no) {
            this.order_no = order_no;
        }

        public void setPackageValue(String packageValue) {
            this.packageValue = packageValue;
        }

        public void setPartnerId(String partnerId) {
            this.partnerId = partnerId;
        }

        public void setPrepayId(String prepayId) {
            this.prepayId = prepayId;
        }

        public void setPrepay_id(String prepay_id) {
            this.prepay_id = prepay_id;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }

        public void setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
        }
    }
}
