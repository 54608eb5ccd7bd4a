/*
 * Starts a determinate progress run on the main activity's bottom bar. The event's new value
 * becomes the maximum, progress resets to zero, and the bar is shown and raised to the front.
 */
package app.billing;

import android.view.View;
import android.widget.ProgressBar;

import de.zenrotec.tvh.player.R;

import java.beans.PropertyChangeEvent;

/**
 * Sets the progress value in the main activity
 */
public final class ProgressMaxRunnable implements Runnable {
    public final MainActivity activity;
    public final PropertyChangeEvent event;

    public ProgressMaxRunnable(MainActivity activity, PropertyChangeEvent event) {
        this.activity = activity;
        this.event = event;

    }

    @Override
    public final void run() {
        // The new value must be an Integer, because a null fails when it is unboxed for setMax.
        Integer total = (Integer) event.getNewValue();

        ProgressBar pb = (ProgressBar) activity.findViewById(R.id.progress_bottom);
        pb.setIndeterminate(false);
        pb.setMax(total);
        pb.setProgress(0);
        pb.setVisibility(View.VISIBLE);
        pb.bringToFront();
    }
}
