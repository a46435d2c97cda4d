package com.huawei.hms.common;

/**
 * Stand-in for Huawei's ApiException (HMS is not served here): a failed HMS call.
 */
public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;
}
