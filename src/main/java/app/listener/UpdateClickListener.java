/*
 * Starts an app update after the user confirms. It builds a download directory from external
 * storage and a string resource, then shows a non-cancelable progress dialog, storing the dialog
 * and its progress bar on MainActivity. Finally it starts MainActivity's ApkDownloadThread; all
 * three activity fields are assigned before that thread starts.
 */
package app.listener;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.example.jy_ewm.MainActivity;
import com.example.jy_ewm.R;

import util.text.TextHelper;

/**
 * 确认版本更新弹出框
 */
public class UpdateClickListener implements DialogInterface.OnClickListener{
	public final MainActivity activity;

	public UpdateClickListener(MainActivity activity) {
		this.activity = activity;
	}

 	@Override
 	public void onClick(DialogInterface dialog, int which){
 		dialog.dismiss();
 		String sdpath = Environment.getExternalStorageDirectory().toString();
		// An empty path means no usable storage, so only the toast is shown and nothing is
		// downloaded.
		if(sdpath.equals("")){
			Toast.makeText(activity, activity.getString(R.string.sdcard_error), Toast.LENGTH_LONG).show();
			return;
		}
		Resources res = activity.getResources();
		// For example, a storage root of /storage/emulated/0 gives that path, then a slash, then
		// the databaseurl resource text.
		StringBuilder downloadStringBuilder = TextHelper.newStringBuilderWith(sdpath, "/");
		downloadStringBuilder.append(res.getString(R.string.databaseurl));
		activity.downloadDir = downloadStringBuilder.toString();
		// 显示下载进度对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle("\u4e0b\u8f7d\u63d0\u793a:");
		View view = LayoutInflater.from(activity).inflate(R.layout.softupdate_progress, null);
		activity.progressBar = view.findViewById(R.id.update_progress);
		builder.setView(view);
		// Cancel goes to ExitClickListener, which ends the whole process.
		builder.setNegativeButton("\u53d6\u6d88", new ExitClickListener(activity));
		activity.progressDialog = builder.create();
		activity.progressDialog.show();
		// Back presses cannot dismiss the dialog, so only the negative button closes it.
		activity.progressDialog.setCancelable(false);
		activity.new ApkDownloadThread().start();
 	}
}
