/*
 * Makes timestamp strings for the current time, for example to use in file names, from a
 * per-thread SimpleDateFormat.
 */
package com.quadelin.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SimpleDateFormatUtil {
    /*
     * SimpleDateFormat不是线程安全的，使用ThreadLocal解决
     * SimpleDateFormat avoid thread insecurity.
     */
    private final static ThreadLocal<SimpleDateFormat> DATE_FORMATTER = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()));

    public static String generateTimestamp() {
        return DATE_FORMATTER.get().format(new Date());
    }
}
