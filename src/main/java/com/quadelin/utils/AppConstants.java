/*
 * Shared string constants for the token, first-open and region-type keys.
 */
package com.quadelin.utils;

public class AppConstants {

    public static final String TOKEN = "token";

    public static final String FIRST_OPEN = "first_open";

    public static final String REGION_TYPE="region_type";
}
