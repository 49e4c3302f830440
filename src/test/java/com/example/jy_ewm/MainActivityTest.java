/*
 * Robolectric tests that drive WelcomeActivity and MainActivity through permission results, key
 * events, broadcasts, WebView client callbacks and JavaScript bridge calls, then check the
 * dialogs, toasts, started intents, preferences and default uncaught exception handler that
 * remain. Static fields in AppUtils and DeviceInfo are reset before each test so their values do
 * not carry over. Helpers press a dialog button and idle the main looper, drain queued intents to
 * rule out MainActivity, fill preferences to a given count, send back presses and poll the crash
 * log directory.
 */
package com.example.jy_ewm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import app.face.camera.DeviceInfo;
import app.listener.CrashHandler;
import common.ui.camera.tools.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context app;

    /**
     * Clearing deviceKey here means the later check that it equals the stored id only passes when
     * the current test set it.
     */
    @Before
    public void reset() {
        AppUtils.toast = null;
        DeviceInfo.faceFeature = null;
        DeviceInfo.deviceKey = null;
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Idling the main looper after the click lets posted work, such as dismissing, finishing or
     * starting an activity, happen before the caller asserts.
     */
    private static void click(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Consumes every queued intent and fails on any aimed at MainActivity; intents with no
     * component pass.
     */
    private void assertMainNotStarted(WelcomeActivity w) {
        for (Intent i; (i = shadowOf(w).getNextStartedActivity()) != null; )
            assertFalse(i.toString(), i.getComponent() != null && MainActivity.class.getName().equals(i.getComponent().getClassName()));
    }

    // Launcher, refused: the request is made; a partial refusal gives the finishing dialog.
    @Test
    public void welcomeRefusedPermissionsShowsFinishingDialog() {
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertArrayEquals(WelcomeActivity.PERMISSIONS, shadowOf(w).getLastRequestedPermission().requestedPermissions);
        // Five results, one per permission; only the third is denied, and that alone counts as
        // refused.
        int g = PackageManager.PERMISSION_GRANTED, d = PackageManager.PERMISSION_DENIED;
        w.onRequestPermissionsResult(1, WelcomeActivity.PERMISSIONS, new int[]{g, g, d, g, g});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.permission_refused), shadowOf(dialog).getMessage().toString());
        assertFalse(w.isFinishing());
        click(dialog);
        assertTrue(w.isFinishing());
        assertFalse(dialog.isShowing());
        assertMainNotStarted(w);
    }

    // Launcher, granted (through the request, or already held): the licence stand-in refuses -> active_failed + code, finish, no MainActivity.
    @Test
    public void welcomeGrantedActivationRefusedFinishes() throws Exception {
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        int g = PackageManager.PERMISSION_GRANTED;
        w.onRequestPermissionsResult(1, WelcomeActivity.PERMISSIONS, new int[]{g, g, g, g, g});
        // The activation outcome comes later, so the looper is idled until the activity finishes.
        TestKit.idleUntil(w::isFinishing);
        assertTrue(w.isFinishing());
        // The active_failed text with 90001 appended directly, with no separator.
        assertEquals(app.getString(R.string.active_failed) + 90001, ShadowToast.getTextOfLatestToast());
        assertMainNotStarted(w);

        ShadowToast.reset();
        // With all permissions already held, the second launch makes no request and goes straight
        // to activation.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WelcomeActivity.PERMISSIONS);
        WelcomeActivity w2 = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNull(shadowOf(w2).getLastRequestedPermission());
        TestKit.idleUntil(w2::isFinishing);
        assertTrue(w2.isFinishing());
        assertEquals(app.getString(R.string.active_failed) + 90001, ShadowToast.getTextOfLatestToast());
        assertMainNotStarted(w2);
    }

    // Page URL, "Android" bridge, a 12-char id made once and kept; the qrcode cache cleared only past 50 entries.
    @Test
    public void mainOpensWithPageBridgeIdAndCacheRule() {
        SharedPreferences qr = app.getSharedPreferences("qrcode", 0);
        // 51 entries, one past the limit of 50, so opening MainActivity empties the store.
        fill(qr, 51);
        MainActivity main = TestKit.main();
        assertEquals("https://app.example/", shadowOf(main.webView).getLastLoadedUrl());
        assertTrue(shadowOf(main.webView).getJavascriptInterface("Android") instanceof MainActivity.JsBridge);
        // A missing id reads as the empty default and fails the pattern below.
        String id = app.getSharedPreferences("config", 0).getString("UUID", "");
        assertTrue(id, id.matches("[0-9a-f]{12}"));
        assertEquals(id, DeviceInfo.deviceKey);
        assertEquals(0, qr.getAll().size());

        // Exactly 50 entries is at the limit and survives a second launch, which also keeps the
        // stored id instead of making a new one.
        fill(qr, 50);
        TestKit.main();
        assertEquals(id, app.getSharedPreferences("config", 0).getString("UUID", ""));
        assertEquals(50, qr.getAll().size());
    }

    private static void fill(SharedPreferences p, int n) {
        SharedPreferences.Editor e = p.edit().clear();
        for (int i = 0; i < n; i++) e.putString("tag" + i, "{\"i\":" + i + "}");
        // commit writes synchronously, so the count is in place before MainActivity reads it.
        e.commit();
    }

    // A setconfig value comes back through getconfig; "Version" is the manifest's versionName.
    @Test
    public void setconfigThenGetconfig() throws Exception {
        MainActivity main = TestKit.main();
        TestKit.call(main, "{\"function\":\"setconfig\",\"params\":{\"key\":\"server\",\"value\":\"http://10.0.0.5/api\"}}");
        assertGet(main, "server", "http://10.0.0.5/api");
        // Never set by the test; 1.0 comes from the manifest's versionName.
        assertGet(main, "Version", "1.0");
    }

    /**
     * func names the call being answered and result carries the value read.
     */
    private static void assertGet(MainActivity main, String key, String value) throws Exception {
        TestKit.call(main, "{\"function\":\"getconfig\",\"params\":{\"key\":\"" + key + "\"}}");
        assertEquals("getconfig", TestKit.back(main).getString("func"));
        assertEquals(value, TestKit.back(main).getString("result"));
    }

    // One back press warns; a second within 3 s finishes; after more than 3 s it only warns again.
    @Test
    public void backTwiceWithinThreeSecondsExits() {
        MainActivity main = TestKit.main();
        String warn = app.getString(R.string.again_exit);
        back(main);
        assertEquals(warn, ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Taking 3001 ms off puts the last press 1 ms beyond the 3000 ms window, so the next press
        // only warns again.
        main.lastBackPressTime -= 3001;
        ShadowToast.reset();
        back(main);
        assertEquals(warn, ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Sent right after the previous press, inside the window, so this press finishes.
        back(main);
        assertTrue(main.isFinishing());
    }

    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    // GPS off -> a dialog whose button opens location settings; GPS on -> the "on" message.
    @Test
    public void gpsBroadcastDialogOrMessage() {
        MainActivity main = TestKit.main();
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Idling after the broadcast delivers it before the dialog is read.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The settings screen opens only when the dialog button is pressed.
        assertNull(shadowOf(main).getNextStartedActivity());
        click(dialog);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        ShadowToast.reset();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS定位服务已开启", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // Only a link ending in AndroidViewFile opens an ACTION_VIEW of that URI.
    @Test
    public void viewFileLinkOpensViewer() {
        MainActivity main = TestKit.main();
        WebView web = main.webView;
        // The marker ends the URL as its query; the whole URL, query included, becomes the intent
        // data.
        String url = "http://app.example/files/report.pdf?AndroidViewFile";
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(url), view.getData());
        // A plain page link starts nothing, leaving the load to the WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://app.example/page.html");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // MyApplication's CrashHandler writes each stack trace into crashLog (dir made first, then reused),
    // then hands the throwable on to the system's handler, which ends the process.
    @Test
    public void uncaughtExceptionLogged() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/jy_ewm/crashLog");
        List<String> passedOn = new ArrayList<>();
        // Installed before onCreate so CrashHandler hands on to it; it records the message and the
        // number of log files present at the hand-off.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e.getMessage() + " " + dir.list().length));
        // A second onCreate installs MyApplication's CrashHandler as the default handler.
        RuntimeEnvironment.getApplication().onCreate();
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(String.valueOf(h), h instanceof CrashHandler);
        assertFalse(dir.exists());
        // The recorded "boom 1" shows the log file already existed before the exception was passed
        // on.
        h.uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        assertEquals(List.of("boom 1"), passedOn);
        // The text is polled until it holds the exception line.
        String first = awaitLogs(dir, 1, "java.lang.RuntimeException: boom");
        assertTrue(first, first.contains("java.lang.RuntimeException: boom"));
        assertTrue(first, first.contains("uncaughtExceptionLogged"));
        // Moving both the looper clock and the wall clock on by 5 ms makes the second crash later
        // than the first; two separate files are then expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        Thread.sleep(5);
        h.uncaughtException(new Thread("worker"), new IllegalStateException("again"));
        // Exactly two files: the directory made for the first crash is reused and its file kept.
        String both = awaitLogs(dir, 2, "IllegalStateException: again");
        assertTrue(both, both.contains("boom") && both.contains("IllegalStateException: again"));
    }

    /**
     * Polls up to 200 times at 25 ms, about 5 s, reading only when exactly n files exist; the last
     * text is returned even if expected never appeared, so the caller's assertion shows what was
     * found.
     */
    private static String awaitLogs(File dir, int n, String expected) throws Exception {
        String text = "";
        for (int i = 0; i < 200 && !text.contains(expected); i++) {
            Thread.sleep(25);
            File[] f = dir.listFiles();
            StringBuilder b = new StringBuilder();
            for (int k = 0; f != null && f.length == n && k < n; k++) b.append(new String(Files.readAllBytes(f[k].toPath())));
            text = b.toString();
        }
        return text;
    }
}
