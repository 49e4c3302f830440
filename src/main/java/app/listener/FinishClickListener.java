/*
 * Dialog button handler that dismisses the dialog and then finishes the WelcomeActivity it was
 * built with, closing the welcome screen.
 */
package app.listener;

import android.content.DialogInterface;

import com.example.jy_ewm.WelcomeActivity;

public class FinishClickListener implements DialogInterface.OnClickListener{
    public final WelcomeActivity activity;

    public FinishClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
