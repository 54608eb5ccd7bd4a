/*
 * Clears every progress indicator the main activity may show: the bottom bar, the shared progress
 * dialog and the spinning refresh action.
 */
package app.billing;

import android.view.View;
import android.widget.ProgressBar;

import de.zenrotec.tvh.player.R;

/**
 * Hides the progress in main activity
 */
public final class HideProgressRunnable implements Runnable {
    public final MainActivity activity;

    public HideProgressRunnable(MainActivity activity) {
        this.activity = activity;

    }

    @Override
    public final void run() {
        ProgressBar pb = (ProgressBar) activity.findViewById(R.id.progress_bottom);

        pb.setVisibility(View.GONE);

        if (MainActivity.progressDialog != null) {
            // hide, unlike dismiss, leaves the dialog instance in place so it can be shown again.
            MainActivity.progressDialog.hide();
        }

        if (activity.refreshMenuItem != null) {
            activity.refreshMenuItem.collapseActionView();
            activity.refreshMenuItem.setActionView(null);
            activity.refreshMenuItem.setIcon(R.drawable.ic_refresh_white_24dp);
            // Nulling the field makes a repeated run skip this block.
            activity.refreshMenuItem = null;
        }
    }
}
