/*
 * Removes the action bar subtitle, skipping that step when there is no support action bar, then
 * resyncs the profile spinner.
 */
package app.billing;

/**
 * Clears the current subtitle state
 */
public final class ClearSubtitleRunnable implements Runnable {
    public final MainActivity activity;

    public ClearSubtitleRunnable(MainActivity activity) {
        this.activity = activity;

    }

    @Override
    public final void run() {
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setSubtitle(null);
        }

        activity.syncProfileSpinner();
    }
}
