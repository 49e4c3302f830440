/*
 * Static helpers shared by the screens: one reused toast, the camera preview-size choice, and
 * turning, marking and saving bitmaps.
 */
package common.ui.camera.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 提示、相机预览尺寸和图片处理工具
 */
public class AppUtils {
    /**
     * Public and static, so it lives as long as the process; the tests reset it to null.
     */
    public static Toast toast;

    /**
     * One toast is reused, so a new message replaces the one on screen.
     */
    public static void showToast(Context context, String message) {
        if (toast == null) {
            // The application context is used so that the kept toast does not hold on to an
            // activity.
            toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    /**
     * After cleanup, the next showToast builds a fresh toast.
     */
    public static void cleanup() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * The preview size whose landscape aspect ratio is closest to the surface's; among those, the
     * one whose short side is closest to the surface's short side.
     */
    public static Camera.Size findOptimalSize(int width, int height, List<Camera.Size> sizes) {
        // Sizes are compared as landscape, so the target ratio is long side over short side and
        // size.height stands for the short side; for example, a 1080x1920 view gives a ratio of
        // about 1.78 and a short side of 1080.
        double targetRatio = (double) Math.max(width, height) / Math.min(width, height);
        int targetShort = Math.min(width, height);
        Camera.Size optimalSize = null;
        double bestRatioDiff = Double.MAX_VALUE;
        int bestShortDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
            int shortDiff = Math.abs(size.height - targetShort);
            // A size wins when its ratio is better by more than 0.05, or when it is within 0.05 of
            // the best and its short side is closer. Example for that view with 640x480, 1280x720
            // and 1920x1080: 640x480 is taken first, 1280x720 beats its ratio, then 1920x1080 ties
            // the ratio with a short difference of 0 and is returned. An empty list returns null.
            if (ratioDiff < bestRatioDiff - 0.05 || (ratioDiff < bestRatioDiff + 0.05 && shortDiff < bestShortDiff)) {
                optimalSize = size;
                // Keeping the smaller ratio difference holds the 0.05 band on the best ratio seen,
                // so a chain of near ties cannot drift away from the target.
                bestRatioDiff = Math.min(ratioDiff, bestRatioDiff);
                bestShortDiff = shortDiff;
            }
        }
        return optimalSize;
    }

    /**
     * The whole bitmap turned by degrees, scaled to width x height.
     */
    public static Bitmap rotate(Bitmap bitmap, int width, int height, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        RectF turned = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // mapRect turns the rectangle into the bounds of the turned bitmap; for 90 degrees a
        // 240x320 bitmap gives 320x240 bounds, so the scale factors are width/320 and height/240.
        matrix.mapRect(turned);
        matrix.postScale(width / turned.width(), height / turned.height());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A copy of the bitmap with the text written in red at its bottom left.
     */
    public static Bitmap addWatermark(Context context, Bitmap bitmap, String text) {
        // A Canvas can only draw on a mutable bitmap, so a mutable ARGB_8888 copy is made and the
        // input stays unchanged.
        Bitmap marked = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        // The size is 14 density-independent pixels in pixels, and the text baseline sits 10 px
        // from the left and bottom edges.
        paint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
        new Canvas(marked).drawText(text, 10, marked.getHeight() - 10, paint);
        return marked;
    }

    /**
     * Saves the bitmap as a JPEG file in the app's files folder and returns its path.
     */
    public static String saveBitmap(Bitmap bitmap, Context context) {
        // Named by the current time in milliseconds.
        File file = new File(context.getFilesDir(), System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // On failure the exception is only printed, and the path is still returned below.
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file.getPath();
    }
}
