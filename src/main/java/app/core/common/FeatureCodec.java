/*
 * Turns a feature string into URL-safe Base64 of its UTF-8 bytes, with no line breaks and with
 * padding kept, and decode reverses encode.
 */
package app.core.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 特征值编码：URL安全的Base64，可放入BackMessage('...')中原样传回
 */
public class FeatureCodec {
    public static String encode(String feature) {
        return Base64.encodeToString(feature.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String decode(String text) {
        return new String(Base64.decode(text, Base64.URL_SAFE), StandardCharsets.UTF_8);
    }
}
