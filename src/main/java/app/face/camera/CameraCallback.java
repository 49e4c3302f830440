/*
 * Receives CameraHelper's events: the opened camera with its orientation and preview bounds, each
 * NV21 frame, the release, and any failure while opening.
 */
package app.face.camera;

import android.graphics.Rect;
import android.hardware.Camera;

/**
 * 相机事件回调
 */
public interface CameraCallback {
    void onCameraOpened(Camera camera, int cameraId, int displayOrientation, boolean isMirror, Rect previewBounds);

    void onPreviewFrame(byte[] nv21, Camera camera);

    void onCameraReleased();

    void onError(Exception e);
}
