package com.tendcloud.tenddata;

/**
 * Stand-in for TalkingData's TalkingDataOrder (the SDK is not served here): an order reported
 * with TalkingDataSDK.onPlaceOrder / onOrderPaySucc.
 */
public class TalkingDataOrder {
    private final String orderId;
    private final int total;
    private final String currencyType;

    private TalkingDataOrder(String orderId, int total, String currencyType) {
        this.orderId = orderId;
        this.total = total;
        this.currencyType = currencyType;
    }

    public static TalkingDataOrder createOrder(String orderId, int total, String currencyType) {
        return new TalkingDataOrder(orderId, total, currencyType);
    }

    @Override
    public String toString() {
        return "order[orderId=" + orderId + ", total=" + total + ", currencyType=" + currencyType + "]";
    }
}
