/*
 * Skips forward by the short interval from the profile preferences, then refreshes the time labels
 * and restarts auto-hide. The controls must be a PlayerVideoActivity, or the cast throws.
 */
package app.media.player;

import android.view.View;

import de.zenrotec.dreamepg.PlayerVideoActivity;

import app.billing.ProfilePreferences;

/**
 * Skips forward by the configured short interval.
 */
public class SkipForwardShortClick implements View.OnClickListener {
    public final PlayerBaseActivity controls;

    public SkipForwardShortClick(PlayerBaseActivity controls) {
        this.controls = controls;
    }

    @Override
    public void onClick(View v) {
        // Reads "movie_skip_short" with a default of 10 and passes it unchanged, so by default the
        // jump is +10.
        controls.clearMoviePosition(ProfilePreferences.initialize((PlayerVideoActivity) controls).getIntegerPref("movie_skip_short", 10));
        controls.updateTimeLabels();
        controls.restartAutoHide();
    }
}
