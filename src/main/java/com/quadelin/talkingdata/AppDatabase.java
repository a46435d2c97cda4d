package com.quadelin.talkingdata;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's local database of orders waiting for their payment report (see OrderTrackHelper).
 */
@Database(entities = {Order.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static final String DB_NAME = "order_track.db";

    private static volatile AppDatabase instance;

    public abstract OrderDao orderDao();

    /**
     * The one database, built on first use. Main-thread queries are allowed because
     * OrderTrackHelper.updateOrder is also called from the UI thread (payment callbacks); every
     * statement touches a single row.
     */
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DB_NAME)
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return instance;
    }
}
