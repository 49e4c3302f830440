/*
 * Compresses a bitmap to JPEG at quality 90 and returns the bytes as Base64 on one line; a null
 * bitmap gives an empty string.
 */
package app.face.camera;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * 照片转为Base64编码的JPEG文本
 */
public class PictureHolder {
    public static String hold(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
