/*
 * Switches the main activity's bottom progress bar to indeterminate mode, shows it and raises it
 * above sibling views, for work whose total is not known.
 */
package app.billing;

import android.view.View;
import android.widget.ProgressBar;

import de.zenrotec.tvh.player.R;

/**
 * Shows the indeterminate progress bar in main activity
 */
public final class ShowIndeterminateProgressRunnable implements Runnable {
    public final MainActivity activity;

    public ShowIndeterminateProgressRunnable(MainActivity activity) {
        this.activity = activity;

    }

    @Override
    public final void run() {
        ProgressBar pb = (ProgressBar) activity.findViewById(R.id.progress_bottom);

        pb.setIndeterminate(true);
        pb.setVisibility(View.VISIBLE);
        pb.bringToFront();
    }
}
