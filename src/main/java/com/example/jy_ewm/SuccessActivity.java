/*
 * Plays back the video file whose path comes in the "text" extra and lets the user keep or delete
 * it. Play toggles between playing and paused and swaps the button icon and the control bar with
 * it. Done stores the path in DeviceInfo.recordPath and returns RESULT_OK; close deletes the file,
 * clears recordPath and finishes without setting a result.
 */
package com.example.jy_ewm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;

import app.face.camera.DeviceInfo;
import app.listener.VideoCompletionListener;

import com.example.jy_ewm.view.FullVideoView;

import java.io.File;

public class SuccessActivity extends Activity implements View.OnClickListener {

	public FullVideoView video; // 录制视频view
	public ImageView playButton; // 播放
	public LinearLayout controlsLayout;
	public String path; // 视频文件
	public boolean isPlaying; // 播放状态
	public ImageView doneButton; // 使用按钮
	public ImageView closeButton; // 删除按钮

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_success);
		Bundle extras = getIntent().getExtras();
		// Throws if the activity is started without extras, since getExtras is not null-checked.
		path = extras.getString("text");
		playButton = findViewById(R.id.play);
		closeButton = findViewById(R.id.close);
		doneButton = findViewById(R.id.done);
		video = findViewById(R.id.videoView);
		controlsLayout = findViewById(R.id.layout);
		MediaController mc = new MediaController(this);
		// The stock controller is hidden, so playback is driven only by the play button and the
		// layout below.
		mc.setVisibility(View.GONE);
		video.setMediaController(mc);
		// VideoCompletionListener receives this activity when playback ends.
		video.setOnCompletionListener(new VideoCompletionListener(this));
		playButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		video.setVideoPath(path);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.play: {
			if (!isPlaying) {
				video.start();
				playButton.setImageResource(R.drawable.ic_pause_video);
				isPlaying = true;
				// The control bar is hidden while playing and shown again on pause.
				controlsLayout.setVisibility(View.GONE);
			} else {
				video.pause();
				playButton.setImageResource(R.drawable.ic_play_video);
				isPlaying = false;
				controlsLayout.setVisibility(View.VISIBLE);
			}
			break;
		}
		case R.id.done: {
			DeviceInfo.recordPath = path;
			setResult(RESULT_OK);
			finish();
			break;
		}
		case R.id.close: {
			File file = new File(path);
			// Cleared before the file is removed, so no stale path is left for the caller.
			DeviceInfo.recordPath = "";
			if (file.exists()) {
				file.delete();
			}
			// No setResult here, so the caller receives the default canceled result.
			finish();
			break;
		}
		default:
			break;
		}
	}

}
