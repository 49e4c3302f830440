// Stand-in for the com.arcsoft.face face-engine SDK (not available): bitmap helpers that make the engine's BGR24 input.
package com.arcsoft.face.util;

import android.graphics.Bitmap;

public class ImageUtils {
    /** The bitmap cropped to a width that is a multiple of 4 and an even height. */
    public static Bitmap alignBitmapForBgr24(Bitmap bitmap) {
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() & ~3, bitmap.getHeight() & ~1);
    }

    /** The pixels as B, G, R bytes, row by row. */
    public static byte[] bitmapToBgr24(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        byte[] out = new byte[px.length * 3];
        for (int i = 0; i < px.length; i++) {
            out[i * 3] = (byte) px[i];
            out[i * 3 + 1] = (byte) (px[i] >> 8);
            out[i * 3 + 2] = (byte) (px[i] >> 16);
        }
        return out;
    }
}
