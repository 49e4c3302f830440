/*
 * Shows the picture saved at the path in the "bitmap" extra and lets the user accept or discard
 * it. Done stores the picture in DeviceInfo.imageBase64 and returns RESULT_OK when
 * similarityPercent is at least 80, otherwise it asks first in a dialog whose buttons go to
 * ConfirmPictureListener or RetryClickListener. Close deletes the file and returns
 * RESULT_CANCELED, which PreviewActivity answers by restarting the camera.
 */
package com.example.jy_ewm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.face.camera.DeviceInfo;
import app.face.camera.PictureHolder;
import app.listener.ConfirmPictureListener;
import app.listener.RetryClickListener;

import java.io.File;

/*
 * 拍照确认
 */
public class ShowPictureActivity extends Activity implements View.OnClickListener {

	/**
	 * 照片对象
	 */
	public Bitmap picture;
	/**
	 * 照片路径
	 */
	public String picturePath;
	/**
	 * 相似度
	 */
	public int similarityPercent;

	/**
	 * 缺省标识
	 */
	public static final int DEFAULT_INT = 0;

	/**
	 * 确定按钮
	 */
	public ImageView doneButton;

	/**
	 * 关闭按钮
	 */
	public ImageView closeButton;

	/**
	 * 照片浏览
	 */
	public ImageView imageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showpicture);
		
		//读取传值
		Intent intent = this.getIntent();
		if (intent != null) {
			// PreviewActivity sends no "percent" extra, so when opened from there this stays 0 and
			// done always shows the dialog.
			similarityPercent = intent.getIntExtra("percent", DEFAULT_INT);
			picturePath = intent.getStringExtra("bitmap");
			// The decoded bitmap is both displayed and later handed to PictureHolder on
			// acceptance.
			picture = BitmapFactory.decodeFile(picturePath);
		}
		
		imageView = findViewById(R.id.imageView);
		imageView.setImageBitmap(picture);
		closeButton = findViewById(R.id.close);
		doneButton = findViewById(R.id.done);
		closeButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);
	}
	
	/**
	 * On界面点击监听事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.done:
			// Inclusive: 80 is accepted without asking, 79 opens the dialog.
			if (similarityPercent >= 80) {
				DeviceInfo.imageBase64 = PictureHolder.hold(picture); // 存储成静态变量
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ShowPictureActivity.this,
						AlertDialog.THEME_HOLO_LIGHT);
				dialogBuilder.setTitle("提示");
				dialogBuilder.setMessage("相似度过低，是否上传？");
				dialogBuilder.setCancelable(false);
				dialogBuilder.setPositiveButton("确定", new ConfirmPictureListener(this));
				dialogBuilder.setNegativeButton("取消", new RetryClickListener(this));
				// Not cancelable, so the user must choose one of the two buttons.
				dialogBuilder.create().show();
			}
			break;
		case R.id.close:
			discardPicture();
			break;
		default:
			break;
		}
	}

	/*
	 * 删除照片路径文件
	 */
	public final void discardPicture() {
		// The file is deleted before the result is set, so the path is gone once PreviewActivity
		// restarts the camera.
		File file = new File(picturePath);
		if (file.exists()) {
			file.delete();
		}
		setResult(RESULT_CANCELED);
		finish();
	}
	
}
