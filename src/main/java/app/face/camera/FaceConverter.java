/*
 * Maps a face rectangle from preview-frame pixels to view pixels for drawing. It mirrors the
 * rectangle for a front camera, turns it by the display orientation, then scales it to the view.
 * drawResults hands results that are already converted to a FaceRectView.
 */
package app.face.camera;

import android.graphics.Rect;
import android.hardware.Camera;

import com.jy.util.FaceRectView;

import java.util.List;

/**
 * 把预览帧中的人脸框换算到预览视图的坐标
 */
public class FaceConverter {
    int previewWidth, previewHeight, canvasWidth, canvasHeight, displayOrientation;
    /** Front camera previews are shown mirrored, so the frame is flipped before turning. */
    boolean isFront;

    /**
     * Looks up the camera's facing once, so cameraId must name an existing camera; only the
     * facing, the sizes and displayOrientation are kept.
     */
    public FaceConverter(int previewWidth, int previewHeight, int canvasWidth, int canvasHeight, int displayOrientation, int cameraId, boolean isMirror, boolean mirrorHorizontal, boolean mirrorVertical) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.displayOrientation = displayOrientation;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        isFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * The rect of the frame (previewWidth x previewHeight) as drawn on the view: mirrored for a
     * front camera, turned clockwise by displayOrientation, scaled to the view.
     */
    public Rect convertRect(Rect r) {
        int w = previewWidth, h = previewHeight;
        // Mirroring swaps and reflects the horizontal edges, so a front camera's left edge becomes
        // w - right and the width is kept.
        int l = isFront ? w - r.right : r.left;
        int rt = isFront ? w - r.left : r.right;
        Rect t;
        switch (displayOrientation) {
            case 90:
                // Example: a 640x480 back-camera frame on a 480x640 view at 90 degrees with r =
                // (100,50,200,150) gives t = (330,100,430,200), and both scales are 1. A front
                // camera gives l = 440, rt = 540 and t = (330,440,430,540).
                t = new Rect(h - r.bottom, l, h - r.top, rt);
                break;
            case 180:
                t = new Rect(w - rt, h - r.bottom, w - l, h - r.top);
                break;
            case 270:
                t = new Rect(r.top, w - rt, r.bottom, w - l);
                break;
            // Any orientation other than 90, 180 or 270 is treated as 0.
            default:
                t = new Rect(l, r.top, rt, r.bottom);
        }
        boolean turned = displayOrientation % 180 != 0;
        // After a quarter turn the frame's width and height swap, so the view's sides are divided
        // by the swapped sides.
        float sx = (float) canvasWidth / (turned ? h : w);
        float sy = (float) canvasHeight / (turned ? w : h);
        // Coordinates are truncated toward zero when cast to int.
        return new Rect((int) (t.left * sx), (int) (t.top * sy), (int) (t.right * sx), (int) (t.bottom * sy));
    }

    /**
     * Appends to what the view already shows; earlier faces stay until the view's clearFaceInfo is
     * called.
     */
    public void drawResults(FaceRectView view, List<FaceResult> results) {
        view.addFaceInfo(results);
    }
}
