/*
 * Control passes from onCreate either straight to activate or, after a permission request, through
 * onRequestPermissionsResult to activate. activate is reached only when every permission in
 * PERMISSIONS is granted; otherwise the flow ends in a dialog.
 */
package com.example.jy_ewm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import app.listener.ActivationObserver;
import app.listener.ActivationSubscriber;
import app.listener.FinishClickListener;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executor;

/**
 * The launcher: gets the permissions, then checks the activation in the background.
 * ActivationObserver opens MainActivity or shows the failure, and finishes this one.
 */
public class WelcomeActivity extends Activity {
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One missing permission is enough to ask for the whole list again.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(PERMISSIONS, 1);
                return;
            }
        }
        activate();
    }

    /** Any refusal (or an interrupted request, with no results) -> a dialog whose button finishes. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Example: results [GRANTED, DENIED] leave granted false through the &=, while a list that
        // is all GRANTED keeps it true.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            activate();
        } else {
            // setCancelable(false) stops back-press dismissal, so the dialog cannot be left
            // without finishing.
            new AlertDialog.Builder(this).setMessage(R.string.permission_refused)
                    .setPositiveButton(R.string.ok, new FinishClickListener(this))
                    .setCancelable(false).show();
        }
    }

    /** The activation check runs on an io thread; its code is observed on the main thread. */
    private void activate() {
        // Each event meant for the observer is posted as a Runnable to the main looper's queue, in
        // the order it was emitted.
        final Handler handler = new Handler(Looper.getMainLooper());
        Observable.create(new ActivationSubscriber(this))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.from(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                }))
                .subscribe(new ActivationObserver(this));
    }
}
