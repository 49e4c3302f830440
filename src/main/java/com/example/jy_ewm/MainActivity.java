/*
 * Hosts a WebView page and gives its script a bridge object named Android, whose callCapture
 * dispatches JSON requests to config storage, face registration, camera, scanner, recorder,
 * location and update checks. Camera-style work runs in other activities launched with request
 * codes 0 to 5, and onActivityResult answers the page by calling its BackMessage function with a
 * JSON string. Most captured data comes back through static DeviceInfo fields rather than result
 * extras, and each is cleared once sent. Update checking, APK download and installation run on
 * threads that report to the UI through handler messages 0 to 4, sharing the updateInfo,
 * downloadProgress and downloadDir fields. onDestroy releases the WebView, location client, GPS
 * receiver and face engine.
 */
package com.example.jy_ewm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.listener.UpdateClickListener;
import app.listener.ViewFileWebClient;

import common.ui.camera.tools.AppUtils;

import app.face.camera.DeviceInfo;
import app.core.common.FeatureCodec;
import app.core.common.update.UpdateParser;

import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;
import com.arcsoft.face.util.ImageUtils;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.google.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Single activity that owns the WebView, face engine and location client; every bridge request and
 * every async result ends up as a loadUrl call on webView.
 */
public class MainActivity extends Activity {
    public WebView webView;
    public static final int NONE = 0;
    /**
     * Counts back presses inside the current three-second window: 0 after a reset, 1 after the
     * first press, 2 triggers finish.
     */
    public int backPressCount = NONE;
    /**
     * Time in milliseconds of the last back press; starting at 0 makes the first press always
     * count as outside the window.
     */
    public long lastBackPressTime = NONE;
    public LocationClient locationClient = null;
    /**
     * Created with the activity, so the same listener object is registered on start and
     * unregistered on stop or destroy.
     */
    public LocationReceiver locationListener = new LocationReceiver();//自定义监听类
    public GpsStateReceiver gpsStateReceiver;  //GPS设置状态
    /**
     * Action used both to build the receiver's IntentFilter and to match incoming broadcasts in
     * GpsStateReceiver.
     */
    public String gpsAction=LocationManager.PROVIDERS_CHANGED_ACTION;

    public ProgressBar progressBar;
    public Dialog progressDialog;
    public String downloadDir;
    /**
     * Filled by UpdateCheckThread from the parsed update document; ApkDownloadThread and
     * resolveUpdateFile read its "url" and "name" entries, so the check must have completed before
     * a download starts.
     */
    public HashMap<String,String> updateInfo;
    /**
     * Percent value written by the download thread and read on the UI thread when handler message
     * 1 arrives.
     */
    public int downloadProgress;
    /**
     * Polled after each chunk in ApkDownloadThread; once true the loop stops and the partial file
     * is closed without sending the install message.
     */
    public boolean downloadCancelled = false;

