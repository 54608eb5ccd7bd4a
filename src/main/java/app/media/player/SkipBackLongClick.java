/*
 * Skips backward by the long interval from the profile preferences, then refreshes the time labels
 * and restarts auto-hide. The controls must be a PlayerVideoActivity, or the cast throws.
 */
package app.media.player;

import android.view.View;

import de.zenrotec.dreamepg.PlayerVideoActivity;

import app.billing.ProfilePreferences;

/**
 * Skips back by the configured long interval.
 */
public class SkipBackLongClick implements View.OnClickListener {
    public final PlayerBaseActivity controls;

    public SkipBackLongClick(PlayerBaseActivity controls) {
        this.controls = controls;
    }

    @Override
    public void onClick(View v) {
        // Reads "movie_skip_long" with a default of 60 and negates it, so by default
        // clearMoviePosition receives -60.
        controls.clearMoviePosition(ProfilePreferences.initialize((PlayerVideoActivity) controls).getIntegerPref("movie_skip_long", 60) * -1);
        controls.updateTimeLabels();
        controls.restartAutoHide();
    }
}
