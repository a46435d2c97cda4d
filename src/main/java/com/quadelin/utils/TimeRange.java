/*
 * Compares two Calendar instants: one check for the same calendar day, one for a gap of at most
 * about a minute.
 */
package com.quadelin.utils;

import java.util.Calendar;

public class TimeRange {
    /**
     *判断是否是同一天
     *
     * @param cal1 Calendar
     * @param cal2 Calendar
     */
    public static Boolean sameDay(Calendar cal1, Calendar cal2) {
        // Each field is read in its own calendar's time zone, so two calendars in different zones
        // can show the same instant on different days.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * 判断cal1比cal2晚的时间是否不超过1分钟（按整分钟计）
     */
    public static Boolean sameMinute(Calendar cal1, Calendar cal2) {
        Long date1 = cal1.getTime().getTime();
        Long date2 = cal2.getTime().getTime();
        // Long division truncates, so 119999 ms becomes 119 s, then 1 minute, which is true;
        // 120000 ms becomes 2 minutes, which is false. When cal1 is earlier, the difference is
        // zero or negative, which also gives true.
        Long diffSec = (date1 - date2) / 1000;
        LogUtil.d("diffSec:" + diffSec);
        Long diffMin = diffSec / 60;
        LogUtil.d("diffMin:" + diffMin);
        if (diffMin >  1) {
           return false;
        }
        return true;
    }
}
