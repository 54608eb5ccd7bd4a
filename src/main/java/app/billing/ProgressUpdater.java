/*
 * Copies the background service's shared channel counters into the bottom progress bar, with the
 * channel total as maximum and the current channel index as progress. For example, index 12 of 48
 * fills a quarter.
 */
package app.billing;

import android.view.View;
import android.widget.ProgressBar;

import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.tvh.player.R;

/**
 * Updates progress in main activity
 */
public final class ProgressUpdater implements Runnable {
    public final MainActivity activity;

    public ProgressUpdater(MainActivity activity) {
        this.activity = activity;

    }

    @Override
    public final void run() {
        ProgressBar pb = (ProgressBar) activity.findViewById(R.id.progress_bottom);

        pb.setMax(BackgroundService.channelTotal);
        pb.setProgress(BackgroundService.channelIndex);
        pb.setVisibility(View.VISIBLE);
    }
}
