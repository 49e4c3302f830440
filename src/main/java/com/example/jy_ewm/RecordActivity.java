/*
 * One button toggles a session from the camera into a MediaRecorder. The first press opens and
 * unlocks the camera, then configures and starts the recorder. The second press stops the
 * recorder, frees both and opens SuccessActivity with the file path as the "text" extra. Whether
 * recorder is null is the only state that tells which press this is, and release is the single
 * cleanup path, used on failure, on stop and in onPause.
 */
package com.example.jy_ewm;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import common.ui.camera.tools.AppUtils;

import java.io.File;

/**
 * Records a video from the camera into an .mp4 file. The first press of the button starts,
 * the second stops and shows the video in SuccessActivity; its RESULT_OK is passed on.
 */
public class RecordActivity extends Activity implements View.OnClickListener {
    public SurfaceView surfaceView;
    public Button recordButton;
    public Camera camera;
    public MediaRecorder recorder; // not null while recording
    public File file;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        surfaceView = findViewById(R.id.surfaceView);
        recordButton = findViewById(R.id.record);
        recordButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (recorder == null) {
            File dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            // Named by the current time in milliseconds; internal files are used when external
            // storage gives no folder.
            file = new File(dir != null ? dir : getFilesDir(), System.currentTimeMillis() + ".mp4");
            try {
                camera = Camera.open();
                // The camera must be unlocked before MediaRecorder can use it; release locks it
                // again before freeing it.
                camera.unlock();
                recorder = new MediaRecorder();
                recorder.setCamera(camera);
                // MediaRecorder needs this order: sources, then output format, then encoders and
                // output file, then prepare, then start. Any other order throws, and the catch
                // below handles it.
                recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                recorder.setOutputFile(file.getPath());
                // The preview is shown on the SurfaceView's surface while recording.
                recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
                recorder.prepare();
                recorder.start();
                recordButton.setText(R.string.stop);
            } catch (Exception e) {
                // No camera, camera busy or recorder refused: nothing is recorded.
                release();
                AppUtils.showToast(this, getString(R.string.record_failed));
            }
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any data came: the file holds no video.
            release();
            file.delete();
            AppUtils.showToast(this, getString(R.string.record_failed));
            return;
        }
        // Recorder and camera are freed before SuccessActivity starts; request code 1 is not
        // checked when the result comes back.
        release();
        Intent intent = new Intent(this, SuccessActivity.class);
        intent.putExtra("text", file.getPath());
        startActivityForResult(intent, 1);
    }

    /** Done in SuccessActivity -> RESULT_OK to the caller; otherwise stay to record again. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen mid-recording ends the recording with reset instead of stop, and no
        // SuccessActivity opens; the next press starts a new file.
        release();
    }

    /** Frees the recorder and the camera; the button offers to record again. */
    public void release() {
        // Each part is freed only if it exists, so release also works after a partial start, for
        // example when the camera opened but prepare failed.
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.lock();
            camera.release();
            camera = null;
        }
        // Resetting the text tells the user that the next press starts a new recording.
        recordButton.setText(R.string.record);
    }
}
