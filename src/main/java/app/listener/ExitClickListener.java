/*
 * Handles the cancel button of the update download dialog: it dismisses the dialog, marks the
 * download as cancelled on MainActivity and ends the process.
 */
package app.listener;

import android.content.DialogInterface;

import com.example.jy_ewm.MainActivity;

/**
 * 中断更新弹出框
 */
public class ExitClickListener implements DialogInterface.OnClickListener{
	public final MainActivity activity;

	public ExitClickListener(MainActivity activity) {
		this.activity = activity;
	}

 	@Override
 	public void onClick(DialogInterface dialog, int which){
 		dialog.dismiss();
 		activity.downloadCancelled = true;
 		System.exit(0);
 	}
}
