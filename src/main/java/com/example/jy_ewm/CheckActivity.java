package com.example.jy_ewm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Base64;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.face.camera.DeviceInfo;
import app.face.camera.PictureHolder;
import common.ui.camera.tools.AppUtils;

import com.example.jy_ewm.view.DrawImageView;
import com.jycv;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Camera screen that scores preview frames inside a fixed detection box while the phone is held
 * level. Frames are scored against a reference bitmap or a feature URL. The result goes back
 * through setResult as qrcode, result and percent, and the watermarked bitmap goes through
 * PictureHolder.hold into DeviceInfo.imageBase64.
 */
public class CheckActivity extends Activity implements SurfaceHolder.Callback, SensorEventListener {
    public SurfaceView surfaceView;
    public RenderScript renderScript;
    public ScriptIntrinsicYuvToRGB yuvToRgb;
    public Bitmap capturedBitmap = null;
    public Camera camera = null;
    public Camera.Size previewSize;
    public DrawImageView overlayView;
    public VerifyTask verifyTask = null;
    public Rect frameRect;/*检测框*/
    public String qrCode = "";
    public Bitmap referenceBitmap = null;
    public Bitmap croppedBitmap = null;
    public int percent = -1000;
    public double weight;
    public double length;
    public double angle;
    public int inclination;
    public boolean flashOn;
    public String imageType;
    public List<Integer>retryScores = new ArrayList<>();
    public volatile boolean isLevel = false;
    public SensorManager sensorManager = null;
    public float[] accelerometerValues = new float[3];
    public float[] magneticValues = new float[3];
    public Sensor magneticSensor;
    public Sensor accelerometerSensor;
    public String imageUrl;
    public TextView tipsView;
    public ImageView captureButton;
    public ImageView flashButton;
    public String featureImageUrl;
    public String resultText;

    public volatile boolean readyForFrame = true;

    public Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        /**
         * Called when the camera has a new preview frame.
         *
         * @param data   The raw preview frame bytes.
         * @param camera The Camera service object.
         */
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // A running task means the previous frame is still being scored, so this frame is
            // skipped. A task still PENDING is cancelled before a new one is created.
            if (verifyTask != null) {
                switch (verifyTask.getStatus()) {
                    case RUNNING:
                        return;
                    case PENDING:
                        verifyTask.cancel(false);
                        break;
                }
            }
            // readyForFrame is cleared here and set back to true on every path doInBackground
            // takes, including the exception path. So at most one frame is scored at a time, and
            // frames that arrive meanwhile are dropped.
            if (readyForFrame) {
                readyForFrame = false;
                verifyTask = new VerifyTask(data, camera);
                verifyTask.execute();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check);

