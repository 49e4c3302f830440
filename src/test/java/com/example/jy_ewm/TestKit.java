/*
 * Builds the pictures and camera frames the tests hand in and plays the page's side of
 * MainActivity's WebView bridge. face, qr and turn draw bitmaps, while nv21 and jpeg turn them
 * into the byte forms a camera or a file would give. main builds a set-up MainActivity, call
 * invokes its "Android" JavaScript interface as the page would, and back reads the JSON of the
 * last BackMessage URL it loaded. deliver and idleUntil do Android's part of returning an activity
 * result and of running posted work on the main looper.
 */
package com.example.jy_ewm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

/** Inputs the tests hand in (pictures, frames) and the page's side of MainActivity. */
final class TestKit {
    /**
     * Traced through FaceEngine's BGR conversion (r 224, g 172, b 140) this gives Cb 103 and Cr
     * 156, and through nv21 below U 106 and V 153, all inside the detector's skin window of
     * 77..127 and 133..173, so the oval counts as skin.
     */
    static final int SKIN = 0xFFE0AC8C;

    /** A face-like shape: a skin oval with dark eyes and mouth on blue; eyes may be left out. */
    static Bitmap face(int w, int h, boolean features) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xFF3060C0);
        Paint p = new Paint();
        p.setColor(SKIN);
        // The oval is 40% wide and 55% tall, centred: for 320 x 240 it is 128 x 132 at (96, 54),
        // an aspect within 1:2..2:1 and about 17% of the picture, above the detector's 2% minimum.
        float fw = w * 0.4f, fh = h * 0.55f, x = (w - fw) / 2, y = (h - fh) / 2;
        c.drawOval(new RectF(x, y, x + fw, y + fh), p);
        // Without eyes and mouth the oval has no dark cells inside, so FaceEngine's detector finds
        // the skin region but rejects it as a face.
        if (features) {
            p.setColor(Color.BLACK);
            c.drawOval(new RectF(x + fw * 0.22f, y + fh * 0.30f, x + fw * 0.38f, y + fh * 0.40f), p);
            c.drawOval(new RectF(x + fw * 0.62f, y + fh * 0.30f, x + fw * 0.78f, y + fh * 0.40f), p);
            c.drawOval(new RectF(x + fw * 0.30f, y + fh * 0.65f, x + fw * 0.70f, y + fh * 0.75f), p);
        }
        return b;
    }

    /** A QR code of the text, side px, on a white bitmap of w x h at (left, top). */
    static Bitmap qr(String text, int side, int w, int h, int left, int top) throws Exception {
        // The matrix is side x side pixels and is copied from (left, top), so left + side and top
        // + side must stay within w and h, or setPixel throws.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                if (m.get(x, y)) b.setPixel(left + x, top + y, Color.BLACK);
        return b;
    }

    /** The whole bitmap turned by degrees. */
    static Bitmap turn(Bitmap b, float degrees) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        // The result is sized to the turned box's bounds, so 90 degrees swaps width and height and
        // other angles enlarge it.
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }

    /** The bitmap as an NV21 camera frame (BT.601). */
    static byte[] nv21(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        // A full Y plane plus one interleaved chroma plane of half its size: 320 x 240 gives 76800
        // + 38400 = 115200 bytes.
        byte[] out = new byte[w * h * 3 / 2];
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) {
                int c = px[j * w + i], r = (c >> 16) & 255, g = (c >> 8) & 255, bl = c & 255;
                // Luminance in video range: black is clamped up to 16 and white gives (56100 +
                // 128) >> 8 = 219, plus 16 = 235.
                out[j * w + i] = (byte) Math.max(16, ((66 * r + 129 * g + 25 * bl + 128) >> 8) + 16);
                // One chroma pair per 2 x 2 block, taken from its top-left pixel; for even i the
                // pair sits at row j / 2 of the chroma plane, V first at uv and U at uv + 1, the
                // NV21 order that FaceEngine's ycc reads back.
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int uv = w * h + (j / 2) * w + i;
                    out[uv] = (byte) (((112 * r - 94 * g - 18 * bl + 128) >> 8) + 128);
                    out[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * bl + 128) >> 8) + 128);
                }
            }
        return out;
    }

    static byte[] jpeg(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 95, so the decoded picture stays close to the drawn colours.
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    static MainActivity main() {
        // setup runs the activity through create, start and resume, so its WebView and bridge
        // exist before call is used.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** What the page does: Android.callCapture(json). */
    static void call(MainActivity main, String json) {
        ((MainActivity.JsBridge) shadowOf(main.webView).getJavascriptInterface("Android")).callCapture(json);
    }

    /** The JSON of the last javascript:BackMessage(...) MainActivity loaded. */
    static JSONObject back(MainActivity main) throws Exception {
        String url = shadowOf(main.webView).getLastLoadedUrl();
        // Strips the "javascript:BackMessage(" prefix and the closing parenthesis; a single-quoted
        // argument such as '{"a":1}' is taken as raw JSON, any other is first read as a JavaScript
        // string literal and its text then parsed.
        String arg = url.substring("javascript:BackMessage(".length(), url.length() - 1);
        if (arg.startsWith("'")) return new JSONObject(arg.substring(1, arg.length() - 1));
        return new JSONObject((String) new JSONTokener(arg).nextValue());
    }

    /** Hands the finished activity's result back to its caller as Android would. */
    static void deliver(Activity caller, Activity done) {
        // Robolectric matches done's starting intent with the caller's earlier
        // startActivityForResult to find the request code, then hands over done's result code and
        // intent.
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** Runs the main looper until the condition holds (work from other threads posts to it). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of idle and a 25 ms sleep, about five seconds; a condition that never
        // holds ends the loop without an error, so the caller must check the state itself.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // A last idle runs anything that was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
