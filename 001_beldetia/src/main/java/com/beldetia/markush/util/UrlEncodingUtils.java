/*
 * Converts strings to and from application/x-www-form-urlencoded form in UTF-8, turning the
 * checked encoding exception into an Error.
 */
package com.beldetia.markush.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class UrlEncodingUtils {
    private static final String CHARSET = StandardCharsets.UTF_8.name();

    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, CHARSET);
        } catch (final UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this exception is not expected.
            throw new Error(e);  // this should not happen
        }
    }

    public static String restore(String s) {
        try {
            return URLDecoder.decode(s, CHARSET);
        } catch (final UnsupportedEncodingException e) {
            throw new Error(e); // won't happen
        }
    }
}
