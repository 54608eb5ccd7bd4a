/*
 * Skips backward by the short interval from the profile preferences, then refreshes the time
 * labels and restarts auto-hide. The controls must be a PlayerVideoActivity, or the cast throws.
 */
package app.media.player;

import android.view.View;

import de.zenrotec.dreamepg.PlayerVideoActivity;

import app.billing.ProfilePreferences;

/**
 * Skips back by the configured short interval.
 */
public class SkipBackShortClick implements View.OnClickListener {
    public final PlayerBaseActivity controls;

    public SkipBackShortClick(PlayerBaseActivity controls) {
        this.controls = controls;
    }

    @Override
    public void onClick(View v) {
        // Reads "movie_skip_short" with a default of 10 and negates it, so by default
        // clearMoviePosition receives -10.
        controls.clearMoviePosition(ProfilePreferences.initialize((PlayerVideoActivity) controls).getIntegerPref("movie_skip_short", 10) * -1);
        controls.updateTimeLabels();
        controls.restartAutoHide();
    }
}
