/*
 * Converts bytes to and from Base64 text with android.util.Base64; decode reads the DEFAULT
 * alphabet and throws IllegalArgumentException on malformed text.
 */
package com.welnorex.codec;

import android.util.Base64;

/**
 * Base64 over android.util.Base64; encode writes no line breaks, since its output goes into
 * data: URIs and stored settings.
 */
public class Base64Codec {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
