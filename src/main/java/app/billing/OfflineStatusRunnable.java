/*
 * Updates the main screen for an offline connection state: the action bar subtitle shows the
 * offline label with the active profile name, a no-connection snackbar is requested once, and the
 * profile spinner is resynced.
 */
package app.billing;

import de.zenrotec.tvh.player.R;

import java.beans.PropertyChangeEvent;

import app.data.SnackbarMessage;
import app.enigma2.AppSettings;

public final class OfflineStatusRunnable implements Runnable {
    public final MainActivity activity;
    public final PropertyChangeEvent event;

    public OfflineStatusRunnable(MainActivity activity, PropertyChangeEvent event) {
        this.activity = activity;
        this.event = event;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        PropertyChangeEvent event = this.event;
        // The subtitle reads offline whatever the event holds; only the snackbar depends on the
        // event's new value.
        if (activity.getSupportActionBar() != null) {
            // E.g. with the label Offline and profile Living room the subtitle reads "Offline
            // (Living room)"; with no action bar this step is skipped.
            activity.getSupportActionBar().setSubtitle(activity.getString(R.string.offline) + " (" + ProfilePreferences.initialize(activity).getActiveProfileName() + ")");
        }
        // Show the "no connection" snackbar only once
        if (activity.getString(R.string.offline).equals(event.getNewValue()) && !activity.offlineSnackbarShown && !ProfileSwitcher.checkRunning) {
            // The flag is set before the event fires, so a later run cannot queue a second
            // snackbar; nothing is shown while ProfileSwitcher.checkRunning is true.
            activity.offlineSnackbarShown = true;
            AppSettings.getInstanceWithContext(activity)
                    .firePropertyChange("SHOW_SNACKBAR",
                    new SnackbarMessage(activity.getString(R.string.snack_no_connection),
                    activity.getString(R.string.snackbar_action_offline), "SNACKBAR_ACTION_OFFLINE"));
        }
        activity.syncProfileSpinner();
    }
}
