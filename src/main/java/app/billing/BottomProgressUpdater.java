/*
 * Runnable that turns the activity's bottom progress bar into a determinate bar sized from a
 * property-change event, starting at zero and made visible.
 */
package app.billing;

import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import de.zenrotec.tvh.player.R;

import java.beans.PropertyChangeEvent;

public final class BottomProgressUpdater implements Runnable {
    public final MainActivity activity;
    public final PropertyChangeEvent event;

    public BottomProgressUpdater(MainActivity activity, PropertyChangeEvent propertyChangeEvent) {
        this.activity = activity;
        this.event = propertyChangeEvent;
    }

    @Override
    public final void run() {
        AppCompatActivity target = this.activity;
        ProgressBar bar = (ProgressBar) target.findViewById(R.id.progress_bottom);
        // The event's new value must be an Integer; it becomes the maximum, so a null or
        // non-Integer value throws here.
        bar.setMax((Integer) event.getNewValue());
        bar.setProgress(0);
        bar.setIndeterminate(false);
        bar.setVisibility(View.VISIBLE);
    }
}
