/*
 * Shows the profile label and the active profile name as the action bar subtitle, e.g. "Profile
 * Home", then resyncs the profile spinner.
 */
package app.billing;

import de.zenrotec.tvh.player.R;

public final class ProfileSubtitleRunnable implements Runnable {
    public final MainActivity activity;

    public ProfileSubtitleRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // Without an action bar only the spinner is synced.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setSubtitle(activity.getString(R.string.profile) + " " + ProfilePreferences.getInstance().getActiveProfileName());
        }
        activity.syncProfileSpinner();
    }
}
