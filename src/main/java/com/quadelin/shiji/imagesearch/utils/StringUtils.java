package com.quadelin.shiji.imagesearch.utils;

public class StringUtils {

    /**
     * True for null, "" and text made only of whitespace.
     */
    public static boolean isEmptyString(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotEmptyString(String str) {
        return !isEmptyString(str);
    }

    /**
     * True only for a non-empty run of ASCII digits 0-9 (no sign, no decimal point), such as the
     * numeric id at the end of a media-store Uri.
     */
    public static boolean isNumeric(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
