/*
 * These Robolectric tests drive MainActivity through its JSON calls for face registration, face
 * checks, photos and scans. They follow each activity it starts for result, feed the camera frames
 * or still pictures, deliver the results back and read the JSON answer through TestKit. A shadow
 * camera supplies real JPEG stills, and camera 0 is set up as the back camera and camera 1 as the
 * front one. Static state in DeviceInfo and AppUtils is reset before each test because it survives
 * from one test to the next.
 */
package com.example.jy_ewm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Base64;

import app.face.camera.CameraHelper;
import app.face.camera.DeviceInfo;
import common.ui.camera.tools.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * JpegCamera replaces the stock camera shadow for every test here, so every takePicture delivers
 * JpegCamera.photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FaceTest.JpegCamera.class)
public class FaceTest {
    /** A camera whose still picture is real JPEG bytes (ShadowCamera hands over an empty array). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static and shared by every camera; setUp sets it to the default still, and a test may
         * replace it before a picture is taken.
         */
        static byte[] photo;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The shutter and raw callbacks go through the stock shadow unchanged; only the JPEG
            // callback is wrapped so that it receives photo.
            super.takePicture(s, raw, (data, camera) -> jpeg.onPictureTaken(photo, camera));
        }
    }

    /**
     * A portrait reference face, 240 wide and 320 high, used for registration and as the base of
     * the default still.
     */
    private final Bitmap upright = TestKit.face(240, 320, true);
    private MainActivity main;

    @Before
    public void setUp() {
        // These statics outlive a test, so they are cleared to keep one test's registration or
        // toast out of the next.
        DeviceInfo.imageBase64 = "";
        DeviceInfo.faceFeature = null;
        AppUtils.toast = null;
        // Camera 0 faces back with orientation 0; camera 1 faces front with orientation 270.
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // Only CAMERA and READ_PHONE_STATE are granted here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        // The default still is the upright face turned 90 degrees, so it is 320 wide and 240 high.
        JpegCamera.photo = TestKit.jpeg(TestKit.turn(upright, 90));
        main = TestKit.main();
    }

    @After
    public void tearDown() {
        // Cleared so the next setUp registers the two cameras on an empty list.
        ShadowCamera.clearCameraInfo();
    }

    /** A still at the camera's own picture size (larger than its preview): a face turned as the camera delivers it. */
    private static byte[] still(PreviewActivity pa, float degrees) {
        // Width and height are swapped when drawing the face, so after turning it fits the
        // camera's picture size; 90 degrees repeats the default still's turn at that size.
        Camera.Size s = pa.cameraHelper.camera.getParameters().getPictureSize();
        return TestKit.jpeg(TestKit.turn(TestKit.face(s.height, s.width, true), degrees));
    }

    private static String b64(Bitmap b) {
        // One-line Base64 of the JPEG, so registration's stored image can be compared with it as a
        // string.
        return Base64.encodeToString(TestKit.jpeg(b), Base64.NO_WRAP);
    }

    private static Bitmap unb64(String s) {
        // BitmapFactory returns null when the bytes are not an image, which the assertNotNull
        // checks rely on.
        byte[] d = Base64.decode(s, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(d, 0, d.length);
    }

    private void register(Bitmap b, String expected) throws Exception {
        // The image is placed inside JSON text, so NO_WRAP keeps it on one line, and the Base64
        // alphabet holds no quote.
        TestKit.call(main, "{\"function\":\"facereg\",\"params\":{\"image\":\"" + b64(b) + "\"}}");
        JSONObject r = TestKit.back(main);
        assertEquals("facereg", r.getString("func"));
        assertEquals(expected, r.getString("result"));
    }

    /** The intent the caller started for result with that request code. */
    private static Intent started(Activity from, Class<?> cls, int code) {
        // Each call takes the next pending started-for-result intent, so the calls must follow the
        // order in which the activities were started.
        ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), r.intent.getComponent().getClassName());
        assertEquals(code, r.requestCode);
        return r.intent;
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls, int code) {
        // setup takes the activity through create, start and resume, and the tests use its camera
        // right after.
        return Robolectric.buildActivity(cls, started(from, cls, code)).setup().get();
    }

    /** Hands the camera a preview frame (a face, or a skin oval only); waits for a comparison's answer. */
    private static void frame(PreviewActivity pa, boolean face) throws Exception {
        Camera camera = pa.cameraHelper.camera;
        // The frame is built at the preview size the camera reports, so it matches whatever size
        // CameraHelper chose.
        Camera.Size s = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(TestKit.nv21(TestKit.face(s.width, s.height, face)));
        // With threshold 0 this returns at once; otherwise it waits until threshold drops to 0 or
        // the activity finishes.
        TestKit.idleUntil(() -> pa.threshold == 0 || pa.isFinishing());
    }

    @Test
    public void faceregKeepsImageAndFeatureAndRejectsNoFace() throws Exception {
        // Registration answers "OK", stores the image in the config preferences under "image" and
        // sets DeviceInfo.faceFeature; a picture with no face answers "Err".
        register(upright, "OK");
        assertEquals(b64(upright), main.getSharedPreferences("config", 0).getString("image", ""));
        assertNotNull(DeviceInfo.faceFeature);
        register(TestKit.face(240, 320, false), "Err");
    }

    @Test
    public void facecheckWithoutThresholdReturnsThePhoto() throws Exception {
        // With neither threshold nor ispreview, the preview opens for request code 0 and takes the
        // photo on the first frame that holds a face.
        TestKit.call(main, "{\"function\":\"facecheck\",\"params\":{}}");
        PreviewActivity pa = next(main, PreviewActivity.class, 0);
        assertFalse(pa.isPreview);
        assertEquals(0, pa.threshold, 0);
        // A skin oval without a face must not finish the preview.
        frame(pa, false);
        assertFalse(pa.isFinishing());
        frame(pa, true);
        assertTrue(pa.isFinishing());
        TestKit.deliver(main, pa);
        JSONObject r = TestKit.back(main);
        assertEquals("facecheck", r.getString("func"));
        Bitmap photo = unb64(r.getString("imageb64"));
        // The answer keeps the 320x240 size of the default still from setUp.
        assertEquals(320, photo.getWidth());
        assertEquals(240, photo.getHeight());
        // DeviceInfo.imageBase64 is empty once the answer has been delivered.
        assertEquals("", DeviceInfo.imageBase64);
    }

    @Test
    public void facecheckWithThresholdComparesWithRegisteredFace() throws Exception {
        register(upright, "OK");
        TestKit.call(main, "{\"function\":\"facecheck\",\"params\":{\"threshold\":0.8}}");
        PreviewActivity pa = next(main, PreviewActivity.class, 0);
        // The still is set after the preview opens because its size comes from that camera's
        // picture size.
        JpegCamera.photo = still(pa, 90);
        frame(pa, true);
        assertTrue(pa.isFinishing());
        TestKit.deliver(main, pa);
        assertEquals("facecheck", TestKit.back(main).getString("func"));
        // The last loaded URL after the accepted check; below, it shows that the rejected check
        // loads nothing new.
        String url = shadowOf(main.webView).getLastLoadedUrl();
        TestKit.call(main, "{\"function\":\"facecheck\",\"params\":{\"threshold\":0.8}}");
        pa = next(main, PreviewActivity.class, 0);
        // a face with the mouth above the eyes: another face
        JpegCamera.photo = still(pa, 270);
        frame(pa, true);
        assertTrue(pa.isFinishing());
        // A low score still finishes the preview, but with the score_low toast and no answer to
        // the page.
        assertEquals(pa.getString(R.string.score_low), ShadowToast.getTextOfLatestToast());
        TestKit.deliver(main, pa);
        assertEquals(url, shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void facecheckPreviewRetryCloseThenConfirm() throws Exception {
        // With ispreview, each photo goes to ShowPictureActivity for request code 1 before
        // anything is answered.
        TestKit.call(main, "{\"function\":\"facecheck\",\"params\":{\"ispreview\":true}}");
        PreviewActivity pa = next(main, PreviewActivity.class, 0);
        // Step 0 presses done and then the dialog's negative button, step 1 presses close, and
        // step 2 presses done and then the positive button; only the last step confirms.
        for (int step = 0; step < 3; step++) {
            CameraHelper helper = pa.cameraHelper;
            frame(pa, true);
            ShowPictureActivity show = next(pa, ShowPictureActivity.class, 1);
            File file = new File(show.picturePath);
            assertTrue(file.exists());
            if (step == 1) {
                show.closeButton.performClick();
            } else {
                show.doneButton.performClick();
                AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
                dialog.getButton(step == 0 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
            }
            TestKit.idleUntil(show::isFinishing);
            assertTrue(show.isFinishing());
            // Hands the picture screen's result back to the preview so the preview can act on it.
            TestKit.deliver(pa, show);
            if (step < 2) {
                // After a retry or a close, the saved picture is deleted and the result is
                // RESULT_CANCELED. The preview stays open with a new CameraHelper, and the old
                // helper's camera has been released.
                assertFalse(file.exists());
                assertEquals(Activity.RESULT_CANCELED, shadowOf(show).getResultCode());
                assertFalse(pa.isFinishing());
                assertNotSame(helper, pa.cameraHelper);
                assertNull(helper.camera);
                assertEquals("", DeviceInfo.imageBase64);
            }
        }
        // Confirming finishes the preview with RESULT_OK, and the answer carries an image that
        // decodes.
        assertTrue(pa.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pa).getResultCode());
        TestKit.deliver(main, pa);
        JSONObject r = TestKit.back(main);
        assertEquals("facecheck", r.getString("func"));
        assertNotNull(unb64(r.getString("imageb64")));
    }

    @Test
    public void takephotoAndPhotoScansReturnThePhoto() throws Exception {
        // One takephoto call followed by scans with several prj values; each one must open the
        // preview for request code 2.
        String[] calls = {"{\"function\":\"takephoto\",\"params\":{}}", "4", "20", "21", "10", "12"};
        Intent first = null;
        for (String c : calls) {
            TestKit.call(main, c.startsWith("{") ? c : "{\"function\":\"scan\",\"params\":{\"prj\":\"" + c + "\"}}");
            Intent i = started(main, PreviewActivity.class, 2);
            // Only the first intent, the one from takephoto, is launched; the others were taken
            // only to check them.
            first = first == null ? i : first;
        }
        PreviewActivity pa = Robolectric.buildActivity(PreviewActivity.class, first).setup().get();
        // That preview opened camera 0, the back one.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        frame(pa, true);
        TestKit.deliver(main, pa);
        JSONObject r = TestKit.back(main);
        // The answer names scan, not takephoto.
        assertEquals("scan", r.getString("func"));
        assertEquals(320, unb64(r.getString("imageb64")).getWidth());
        String url = shadowOf(main.webView).getLastLoadedUrl();
        TestKit.call(main, "{\"function\":\"scan\",\"params\":{\"prj\":\"21\"}}");
        pa = next(main, PreviewActivity.class, 2);
        // prj "21" opens camera 1, the front one.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Finishing without a photo gives no result, so main shows capture_failed and loads
        // nothing new.
        pa.finish();
        TestKit.deliver(main, pa);
        assertEquals(main.getString(R.string.capture_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(url, shadowOf(main.webView).getLastLoadedUrl());
    }
}
