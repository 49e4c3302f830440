/*
 * Robolectric tests for three MainActivity bridge features: video recording through RecordActivity
 * and SuccessActivity, GPS updates reported to the page, and the update check with its APK
 * download. setUp builds MainActivity and starts an HttpServer on loopback port 18080 whose
 * answers read the volatile version and apkPath fields, so a test sets those before calling
 * checkupdate; tearDown stops the server. Background work is awaited by joining every live thread
 * of the class concerned and then letting the main looper run.
 */
package com.example.jy_ewm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;

import app.face.camera.DeviceInfo;
import com.sun.net.httpserver.HttpServer;
import common.ui.camera.tools.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordLocationUpdateTest {
    /**
     * Fixed bytes, the text repeated 300 times, served as the APK and compared byte for byte with
     * the saved file.
     */
    static final byte[] APK = "PK\3\4 jy_ewm update".repeat(300).getBytes();
    MainActivity main;
    HttpServer server;
    /**
     * volatile because the server's handler thread reads these while the test thread sets them.
     */
    volatile int version;
    volatile String apkPath = "/jy_ewm.apk";

    @Before
    public void setUp() throws Exception {
        AppUtils.toast = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Starts with no recorded path; noRecordPathShowsRecordFailed sets its own.
        DeviceInfo.recordPath = "";
        main = TestKit.main();
        // Retries while port 18080 is still taken, sleeping 200 ms each time; the failure with i =
        // 51, the 52nd attempt, is rethrown, so the wait is about 10 s at most.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 0);
            } catch (BindException e) {
                if (i > 50) throw e;
                Thread.sleep(200);
            }
        }
        // /update.xml names the served version and an APK URL built from apkPath, /jy_ewm.apk
        // returns the APK bytes, and any other path gets 404; with apkPath set to /missing.apk the
        // XML points at a 404.
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            byte[] b = p.equals("/update.xml") ? ("<update><version>" + version + "</version><name>jy_ewm.apk</name><url>http://localhost:18080"
                    + apkPath + "</url></update>").getBytes() : p.equals("/jy_ewm.apk") ? APK : null;
            // A length of -1 sends no body, so the 404 carries none.
            ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            try (OutputStream o = ex.getResponseBody()) { if (b != null) o.write(b); }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The first click starts recording and the second stops and releases the recorder, after which
     * SuccessActivity is requested for result with the output path in the text extra.
     */
    private SuccessActivity recordAndStop(RecordActivity rec) throws Exception {
        rec.recordButton.performClick();
        ShadowMediaRecorder r = shadowOf(rec.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, r.getState());
        rec.recordButton.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, r.getState());
        Intent i = shadowOf(rec).getNextStartedActivityForResult().intent;
        String path = i.getStringExtra("text");
        assertEquals(r.getOutputPath(), path);
        // Three bytes give the path a real file for the later existence and deletion checks.
        Files.write(new File(path).toPath(), new byte[] {1, 2, 3});
        return Robolectric.buildActivity(SuccessActivity.class, i).setup().get();
    }

    /**
     * Joins each live thread of class c for up to 10 s; a timed-out join does not fail, and
     * threads already finished are not listed.
     */
    private void joinAll(Class<?> c) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (c.isInstance(t)) t.join(10000);
    }

    /**
     * Serves version v, calls checkupdate, waits for the check thread, then lets the main looper
     * run.
     */
    private void checkUpdate(int v) throws Exception {
        version = v;
        TestKit.call(main, "{\"function\":\"checkupdate\"}");
        joinAll(MainActivity.UpdateCheckThread.class);
        TestKit.idleUntil(() -> true);
    }

    /**
     * String.valueOf turns a null toast into the text null, so comparisons never throw.
     */
    private String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    // Record, play/pause, close deletes and stays; record again, done -> path and RESULT_OK up to MainActivity.
    @Test
    public void recordPlayDoneAndClose() throws Exception {
        TestKit.call(main, "{\"function\":\"record\"}");
        ShadowActivity.IntentForResult f = shadowOf(main).getNextStartedActivityForResult();
        // The record call uses request code 4.
        assertEquals(4, f.requestCode);
        RecordActivity rec = Robolectric.buildActivity(RecordActivity.class, f.intent).setup().get();
        SuccessActivity s = recordAndStop(rec);
        ShadowVideoView vv = shadowOf(s.video);
        assertEquals(s.path, vv.getVideoPath());
        s.playButton.performClick();
        assertTrue(s.isPlaying);
        assertEquals(ShadowVideoView.START, vv.getCurrentVideoState());
        assertEquals(R.drawable.ic_pause_video, shadowOf(s.playButton.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, s.controlsLayout.getVisibility());
        s.playButton.performClick();
        assertFalse(s.isPlaying);
        assertEquals(ShadowVideoView.PAUSE, vv.getCurrentVideoState());
        assertEquals(R.drawable.ic_play_video, shadowOf(s.playButton.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, s.controlsLayout.getVisibility());
        s.closeButton.performClick();
        assertFalse(new File(s.path).exists());
        assertEquals("", DeviceInfo.recordPath);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
        // A cancelled preview leaves RecordActivity open for another take.
        shadowOf(rec).receiveResult(s.getIntent(), Activity.RESULT_CANCELED, null);
        assertFalse(rec.isFinishing());
        SuccessActivity s2 = recordAndStop(rec);
        s2.doneButton.performClick();
        assertEquals(s2.path, DeviceInfo.recordPath);
        assertTrue(new File(s2.path).exists());
        assertEquals(Activity.RESULT_OK, shadowOf(s2).getResultCode());
        shadowOf(rec).receiveResult(s2.getIntent(), Activity.RESULT_OK, null);
        assertTrue(rec.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(rec).getResultCode());
        ShadowToast.reset();
        // With recordPath set, the OK result shows no toast at all.
        shadowOf(main).receiveResult(f.intent, Activity.RESULT_OK, null);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    // Rule: no path came back (recording closed, record screen left) -> record_failed.
    @Test
    public void noRecordPathShowsRecordFailed() throws Exception {
        // A stale path is set first: closing the preview clears it to the empty string, so the
        // cancelled result still ends in record_failed.
        DeviceInfo.recordPath = "/old.mp4";
        TestKit.call(main, "{\"function\":\"record\"}");
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        RecordActivity rec = Robolectric.buildActivity(RecordActivity.class, i).setup().get();
        recordAndStop(rec).closeButton.performClick();
        shadowOf(main).receiveResult(i, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.record_failed), toast());
    }

    private String fix(double lat, double lng, float acc, int n) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(acc);
        // Each call is 4 s later than the one before on both clocks: n = 0 gives an elapsed time
        // of 4e9 ns, n = 1 gives 8e9 ns.
        l.setTime(1_700_000_000_000L + n * 4000L);
        l.setElapsedRealtimeNanos((n + 1) * 4_000_000_000L);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        TestKit.idleUntil(() -> true);
        // The WebView's last loaded URL; an unchanged value means no new message reached the page.
        return shadowOf(main.webView).getLastLoadedUrl();
    }

    private void assertFix(double lat, double lng, double acc) throws Exception {
        JSONObject b = TestKit.back(main);
        assertEquals("startlocation", b.getString("func"));
        assertEquals("OK", b.getString("result"));
        assertEquals(lat, b.getDouble("latitude"), 1e-9);
        assertEquals(lng, b.getDouble("longitude"), 1e-9);
        assertEquals(acc, b.getDouble("accuracy"), 1e-6);
    }

    // Stop before start is harmless; each GPS fix -> BackMessage; after stop no more.
    @Test
    public void locationFixesUntilStop() throws Exception {
        // Stopping before any start must not fail.
        TestKit.call(main, "{\"function\":\"stoplocation\"}");
        TestKit.call(main, "{\"function\":\"startlocation\"}");
        String last = fix(31.23, 121.47, 5f, 0);
        assertFix(31.23, 121.47, 5);
        TestKit.call(main, "{\"function\":\"stoplocation\"}");
        // After stop, a new location leaves the last loaded URL unchanged.
        assertEquals(last, fix(39.9, 116.4, 8f, 1));
    }

    // A higher version -> dialog -> update -> progress dialog -> APK saved -> install intent via FileProvider.
    @Test
    public void checkUpdateDownloadsAndInstalls() throws Exception {
        // Version 2 is above the manifest's versionCode 1, so the dialog appears.
        checkUpdate(2);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestKit.idleUntil(() -> main.progressDialog != null);
        assertFalse(d.isShowing());
        assertSame(main.progressDialog, ShadowDialog.getLatestDialog());
        assertNotNull(main.progressDialog.findViewById(R.id.update_progress));
        File dir = new File(Environment.getExternalStorageDirectory(), main.getString(R.string.databaseurl));
        assertEquals(dir.getPath(), main.downloadDir);
        // peek leaves the install intent queued for the get below.
        TestKit.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        joinAll(MainActivity.ApkDownloadThread.class);
        TestKit.idleUntil(() -> !main.progressDialog.isShowing());
        Intent in = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, in.getAction());
        assertEquals("application/vnd.android.package-archive", in.getType());
        assertEquals("content", in.getData().getScheme());
        assertEquals("com.example.jy_ewm.myprovider", in.getData().getAuthority());
        // The provider exposes the saved APK under /download/jy_ewm.apk.
        assertEquals("/download/jy_ewm.apk", in.getData().getPath());
        assertTrue(Arrays.equals(APK, Files.readAllBytes(new File(dir, "jy_ewm.apk").toPath())));
        assertFalse(main.progressDialog.isShowing());
    }

    // Rule: the manifest's own versionCode 1 brings no dialog.
    @Test
    public void updateVersionCompare() throws Exception {
        // An equal version brings no dialog; only a higher one, as with 2 above, does.
        checkUpdate(1);
        assertNull(ShadowDialog.getLatestDialog());
    }

    // Error path: the APK url answers 404 -> download_error.
    @Test
    public void failedDownloadShowsError() throws Exception {
        // Set before the check, so the served XML points at a path answered with 404.
        apkPath = "/missing.apk";
        checkUpdate(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestKit.idleUntil(() -> main.progressDialog != null);
        joinAll(MainActivity.ApkDownloadThread.class);
        TestKit.idleUntil(() -> main.getString(R.string.download_error).equals(toast()));
        assertEquals(main.getString(R.string.download_error), toast());
        assertFalse(main.progressDialog.isShowing());
        // No install intent follows a failed download.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
