package app.billing;

import android.widget.Toast;

import app.enigma2.AppSettings;

/**
 * Shows a toast message that indicates the profile check in main activity
 */
public final class CheckProfileToastRunnable implements Runnable {
    public final MainActivity activity;

    public CheckProfileToastRunnable(MainActivity activity) {
        this.activity = activity;

    }

    @Override
    public final void run() {
        // The toast is shown only when both debug and the profile check are on. Any toast failure
        // is ignored.
        if (AppSettings.debugEnabled && activity.isResumed) {
            try {
                Toast.makeText(activity, "Checking profile", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // nothing
            }
        }
    }
}
