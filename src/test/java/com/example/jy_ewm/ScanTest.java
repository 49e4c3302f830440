/*
 * Robolectric tests for the scan bridge call and the three camera screens it opens:
 * CaptureActivity for prj 0, Camera2Activity for the capture projects and CheckActivity for prj
 * 30, which scores frames against a sample. Frames are synthetic bitmaps from pic, a QR code with
 * an alternating block of squares beside it, turned by -90 degrees, converted to NV21 and pushed
 * through the shadow camera's preview callback. Each feed waits for the activity's decode or
 * verify task to finish before tips, rects, buttons and the result delivered to MainActivity are
 * checked. setUp registers a back camera with orientation 90 and clears DeviceInfo's image
 * statics.
 */
package com.example.jy_ewm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.core.common.FeatureCodec;
import app.face.camera.DeviceInfo;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.activity.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jycv;
import common.ui.camera.tools.AppUtils;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    static final String T = "JY-0001";
    MainActivity main;

    @Before
    public void setUp() {
        DeviceInfo.imageBase64 = "";
        DeviceInfo.imageFeature = "";
        AppUtils.toast = null;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Orientation 90 pairs with feed turning each portrait picture by -90 degrees.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        main = TestKit.main();
    }

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
    }

    private IntentForResult scan(JSONObject params) throws Exception {
        // params goes in as a JSON string, not a nested object; the result is null when nothing
        // was started, as in the no-sample case.
        TestKit.call(main, new JSONObject().put("function", "scan").put("params", params.toString()).toString());
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * Draws the code with zero margin at 6 px per module, top-left at (177, 200) on a 480x640
     * white canvas, then a block of squares q = s/8 wide: 8 across by 4 down, 18 px below the
     * code, or 4 across by 8 down, 18 px to its right. If the code had 21 modules, s = 126 and q =
     * 15.75, so the lower block would span y = 344 to 407. flip shifts the pattern by one cell,
     * swapping black and white.
     */
    private static Bitmap pic(String text, boolean flip, boolean right) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.MARGIN, 0));
        int k = 6, s = m.getWidth() * k, x0 = 177, y0 = 200;
        Bitmap b = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, y)) c.drawRect(x0 + x * k, y0 + y * k, x0 + x * k + k, y0 + y * k + k, p);
        float q = s / 8f, tx = right ? x0 + s + 18 : x0, ty = right ? y0 : y0 + s + 18;
        for (int j = 0; j < (right ? 8 : 4); j++)
            for (int i = 0; i < (right ? 4 : 8); i++)
                if ((i + j + (flip ? 1 : 0)) % 2 == 0) c.drawRect(tx + i * q, ty + j * q, tx + (i + 1) * q, ty + (j + 1) * q, p);
        return b;
    }

    /**
     * The task is read through the Supplier on every check, so the field is taken after the frame
     * has been delivered rather than when feed is called.
     */
    private static void feed(Camera cam, Bitmap portrait, Supplier<AsyncTask<?, ?, ?>> task) throws Exception {
        shadowOf(cam).invokePreviewCallback(TestKit.nv21(TestKit.turn(portrait, -90)));
        TestKit.idleUntil(() -> task.get().getStatus() == AsyncTask.Status.FINISHED);
    }

    /**
     * The surface callbacks are driven by hand, with a 480x640 size matching the pictures.
     */
    private static <A extends Activity> A open(Class<A> cls, Intent in) {
        A a = Robolectric.buildActivity(cls, in).setup().get();
        SurfaceView v = a.findViewById(R.id.surfaceView);
        ((SurfaceHolder.Callback) a).surfaceCreated(v.getHolder());
        shadowOf(v).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
        return a;
    }

    /**
     * A magnetic reading comes first, then the accelerometer vector: gravity along y, (0, 9.81,
     * 0), is treated as tilted and gravity along z, (0, 0, 9.81), as level.
     */
    private static void sense(CheckActivity a, float... acc) {
        a.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD), new float[]{0, 30, -40}).build());
        a.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), acc).build());
    }

    private static String tips(Activity a) {
        return ((android.widget.TextView) a.findViewById(R.id.tips_view)).getText().toString();
    }

    /**
     * Computes the expected feature with jycv directly: findTag locates the tag for T,
     * checkCapture is fed the angles, distance and rect it returned, and minormsg is taken from
     * the JSON answer.
     */
    private static String feature(Bitmap b) throws Exception {
        jycv j = new jycv(1, 0, 1, 0);
        Map<String, Object> t = j.findTag(T, b, null);
        return new JSONObject(j.checkCapture(b, T, (double) t.get("qrangle"), (double) t.get("tagangle"),
                (double) t.get("distance"), null, (Rect) t.get("tagrect"))).getString("minormsg");
    }

    // Prj 0 -> CaptureActivity decodes a QR frame -> qrcode; a blank frame is ignored; no result -> "".
    @Test
    public void scanPrj0ReturnsDecodedCode() throws Exception {
        IntentForResult r = scan(new JSONObject().put("prj", "0"));
        assertEquals(CaptureActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(1, r.requestCode);
        CaptureActivity cap = Robolectric.buildActivity(CaptureActivity.class, r.intent).setup().get();
        // A frame with no code leaves the scanner open; the next frame, carrying T, finishes it
        // with RESULT_OK.
        shadowOf(cap.camera).invokePreviewCallback(TestKit.nv21(TestKit.face(640, 480, true)));
        assertFalse(cap.isFinishing());
        shadowOf(cap.camera).invokePreviewCallback(TestKit.nv21(TestKit.qr(T, 300, 640, 480, 170, 90)));
        assertTrue(cap.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cap).getResultCode());
        TestKit.deliver(main, cap);
        assertEquals("scan", TestKit.back(main).getString("func"));
        assertEquals(T, TestKit.back(main).getString("qrcode"));
        r = scan(new JSONObject().put("prj", "0"));
        shadowOf(main).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", TestKit.back(main).getString("qrcode"));
    }

    // Prj 1/11/3/2 start Camera2Activity; code -> (other code: -3 text) -> tag -> (tag out: frame dropped) -> capture ready
    // -> capture -> feature + image; the next run places the tag from the cache; the size spinner restarts the search.
    @Test
    public void scanPrj2CapturesFeatureAndImage() throws Exception {
        String[] prjs = {"1", "11", "3", "2"};
        int[] codes = {3, 2, 2, 3};
        IntentForResult r = null;
        // prj 1, 11, 3 and 2 map to request codes 3, 2, 2 and 3; all carry size 150, and only prj
        // 3 (i = 2) drops the given qrcode. r keeps the prj 2 intent.
        for (int i = 0; i < prjs.length; i++) {
            r = scan(new JSONObject().put("prj", prjs[i]).put("qrcode", T).put("index", 1));
            assertEquals(Camera2Activity.class.getName(), r.intent.getComponent().getClassName());
            assertEquals(codes[i], r.requestCode);
            assertEquals(150, r.intent.getIntExtra("size", 0));
            assertEquals(i == 2 ? null : T, r.intent.getStringExtra("qrcode"));
        }
        Camera2Activity a = open(Camera2Activity.class, r.intent);
        // A 380 px square centred across the 480 px width (50 + 380 + 50); its width reappears as
        // the captured image width below.
        assertEquals(new Rect(50, 128, 430, 508), a.previewRect);
        Bitmap good = pic(T, false, false);
        // First frame: the code is found and mainRect set.
        feed(a.camera, good, () -> a.decodeTask);
        assertNotNull(a.mainRect);
        // A different code gives the mismatch text naming T and no tag search.
        feed(a.camera, pic("OTHER-99", false, false), () -> a.decodeTask);
        assertEquals(main.getString(R.string.code_mismatch, T), tips(a));
        assertNull(a.subRect);
        // Third frame: the tag is found, and T is cached in the qrcode preferences.
        feed(a.camera, good, () -> a.decodeTask);
        assertNotNull(a.subRect);
        assertTrue(main.getSharedPreferences("qrcode", 0).contains(T));
        String shown = tips(a);
        // Shifted 130 px down, the tag leaves the view; the frame is dropped with tips unchanged
        // and the screen still open.
        feed(a.camera, lower(good, 130), () -> a.decodeTask);
        assertFalse(a.isFinishing());
        assertEquals(shown, tips(a));
        feed(a.camera, good, () -> a.decodeTask);
        assertEquals(View.VISIBLE, a.captureButton.getVisibility());
        assertEquals(main.getString(R.string.please_capture), tips(a));
        // The feature stored before capture must come back encoded in imagefeature.
        String feature = DeviceInfo.imageFeature;
        assertTrue(a.captureButton.performClick());
        assertTrue(a.isFinishing());
        TestKit.deliver(main, a);
        JSONObject b = TestKit.back(main);
        assertEquals("scan", b.getString("func"));
        assertEquals(feature, FeatureCodec.decode(b.getString("imagefeature")));
        byte[] jpg = Base64.decode(b.getString("imageb64"), Base64.DEFAULT);
        assertEquals(380, BitmapFactory.decodeByteArray(jpg, 0, jpg.length).getWidth());

        // A second screen with the same intent places the tag from the cache.
        Camera2Activity c = open(Camera2Activity.class, r.intent);
        feed(c.camera, good, () -> c.decodeTask);
        // With the tag moved to the right of the code the cached spot holds no tag, so subRect is
        // cleared and tag_not_found shown.
        feed(c.camera, pic(T, false, true), () -> c.decodeTask);
        assertNull(c.subRect);
        assertEquals(main.getString(R.string.tag_not_found), tips(c));
        feed(c.camera, good, () -> c.decodeTask);
        // The tag lands at the same rect as in the first run.
        assertEquals(a.subRect, c.subRect);
        feed(c.camera, good, () -> c.decodeTask);
        assertEquals(View.VISIBLE, c.captureButton.getVisibility());
        // Selection 2 gives a block size of 200 and clears the search: both rects, capture
        // readiness and the button. Idling 1 s lets the selection listener run.
        c.sizeSpinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(200, c.blockSize);
        assertNull(c.mainRect);
        assertNull(c.subRect);
        assertFalse(c.captureReady);
        assertEquals(View.INVISIBLE, c.captureButton.getVisibility());
    }

    // Prj 3: no code given -> the code found is taken -> capture -> imageb64.
    @Test
    public void scanPrj3TakesTheCodeFound() throws Exception {
        IntentForResult r = scan(new JSONObject().put("prj", "3"));
        Camera2Activity a = open(Camera2Activity.class, r.intent);
        // Three frames of the same picture: code, tag, then capture ready.
        for (int i = 0; i < 3; i++) feed(a.camera, pic(T, false, false), () -> a.decodeTask);
        assertTrue(a.captureButton.performClick());
        TestKit.deliver(main, a);
        assertFalse(TestKit.back(main).getString("imageb64").isEmpty());
    }

    /** The picture moved down by dy (the code stays in view, its tag leaves it). */
    private static Bitmap lower(Bitmap b, int dy) {
        // Rows shifted past the bottom are dropped and the top dy rows stay white.
        Bitmap moved = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        moved.eraseColor(Color.WHITE);
        new Canvas(moved).drawBitmap(b, 0, dy, null);
        return moved;
    }

    // Prj 30 with a feature or a base64 picture: tilted -> keep_level, level -> pass; no sample -> no_simple.
    @Test
    public void scanPrj30ChecksAgainstSample() throws Exception {
        Bitmap good = pic(T, false, false);
        // The sample comes from the very picture that is fed later.
        String f = feature(good);
        // The feature goes in encoded with FeatureCodec; the intent carries it decoded as imageurl
        // with type feature.
        IntentForResult r = scan(new JSONObject().put("prj", "30").put("qrcode", T).put("imagefeature", FeatureCodec.encode(f)));
        assertEquals(CheckActivity.class.getName(), r.intent.getComponent().getClassName());
        // prj 30 uses request code 5.
        assertEquals(5, r.requestCode);
        assertEquals("feature", r.intent.getStringExtra("imagetype"));
        assertEquals(f, r.intent.getStringExtra("imageurl"));
        CheckActivity a = open(CheckActivity.class, r.intent);
        // Gravity along y counts as tilted, so the frame is answered with keep_level.
        sense(a, 0, 9.81f, 0);
        feed(a.camera, good, () -> a.verifyTask);
        assertEquals(main.getString(R.string.keep_level), tips(a));
        // Gravity along z counts as level; the same picture now passes with at least 80 percent.
        sense(a, 0, 0, 9.81f);
        feed(a.camera, good, () -> a.verifyTask);
        assertTrue(a.isFinishing());
        TestKit.deliver(main, a);
        JSONObject b = TestKit.back(main);
        assertEquals(T, b.getString("qrcode"));
        assertEquals(main.getString(R.string.pass), b.getString("value"));
        assertTrue(Integer.parseInt(b.getString("percent")) >= 80);
        assertFalse(b.getString("imageb64").isEmpty());

        // A JPEG of the picture as base64 is the second kind of sample.
        r = scan(new JSONObject().put("prj", "30").put("imagebase64", Base64.encodeToString(TestKit.jpeg(good), Base64.NO_WRAP)));
        assertEquals("base64", r.intent.getStringExtra("imagetype"));
        CheckActivity c = open(CheckActivity.class, r.intent);
        sense(c, 0, 0, 9.81f);
        feed(c.camera, good, () -> c.verifyTask);
        assertTrue(c.isFinishing());
        TestKit.deliver(main, c);
        assertTrue(Integer.parseInt(TestKit.back(main).getString("percent")) >= 80);

        // Without any sample no screen starts and no_simple is shown.
        assertNull(scan(new JSONObject().put("prj", "30").put("qrcode", T)));
        assertEquals(main.getString(R.string.no_simple), ShadowToast.getTextOfLatestToast());
    }

    // Score bands: other code -> download_simple; capture with no scored frame -> invalid_frame, capture again;
    // below 70 -> score text + capture; 70-79 counted, 7th passes; URL not loaded -> simple_null;
    // closed while a frame waits behind another task -> no wait for it; no scanner -> unsupported_model.
    @Test
    public void checkScoreBands() throws Exception {
        IntentForResult r = scan(new JSONObject().put("prj", "30").put("qrcode", T).put("imagefeature", FeatureCodec.encode(feature(pic(T, false, false)))));
        CheckActivity a = open(CheckActivity.class, r.intent);
        sense(a, 0, 0, 9.81f);
        feed(a.camera, pic("OTHER-99", false, false), () -> a.verifyTask);
        assertEquals(main.getString(R.string.download_simple), tips(a));
        // A non-numeric result: there is no scored frame yet, so capture shows invalid_frame and
        // the button stays enabled.
        a.new VerifyTask(null, null).onPostExecute("OK");
        assertTrue(a.captureButton.performClick());
        assertEquals(main.getString(R.string.invalid_frame), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(a.captureButton.isEnabled());
        // Scores of 70 to 79 are counted and show checking.
        for (int i = 0; i < 3; i++) a.new VerifyTask(null, null).onPostExecute("75");
        assertEquals(main.getString(R.string.checking), tips(a));
        // The flipped pattern scores below 70: the tips show the error text, the cropped frame is
        // kept and capture becomes visible.
        feed(a.camera, pic(T, true, false), () -> a.verifyTask);
        assertTrue(a.percent < 70);
        assertEquals(DeviceInfo.getErrorText(a, a.percent, "", true), tips(a));
        assertNotNull(a.croppedBitmap);
        assertEquals(View.VISIBLE, a.captureButton.getVisibility());
        // Nine results of 75 in all leave it open, so the count begins again after the below-70
        // frame; these six hide capture, and the seventh, 78, passes with percent 78.
        for (int i = 0; i < 6; i++) a.new VerifyTask(null, null).onPostExecute("75");
        assertFalse(a.isFinishing());
        assertEquals(View.INVISIBLE, a.captureButton.getVisibility());
        a.new VerifyTask(null, null).onPostExecute("78");
        assertTrue(a.isFinishing());
        assertEquals(78, shadowOf(a).getResultIntent().getIntExtra("percent", 0));
        assertEquals(main.getString(R.string.pass), shadowOf(a).getResultIntent().getStringExtra("result"));

        // A loopback URL on port 9 that no test serves; the sample never loads, giving
        // simple_null.
        r = scan(new JSONObject().put("prj", "30").put("imageurl", "http://127.0.0.1:9/ref.jpg"));
        assertEquals("url", r.intent.getStringExtra("imagetype"));
        CheckActivity u = open(CheckActivity.class, r.intent);
        sense(u, 0, 0, 9.81f);
        feed(u.camera, pic(T, false, false), () -> u.verifyTask);
        assertEquals(main.getString(R.string.simple_null), tips(u));

        // Blocks the AsyncTask serial executor on the latch so the next frame's task waits behind
        // it.
        CountDownLatch hold = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                }
                return null;
            }
        }.execute();
        ActivityController<CheckActivity> closing = Robolectric.buildActivity(CheckActivity.class, r.intent).setup();
        // A frame arrives while its task is queued behind the blocked one.
        closing.get().previewCallback.onPreviewFrame(TestKit.nv21(pic(T, false, false)), null);
        boolean[] hung = {false};
        // If destroy has not returned within 3 s, the watchdog records the hang and sets
        // readyForFrame on the activity.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(3000);
                hung[0] = true;
                closing.get().readyForFrame = true;
            } catch (InterruptedException e) {
            }
        });
        watchdog.start();
        closing.destroy();
        // Interrupting after destroy ends the sleep early, so hung stays false; the latch is then
        // released to free the executor.
        watchdog.interrupt();
        watchdog.join();
        hold.countDown();
        assertFalse(hung[0]);

        ((MyApplication) main.getApplication()).qrScanner = null;
        // With qrScanner null the screen finishes during setup with unsupported_model.
        assertTrue(Robolectric.buildActivity(CheckActivity.class, r.intent).setup().get().isFinishing());
        assertEquals(main.getString(R.string.unsupported_model), ShadowToast.getTextOfLatestToast());
    }
}
