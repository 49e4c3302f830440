/*
 * Launches the manifest's launcher activity under Robolectric with WelcomeActivity.PERMISSIONS
 * granted beforehand, waits for it to finish, then prints the latest toast and which activity, if
 * any, it started next. main runs the nested Host test through JUnitCore and turns the outcome
 * into the process exit status.
 */
package com.example.jy_ewm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric, its host, as Android would: the manifest's launcher with its
 * permissions granted. The activation refuses, so MainActivity is not opened.
 * Run with: mvn -q test-compile exec:exec
 */
public class Start {
    public static void main(String[] args) {
        // Exit status 0 only when the test ran without a failure, so a calling script can check
        // the result.
        System.exit(new JUnitCore().run(Host.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(WelcomeActivity.PERMISSIONS);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The class comes from the launch intent's component, so whichever activity the
            // manifest marks as launcher is the one built.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity welcome = Robolectric.buildActivity(launcher, launch).setup().get();
            // Up to 100 rounds of a 50 ms sleep and a main-looper idle, about five seconds, so
            // work that other threads post back runs before the result is read; the loop ends
            // early once the activity finishes.
            for (int i = 0; i < 100 && !welcome.isFinishing(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("launcher " + launcher.getName() + " shows: " + ShadowToast.getTextOfLatestToast());
            Intent next = shadowOf(welcome).getNextStartedActivity();
            System.out.println("launcher finished: " + welcome.isFinishing() + ", next activity: " + (next == null ? "none, MainActivity not opened" : next.getComponent().getClassName()));
        }
    }
}
