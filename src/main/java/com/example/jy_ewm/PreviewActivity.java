/*
 * Shows a camera preview, runs face detection and liveness on each NV21 frame, draws the face
 * boxes, and takes one still picture once a live face is seen. Start-up runs in order: onCreate
 * reads the extras and waits for the first layout, then onGlobalLayout checks permissions before
 * initEngine and startCamera. The isCapturePending flag arms and disarms the single capture. When
 * threshold is 0, pictureCallback either opens ShowPictureActivity or stores the image and closes.
 * Any other threshold re-initialises the engine for still images and compares the face on a worker
 * thread, which posts a result code to resultHandler on the main thread.
 */
package com.example.jy_ewm;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.face.camera.CameraCallback;
import app.face.camera.CameraHelper;
import app.face.camera.DeviceInfo;
import app.face.camera.FaceConverter;
import app.face.camera.FaceResult;
import app.face.camera.PictureHolder;
import common.ui.camera.tools.AppUtils;

import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.FaceSimilar;
import com.arcsoft.face.LivenessInfo;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;
import com.arcsoft.face.util.ImageUtils;
import com.jy.util.FaceRectView;

import java.util.ArrayList;
import java.util.List;

/**
 * 相机预览界面
 */
public class PreviewActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener{

	public CameraHelper cameraHelper;
	/**
	 * Starts at 1 and is replaced by the "index" extra in onCreate, with the current value as the
	 * default.
	 */
	public Integer cameraId = 1;
	public FaceEngine faceEngine;
	public int initCode = -1;
	/**
	 * Passed to process() for every preview frame; initEngine enables each of these features when
	 * it sets up the engine.
	 */
	public int processMask = FaceEngine.ASF_FACE3DANGLE | FaceEngine.ASF_AGE | FaceEngine.ASF_GENDER | FaceEngine.ASF_LIVENESS;
	public FaceRectView faceRectView;
	public FaceConverter faceConverter;
	public View previewView;
	public Camera.Size previewSize;
	public boolean isPreview;
	public ProgressDialog progressDialog;
	/**
	 * Set true once the preview starts and again in onPictureTaken, and cleared as soon as
	 * takePicture is issued, so a run of live frames triggers at most one capture per callback.
	 */
	public boolean isCapturePending = false;
	/**
	 * Only its being zero matters: 0 skips the comparison, and any other value runs it against the
	 * fixed 0.7 score below.
	 */
	public double threshold = 0;
	public Bitmap capturedBitmap = null;
	/**
	 * Written and read on the preview callback; with several faces it keeps the result of the last
	 * one in the list.
	 */
	public volatile boolean isLive; // 获取活体检测信息
	public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};
	public TextView qrText;
	/*
	 * 图片处理结果Handler
	 */
	public Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs for every message, including codes 6 and 7, so the dialog is dismissed even
			// when it is not showing.
			progressDialog.dismiss();
			// Codes come from the comparison thread: 0 score above 0.7, 1 score too low, 2 compare
			// error, 3 feature extraction error, 4 not exactly one face found, 5 no bitmap; 6 and
			// 7 set or clear qrText.
			switch (msg.what) {
			case 0:
				// Same hand-off as the threshold-0 path in pictureCallback, used once the
				// comparison has passed.
				if (isPreview) {
					String imagePath = AppUtils.saveBitmap(capturedBitmap, PreviewActivity.this);
					Intent intent = new Intent(PreviewActivity.this, ShowPictureActivity.class);
					intent.putExtra("bitmap", imagePath);
					startActivityForResult(intent, 1);
				} else {
					DeviceInfo.imageBase64 = PictureHolder.hold(capturedBitmap);
					finish();
				}
				break;
			case 1:
				finish();
				Toast.makeText(PreviewActivity.this, getString(R.string.score_low), Toast.LENGTH_LONG).show();
				break;
			case 2:
				finish();
				Toast.makeText(PreviewActivity.this, getString(R.string.compare_failed), Toast.LENGTH_LONG).show();
				break;
			case 3:
				finish();
				Toast.makeText(PreviewActivity.this, getString(R.string.extract_failed), Toast.LENGTH_LONG).show();
				break;
			case 4:
				finish();
				Toast.makeText(PreviewActivity.this, getString(R.string.detect_failed), Toast.LENGTH_LONG).show();
				break;
			case 5:
				finish();
				Toast.makeText(PreviewActivity.this, getString(R.string.capture_failed), Toast.LENGTH_LONG).show();
				break;
			case 6:
				qrText.setText((String) msg.obj);
				break;
			case 7:
				qrText.setText("");
				break;
			default:
				break;
			}
		}

	};

	/*
	 * 相机管理
	 */
	public final void startCamera() {
		// 打开相机
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		CameraCallback cb = new CameraCallback() {
			@Override
			public void onCameraOpened(Camera camera, int cameraId, int displayOrientation, boolean isMirror, Rect previewBounds) {
				// Kept for the comparison thread, which swaps its width and height when it rotates
				// the still picture.
				previewSize = camera.getParameters().getPreviewSize();
				// 相机打开回调
				faceConverter = new FaceConverter(previewSize.width, previewSize.height, previewView.getWidth(), previewView.getHeight(), displayOrientation, cameraId, isMirror, false, false);
			}

			@Override
			public void onPreviewFrame(byte[] nv21, Camera camera) {
				// 预览数据回调
				if (faceRectView != null) {
					// Boxes are cleared before detection, so a frame with no face, or with an
					// engine error, leaves the overlay empty.
					faceRectView.clearFaceInfo();
				}
				
				// NV21回调数据
				List<FaceInfo> faceInfoList = new ArrayList<>();
				Camera.Size size = camera.getParameters().getPreviewSize();
				int code = faceEngine.detectFaces(nv21, size.width, size.height, FaceEngine.CP_PAF_NV21, faceInfoList);
				// Zero faces or a detect error ends the frame here, so no capture can be triggered
				// without a face.
				if (code == ErrorInfo.MOK && faceInfoList.size() > 0) {
					code = faceEngine.process(nv21, size.width, size.height, FaceEngine.CP_PAF_NV21, faceInfoList, processMask);
					if (code != ErrorInfo.MOK) {
						return;
					}
				} else {
					return;
				}
				
				List<LivenessInfo> livenessInfoList = new ArrayList<>();
				// Returns liveness for the faces passed to the last process() call; the loop below
				// reads it by the same index as faceInfoList.
				code = faceEngine.getLiveness(livenessInfoList);
				
				if (code != ErrorInfo.MOK) {
					return;
				}
				
				if (faceRectView != null && faceConverter != null) {
					List<FaceResult> faceResults = new ArrayList<>();
					for (int i = 0; i < faceInfoList.size(); i++) {
						// Overwritten for each face, so the capture decision below follows the
						// last face in the list.
						isLive = livenessInfoList.get(i).getLiveness() == LivenessInfo.ALIVE;
						// 生成对应的Rect对象
						FaceResult result = new FaceResult(faceConverter.convertRect(faceInfoList.get(i).getRect()), 0, 0.0F, livenessInfoList.get(i).getLiveness(), null);
						
						faceResults.add(result);
					}
					faceConverter.drawResults(faceRectView, faceResults);
				}
				
				// 判断活体后拍照
				if (isLive) {
					// The flag is cleared right after takePicture so later live frames do not
					// queue a second capture before onPictureTaken re-arms it.
					if (isCapturePending) {
						camera.takePicture(null, null, pictureCallback);
						isCapturePending = false;
					} 
				}
			}

			@Override
			public void onCameraReleased() {
			}

			@Override
			public void onError(Exception e) {
				// 捕获异常
				// The camera could not be set up: this screen closes and the caller reports it.
				finish();
			}
		};
		CameraHelper.Builder builder = new CameraHelper.Builder();
		// Uses the measured size, which is why startCamera is only called after the first layout
		// pass.
		builder.previewViewSize = new Point(previewView.getMeasuredWidth(), previewView.getMeasuredHeight());
		builder.rotation = getWindowManager().getDefaultDisplay().getRotation();
		// A null cameraId falls back to the front-facing camera.
		builder.specificCameraId = cameraId != null ? cameraId : Camera.CameraInfo.CAMERA_FACING_FRONT;
		builder.isMirror = false;
		builder.previewOn(previewView);
		builder.cameraListener = cb;
		cameraHelper = builder.build();
		cameraHelper.open();
		cameraHelper.startPreview();
		// Armed only after open and startPreview, so the first live frame can take the picture.
		isCapturePending = true;
	}

	/*
	 * 摄像头拍照回调，获取彩色图像数据
	 */
	public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Re-arms capture first; the preview is stopped below, so no new frame can use the
			// flag until startCamera runs again.
			isCapturePending = true; //重置准备拍照
			// 保存结果图片
			if (data != null) {
				// With null data capturedBitmap keeps its previous value, and the code below still
				// uses it.
				capturedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				// Stopping the preview halts onPreviewFrame, so detection and capture pause while
				// the picture is handled.
				camera.stopPreview();
			}

			if (threshold == 0) {
				if (isPreview) {
					String imagePath = AppUtils.saveBitmap(capturedBitmap, PreviewActivity.this);
					Intent intent = new Intent(PreviewActivity.this, ShowPictureActivity.class);
					intent.putExtra("bitmap", imagePath);
					startActivityForResult(intent, 1);
				} else {
					DeviceInfo.imageBase64 = PictureHolder.hold(capturedBitmap);
					finish();
				}
			} else {
				// The video-mode engine is replaced by an image-mode one that only detects upright
				// faces, since the still is rotated upright before detection.
				faceEngine.unInit();
				initCode = faceEngine.init(PreviewActivity.this, DetectMode.ASF_DETECT_MODE_IMAGE, DetectFaceOrientPriority.ASF_OP_0_ONLY, 16, 10, FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_FACE_RECOGNITION | FaceEngine.ASF_FACE3DANGLE | FaceEngine.ASF_LIVENESS);
				if (initCode != ErrorInfo.MOK) {
					return;
				}
				// The dialog is shown before the worker starts and is dismissed by resultHandler
				// when the result message arrives.
				progressDialog.setTitle("对比中...");
				progressDialog.setMessage("正在对比照片请等待!") ;
				progressDialog.show();
				progressDialog.setCancelable(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// 旋转图片
						capturedBitmap = AppUtils.rotate(capturedBitmap,
								previewSize.height,
								previewSize.width,
								270.0F);
						// Left at what 0 unless a branch below sets it, and every branch sets one
						// code.
						Message m = new Message();
						FaceFeature faceFea = new FaceFeature();
						// A mutable ARGB_8888 copy is what the BGR24 helpers below read.
						Bitmap b =  capturedBitmap.copy(Bitmap.Config.ARGB_8888, true);
						if (b == null || faceEngine == null) {
							// 图片获取失败
							m.what = 5;
						} else {
							// Resizes the bitmap to dimensions the BGR24 conversion accepts; width
							// and height are read from this aligned bitmap so they match the byte
							// array.
							Bitmap alignedBitmap = ImageUtils.alignBitmapForBgr24(b);
							int width = alignedBitmap.getWidth();
							int height = alignedBitmap.getHeight();
							// The CP_PAF_BGR24 flag on each call must match it.
							byte[] bgr24 = ImageUtils.bitmapToBgr24(alignedBitmap);
							List<FaceInfo> faceInfoList = new ArrayList<>();
							int detectCode = faceEngine.detectFaces(bgr24, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList);
							// Exactly one face is required; both zero and several faces report
							// code 4.
							if (detectCode == ErrorInfo.MOK && faceInfoList.size() == 1) {
								detectCode = faceEngine.extractFaceFeature(bgr24, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList.get(0), faceFea);
								if (detectCode == ErrorInfo.MOK) {
									// 人脸特征提取成功,进行特征对比
									FaceSimilar similar = new FaceSimilar();
									// Compares against the reference feature held in
									// DeviceInfo.faceFeature, which must be filled before this
									// screen runs.
									detectCode = faceEngine.compareFaceFeature(faceFea, DeviceInfo.faceFeature, similar);
									if (detectCode == ErrorInfo.MOK) {
										// Strictly greater: a score of exactly 0.70 gives code 1.
										if (similar.getScore() > 0.7) { // 设置相似度阈值
											// 相似度合格
											m.what = 0;
										} else { // 相似度低
											m.what = 1;
										}
									} else {
										// 对比结果失败
										m.what = 2;
									}
								} else {
									// 人脸特征提取失败
									m.what = 3;
								}
							} else {
								// 人脸检测失败
								m.what = 4;
							}
						}
						// The handler was created on the main thread, so dialog and navigation
						// work runs there rather than on this worker.
						resultHandler.sendMessage(m);
					}
				}).start();
			}
		}
	};
	
	/*
	 * 返回页面结果处理
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);

		// The result code comes from ShowPictureActivity: OK passes success to this screen's
		// caller, CANCELED retakes the picture.
		switch (resultCode) {
			case Activity.RESULT_OK:
				// 如果图片拍照合格 自动调用用户处理回调
				setResult(RESULT_OK);
				finish();
				break;
	        case Activity.RESULT_CANCELED:  
	        	// 如果图片拍照不合格 重新调用拍照业务
	        	capturedBitmap = null;
				// 释放引擎资源
				if (initCode == ErrorInfo.MOK) {
				   // Stores the unInit code so initEngine can replace both the engine and
				   // initCode; the image-mode engine from the comparison is discarded here.
				   initCode = faceEngine.unInit();
				   faceEngine = null;
				}
				// Builds a fresh video-mode engine before the camera restarts, since
				// onPreviewFrame needs one.
				initEngine();
				// The camera still held is released before startCamera opens it again.
				cameraHelper.release();
				 startCamera();
				 break;
			default:
				break;
		}
	}
	
	@Override
	public void onDestroy() {
		// The dialog and camera are released before the bitmap is recycled and pending handler
		// messages are removed.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if(cameraHelper != null) {
			cameraHelper.release();
			cameraHelper = null;
		}
		if (capturedBitmap != null) {
			capturedBitmap.recycle();
			capturedBitmap = null;
		}
		// 清除未处理的消息
		resultHandler.removeCallbacksAndMessages(null);
		// 释放引擎资源
		if (initCode == ErrorInfo.MOK) {
			// Only an engine that initialised successfully is released.
			initCode = faceEngine.unInit();
			faceEngine = null;
		}
		super.onDestroy();
	}

	/**
	 * 在{@link #previewView}第一次布局完成后，去除该监听，并且进行引擎和相机的初始化
	 */
	@Override
	public void onGlobalLayout() {
		
		// Removed first so engine and camera setup run only once, not on every later layout pass.
		previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		boolean permissionOk = true;
		if (PERMISSIONS.length != 0) {
			for (String neededPermission : PERMISSIONS) {
				// The non-short-circuit & still checks every permission; the result is true only
				// when all are granted.
				permissionOk = permissionOk & ContextCompat.checkSelfPermission(getApplicationContext(), neededPermission) == PackageManager.PERMISSION_GRANTED;
			}
		}

		if (!permissionOk) {
			// Request code 1 is the one onRequestPermissionsResult looks for.
			ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
		} else {
			initEngine();
			startCamera();
		}
	}
	
	/**
	 * 初始化引擎
	 */
	public final void initEngine() {
		faceEngine = new FaceEngine();
		initCode = faceEngine.init(this, DetectMode.ASF_DETECT_MODE_VIDEO, DeviceInfo.getOrientation(this), 16, 20, FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_FACE_RECOGNITION | FaceEngine.ASF_LIVENESS | FaceEngine.ASF_AGE | FaceEngine.ASF_GENDER | FaceEngine.ASF_FACE3DANGLE);
		if (initCode != ErrorInfo.MOK) {
			Toast.makeText(this, getString(R.string.init_failed, initCode), Toast.LENGTH_SHORT).show();
		}
	}
	
	/*
	 * 页面初始化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 无标题
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which is why it sits between super.onCreate and the
		// layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_preview);

		// 全屏并保持屏幕常亮
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			getWindow().setAttributes(params);
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		previewView = findViewById(R.id.texture_preview);
		faceRectView = findViewById(R.id.face_rect_view);
		qrText = findViewById(R.id.qr_text);
		//在布局结束后才做初始化操作
		previewView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		progressDialog = new ProgressDialog(PreviewActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
		Intent intent = getIntent();
		// "ispreview" chooses between showing the picture for confirmation and returning it at
		// once.
		isPreview = intent.getBooleanExtra("ispreview", false);
		threshold = intent.getDoubleExtra("threshold", 0);
		cameraId = intent.getIntExtra("index", cameraId);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		//权限请求回调
		if (requestCode == 1) {
			boolean isAllGranted = true;

			for (int grantResult : grantResults) {
				// An empty grantResults array leaves isAllGranted true, so the engine and camera
				// still start.
				isAllGranted &= (grantResult == PackageManager.PERMISSION_GRANTED);
			}

			//如果权限都通过
			if (isAllGranted) {
				initEngine();
				startCamera();
				if (cameraHelper != null) {
					// Called again after startCamera, which has already started the preview.
					cameraHelper.startPreview();
				}
			} else {
				Toast.makeText(getApplicationContext(), "没有权限", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
