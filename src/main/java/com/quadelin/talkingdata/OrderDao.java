package com.quadelin.talkingdata;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface OrderDao {

    /** Saves an order; an order already stored under the same number is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Order order);

    @Query("DELETE FROM orders WHERE orderId = :orderId")
    void deleteOrderById(String orderId);

    /** Stores the final report result (1 or -1) of an order and when it arrived. */
    @Query("UPDATE orders SET updateCompleted = :completed, endTime = :endTime WHERE orderId = :orderId")
    void updateCompleted(String orderId, int completed, long endTime);

    /** The orders still to be polled with the given report status, oldest first. */
    @Query("SELECT * FROM orders WHERE updateCompleted = :status AND available = 1 ORDER BY startTime ASC")
    List<Order> getOrderByStatus(int status);
}
