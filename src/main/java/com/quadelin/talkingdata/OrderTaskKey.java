package com.quadelin.talkingdata;

/**
 * Names a finished polling task: its place in OrderTrackHelper's order list and the order number.
 */
public class OrderTaskKey {

    private final int index;
    private final String orderId;

    public OrderTaskKey(int index, String orderId) {
        this.index = index;
        this.orderId = orderId;
    }

    public int getIndex() {
        return index;
    }

    public String getOrderId() {
        return orderId;
    }
}
