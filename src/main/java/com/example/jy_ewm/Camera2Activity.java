/*
 * Runs a back-camera preview screen that passes frames through a staged search and keeps one
 * accepted frame for capture. Each preview frame starts a DecodeTask unless one is already
 * running. The task converts the frame to RGBA with RenderScript, turns it to portrait and crops
 * it to previewRect. Depending on which rects are already known, it then asks the decoder to find
 * the code, then its tag (helped by a per-code cache in the "qrcode" preferences), then to check
 * the frame for capture. Stage progress lives in activity fields that the task reaches through
 * static accessors, and onPostExecute turns the returned code strings into tips and overlays.
 */
package com.example.jy_ewm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import common.ui.camera.tools.AppUtils;
import com.google.gson.Gson;
import app.face.camera.DeviceInfo;
import app.face.camera.PictureHolder;

import com.example.jy_ewm.view.DrawImageView;
import com.jycv;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registered as its own SurfaceHolder callback in onCreate, so the camera is opened, configured
 * and released with the surface rather than in onResume or onPause.
 */
public class Camera2Activity extends Activity implements SurfaceHolder.Callback {

    public ImageView flashButton = null, captureButton = null;
    public boolean flashOn;
    public Spinner sizeSpinner;
    public ArrayAdapter sizeAdapter;
    public SurfaceView surfaceView;
    public Button startButton;
    public TextView tipsView;
    /**
     * Last cropped frame that checkCapture accepted. pictureCallback hands this, not the camera's
     * JPEG, to PictureHolder. Once set it stays until onDestroy, so later failed checks still end
     * in the capture prompt.
     */
    public Bitmap frameBitmap = null;

    public Camera camera = null;
    /**
     * Set in surfaceChanged before startPreview, so it is ready when the first frame arrives.
     * DecodeTask sizes its RGBA allocation and bitmap from it.
     */
    public Camera.Size previewSize;
    public DrawImageView mainView, subView, greenView;
    /**
     * cropRect and tagRect are relative to the cropped frame the decoder sees. mainRect and
     * subRect are the same boxes shifted by previewRect's left and top into the rotated frame for
     * the overlays. previewRect is the crop area itself.
     */
    public Rect mainRect = null, subRect = null, cropRect = null, tagRect = null, previewRect;

    public RenderScript renderScript;
    public ScriptIntrinsicYuvToRGB yuvConverter;
    /**
     * blockSize comes from the "size" extra and is kept in step with the spinner (100, 150 or
     * 200). It sets one of the decoder's constructor arguments.
     */
    public int blockSize, index;
    public String qrCode;
    /**
     * Holds the most recent task, so the preview callback can tell whether a decode is still in
     * flight.
     */
    public DecodeTask decodeTask = null;
    /**
     * Angles and distance found with the tag, or read from the cache, and passed back into
     * checkCapture on later frames.
     */
    public double qrangle = 0, tagangle = 0, distance = 0;
    public jycv decoder;

