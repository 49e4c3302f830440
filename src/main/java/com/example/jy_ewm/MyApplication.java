/*
 * Runs once per process before any activity, so the scanner exists for every screen and the crash
 * handler covers every thread started later.
 */
package com.example.jy_ewm;

import android.app.Application;

import app.listener.CrashHandler;

import com.jycv;

/**
 * Holds the one code scanner and logs uncaught exceptions through CrashHandler.
 */
public class MyApplication extends Application {
    public jycv qrScanner;

    @Override
    public void onCreate() {
        super.onCreate();
        // CheckActivity's defaults: weight, code size, angle, inclination.
        qrScanner = new jycv(0.3, 1.5, 5.0, 20);
        // Replaces any default handler that was set before it.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }
}
