/*
 * Prepares the bottom progress bar for a new run: the event's new value, which must be an Integer,
 * becomes the maximum and progress restarts at 0.
 */
package app.billing;

import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import de.zenrotec.tvh.player.R;

import java.beans.PropertyChangeEvent;

public final class ProgressMaxRunnable2 implements Runnable {
    public final MainActivity activity;
    public final PropertyChangeEvent event;

    public ProgressMaxRunnable2(MainActivity activity, PropertyChangeEvent event) {
        this.activity = activity;
        this.event = event;
    }

    @Override
    public final void run() {
        AppCompatActivity activity = this.activity;
        PropertyChangeEvent event = this.event;
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progress_bottom);
        bar.setMax((Integer) event.getNewValue());
        bar.setProgress(0);
        // Switched to determinate and made visible (0 is View.VISIBLE), so following
        // ProgressUpdateRunnable steps show a filling bar.
        bar.setIndeterminate(false);
        bar.setVisibility(0);
    }
}