    public Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            // Only one frame is decoded at a time. A running task makes this frame be dropped, a
            // still-pending task is cancelled so the newest frame replaces it, and a finished task
            // is simply replaced.
            if (decodeTask != null) {
                switch (decodeTask.getStatus()) {
                    case RUNNING:
                        return;
                    case PENDING:
                        decodeTask.cancel(false);
                        break;
                }
            }
            decodeTask = new DecodeTask(data, camera);
            decodeTask.execute();

        }
    };

    /**
     * Returns "0" on success, "" for a frame the UI should ignore, null after any exception, or
     * another numeric code that onPostExecute shows as an error.
     */
    public class DecodeTask extends AsyncTask<Void, Void, String> {

        public byte[] frameData;

        public DecodeTask(byte[] frameData, Camera camera) {
            this.frameData = frameData;
        }

        @Override
        public String doInBackground(Void... params) {
            String result = "";

            String cache;
            HashMap<String, Object> map;

            try {

                // The input is a flat byte allocation as long as the raw frame. The output is an
                // RGBA image of the preview size, which the YUV-to-RGB intrinsic fills from that
                // input.
                Type.Builder yuvTypeBuilder = new Type.Builder(renderScript, Element.U8(renderScript)).setX(frameData.length);
                Allocation in = Allocation.createTyped(getRenderScript(Camera2Activity.this), yuvTypeBuilder.create(), Allocation.USAGE_SCRIPT);

                Type.Builder rgbaTypeBuilder = new Type.Builder(getRenderScript(Camera2Activity.this), Element.RGBA_8888(getRenderScript(Camera2Activity.this)))
                        .setX(getPreviewSize(Camera2Activity.this).width).setY(getPreviewSize(Camera2Activity.this).height);
                Allocation out = Allocation.createTyped(getRenderScript(Camera2Activity.this), rgbaTypeBuilder.create(), Allocation.USAGE_SCRIPT);

                in.copyFrom(frameData);
                yuvConverter.setInput(in);
                // getYuvConverter returns the same yuvConverter that received the input on the
                // line above, so this converts the frame just copied in.
                getYuvConverter(Camera2Activity.this).forEach(out);

                Bitmap previewBitmap = Bitmap.createBitmap(getPreviewSize(Camera2Activity.this).width, getPreviewSize(Camera2Activity.this).height, Bitmap.Config.ARGB_8888);
                out.copyTo(previewBitmap);
                // Both allocations are created per frame and destroyed once the bitmap holds the
                // pixels.
                in.destroy();
                out.destroy();
                // Height and width are passed swapped to match a 90° turn into portrait, the
                // orientation the surface is fixed to in surfaceChanged. A 1280x720 frame becomes 720 wide by
                // 1280 tall.
                previewBitmap = AppUtils.rotate(previewBitmap, getPreviewSize(Camera2Activity.this).height, getPreviewSize(Camera2Activity.this).width, 90);

                // With a 1280x720 preview, previewRect is (50,256,670,876), so a 620x620 square is
                // cut from the 720x1280 rotated bitmap. All decoder coordinates below are relative
                // to this crop.
                previewBitmap = Bitmap.createBitmap(previewBitmap,  getPreviewRect(Camera2Activity.this).left, getPreviewRect(Camera2Activity.this).top, getPreviewRect(Camera2Activity.this).right - getPreviewRect(Camera2Activity.this).left, getPreviewRect(Camera2Activity.this).bottom - getPreviewRect(Camera2Activity.this).top);
                // locate the code region first
                if (getMainRect(Camera2Activity.this) == null) {
                        map = getDecoder(Camera2Activity.this).findCodeRect(previewBitmap);

                        result = (String) map.get("result");
                        if ("0".equals(result)) {
                            // On success crect is crop-relative, and mainRect shifts it into the
                            // rotated frame. For example, crect (10,20,110,120) with previewRect
                            // at left 50, top 256 gives mainRect (60,276,160,376). A non-null
                            // mainRect moves later frames to the tag stage.
                            setCropRect(Camera2Activity.this, (Rect) map.get("crect"));
                            setMainRect(Camera2Activity.this, new Rect(getPreviewRect(Camera2Activity.this).left + getCropRect(Camera2Activity.this).left, getPreviewRect(Camera2Activity.this).top + getCropRect(Camera2Activity.this).top, getPreviewRect(Camera2Activity.this).left + getCropRect(Camera2Activity.this).right, getPreviewRect(Camera2Activity.this).top + getCropRect(Camera2Activity.this).bottom));
                        }
                } else {
                    // code found: locate the tag, using cached tag data when present
                    if (getSubRect(Camera2Activity.this) == null) {
                        // Tag results are cached per QR code in the "qrcode" preferences. An empty
                        // string means nothing is cached, so the full findTag search runs, and a
                        // success is stored by cacheResult.
                        cache = getSharedPreferences("qrcode", Context.MODE_PRIVATE).getString(getQrCode(Camera2Activity.this), "");
                        if ("".equals(cache)) {
                                map = getDecoder(Camera2Activity.this).findTag(getQrCode(Camera2Activity.this), previewBitmap, getCropRect(Camera2Activity.this));

                                result = (String) map.get("result");
                                if ("0".equals(result)) {
                                    cacheResult(getQrCode(Camera2Activity.this), map);
                                    // tagRect stays crop-relative for later decoder calls, while
                                    // subRect is its shifted copy for the red overlay. Setting
                                    // subRect sends later frames to the capture check.
                                    setTagRect(Camera2Activity.this, (Rect) map.get("tagrect"));
                                    setQrAngle(Camera2Activity.this, (double) map.get("qrangle"));
                                    setTagAngle(Camera2Activity.this, (double) map.get("tagangle"));
                                    setDistance(Camera2Activity.this, (double) map.get("distance"));
                                    setSubRect(Camera2Activity.this, new Rect(getPreviewRect(Camera2Activity.this).left + getTagRect(Camera2Activity.this).left, getPreviewRect(Camera2Activity.this).top + getTagRect(Camera2Activity.this).top, getPreviewRect(Camera2Activity.this).left + getTagRect(Camera2Activity.this).right, getPreviewRect(Camera2Activity.this).top + getTagRect(Camera2Activity.this).bottom));
                            }
                        } else {
                            // The cached tagrect is a nested object. getString returns its JSON
                            // text, which is parsed again for left, top, right and bottom.
                            JSONObject json = new JSONObject(cache);
                            JSONObject obj = new JSONObject(json.getString("tagrect"));
                            Rect tmpTagRect = new Rect(obj.getInt("left"), obj.getInt("top"), obj.getInt("right"), obj.getInt("bottom"));
                            // A cache entry lacking tagangle or distance ends this frame with
                            // "-102" before any search runs.
                            if (json.has("tagangle")) {
                                setTagAngle(Camera2Activity.this, (Double) json.get("tagangle"));
                            } else
                                return "-102";
                            if (json.has("distance")) {
                                setDistance(Camera2Activity.this, (Double) json.get("distance"));
                            } else
                                return "-102";

                            // Uses the cached angle and distance in place of the full findTag
                            // search. On success only tagRect, qrAngle and subRect change, so
                            // tagAngle and distance keep their cached values.
                            map = getDecoder(Camera2Activity.this).findTagWithAngle(getQrCode(Camera2Activity.this), previewBitmap, getCropRect(Camera2Activity.this), getTagAngle(Camera2Activity.this), getDistance(Camera2Activity.this));

                            result = (String) map.get("result");
                            if ("0".equals(result)) {
                                setTagRect(Camera2Activity.this, (Rect) map.get("tagrect"));
                                setQrAngle(Camera2Activity.this, (double) map.get("qrangle"));
                                setSubRect(Camera2Activity.this, new Rect(getPreviewRect(Camera2Activity.this).left + getTagRect(Camera2Activity.this).left, getPreviewRect(Camera2Activity.this).top + getTagRect(Camera2Activity.this).top, getPreviewRect(Camera2Activity.this).left + getTagRect(Camera2Activity.this).right, getPreviewRect(Camera2Activity.this).top + getTagRect(Camera2Activity.this).bottom));
                            }
                        }
                    } else {
                        // code and tag located: check the frame for capture

                        setCaptureReady(Camera2Activity.this, true);
                        // captureReady is already true at this point, so onPostExecute reads any
                        // "0" from now on as the capture stage. This call returns JSON text rather
                        // than a map.
                        String resultString = getDecoder(Camera2Activity.this).checkCapture(previewBitmap, getQrCode(Camera2Activity.this), getQrAngle(Camera2Activity.this), getTagAngle(Camera2Activity.this), getDistance(Camera2Activity.this), getCropRect(Camera2Activity.this), getTagRect(Camera2Activity.this));
                        JSONObject json = new JSONObject(resultString);

                        result = json.getString("result");
                        // The code angle is refreshed whenever it is reported, even on failure, so
                        // the next check starts from the newest angle.
                        if (json.has("qrangle")) {
                            setQrAngle(Camera2Activity.this, json.getDouble("qrangle"));
                            qrangle = getQrAngle(Camera2Activity.this);
                        }
                        if ("0".equals(result)) {
                            // On success the feature string goes to DeviceInfo, and this cropped
                            // frame becomes the one that capture hands over.
                            DeviceInfo.imageFeature = json.getString("minormsg");
                            setFrameBitmap(Camera2Activity.this, previewBitmap);
                        }
                        // For "-15", an "out" of true drops the frame as "". Otherwise the tag's
                        // reported new position replaces tagRect and subRect, so the next check
                        // and the red box use it.
                        if ("-15".equals(result)) {
                            if (json.getBoolean("out"))
                                return "";

                            // "[x,y,width,height]"
                            String tmp = json.getString("tagrect");
                            if (tmp.startsWith("[") && tmp.endsWith("]")) {
                                tmp = tmp.replace("[", "");
                                tmp = tmp.replace("]", "");
                                String[] xyArray = tmp.split(",");

                                if (xyArray.length == 4) {
                                    // The string holds x, y, width and height, so right and bottom
                                    // are sums. For example, "[40,60,30,20]" gives tagRect
                                    // (40,60,70,80) and, with previewRect at 50,256, subRect
                                    // (90,316,120,336). A space after a comma makes parseInt
                                    // throw, and the catch then returns null.
                                    setTagRect(Camera2Activity.this, new Rect(Integer.parseInt(xyArray[0]), Integer.parseInt(xyArray[1]), Integer.parseInt(xyArray[0])+Integer.parseInt(xyArray[2]), Integer.parseInt(xyArray[1])+Integer.parseInt(xyArray[3])));
                                    setSubRect(Camera2Activity.this, new Rect(getPreviewRect(Camera2Activity.this).left + getTagRect(Camera2Activity.this).left, getPreviewRect(Camera2Activity.this).top + getTagRect(Camera2Activity.this).top, getPreviewRect(Camera2Activity.this).left + getTagRect(Camera2Activity.this).right, getPreviewRect(Camera2Activity.this).top + getTagRect(Camera2Activity.this).bottom));
                                } else {
                                    // A tagrect string that is not four comma-separated values in
                                    // brackets returns "-150".
                                    return "-150";
                                }
                            } else {
                                return "-150";
                            }
                        }

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();

                // Any failure in conversion, decoding or JSON parsing ends as null, which
                // onPostExecute shows as an unknown error in red.
                return null;
            }
            return result;
        }

        /**
         * Runs on the UI thread and reads the stage fields and captureReady that doInBackground
         * wrote on its worker thread.
         */
        @Override
        public void onPostExecute(String s) {

            if (s == null) {
                tipsView.setTextColor(Color.RED);
                tipsView.setText(getString(R.string.unknow_error));
                return;
            }
            // An empty result is a dropped frame (the tag left the picture): nothing changes.
            if ("".equals(s))
                return;

            // captureReady only becomes true in the capture stage, so "0" here means checkCapture
            // accepted this frame.
            if ("0".equals(s) && captureReady) {
                tipsView.setTextColor(Color.GREEN);
                tipsView.setText(getText(R.string.please_capture));
                captureButton.setVisibility(View.VISIBLE);
                return;
            } else if ("0".equals(s) && !captureReady) {
                tipsView.setTextColor(Color.GREEN);
                tipsView.setText(getText(R.string.keep_distance));
                if (mainRect == null)
                    return;

                mainView.setVisibility(View.VISIBLE);
                mainView.setRect(mainRect);
                mainView.setColor(Color.YELLOW);
                mainView.draw(new Canvas());

                if (subRect == null)
                    return;
                subView.setVisibility(View.VISIBLE);
                subView.setRect(subRect);
                subView.setColor(Color.RED);
                subView.draw(new Canvas());
                return;
            }

            // "-15" only comes from the capture check. The tag was reported moved, so the red box
            // is redrawn at the updated subRect.
            if ("-15".equals(s)) {
                tipsView.setTextColor(Color.RED);
                tipsView.setText(getText(R.string.subcode_update));
                if (subRect == null)
                    return;

                subView.setVisibility(View.VISIBLE);
                subView.setRect(subRect);
                subView.setColor(Color.RED);
                subView.invalidate();

                return;
            }

            // If no frame has been accepted yet, the code becomes an error text. Otherwise an
            // earlier accepted frame still allows capture, so the prompt stays.
            if (frameBitmap == null) {
                captureButton.setVisibility(View.INVISIBLE);
                tipsView.setTextColor(Color.RED);
                // Every result left here (not null, empty, "0" or "-15") is a numeric code string.
                tipsView.setText(DeviceInfo.getErrorText(Camera2Activity.this, Integer.parseInt(s), qrCode, false));
            } else {
                captureButton.setVisibility(View.VISIBLE);
                tipsView.setTextColor(Color.GREEN);
                tipsView.setText(getString(R.string.please_capture));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        Camera.CameraInfo info = new Camera.CameraInfo();

        // The loop writes the cameraId field, so after the break it holds the first back-facing
        // camera, which surfaceCreated opens.
        int backCameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (cameraId = 0; cameraId < numberOfCameras; cameraId++) {
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = cameraId;
                break;
            }
        }
        if (backCameraId == -1) {
            AppUtils.showToast(this, getString(R.string.unsupported_model));
            finish();
        }
        // qrcode keys the tag cache and is passed to every decoder call. A missing or zero "size"
        // stops the screen below.
        qrCode = getIntent().getStringExtra("qrcode");
        blockSize = getIntent().getIntExtra("size", 0);
        index = getIntent().getIntExtra("index", 0);

        if (blockSize == 0) {
            AppUtils.showToast(this, getString(R.string.blocksize_failed));
            finish();
        }

        sizeSpinner = findViewById(R.id.sizespinner);
        sizeAdapter = ArrayAdapter.createFromResource(this, R.array.concretesize, R.layout.spinner_item);
        sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  //样式
        sizeSpinner.setAdapter(sizeAdapter);

        // Maps the block size to a spinner row: 100, 150 and 200 become rows 0, 1 and 2. Any other
        // value leaves the selection untouched.
        switch (blockSize){
            case 100:
                sizeSpinner.setSelection(0);
                break;
            case 150:
                sizeSpinner.setSelection(1);
                break;
            case 200:
                sizeSpinner.setSelection(2);
                break;
        }

        sizeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                switch (sizeSpinner.getSelectedItemPosition()) {
                    case 0:
                        blockSize = 100;
                        break;
                    case 1:
                        blockSize = 150;
                        break;
                    case 2:
                        blockSize = 200;
                        break;
                }

                // Changing size restarts the search. Overlays and the capture button hide,
                // mainRect, subRect and captureReady clear, and the decoder is rebuilt, so the
                // next frame starts again at findCodeRect. cropRect, tagRect and frameBitmap are
                // kept.
                mainView.setVisibility(View.INVISIBLE);
                subView.setVisibility(View.INVISIBLE);
                captureButton.setVisibility(View.INVISIBLE);
                mainRect = null;
                subRect = null;
                captureReady = false;
                decoder = new jycv(3.0, 11.0 / blockSize, 0.15, 3);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // The 11.0 literal makes this a floating-point division: 100 gives 0.11, 150 about 0.0733
        // and 200 gives 0.055.
        decoder = new jycv(3.0, 11.0 / blockSize, 0.15, 3);

        surfaceView = findViewById(R.id.surfaceView);

        subView = findViewById(R.id.sub);
        mainView = findViewById(R.id.main);

        tipsView = findViewById(R.id.tips_view);

        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        renderScript = RenderScript.create(this);
        // The converter's U8_4 element matches the RGBA_8888 output allocation that DecodeTask
        // creates for each frame.
        yuvConverter = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));

        captureButton = findViewById(R.id.capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so a second tap cannot call takePicture while one is in progress.
                captureButton.setEnabled(false);
                camera.takePicture(null, null, pictureCallback);
            }
        });
        flashButton = findViewById(R.id.flash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Torch mode keeps the light on during preview rather than firing only at capture.
                if (!flashOn) {
                    setFlashEnabled(true);
                    flashButton.setImageResource(R.drawable.ic_flash_on_black_24dp);
                    flashOn = true;
                } else {
                    setFlashEnabled(false);
                    flashButton.setImageResource(R.drawable.ic_flash_off_black_24dp);
                    flashOn = false;
                }
            }
        });

        startButton = findViewById(R.id.start);
        startButton.setVisibility(View.GONE);

    }

    /**
     * These static accessors let DecodeTask read and write the activity's stage fields through
     * Camera2Activity.this. Each setter returns the value it stored.
     */
    public static Bitmap setFrameBitmap(Camera2Activity activity, Bitmap bitmap) {
        activity.frameBitmap = bitmap;
        return bitmap;
    }

    public static RenderScript getRenderScript(Camera2Activity activity) {
        return activity.renderScript;
    }

    public static Camera.Size getPreviewSize(Camera2Activity activity) {
        return activity.previewSize;
    }

    public static ScriptIntrinsicYuvToRGB getYuvConverter(Camera2Activity activity) {
        return activity.yuvConverter;
    }

    public static Rect getPreviewRect(Camera2Activity activity) {
        return activity.previewRect;
    }

    public static Rect getCropRect(Camera2Activity activity) {
        return activity.cropRect;
    }

    public static Rect setCropRect(Camera2Activity activity, Rect rect) {
        activity.cropRect = rect;
        return rect;
    }

    public static String getQrCode(Camera2Activity activity) {
        return activity.qrCode;
    }

    public static Rect getTagRect(Camera2Activity activity) {
        return activity.tagRect;
    }

    public static Rect setTagRect(Camera2Activity activity, Rect rect) {
        activity.tagRect = rect;
        return rect;
    }

    public static double getQrAngle(Camera2Activity activity) {
        return activity.qrangle;
    }

    public static double setQrAngle(Camera2Activity activity, double value) {
        activity.qrangle = value;
        return value;
    }

    public static double getTagAngle(Camera2Activity activity) {
        return activity.tagangle;
    }

    public static double setTagAngle(Camera2Activity activity, double value) {
        activity.tagangle = value;
        return value;
    }

    public static double getDistance(Camera2Activity activity) {
        return activity.distance;
    }

    public static double setDistance(Camera2Activity activity, double value) {
        activity.distance = value;
        return value;
    }

    public static Rect getMainRect(Camera2Activity activity) {
        return activity.mainRect;
    }

    public static Rect setMainRect(Camera2Activity activity, Rect rect) {
        activity.mainRect = rect;
        return rect;
    }

    public static Rect getSubRect(Camera2Activity activity) {
        return activity.subRect;
    }

    public static Rect setSubRect(Camera2Activity activity, Rect rect) {
        activity.subRect = rect;
        return rect;
    }

    /**
     * Set only by the capture stage in DecodeTask and cleared by a spinner change.
     */
    public static boolean setCaptureReady(Camera2Activity activity, boolean value) {
        activity.captureReady = value;
        return value;
    }

    public static jycv getDecoder(Camera2Activity activity) {
        return activity.decoder;
    }

    /**
     * Stays -1 until onCreate's loop sets it. surfaceCreated opens this camera, and surfaceChanged
     * reads its info for orientation.
     */
    public int cameraId = -1;


    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            // The JPEG bytes from the camera are not used. Without an accepted frame a toast is
            // shown and the activity stays open.
            if (frameBitmap == null) {
                AppUtils.showToast(Camera2Activity.this, getString(R.string.invalid_frame));
                return;
            }

            DeviceInfo.imageBase64 = PictureHolder.hold(frameBitmap);

            finish();
        }
    };

    @Override
    public void onDestroy() {
        // RenderScript objects and the held frame are released here, while the camera itself is
        // released in surfaceDestroyed.
        renderScript.destroy();
        yuvConverter.destroy();
        surfaceView.getHolder().removeCallback(this);

        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }

        // cancel(true) also interrupts a decode that is already running.
        if (decodeTask != null)
            decodeTask.cancel(true);

        AppUtils.cleanup();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the camera chosen in onCreate and attaches the frame callback and display. Frames
        // only flow once surfaceChanged has set the size and started the preview.
        camera = Camera.open(cameraId);
        try {

            camera.setPreviewCallback(previewCallback);
            camera.setPreviewDisplay(holder);

        } catch (IOException e) {
            // The camera is released before finishing so it is not left open after a failed
            // attach.
            camera.release();
            camera = null;
            AppUtils.showToast(Camera2Activity.this, getString(R.string.unsupported_model));
            finish();
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        // Skipped when surfaceCreated could not attach the camera.
        if (camera == null)
            return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);//cameraId 摄像头索引（后置、前置），info摄像头信息
        System.out.println("info==" + info);
        int rotation = getWindowManager().getDefaultDisplay()//获取屏幕旋转方向
                .getRotation();
        System.out.println("rotation=" + rotation);
        int degree = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
        }
        int result;
        // The front camera's result is subtracted from 360 to offset its mirroring: orientation
        // 270 on ROTATION_0 gives temp 270 and result 90. A back camera with orientation 90 on
        // ROTATION_0 gives (90 - 0 + 360) % 360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { // 前置
            int temp = (info.orientation + degree) % 360;
            System.out.println("info.orientation=" + info.orientation + "degree=" + degree);
            result = (360 - temp) % 360;
        } else {  // back-facing
            result = (info.orientation - degree + 360) % 360;
        }

        camera.setDisplayOrientation(result);

        try {

            Camera.Parameters parameters = camera.getParameters();
            // Picks a supported preview size for the surface, with continuous-picture focus. Any
            // failure here shows the unsupported-model toast and finishes.
            previewSize = AppUtils.findOptimalSize(width, height, parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

            camera.setParameters(parameters);
            camera.startPreview();
        } catch (Exception e) {
            AppUtils.showToast(Camera2Activity.this, getString(R.string.unsupported_model));
            finish();
        }


        // The size is re-read so it is the one the camera applied. The surface gets it swapped,
        // height by width, to match the portrait rotation.
        previewSize = camera.getParameters().getPreviewSize();
        holder.setFixedSize(previewSize.height, previewSize.width);


        int cropWidth = previewSize.width;
        int calibration = (int) (cropWidth * 0.2);
        // The box is 50 px in from each side of the portrait width and starts at a fifth of the
        // frame's long side. For 1280x720 that is (50,256,670,876), a 620 px square.
        previewRect = new Rect(50, calibration, previewSize.height - 50, previewSize.height + calibration - 100);

        greenView = findViewById(R.id.green);

        greenView.setRect(previewRect);
        // Converts 18 dp to pixels with rounding: at density 2.0, 36 + 0.5 truncates to 36.
        int txtSize = (int) (18 * getResources().getDisplayMetrics().density + 0.5f);
        greenView.setTextSize(txtSize);
        greenView.setText("请将二维码置入黄色方框内");
        greenView.setFlag(true);
        greenView.onDraw(new Canvas());

        // Places the tip text 5 px below the bottom of the box.
        tipsView.setY(previewRect.bottom + 5);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // The frame callback is cleared before stopping and releasing, so no frame arrives for
            // a released camera. Setting camera to null turns surfaceChanged and setFlashEnabled
            // into no-ops.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void setFlashEnabled(boolean flashMode) {

        // Does nothing while no camera is open.
        if (camera == null)
            return;

        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flashMode ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }


    /**
     * Read in onPostExecute to tell a capture-stage "0" from a code- or tag-stage "0".
     */
    public boolean captureReady = false;

    /**
     * This is called from doInBackground, so commit() writes synchronously off the UI thread. The
     * entry is stored under the QR code and read back in doInBackground as JSON with tagrect, tagangle and
     * distance.
     */
    public <K, V> void cacheResult(String key, Map<K, V> resultMap) {

        // Gson writes every map entry, and Rect values become objects of their left, top, right
        // and bottom fields. That is the shape the cached path in doInBackground parses back.
        Gson gson = new Gson();
        String string = gson.toJson(resultMap);

        SharedPreferences sp = getSharedPreferences("qrcode", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, string);
        editor.commit();

    }

}
