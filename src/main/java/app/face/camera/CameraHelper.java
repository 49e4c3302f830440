/*
 * Opens one legacy Camera from a Builder's settings, sets its display orientation and preview
 * size, and binds a TextureView when there is one. It then sends every preview frame and lifecycle
 * event to the Builder's CameraCallback. Callers set the Builder's public fields and previewOn,
 * call build, then open, then startPreview. release undoes open and returns at once while camera
 * is null. Every failure inside open goes to onError, so cameraListener must be set before open is
 * called.
 */
package app.face.camera;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;

import common.ui.camera.tools.AppUtils;

/**
 * 打开相机、设置预览并把每帧NV21数据交给回调
 */
public class CameraHelper {
    public Camera camera;
    /**
     * Kept by reference, not copied, so changing the Builder's fields later changes what the next
     * open uses.
     */
    Builder builder;

    public static class Builder {
        /**
         * Read by open for the preview-size choice and for the bounds passed to onCameraOpened; if
         * it is null, open fails through onError.
         */
        public Point previewViewSize;
        /** Display rotation, Surface.ROTATION_0..ROTATION_270. */
        public int rotation;
        public int specificCameraId;
        public boolean isMirror;
        public CameraCallback cameraListener;
        /**
         * Only a TextureView gets the preview bound; open ignores any other view type.
         */
        View previewView;

        public Builder previewOn(View view) {
            previewView = view;
            return this;
        }

        public CameraHelper build() {
            CameraHelper helper = new CameraHelper();
            helper.builder = this;
            return helper;
        }
    }

    /**
     * Opens specificCameraId when it exists, else camera 0; turns the preview to the display,
     * picks the preview size nearest the view's shape and forwards every frame.
     */
    public void open() {
        final Builder b = builder;
        try {
            // A negative or out-of-range id falls back to camera 0; for example, id 3 on a device
            // with two cameras opens camera 0.
            int id = b.specificCameraId >= 0 && b.specificCameraId < Camera.getNumberOfCameras() ? b.specificCameraId : 0;
            camera = Camera.open(id);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            int degrees = b.rotation * 90;
            // Front cameras are mirrored, so their turn goes the other way.
            int orientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + degrees) % 360) % 360
                    : (info.orientation - degrees + 360) % 360;
            // Example: a back camera with orientation 90 at rotation 1 gives (90 - 90 + 360) % 360
            // = 0; a front camera with orientation 270 at rotation 0 gives (360 - 270) % 360 = 90.
            camera.setDisplayOrientation(orientation);
            Camera.Parameters p = camera.getParameters();
            // Chooses only among the sizes the camera reports; if none fits, the result is null
            // and the camera keeps its own preview size.
            Camera.Size size = AppUtils.findOptimalSize(b.previewViewSize.x, b.previewViewSize.y, p.getSupportedPreviewSizes());
            if (size != null) {
                p.setPreviewSize(size.width, size.height);
                camera.setParameters(p);
            }
            if (b.previewView instanceof TextureView) {
                TextureView view = (TextureView) b.previewView;
                if (view.isAvailable()) {
                    camera.setPreviewTexture(view.getSurfaceTexture());
                } else {
                    // The texture comes with the view's first hardware draw; preview may start
                    // before it and shows once it is set.
                    view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        public void onSurfaceTextureAvailable(SurfaceTexture texture, int w, int h) {
                            try {
                                // The camera may have been released before the texture arrives;
                                // the null check keeps a released camera from being bound.
                                if (camera != null) {
                                    camera.setPreviewTexture(texture);
                                }
                            } catch (Exception e) {
                                b.cameraListener.onError(e);
                            }
                        }

                        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int w, int h) {
                        }

                        // Returning true lets the view release the texture itself.
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                            return true;
                        }

                        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                        }
                    });
                }
            }
            // Each frame's NV21 bytes go straight to the listener; nothing is buffered here.
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    b.cameraListener.onPreviewFrame(data, camera);
                }
            });
            // Sent only after every step above has succeeded. isMirror is passed through
            // untouched, and the bounds are the Builder's view size with their origin at 0,0.
            b.cameraListener.onCameraOpened(camera, id, orientation, b.isMirror, new Rect(0, 0, b.previewViewSize.x, b.previewViewSize.y));
        } catch (Exception e) {
            b.cameraListener.onError(e);
        }
    }

    /**
     * Does nothing before a successful open or after release.
     */
    public void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    public void release() {
        if (camera == null) {
            return;
        }
        // The callback is cleared before stopping, so no frame reaches the listener after release.
        // Nulling camera makes a late texture callback or a second release do nothing, and
        // onCameraReleased fires only when a camera was open.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        builder.cameraListener.onCameraReleased();
    }
}