        // Picks the first back-facing camera. cameraIndex is where surfaceChanged reads the sensor
        // orientation from. With no back camera a toast is shown and the activity finishes.
        int index = -1;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            AppUtils.showToast(this, getString(R.string.unsupported_model));
            this.finish();
        }
        this.cameraIndex = index;

        /*将参数传进对象*/
        weight = getIntent().getDoubleExtra("weight", 0.3);
        length = getIntent().getDoubleExtra("length", 1.5);
        angle = getIntent().getDoubleExtra("angle", 5.0);
        inclination = getIntent().getIntExtra("inclination", 20);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        /*获取实例*/
        imageType = getIntent().getStringExtra("imagetype");

        jycv scanner = ((MyApplication) this.getApplicationContext()).qrScanner;
        if (scanner == null) {
            AppUtils.showToast(this, getString(R.string.unsupported_model));
            this.finish();
        } else if (scanner.weight != weight /*权重*/|| scanner.length != length/*二维码尺寸*/
                || scanner.angle != angle /*角度*/|| scanner.inclination != inclination/*倾斜角度*/) {
            // The scanner keeps its last settings, so it is configured again only when a value
            // from the intent differs exactly from the one it holds.
            scanner.configure(weight, length, angle, inclination, DeviceInfo.deviceKey);
        }

        surfaceView = findViewById(R.id.surfaceView);
        tipsView = findViewById(R.id.tips_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        renderScript = RenderScript.create(this);
        yuvToRgb = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));

        captureButton = findViewById(R.id.capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                captureButton.setEnabled(false);
                camera.takePicture(null, null, pictureCallback);

            }
        });

        flashButton = findViewById(R.id.flash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        // "base64" decodes the reference image now. "feature" leaves referenceBitmap null and
        // scores against featureImageUrl. "url" starts a download, and until it completes, frames
        // in that mode report "SIMPLENULL".
        switch (imageType) {
            case "base64":
                String imagebase64 = getIntent().getStringExtra("imageurl");
                byte[] array = Base64.decode(imagebase64, Base64.DEFAULT);
                referenceBitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
                break;
            case "feature":
                qrCode = getIntent().getStringExtra("qrcode");
                featureImageUrl = getIntent().getStringExtra("imageurl");
                break;
            case "url":
                imageUrl = getIntent().getStringExtra("imageurl");
                new ImageDownloader().start();
                break;
        }
    }

    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        /**
         * Called when image data is available after a picture is taken.
         * The format of the data depends on the image format.
         *
         * @param data   a byte array of the picture data
         * @param camera the Camera service object
         */
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // croppedBitmap is set only after a score below 70 and is reset in onResume, so
            // capturing without such a score shows a toast and returns no result.
            if (croppedBitmap == null) {
                AppUtils.showToast(CheckActivity.this, getString(R.string.invalid_frame));
                // takePicture stopped the preview: it starts again, and the button takes another tap.
                camera.startPreview();
                captureButton.setEnabled(true);
                return;
            }
            croppedBitmap = AppUtils.addWatermark(CheckActivity.this, croppedBitmap, "percent:" + percent);
            DeviceInfo.imageBase64 = PictureHolder.hold(croppedBitmap);
            Intent intent = new Intent();
            intent.putExtra("qrcode", qrCode);
            intent.putExtra("result", resultText);
            intent.putExtra("percent", percent);
            CheckActivity.this.setResult(RESULT_OK, intent);
            CheckActivity.this.finish();
        }
    };

    public int cameraIndex = -1;

    /**
     * This is called immediately after the surface is first created.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        camera = Camera.open(cameraIndex);
        try {
            camera.setPreviewCallback(previewCallback);
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            camera.release();
            camera = null;
            AppUtils.showToast(this, getString(R.string.unsupported_model));
            this.finish();
        }
    }

    /**
     * This is called immediately after any structural changes (format or
     * size) have been made to the surface.  You should at this point update
     * the imagery in the surface.  This method is always called at least
     * once, after {link #surfaceCreated}.
     *
     * @param surfaceHolder The SurfaceHolder whose surface has changed.
     * @param format        The new pixel format of the surface.
     * @param width         The new width of the surface.
     * @param height        The new height of the surface.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if (camera == null) return;
        //设置相机的图像方向
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, camInfo);
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        int result;
        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: the rotation is added, then taken from 360 because the preview is
            // mirrored. Orientation 270 at ROTATION_0 gives 270, then 90.
            result = (camInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // Back camera: the display rotation is subtracted from the sensor orientation and kept
            // in 0..359. Orientation 90 gives 90 at ROTATION_0 and 0 at ROTATION_90.
            result = (camInfo.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);

        Camera.Parameters parameters = null;
        try {
            parameters = camera.getParameters();
            previewSize = AppUtils.findOptimalSize(width, height, parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(previewSize.width, previewSize.height);/*设置相机预览大小*/
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
            /*相机开启预览*/
            camera.startPreview();
        } catch (Exception ex) {
            AppUtils.showToast(this, getString(R.string.unsupported_model));
            this.finish();
        }
        // Read back after setting, so previewSize holds the size the camera actually applied.
        parameters = camera.getParameters();
        previewSize = parameters.getPreviewSize();
        // Width and height are swapped to match the portrait frame produced by the 90 degree
        // rotation in VerifyTask.
        surfaceHolder.setFixedSize(previewSize.height, previewSize.width);
        final int Offset = 50;
        // Square detection box in the coordinates of the rotated, portrait frame. It is inset 50
        // pixels at the sides and starts at 20% of the preview width. For a 1280x720 preview this
        // gives left 50, top 256, right 670 and bottom 720 + 256 - 100 = 876, a 620x620 box. The
        // box must stay inside the rotated bitmap (720 wide, 1280 tall here), or the crop in
        // VerifyTask throws and that frame yields no result.
        frameRect = new Rect(Offset, (int) (previewSize.width * 0.2), previewSize.height - Offset, previewSize.height + (int) (previewSize.width * 0.2) - Offset * 2);
        //设置叠加层的尺寸
        overlayView = findViewById(R.id.green);
        overlayView.setRect(frameRect);

        // 18dp converted to pixels and rounded to nearest: density 2.0 gives 36, density 1.5 gives
        // 27.
        int textSize = (int) (18 * getResources().getDisplayMetrics().density + 0.5f);
        overlayView.setTextSize(textSize);
        overlayView.setText(getString(R.string.move_tips));
        overlayView.setFlag(true);
        Canvas canvas = new Canvas();
        overlayView.draw(canvas);

        /*提示文字置于检测框下方*/
        tipsView.setY(frameRect.bottom + 5);
    }

    /**
     * This is called immediately before a surface is being destroyed. After
     * returning from this call, you should no longer try to access this
     * surface.  If you have a rendering thread that directly accesses
     * the surface, you must ensure that thread is no longer touching the
     * Surface before returning from this function.
     *
     * @param surfaceHolder The SurfaceHolder whose surface is being destroyed.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (null != camera) {
            // The callback is cleared before stopping and releasing so onPreviewFrame does not run
            // against a camera that is being released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void setFlashEnabled(boolean enabled) {
        if (camera == null) return;
        Camera.Parameters p = camera.getParameters();
        // Torch mode keeps the light on for the whole preview, and the preview frames are what
        // gets scored.
        p.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(p);
    }

    /**
     * Called as part of the activity lifecycle when an activity is going
     * into the background, but has not (yet) been killed.  The counterpart
     * to {@link #onResume}.
     * <p>
     * <p>When activity B is launched in front of activity A, this callback will
     * be invoked on A.  B will not be created until A's {@link #onPause} returns,
     * so be sure to not do anything lengthy here.
     * <p>
     * <p>This callback is mostly used for saving any persistent state the
     * activity is editing, to present a "edit in place" model to the user and
     * making sure nothing is lost if there are not enough resources to start
     * the new activity without first killing this one.  This is also a good
     * place to do things like stop animations and other things that consume a
     * noticeable amount of CPU in order to make the switch to the next activity
     * as fast as possible, or to close resources that are exclusive access
     * such as the camera.
     * <p>
     * <p>In situations where the system needs more memory it may kill paused
     * processes to reclaim resources.  Because of this, you should be sure
     * that all of your state is saved by the time you return from
     * this function.  In general {@link #onSaveInstanceState} is used to save
     * per-instance state in the activity and this method is used to store
     * global persistent data (in content providers, files, etc.).
     * <p>
     * <p>After receiving this call you will usually receive a following call
     * to {@link #onStop} (after the next activity has been resumed and
     * displayed), however in some cases there will be a direct call back to
     * {@link #onResume} without going through the stopped state.
     * <p>
     * <p>
     * Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</em>
     *
     * @see #onResume
     * @see #onSaveInstanceState
     * @see #onStop
     */
    @Override
    public void onPause() {
        super.onPause();
        if (sensorManager != null) {
            // Sensors are registered again in onResume; with no listener, isLevel keeps its last
            // value.
            sensorManager.unregisterListener(this);
        }
    }

    public boolean resultSaved;

    /**
     * Called after {@link #onRestoreInstanceState}, {@link #onRestart}, or
     * {@link #onPause}, for your activity to start interacting with the user.
     * This is a good place to begin animations, open exclusive-access devices
     * (such as the camera), etc.
     * <p>
     * <p>Keep in mind that onResume is not the best indicator that your activity
     * is visible to the user; a system window such as the keyguard may be in
     * front.  Use {@link #onWindowFocusChanged} to know for certain that your
     * activity is visible to the user (for example, to resume a game).
     * <p>
     * <p><em>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</em></p>
     *
     * @see #onRestoreInstanceState
     * @see #onRestart
     * @see #onPostResume
     * @see #onPause
     */
    @Override
    public void onResume() {
        super.onResume();
        // On every resume percent goes back to the -1000 sentinel and croppedBitmap to null, so a
        // score from before the pause cannot be submitted.
        percent = -1000;
        croppedBitmap = null;

        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);/*地磁场传感器*/
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);/*加速度传感器*/
        /*注册监听器*/
        sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra("qrcode", qrCode);
            intent.putExtra("percent", percent);
            setResult(RESULT_OK, intent);
            CheckActivity.this.finish();
        }
        //用户没有点击采用，比对分数评判结果会清空掉
        if (resultCode == RESULT_CANCELED) {
            // After a cancel, the next score of 80 or more may finish the activity again. On
            // RESULT_OK, the child's result is replaced by this activity's qrCode and percent.
            resultSaved = false;
            capturedBitmap = null;
        }
    }

    /**
     * Perform any final cleanup before an activity is destroyed.  This can
     * happen either because the activity is finishing (someone called
     * {@link #finish} on it), or because the system is temporarily destroying
     * this instance of the activity to save space.  You can distinguish
     * between these two scenarios with the {@link #isFinishing} method.
     * <p>
     * <p><em>Note: do not count on this method being called as a place for
     * saving data! For example, if an activity is editing data in a content
     * provider, those edits should be committed in either {@link #onPause} or
     * {@link #onSaveInstanceState}, not here.</em> This method is usually implemented to
     * free resources like threads that are associated with an activity, so
     * that a destroyed activity does not leave such things around while the
     * rest of its application is still running.  There are situations where
     * the system will simply kill the activity's hosting process without
     * calling this method (or any others) in it, so it should not be used to
     * do things that are intended to remain around after the process goes
     * away.
     * <p>
     * <p><em>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</em></p>
     *
     * @see #onPause
     * @see #onStop
     * @see #finish
     * @see #isFinishing
     */
    @Override
    public void onDestroy() {
        renderScript.destroy();
        yuvToRgb.destroy();
        surfaceView.getHolder().removeCallback(this);
        if (capturedBitmap != null) {
            capturedBitmap.recycle();
            capturedBitmap = null;
        }
        if (referenceBitmap != null) {
            referenceBitmap.recycle();
            referenceBitmap = null;
        }
        if (croppedBitmap != null) {
            croppedBitmap.recycle();
            croppedBitmap = null;
        }
        if (verifyTask != null) {
            verifyTask.cancel(true);
        }
        if (retryScores != null) {
            retryScores.clear();
            retryScores = null;
        }
        //等待识别照片结束。
        // Only a task that has started is waited for: one cancelled before that never runs.
        while (!readyForFrame && verifyTask.started)
            ;
        AppUtils.cleanup();
        super.onDestroy();
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) { /*判断地磁场传感器*/
            magneticValues = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) { /*判断加速度传感器*/
            accelerometerValues = event.values;
        }
        /*根据两个传感器的数据进行融合计算出手机的方向数据*/
        float[] values = new float[3];
        float[] r = new float[9];
        SensorManager.getRotationMatrix(r, null, accelerometerValues, magneticValues);
        SensorManager.getOrientation(r, values);

        /*俯仰角，指手机翻转的角度,这里取值为-90 ~ 90*/
        double x = Math.toDegrees(values[1]);/*弧度转换为角度*/
        /*翻滚角，沿经线方向手机滚动的方向，这里取值为-180 ~ 180*/
        double y = Math.toDegrees(values[2]);/*弧度转换为角度*/
        // The casts truncate toward zero before the ±10 test below, so pitch and roll pass only
        // when strictly inside ±10 degrees. 9.8 becomes 9 and passes, -9.9 becomes -9 and passes,
        // and 10.0 stays 10 and fails. isLevel is true only while both pass, and only then does
        // VerifyTask convert and score a frame.
        int dx = (int) x;
        int dy = (int) y;

        /*俯仰角和翻滚角都在±10°以内时视为手机水平*/
        if (dx > -10 && dx < 10 && dy > -10 && dy < 10) {
            isLevel = true;
        } else {
            isLevel = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    /**
     * Class of recognition Asynctask.
     */
    public class VerifyTask extends AsyncTask<Void, Void, String> {

        public byte[] frameData;
        /** Set once doInBackground begins; a task cancelled before that never runs. */
        public volatile boolean started = false;

        public VerifyTask(byte[] data, Camera camera) {
            frameData = data;
        }

        /**
         * Asynchronous task in background thread.
         *
         * @param voids call
         * @return String type result.
         */
        @Override
        public String doInBackground(Void... voids) {
            started = true;
            String resultString = null;
            // Not level: the frame is not converted, "TILT" is returned and the frame gate is
            // opened right away.
            if (!isLevel) {
                resultString = "TILT";
                readyForFrame = true;
            } else {
                try {
                    Type.Builder yuvTypeBuilder = new Type.Builder(renderScript, Element.U8(renderScript));
                    // One-dimensional byte allocation sized to the whole raw preview buffer, so it
                    // fits whatever length the camera delivers. The output allocation, not this
                    // one, fixes the previewSize.width x previewSize.height RGBA result.
                    yuvTypeBuilder.setX(frameData.length);
                    Allocation inputAllocation = Allocation.createTyped(renderScript, yuvTypeBuilder.create(), Allocation.USAGE_SCRIPT);

                    Type.Builder rgbTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
                    rgbTypeBuilder.setX(previewSize.width).setY(previewSize.height);
                    Allocation outputAllocation = Allocation.createTyped(renderScript, rgbTypeBuilder.create(), Allocation.USAGE_SCRIPT);

                    inputAllocation.copyFrom(frameData);
                    //Set the BG_YV12 array to inputAllocation
                    yuvToRgb.setInput(inputAllocation);
                    //将转换并计算后的YV12值渲染到outputAllocation
                    yuvToRgb.forEach(outputAllocation);
                    capturedBitmap = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888);
                    outputAllocation.copyTo(capturedBitmap);
                    inputAllocation.destroy();
                    outputAllocation.destroy();
                    // The converted bitmap is landscape, previewSize.width by previewSize.height.
                    // Rotating by 90 gives previewSize.height by previewSize.width, the
                    // orientation frameRect is expressed in, so the rotation must come before the
                    // crop. For 1280x720 the rotated bitmap is 720x1280, and the crop takes the
                    // 620x620 box at (50, 256).
                    capturedBitmap = AppUtils.rotate(capturedBitmap, previewSize.height, previewSize.width, 90.0F);
                    capturedBitmap = Bitmap.createBitmap(capturedBitmap,
                            frameRect.left, frameRect.top,
                            frameRect.right - frameRect.left,
                            frameRect.bottom - frameRect.top);
                    //鉴别二维码
                    if ("feature".equals(imageType)) {
                        jycv qrScanner = ((MyApplication) getApplicationContext()).qrScanner;
                        Bitmap frame = capturedBitmap;
                        int width = frame.getWidth();
                        int height = frame.getHeight();
                        // One int per pixel with row stride equal to the width; a 620x620 crop
                        // needs 384,400 entries.
                        int[] pixels = new int[width * height];
                        frame.getPixels(pixels, 0, width, 0, 0, width, height);
                        resultString = String.valueOf(qrScanner.qrverifystr(pixels, width, height, featureImageUrl));
                        CheckActivity.this.readyForFrame = true;
                    } else {
                        if (referenceBitmap == null) {
                            readyForFrame = true;
                            return "SIMPLENULL";
                        }
                        jycv qrScanner = ((MyApplication) CheckActivity.this.getApplicationContext()).qrScanner;
                        Bitmap frame = capturedBitmap;
                        Bitmap reference = referenceBitmap;
                        int width = frame.getWidth();
                        int height = frame.getHeight();
                        int[] pixels = new int[width * height];
                        frame.getPixels(pixels, 0, width, 0, 0, width, height);
                        int referenceWidth = reference.getWidth();
                        int referenceHeight = reference.getHeight();
                        int[] referencePixels = new int[referenceWidth * referenceHeight];
                        reference.getPixels(referencePixels, 0, referenceWidth, 0, 0, referenceWidth, referenceHeight);
                        resultString = String.valueOf(
                                qrScanner.qrverify(pixels, width, height, referencePixels, referenceWidth, referenceHeight));
                        CheckActivity.this.readyForFrame = true;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    CheckActivity.this.readyForFrame = true;
                }

            }
            return resultString;
        }

        @Override
        public void onPostExecute(String s) {
            // A null result comes from a caught exception in doInBackground; the frame is dropped
            // without touching the UI.
            if (s == null) return;
            if ("TILT".equals(s)) {
                captureButton.setVisibility(View.INVISIBLE);
                tipsView.setTextColor(Color.RED);
                tipsView.setText(getString(R.string.keep_level));
                return;
            }
            if ("AUTHEN_ERROR".equals(s)) {
                captureButton.setVisibility(View.INVISIBLE);
                tipsView.setTextColor(Color.RED);
                tipsView.setText(getString(R.string.error_dervice));
                return;
            }
            if ("SIMPLENULL".equals(s)) {
                captureButton.setVisibility(View.INVISIBLE);
                tipsView.setTextColor(Color.RED);
                tipsView.setText(getString(R.string.simple_null));
                return;
            }
            if ("CODECHANGE".equals(s)) {
                captureButton.setVisibility(View.INVISIBLE);
                tipsView.setTextColor(Color.RED);
                tipsView.setText(getString(R.string.download_simple));
                // Fetches the reference image from imageUrl again; until it arrives, scoring
                // continues against the current referenceBitmap.
                new ImageDownloader().start();
                return;
            }
            if ("OK".equals(s)) {
                tipsView.setTextColor(Color.GREEN);
                tipsView.setText(getText(R.string.please_capture));
                captureButton.setVisibility(View.VISIBLE);
                return;
            }
            // matches() needs the whole string to be an optionally negative run of digits. "85"
            // and "-3" are treated as scores, while "85.5" or any other message falls through and
            // is shown as text.
            Pattern pattern = Pattern.compile("^-?[0-9]+");
            Matcher matcher = pattern.matcher(s);
            if (matcher.matches()) {
                int result = Integer.parseInt(s);
                if (result >= 80) {
                    // resultSaved stops a second score of 80 or more, arriving before finish()
                    // takes effect, from watermarking and setting the result again.
                    // onActivityResult clears it on RESULT_CANCELED.
                    if (capturedBitmap != null && !resultSaved) {
                        percent = result;
                        capturedBitmap = AppUtils.addWatermark(CheckActivity.this, capturedBitmap, "percent:" + percent);
                        resultSaved = true;
                        DeviceInfo.imageBase64 = PictureHolder.hold(capturedBitmap);
                        Intent intent = new Intent();
                        intent.putExtra("qrcode", qrCode);
                        intent.putExtra("result", getString(R.string.pass));
                        intent.putExtra("percent", percent);
                        CheckActivity.this.setResult(RESULT_OK, intent);
                        CheckActivity.this.finish();
                    }
                } else if (result >= 70 && result < 80) {
                    //累计识别的次数大于5次时，输出结果为采用
                    if (retryScores.size() > 5) {
                        // retryScores is checked before the score is added, so scores from 70 to
                        // 79 pile up until six are stored, and the seventh such score passes with
                        // its own value. Non-numeric results and scores of 80 or more leave the
                        // count as it is; only a score below 70 clears it.
                        percent = result;
                        capturedBitmap = AppUtils.addWatermark(CheckActivity.this, capturedBitmap, "percent:" + percent);
                        DeviceInfo.imageBase64 = PictureHolder.hold(capturedBitmap);
                        Intent intent = new Intent();
                        intent.putExtra("qrcode", qrCode);
                        intent.putExtra("result", CheckActivity.this.getString(R.string.pass));
                        intent.putExtra("percent", percent);
                        CheckActivity.this.setResult(RESULT_OK, intent);
                        CheckActivity.this.finish();
                        return;
                    }
                    captureButton.setVisibility(View.INVISIBLE);
                    tipsView.setTextColor(Color.RED);
                    tipsView.setText(getString(R.string.checking));
                    retryScores.add(result);
                } else {/*分数小于70时，每次结果都显示*/
                    // Only this branch sets croppedBitmap, which is what the capture button
                    // submits. A score below 70 also restarts the 70 to 79 count.
                    retryScores.clear();
                    percent = result;
                    croppedBitmap = capturedBitmap;
                    resultText = DeviceInfo.getErrorText(CheckActivity.this, result, "", true);
                    captureButton.setVisibility(View.VISIBLE);
                    tipsView.setTextColor(Color.RED);
                    tipsView.setText(resultText);
                }
            } else {
                captureButton.setVisibility(View.INVISIBLE);
                tipsView.setTextColor(Color.RED);
                tipsView.setText(s);
            }
        }
    }

    /**
     * Downloads the reference image from imageUrl.
     *
     */
    public class ImageDownloader extends Thread {
        @Override
        public void run() {
            try {
                URL url = new URL(imageUrl);
                //连接
                final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Only the connect step is bounded, at 5000 ms; reading the body has no timeout
                // set here.
                conn.setConnectTimeout(5000);
                //使用GET方法访问网络
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Only a 200 response sets referenceBitmap; any other code or an exception leaves
                // it as it was. This download also runs again whenever a result is "CODECHANGE".
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //获得服务器响应的数据
                    InputStream responseStream = conn.getInputStream();
                    //处理服务器响应的数据
                    referenceBitmap = BitmapFactory.decodeStream(responseStream);
                    responseStream.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