    public FaceEngine faceEngine = null;
    /**
     * Stays -1 until onCreate runs faceEngine.init; 0 means the engine is usable and is the only
     * value for which onDestroy calls unInit.
     */
    public int initCode = -1;
    /**
     * Rebuilds the cached face feature from the Base64 image stored under "image" in the "config"
     * preferences. The image is decoded, copied to a mutable ARGB_8888 bitmap, aligned and
     * converted to BGR24, then passed to face detection; only a picture with exactly one face goes
     * on to feature extraction into DeviceInfo.faceFeature. Returns true only when both engine
     * calls return 0. Requires faceEngine to be initialised, and the caller decides when to run
     * it: getconfig does so lazily and facereg right after saving a new image.
     */
    public static boolean extractStoredFaceFeature(MainActivity mainActivity) {
        boolean bret = false;
        SharedPreferences config = mainActivity.getSharedPreferences("config", Context.MODE_PRIVATE);
        String base64Image = config.getString("image", "");
        // An empty or missing stored image returns false at once and leaves DeviceInfo.faceFeature
        // as it was.
        if(!"".equals(base64Image)){
            byte[] bytes = Base64.decode(base64Image, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if(null != bitmap) {
                // The decoded bitmap is copied to ARGB_8888 because the BGR24 conversion works
                // from that format regardless of how the JPEG was decoded.
                Bitmap rgbBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                // Width and height are read after alignment, so the sizes passed to the engine
                // match the converted byte array rather than the original image.
                Bitmap rgb24Bitmap = ImageUtils.alignBitmapForBgr24(rgbBitmap);
                int width = rgb24Bitmap.getWidth();
                int height = rgb24Bitmap.getHeight();
                byte[] bgr24 = ImageUtils.bitmapToBgr24(rgb24Bitmap);
                //人脸检测
                List<FaceInfo> faceInfoList = new ArrayList<>();
                // Detection fills faceInfoList; a non-zero error code skips extraction and returns
                // false.
                int errorCode = mainActivity.faceEngine.detectFaces(bgr24, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList);
                if(0 == errorCode) {
                    // Zero faces or two or more faces both fail registration; a group photo is
                    // rejected rather than picking one face.
                    if (1 == faceInfoList.size()) {
                        // The existing FaceFeature object is reused when present, so extraction
                        // overwrites the previous registration in place.
                        if(null == DeviceInfo.faceFeature)
                            DeviceInfo.faceFeature = new FaceFeature();
                        // 特征提取
                        errorCode = mainActivity.faceEngine.extractFaceFeature(bgr24, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList.get(0), DeviceInfo.faceFeature);
                        if (0 == errorCode) {
                            bret = true;
                        } else {
                            // A failed extraction clears the cached feature so that later checks
                            // do not compare against a half-written one.
                            DeviceInfo.faceFeature = null;
                        }
                    }
                }
            }
        }
        return bret;
    }
    /**
     * Creates the location client on first use, applies options and starts it; results arrive in
     * LocationReceiver, which pushes each fix to the page.
     */
    public static void startLocation(MainActivity  mainActivity) {
        // A client left from an earlier start is reused; stoplocation and onDestroy set the field
        // back to null so the next start builds a fresh one.
        if(null == mainActivity.locationClient){
            mainActivity.locationClient = new LocationClient(mainActivity);
        }
        LocationClientOption  locationClientOption = new LocationClientOption();
        locationClientOption.setOpenGps(true);
        locationClientOption.setCoorType("bd09ll");//设置定位返回的坐标系类型
        locationClientOption.setAddrType("all");//设置定位结果包含地址信息
        // Requests a fix every 3000 ms, so LocationReceiver reports to the page roughly every
        // three seconds until stoplocation.
        locationClientOption.setScanSpan(3000);
        // If setting the first priority value throws, the second value is applied instead so the
        // options are still usable.
        try {
            locationClientOption.setPriority(1);
        }catch (Exception e) {
            locationClientOption.setPriority(2);
        }

        // Options must be set before start for the scan interval and coordinate type to take
        // effect.
        mainActivity.locationClient.setLocOption(locationClientOption);
        mainActivity.locationClient.registerLocationListener(mainActivity.locationListener);
        mainActivity.locationClient.start();
    }
    //------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
        // The device key is generated once and persisted; later launches read the same value back.
        String uuid_str = config.getString("UUID", "");
        if("".equals(uuid_str)){
            UUID uuid = UUID.randomUUID();
            uuid_str = uuid.toString();
            // A UUID string has a hyphen at index 8, so this keeps the first eight hex digits plus
            // the four after the hyphen: for 1b4e28ba-2fa1-11d2-883f-0016d3cca427 the key is
            // 1b4e28ba2fa1.
            uuid_str = uuid_str.substring(0, 8) + uuid_str.substring(9, 13);
            SharedPreferences.Editor editor = config.edit();
            editor.putString("UUID", uuid_str);
            editor.commit();
        }
        // DeviceInfo.deviceKey is set on every launch, whether the key was just generated or read
        // back.
        DeviceInfo.deviceKey = uuid_str;
        SharedPreferences qrcode = getSharedPreferences("qrcode", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = qrcode.edit();
        // The "qrcode" preferences are wiped entirely once they exceed 50 entries; 50 are kept, 51
        // triggers a clear.
        int size = qrcode.getAll().size();
        if (size > 50) {
            editor.clear();
            editor.commit();
        }
        // The map SDK is initialised with the application context before any location client can
        // be created.
        SDKInitializer.initialize(getApplicationContext());
        faceEngine = new FaceEngine();
        // Image mode with 0-degree orientation only; the feature mask enables detection,
        // recognition, 3D angle and liveness, which extractStoredFaceFeature and the camera
        // activities depend on.
        initCode = faceEngine.init(MainActivity.this, DetectMode.ASF_DETECT_MODE_IMAGE, DetectFaceOrientPriority.ASF_OP_0_ONLY, 16, 10, FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_FACE_RECOGNITION | FaceEngine.ASF_FACE3DANGLE | FaceEngine.ASF_LIVENESS);

        // Error code 90122 shows the unsupported-model message and finishes the activity; any
        // other non-zero code only shows the init-failed message with the code and leaves the page
        // running without a working engine.
        if (initCode != 0) {
            if (initCode == 90122) {
                AppUtils.showToast( MainActivity.this, getString(R.string.unsupported_model));
                finish();
            }else{
                AppUtils.showToast(this,getString(R.string.init_failed, initCode));
            }
        }
        //-------------------------------------------------------------
        this.webView = findViewById(R.id.webView);
        // Page navigation is handled by ViewFileWebClient, which receives this activity.
        this.webView.setWebViewClient(new ViewFileWebClient(this));
        WebSettings webSettings = this.webView.getSettings();     //获得设置对象
        webSettings.setJavaScriptEnabled(true);                   //WebView开启支持JavaScript的方法
        webSettings.setDomStorageEnabled(true);                   //同样是开启localStorage
        this.webView.loadUrl("https://app.example/");
        // The bridge is registered after loadUrl but before the page can finish loading, so
        // scripts on the loaded page can call window.Android.callCapture.
        this.webView.addJavascriptInterface(new JsBridge(), "Android");
        gpsStateReceiver = new GpsStateReceiver(); //GPS设置状态
        // The receiver is registered here and unregistered in onDestroy, so GPS on/off notices
        // arrive for the whole life of the activity.
        IntentFilter filter = new IntentFilter();
        filter.addAction(gpsAction);
        registerReceiver(gpsStateReceiver, filter);

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is never examined; whether a capture succeeded is judged only by whether
        // DeviceInfo.imageBase64 was filled. Code 0 answers a facecheck request launched from the
        // bridge.
        if(requestCode == 0){
            try{
                // The captured image comes through the static field, not the result Intent, so
                // data may be null here without affecting this branch.
                String imageBase64 = DeviceInfo.imageBase64;
                if(null == imageBase64||"".equals(imageBase64)){
                    AppUtils.showToast( MainActivity.this, getString(R.string.capture_failed));
                    return;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("func", "facecheck");
                jsonObject.put("imageb64", DeviceInfo.imageBase64);
                webView.loadUrl("javascript:BackMessage('" + jsonObject.toString() +"')");
                // Clearing after sending means a later cancelled capture finds an empty field and
                // reports capture_failed instead of resending the old image.
                DeviceInfo.imageBase64 = "";
            }catch (Exception e){
                AppUtils.showToast( MainActivity.this, e.toString());
            }
        }
        // Code 1 answers the QR scanner; a cancelled scan returns null data and the page receives
        // an empty qrcode.
        if(requestCode == 1){
            try{
                String qrcode = "";
                // The "code" extra is read only when data exists; the JSON text is passed through
                // JSONObject.quote so it reaches BackMessage as one string literal.
                if(null != data){
                    qrcode = data.getStringExtra("code");
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("func", "scan"); //扫描二维码
                jsonObject.put("qrcode", qrcode);
                webView.loadUrl("javascript:BackMessage(" + JSONObject.quote(jsonObject.toString()) +")");
            }catch (Exception e){
            }
        }
        // Code 2 is shared by every image-only capture: takephoto and the scan variants 11, 3, 4,
        // 10, 12, 20 and 21.
        if(requestCode == 2){
            String imageBase64 = DeviceInfo.imageBase64;
            try{
                if(null == imageBase64 || "".equals(imageBase64)){
                    AppUtils.showToast( MainActivity.this, getString(R.string.capture_failed));
                    return;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("func", "scan"); //扫描二维码
                jsonObject.put("imageb64", DeviceInfo.imageBase64);
                webView.loadUrl("javascript:BackMessage('" + jsonObject.toString() +"')");
                DeviceInfo.imageBase64 = "";
            }catch (Exception e){
                AppUtils.showToast( MainActivity.this, e.toString());
            }
        }
        // Code 3 answers scan variants 1 and 2 from Camera2Activity, which must leave both an
        // image and a feature in DeviceInfo; missing either one shows capture_failed.
        if(requestCode == 3){
            try{
                String imageBase64 = DeviceInfo.imageBase64;
                if(null == imageBase64 || "".equals(imageBase64)){
                    AppUtils.showToast( MainActivity.this, getString(R.string.capture_failed));
                    return;
                }
                // The feature is checked separately, so an image without a feature still counts as
                // a failed capture.
                String imageFeature = DeviceInfo.imageFeature;
                if(null == imageFeature||"".equals(imageFeature)){
                    AppUtils.showToast( MainActivity.this, getString(R.string.capture_failed));
                    return;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("func", "scan"); //扫描二维码
                // The feature is passed through FeatureCodec.encode, the counterpart of the decode
                // used when variant 30 hands a feature to CheckActivity.
                jsonObject.put("imagefeature", FeatureCodec.encode(DeviceInfo.imageFeature));
                jsonObject.put("imageb64", DeviceInfo.imageBase64);
                webView.loadUrl("javascript:BackMessage('" + jsonObject.toString() +"')");
                DeviceInfo.imageBase64 = "";
                DeviceInfo.imageFeature = "";
            }catch (Exception e){
                AppUtils.showToast( MainActivity.this, e.toString());
            }
        }
        // Code 5 answers CheckActivity (scan variant 30); the image still comes from DeviceInfo
        // while the comparison results come from extras.
        if(requestCode == 5) {
            String imageBase64 = DeviceInfo.imageBase64;
            try{
                if(null == imageBase64 || "".equals(imageBase64)){
                    AppUtils.showToast( MainActivity.this, getString(R.string.capture_failed));
                    return;
                }
                // Without result data the page still receives the image, with empty strings and a
                // percent of 0.
                String qrcode="", value="";
                int percent = 0;
                if(null != data) {
                    qrcode = data.getStringExtra("qrcode");
                    percent = data.getIntExtra("percent", 0);
                    value = data.getStringExtra("result");
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("func", "scan"); //扫描二维码
                jsonObject.put("qrcode", qrcode);
                jsonObject.put("value", value);
                jsonObject.put("percent", String.valueOf(percent));
                jsonObject.put("imageb64", DeviceInfo.imageBase64);
                webView.loadUrl("javascript:BackMessage(" + JSONObject.quote(jsonObject.toString()) +")");
                DeviceInfo.imageBase64 = "";
            }catch (Exception e) {
                AppUtils.showToast( MainActivity.this, e.toString());
            }
        }
        // Code 4 answers the recorder; it only warns when DeviceInfo.recordPath is empty and sends
        // nothing to the page.
        if(requestCode == 4){
            String recordPath = DeviceInfo.recordPath;
            if(null == recordPath||"".equals(recordPath)){
                AppUtils.showToast( MainActivity.this, getString(R.string.record_failed));
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is stopped and destroyed before the field is nulled; callbacks that use
        // webView afterwards, such as location fixes, must not arrive, which is why the location
        // client is stopped next.
        webView.stopLoading();
        webView.removeAllViews();
        webView.destroy();
        webView = null;
        // Same teardown as the stoplocation request: stop, unregister the listener, drop the
        // client.
        if(null != locationClient){
            locationClient.stop();
            locationClient.unRegisterLocationListener(locationListener);
            locationClient = null;
        }
        if(gpsStateReceiver != null)
            unregisterReceiver(gpsStateReceiver);
        // unInit is called only when init succeeded; initCode then holds the unInit result.
        if (initCode == 0) {
            initCode = faceEngine.unInit();
            faceEngine = null;
        }
        AppUtils.cleanup();
    }
    //监听物理按键，实现双击退出效果。
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back press is consumed, so the WebView page never sees it and the activity closes
        // only through the double-press path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long currentTime = System.currentTimeMillis();
            // A gap over 3000 ms resets the count: presses at 10000 and 11500 ms finish the
            // activity, while presses at 10000 and 14000 ms just show the prompt twice.
            if (currentTime - lastBackPressTime > 3000) {
                // 双击退出功能失效时间（这里为3秒）
                backPressCount = 0;
            }
            lastBackPressTime = currentTime;
            // The count increments before the compare, so the first press in a window gives 1 and
            // shows again_exit, the second gives 2 and finishes.
            if (++backPressCount == 1) {
                AppUtils.showToast(MainActivity.this, getString(R.string.again_exit));
            } else if (backPressCount == 2) {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    //监听函数的执行地
    public class JsBridge {
        /**
         * Entry point for the page's JSON requests of the form {"function": name, "params": JSON
         * string}. Bridge methods run off the UI thread, so branches that call webView are wrapped
         * in runOnUiThread. Any parse or lookup error is swallowed and the page gets no reply.
         */
        @JavascriptInterface
        public void callCapture(String data) {
            try {
                final JSONObject jsonObject = new JSONObject(data);
                String function = jsonObject.getString("function");
                // An unknown function name leaves action at -1, which matches no case below, so
                // the request is silently ignored.
                int action = -1;
                switch (function) {
                    case "getconfig":
                        action = 0;
                        break;
                    case "setconfig":
                        action = 1;
                        break;
                    case "facereg":
                        action = 2;
                        break;
                    case "scan":
                        action = 3;
                        break;
                    case "startlocation":
                        action = 4;
                        break;
                    case "stoplocation":
                        action = 5;
                        break;
                    case "facecheck":
                        action = 6;
                        break;
                    case "takephoto":
                        action = 7;
                        break;
                    case "record":
                        action = 8;
                        break;
                    case "checkupdate":
                        action = 9;
                        break;
                }

                // The name is first mapped to a number and the number then chosen; a new function
                // needs both a case in the first switch and a branch here.
                switch (action) {
                    case 0:{ //读取配置信息
                        // Runs on the UI thread because it calls webView.loadUrl; jsonObject is
                        // final so the Runnable can read it later.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    String params = jsonObject.getString("params");
                                    JSONObject jsob = new JSONObject(params);
                                    String getkey = jsob.getString("key");
                                    JSONObject reply = new JSONObject();
                                    reply.put("func", "getconfig");
                                    SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
                                    String str = config.getString(getkey,"");
                                    // The key "Version" does not read preferences; it returns the
                                    // installed versionName, or an empty string if the package
                                    // lookup fails.
                                    if("Version".equals(getkey)){
                                        String pName = "com.example.jy_ewm";
                                        str = "";
                                        try {
                                            PackageInfo packageInfo = getPackageManager().getPackageInfo(pName, 0);
                                            str = packageInfo.versionName;
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Reading config also rebuilds the cached face feature if none
                                    // is held, so the first getconfig after launch loads the
                                    // registered face.
                                    if(null == DeviceInfo.faceFeature) {
                                        extractStoredFaceFeature(MainActivity.this);
                                    }
                                    reply.put("result", str);
                                    webView.loadUrl("javascript:BackMessage(" + JSONObject.quote(reply.toString()) + ")");
                                }catch (Exception e){
                                }
                            }
                        });
                        break;
                    }
                    // Writes params.key = params.value into the "config" preferences with no
                    // reply; commit writes synchronously on the bridge thread.
                    case 1: { //写入配置信息
                        String params = jsonObject.getString("params");
                        JSONObject jsob = new JSONObject(params);
                        SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = config.edit();
                        edit.putString(jsob.getString("key"), jsob.getString("value"));
                        edit.commit();
                        break;
                    }
                    // facereg stores the page's Base64 JPEG as the registered image and replies
                    // "OK" only if extractStoredFaceFeature finds exactly one face and extracts
                    // it.
                    case 2:{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    String params = jsonObject.getString("params");
                                    JSONObject jsLocal= new JSONObject(params);
                                    String b64Jpeg = jsLocal.getString("image");

                                    SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor edit = config.edit();
                                    // The image is saved before extraction, so a rejected image
                                    // still replaces the previously stored one while the reply
                                    // reports "Err".
                                    edit.putString("image", b64Jpeg);
                                    edit.commit();
                                    // A failed detection or extraction leaves
                                    // DeviceInfo.faceFeature null or unchanged, matching the "Err"
                                    // reply.
                                    boolean bret = extractStoredFaceFeature(MainActivity.this);
                                    String str = "Err";
                                    if(bret) {
                                        str = "OK";
                                    }
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("func", "facereg");
                                    jsonObject.put("result", str);
                                    webView.loadUrl("javascript:BackMessage('" + jsonObject.toString() + "')");
                                }catch (Exception e){
                                }
                            }
                        });
                        break;
                    }
                    // scan reads params.prj and launches a capture activity; the request code
                    // chosen here decides which branch of onActivityResult builds the reply.
                    case 3:{
                        String params = jsonObject.getString("params");
                        JSONObject jsLocal= new JSONObject(params);
                        String prj = jsLocal.getString("prj");
                        // An unrecognised prj value matches no case, so nothing launches and the
                        // page gets no reply.
                        switch (prj) {
                            // Opens the QR scanner; its result returns under code 1 as a "code"
                            // extra.
                            case "0":{
                                Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
                                startActivityForResult(intent, 1);
                                break;
                            }
                            // Same extras as variant 2 plus ispreview; both use code 3 and so
                            // reply with an image and an encoded feature. size defaults to 150
                            // when the page omits it.
                            case "1":{
                                String qrcode = jsLocal.getString("qrcode");
                                int index = jsLocal.getInt("index");
                                int size = jsLocal.optInt("size", 150);
                                boolean isPreview = jsLocal.optBoolean("ispreview", false);
                                Intent intent = new Intent(MainActivity.this, Camera2Activity.class);
                                intent.putExtra("ispreview", isPreview);
                                intent.putExtra("qrcode", qrcode);
                                intent.putExtra("index", index);
                                intent.putExtra("size", size);
                                startActivityForResult(intent, 3);
                                break;
                            }
                            // Same extras as variant 2 but code 2, so the reply carries only the
                            // image.
                            case "11":{
                                String qrcode = jsLocal.getString("qrcode");
                                int index = jsLocal.getInt("index");
                                int size = jsLocal.optInt("size", 150);
                                Intent intent = new Intent(MainActivity.this, Camera2Activity.class);
                                intent.putExtra("qrcode", qrcode);
                                intent.putExtra("index", index);
                                intent.putExtra("size", size);
                                startActivityForResult(intent, 2);
                                break;
                            }
                            // Same launch as variant 1 without ispreview, also returning under
                            // code 3.
                            case "2":{
                                String qrcode = jsLocal.getString("qrcode");
                                int index = jsLocal.getInt("index");
                                int size = jsLocal.optInt("size", 150);
                                Intent intent = new Intent(MainActivity.this, Camera2Activity.class);
                                intent.putExtra("qrcode", qrcode);
                                intent.putExtra("index", index);
                                intent.putExtra("size", size);
                                startActivityForResult(intent, 3);
                                break;
                            }
                            // Only size is passed; the result comes back under code 2 as an image.
                            case "3":{
                                int size = jsLocal.optInt("size", 150);
                                Intent intent = new Intent(MainActivity.this, Camera2Activity.class);
                                intent.putExtra("size", size);
                                startActivityForResult(intent, 2);
                                break;
                            }
                            // Variants 4, 10, 12, 20 and 21 all open PreviewActivity under code 2
                            // and differ only in the index and ispreview extras; variant 4 uses
                            // index 0 with no preview flag.
                            case "4":{
                                Intent intent = new Intent(MainActivity.this, PreviewActivity.class);
                                intent.putExtra("index", 0);
                                startActivityForResult(intent, 2);
                                break;
                            }
                            case "10":{
                                boolean isPreview = jsLocal.optBoolean("ispreview", false);
                                Intent intent = new Intent(MainActivity.this, PreviewActivity.class);
                                intent.putExtra("ispreview", isPreview);
                                startActivityForResult(intent, 2);
                                break;
                            }
                            case "12":{
                                Intent intent = new Intent(MainActivity.this, PreviewActivity.class);
                                startActivityForResult(intent, 2);
                                break;
                            }
                            case "21":{
                                boolean ispreview = jsLocal.optBoolean("ispreview", false);
                                Intent intent = new Intent(MainActivity.this, PreviewActivity.class);
                                intent.putExtra("index", 1);
                                intent.putExtra("ispreview", ispreview);
                                startActivityForResult(intent, 2);
                                break;
                            }
                            case "20":{
                                boolean ispreview = jsLocal.optBoolean("ispreview", false);
                                Intent intent = new Intent(MainActivity.this, PreviewActivity.class);
                                intent.putExtra("index", 0);
                                intent.putExtra("ispreview", ispreview);
                                startActivityForResult(intent, 2);
                                break;
                            }
                            // Variant 30 compares against a reference sample using CheckActivity
                            // under code 5; each source field is read only if present.
                            case "30":{
                                String imageurl = null;
                                String imagebase64 = null;
                                String imagefeature = null;
                                String qrcode = null;

                                if(jsLocal.has("imageurl")){
                                    imageurl = jsLocal.getString("imageurl");
                                }
                                if(jsLocal.has("imagebase64")){
                                    imagebase64 = jsLocal.getString("imagebase64");
                                }
                                if(jsLocal.has("imagefeature")){
                                    imagefeature = jsLocal.getString("imagefeature");
                                }
                                if(jsLocal.has("qrcode")){
                                    qrcode = jsLocal.getString("qrcode");
                                }
                                Intent intent;
                                // Sources are tried in order feature, Base64 image, URL; the first
                                // non-empty one wins and decides the "imagetype" extra. Thresholds
                                // default to weight 0, length 0.5, angle 1.5 and inclination 4.
                                if (null != imagefeature && !"".equals(imagefeature)) {
                                    intent = new Intent(MainActivity.this, CheckActivity.class);
                                    intent.putExtra("imagetype", "feature");
                                    // The decoded feature travels in the "imageurl" extra, the
                                    // same key used for the other two types, so CheckActivity must
                                    // read it according to "imagetype". Only this branch passes
                                    // qrcode.
                                    intent.putExtra("imageurl", FeatureCodec.decode(imagefeature));
                                    intent.putExtra("qrcode", qrcode);
                                    intent.putExtra("weight", jsLocal.optDouble("weight", 0));
                                    intent.putExtra("length", jsLocal.optDouble("length", 0.5));
                                    intent.putExtra("angle", jsLocal.optDouble("angle", 1.5));
                                    intent.putExtra("inclination", jsLocal.optInt("inclination", 4));
                                    startActivityForResult(intent, 5);
                                } else if (null != imagebase64 && !"".equals(imagebase64)) {
                                    intent = new Intent(MainActivity.this, CheckActivity.class);
                                    intent.putExtra("imagetype", "base64");
                                    intent.putExtra("imageurl", imagebase64);
                                    intent.putExtra("weight", jsLocal.optDouble("weight", 0));
                                    intent.putExtra("length", jsLocal.optDouble("length", 0.5));
                                    intent.putExtra("angle", jsLocal.optDouble("angle", 1.5));
                                    intent.putExtra("inclination", jsLocal.optInt("inclination", 4));
                                    startActivityForResult(intent, 5);
                                } else if (null != imageurl && !"".equals(imageurl)) {
                                    intent = new Intent(MainActivity.this, CheckActivity.class);
                                    intent.putExtra("imagetype", "url");
                                    intent.putExtra("imageurl", imageurl);
                                    intent.putExtra("weight", jsLocal.optDouble("weight", 0));
                                    intent.putExtra("length", jsLocal.optDouble("length", 0.5));
                                    intent.putExtra("angle", jsLocal.optDouble("angle", 1.5));
                                    intent.putExtra("inclination", jsLocal.optInt("inclination", 4));
                                    startActivityForResult(intent, 5);
                                } else {
                                    // With no usable source the user sees no_simple and returns
                                    // from callCapture without launching anything.
                                    AppUtils.showToast(MainActivity.this, getString(R.string.no_simple));
                                    return;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    // Starts periodic location; fixes reach the page through LocationReceiver.
                    case 4: //开始定位
                        startLocation(MainActivity.this);
                        break;
                    // Stopping when no client exists does nothing; the field is nulled so a later
                    // startlocation builds a new client.
                    case 5:{ //停止定位
                        if(null != locationClient){
                            locationClient.stop();
                            locationClient.unRegisterLocationListener(locationListener);
                            locationClient = null;
                        }
                        break;
                    }
                    // facecheck opens PreviewActivity under code 0 with a threshold that defaults
                    // to 0 when params omits it.
                    case 6:{
                        String params = jsonObject.getString("params");
                        JSONObject jsLocal= new JSONObject(params);
                        boolean isPreview = jsLocal.optBoolean("ispreview", false);
                        double threshold = jsLocal.optDouble("threshold", 0);
                        Intent intent = new Intent(MainActivity.this, PreviewActivity.class);
                        intent.putExtra("ispreview", isPreview);
                        intent.putExtra("threshold", threshold);
                        startActivityForResult(intent, 0);
                        break;
                    }
                    // takephoto is the same launch as scan variant 20: index 0, the ispreview
                    // flag, result under code 2.
                    case 7:{
                        String params = jsonObject.getString("params");
                        JSONObject jsLocal= new JSONObject(params);
                        boolean isPreview = jsLocal.optBoolean("ispreview", false);

                        Intent intent = new Intent(MainActivity.this, PreviewActivity.class);
                        intent.putExtra("index", 0);
                        intent.putExtra("ispreview", isPreview);
                        startActivityForResult(intent, 2);
                        break;}
                    // The recorder's outcome comes back under code 4 through
                    // DeviceInfo.recordPath.
                    case 8:{
                        Intent intent = new Intent(MainActivity.this, RecordActivity.class);
                        startActivityForResult(intent, 4);
                        break;
                    }
                    // The check runs on its own thread because it opens a network stream; its
                    // outcome returns through handler.
                    case 9:
                        //检查更新
                        new UpdateCheckThread(MainActivity.this).start();
                        break;
                }
            }catch(Exception e){
            }
        }
        @JavascriptInterface
        public void callScan(String data) {
        }
    }
    /**
     * Fetches the update document whose address is the http_xml string resource, parses it into
     * updateInfo and posts message 0 when the server version is higher than the installed one,
     * else message 3.
     */
    public class UpdateCheckThread extends Thread{
        public Context context;
        public int versionCode;
        /**
         * The installed versionCode is read in the constructor, on the caller's thread; a failed
         * lookup leaves it at 0, so any server version above 0 counts as newer.
         */
        public UpdateCheckThread(Context context) {
            this.context = context;
            int verCode = 0;
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo("com.example.jy_ewm", 0);
                verCode = pi.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            versionCode = verCode;
        }

        @Override
        public void run() {
            Resources resources = context.getResources();
            String path = resources.getString(R.string.http_xml);
            UpdateParser updateParser = new UpdateParser();
            // Message 3 is the default for "no update" and also covers a failed download or parse;
            // handler has no case for it, so nothing is shown.
            int what = 3 ;
            try{
                URL url = new URL(path);
                InputStream inputStream = url.openStream();
                updateInfo = updateParser.parse(inputStream);
            }catch(Exception e){
                e.printStackTrace();
            }
            // updateInfo is the activity field, so a value parsed by an earlier check remains when
            // a later fetch fails. Example: server version 12 and installed 11 sends 0; equal
            // versions send 3.
            if(null != updateInfo) {
                int version = Integer.valueOf(updateInfo.get("version"));
                if (version > versionCode) {
                    what = 0;
                }
            }
            handler.sendEmptyMessage(what);
        }
    }
    /**
     * Downloads the APK named in updateInfo into downloadDir, reporting progress with message 1,
     * completion with 2 and I/O errors with 4; progressDialog is dismissed at the end whether or
     * not the download finished.
     */
    public class ApkDownloadThread extends Thread{
        @Override
        public void run() {
            try {
                // Without mounted external storage nothing downloads and the thread goes straight
                // to dismissing the dialog.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    URL url = new URL(updateInfo.get("url"));
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.connect();
                    int length = httpURLConnection.getContentLength();
                    InputStream inputStream = httpURLConnection.getInputStream();
                    // downloadDir must hold a directory path before this thread starts; missing
                    // directories are created.
                    File file = new File(downloadDir);
                    if (!file.exists())
                        file.mkdirs();
                    // The target file name comes from updateInfo through resolveUpdateFile, so a
                    // name resolving outside downloadDir raises IOException and ends in message 4.
                    File pfile = resolveUpdateFile();

                    FileOutputStream fileOutputStream = new FileOutputStream(pfile);
                    byte[] buffer = new byte[1024];
                    int  total = 0;
                    int  numread;
                    // Reads 1024-byte chunks until read returns no more data, at which point
                    // message 2 starts installation.
                    do {
                        numread = inputStream.read(buffer);
                        total += numread;
                        // 计算进度条位置
                        downloadProgress = (int)((float)total / length*100);
                        // Progress is reported for every chunk: 512000 of 1024000 bytes gives
                        // (int)(0.5 * 100) = 50.
                        handler.sendEmptyMessage(1);
                        // Only positive counts are written; the end-of-stream read sends the
                        // install message and leaves the loop.
                        if (numread > 0)
                            fileOutputStream.write(buffer, 0, numread);
                        else{
                            handler.sendEmptyMessage(2);
                            break;
                        }
                        // Cancellation is checked after the chunk is written, so the loop stops on
                        // the next boundary without sending message 2.
                        if (downloadCancelled)
                            break;
                    } while (true);
                    fileOutputStream.close();
                    inputStream.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(4);
            }
            // Runs after success, cancellation, missing storage or a caught exception, so the
            // dialog never stays open after the thread ends.
            progressDialog.dismiss(); //取消下载对话框显示
        }
    };
    /**
     * Receives messages from the update and download threads on the main thread so that dialogs,
     * the progress bar and activity starts happen on the UI thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Non-cancellable dialog; its button hands control to UpdateClickListener, which
                // receives this activity.
                case 0:
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                    builder.setTitle("更新提示：");
                    builder.setMessage("发现新版本，请立即更新！");
                    // 当点确定按钮时从服务器上下载新的apk
                    builder.setCancelable(false);
                    builder.setPositiveButton("更新", new UpdateClickListener(MainActivity.this));
                    builder.create().show();
                    break;
                // progressBar must already be set by whoever starts the download, since each chunk
                // triggers this update.
                case 1:
                    progressBar.setProgress(downloadProgress); //更新进度条
                    break;
                // Resolves the same file the download thread wrote and asks the system package
                // installer to open it; an invalid name or a FileProvider error is swallowed and
                // nothing opens.
                case 2:
                    try{
                        File pfile = resolveUpdateFile();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri fileUri;
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                            fileUri = FileProvider.getUriForFile(MainActivity.this, "com.example.jy_ewm.myprovider", pfile);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                            fileUri = Uri.fromFile(pfile);
                        }
                        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                        startActivity(intent);
                    }catch(IllegalArgumentException | IOException e){
                    }
                    break;
                // Sent by ApkDownloadThread on IOException.
                case 4:
                    AppUtils.showToast(MainActivity.this, getString(R.string.download_error));
                    break;
                default:;
            }
        }
    };
    /**
     * Reacts to location provider changes by checking the GPS provider; when GPS is off it shows a
     * dialog that opens location settings, otherwise a toast.
     */
    public class GpsStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only gpsAction, so this check only guards against other actions
            // reaching the receiver.
            if (intent.getAction().matches(gpsAction))//得到广播中得到的具体动作
            {
                LocationManager locationManager = (LocationManager) MainActivity.this.getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
                // Each change broadcast while GPS is off shows a new dialog.
                if (gpsEnabled == false) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("提醒");
                    builder.setMessage("系统检测到未开启GPS定位服务,请开启");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 转到手机设置界面，用户设置GPS
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                // Started with request code 6, which onActivityResult does not
                                // handle, so returning from settings sends nothing to the page.
                                Intent intent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, 6); // 设置完成后返回到原来的界面
                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    Toast.makeText(MainActivity.this, "GPS定位服务已开启", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    //自定义监听类，接收百度定位之后的数据。
    public class LocationReceiver implements BDLocationListener {
        /**
         * Pushes every fix to the page as func "startlocation" with longitude, latitude and the
         * fix radius as accuracy; errors, including a destroyed webView, are swallowed.
         */
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            try{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("func", "startlocation");
                jsonObject.put("result", "OK");
                jsonObject.put("longitude", bdLocation.getLongitude());
                jsonObject.put("latitude", bdLocation.getLatitude());
                jsonObject.put("accuracy", bdLocation.getRadius());
                webView.loadUrl("javascript:BackMessage('"+jsonObject.toString()+"')");
            }catch(Exception e){
            }
        }
    }
    /**
     * Adds nothing beyond the default; location updates and the GPS receiver keep running while
     * paused because they are released only by stoplocation or onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
    }
    /**
     * Builds the APK file inside downloadDir from updateInfo's "name", comparing canonical paths.
     * For base /sdcard/dl, "app.apk" gives /sdcard/dl/app.apk, while "../app.apk" resolves to
     * /sdcard/app.apk and raises IOException.
     */
    private File resolveUpdateFile() throws IOException {
        File base = new File(downloadDir).getCanonicalFile();
        File target = new File(base, updateInfo.get("name")).getCanonicalFile();
        // The separator is appended so that a sibling such as /sdcard/dl2 does not pass as a
        // prefix of /sdcard/dl; a name resolving to the directory itself also fails.
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid update file name");
        }
        return target;
    }
}
