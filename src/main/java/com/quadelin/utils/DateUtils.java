package com.quadelin.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date strings in the device's time zone. A new SimpleDateFormat is made on each call, because
 * the class is not thread safe and these are called from worker threads too.
 */
public class DateUtils {

    public static final String PATTERN_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    public static final String PATTERN_DATE = "yyyy-MM-dd";

    /**
     * Now as "yyyy-MM-dd HH:mm:ss", for example "2024-05-01 09:30:00".
     */
    public static String getStringDate() {
        return format(new Date(), PATTERN_DATE_TIME);
    }

    /**
     * Today as "yyyy-MM-dd"; equal strings mean the same calendar day.
     */
    public static String getStringDateShort() {
        return format(new Date(), PATTERN_DATE);
    }

    /**
     * Whole hours from the millisecond time stamp until now (rounded down). A time in the future
     * gives a negative count.
     */
    public static int getHourDelay(long timeMillis) {
        long diff = System.currentTimeMillis() - timeMillis;
        return (int) (diff / (60L * 60L * 1000L));
    }

    /**
     * The millisecond time stamp in the given SimpleDateFormat pattern.
     */
    public static String convertStamptoDate(long timeMillis, String pattern) {
        return format(new Date(timeMillis), pattern);
    }

    /**
     * The millisecond time stamp as a day, "yyyy-MM-dd".
     */
    public static String convertStamptoDate2(long timeMillis) {
        return format(new Date(timeMillis), PATTERN_DATE);
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
