/*
 * Handles the retake choice in the picture dialog. It dismisses the dialog and asks
 * ShowPictureActivity to discard the current picture, whereas ConfirmPictureListener saves it and
 * finishes.
 */
package app.listener;

import android.content.DialogInterface;

import com.example.jy_ewm.ShowPictureActivity;

/**
 * RetryClickListener执行重新拍照的功能
 */
public class RetryClickListener implements DialogInterface.OnClickListener {
    public final ShowPictureActivity activity;

    public RetryClickListener(ShowPictureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.discardPicture();
    }
}
