package com.quadelin.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The string PayTask.pay returns, for example
 * {@code resultStatus={9000};memo={};result={"alipay_trade_app_pay_response":{...}}}.
 * Status 9000 is paid, 8000 processing, 4000 failed, 5000 repeated request, 6001 cancelled by the
 * user, 6002 network error. A null or unparsable string leaves every field "".
 */
public class AliPayResponse {

    /**
     * Start of each "key={" part, for the keys the SDK writes. A value runs to the "}" just before
     * the next part (or the last "}" of the string), so braces, semicolons and "x={" inside a
     * JSON result stay intact.
     */
    private static final Pattern PART_START =
            Pattern.compile("(?:^|;)\\s*(resultStatus|memo|result|extendInfo)=\\{");

    private String resultStatus = "";
    private String memo = "";
    private String result = "";

    public AliPayResponse(String rawResult) {
        if (rawResult == null || rawResult.isEmpty()) {
            return;
        }
        Matcher matcher = PART_START.matcher(rawResult);
        String key = null;
        int valueStart = 0;
        while (matcher.find()) {
            if (key != null) {
                putValue(key, rawResult, valueStart, matcher.start());
            }
            key = matcher.group(1);
            valueStart = matcher.end();
        }
        if (key != null) {
            putValue(key, rawResult, valueStart, rawResult.length());
        }
    }

    private void putValue(String key, String raw, int start, int end) {
        int close = raw.lastIndexOf('}', end - 1);
        String value = close >= start ? raw.substring(start, close) : raw.substring(start, end);
        if ("resultStatus".equals(key)) {
            resultStatus = value;
        } else if ("memo".equals(key)) {
            memo = value;
        } else if ("result".equals(key)) {
            result = value;
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
