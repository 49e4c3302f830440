package app.listener;

import android.app.Activity;
import android.content.DialogInterface;

import com.example.jy_ewm.ShowPictureActivity;

import app.face.camera.DeviceInfo;
import app.face.camera.PictureHolder;

/**
 * ConfirmPictureListener执行确认照片、保存照片的功能
 * 点击后设置结果并结束当前活动
 */
public class ConfirmPictureListener implements DialogInterface.OnClickListener {
    public final ShowPictureActivity activity;

    public ConfirmPictureListener(ShowPictureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The picture goes into the static DeviceInfo.imageBase64 before RESULT_OK, so the caller can
        // read it after this activity finishes.
        DeviceInfo.imageBase64 = PictureHolder.hold(activity.picture);
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
