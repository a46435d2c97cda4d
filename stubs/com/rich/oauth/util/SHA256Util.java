package com.rich.oauth.util;

import okio.ByteString;

/**
 * Stand-in for the RichAuth SDK's SHA256Util (not served here): the SHA-256 digest of a string's
 * UTF-8 bytes as lower-case hex, by okio (served with okhttp).
 */
public final class SHA256Util {

    private SHA256Util() {
    }

    public static String getSHA256StrJava(String text) {
        return ByteString.encodeUtf8(text).sha256().hex();
    }
}
