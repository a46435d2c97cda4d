package com.quadelin.talkingdata;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One paid order whose payment report OrderTrackHelper polls for. The order number is the key, so
 * saving the same order again replaces the old row and starts it over.
 */
@Entity(tableName = "orders")
public class Order {

    @PrimaryKey
    @NonNull
    private String orderId = "";

    /** When the order was saved, in milliseconds. */
    private long startTime;

    /** When the report reached a final result (updateCompleted), in milliseconds; 0 until then. */
    private long endTime;

    /** 0 while the report is pending, 1 once reported, -1 when the server rejected it. */
    private int updateCompleted;

    /** 1 while the row may be polled. */
    private int available;

    /** The user who placed the order; sent with the first-pay event. */
    private String userId;

    @NonNull
    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(@NonNull String orderId) {
        this.orderId = orderId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getUpdateCompleted() {
        return updateCompleted;
    }

    public void setUpdateCompleted(int updateCompleted) {
        this.updateCompleted = updateCompleted;
    }

    public int getAvailable() {
        return available;
    }

    public void setAvailable(int available) {
        this.available = available;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
