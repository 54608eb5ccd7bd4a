package app.media.player;

import android.view.View;
import android.widget.ImageButton;

import de.zenrotec.tvh.player.R;

/**
 * Handles presses on the pause/play button, toggling so that it will always do the
 * opposite of the current state: Pause is playing, Play is paused.
 */
public class PlayPauseButtonListener implements View.OnClickListener {
    public final PlayerBaseActivity controls;
    public final ImageButton button;

    public PlayPauseButtonListener(PlayerBaseActivity controls, ImageButton button) {
        this.controls = controls;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        // With no player the click does nothing, and the auto-hide timer is not restarted.
        if (controls.player != null) {
            if (controls.player.isPlaying()) {
                controls.player.pausePlayback();
                // The icon shows what the next click will do: play after pausing, pause after
                // resuming.
                button.setImageDrawable(controls.getDrawableCompat(R.drawable.ic_play_arrow));
            } else {
                controls.player.resumePlayback();
                button.setImageDrawable(controls.getDrawableCompat(R.drawable.ic_pause));
            }
            controls.restartAutoHide();
        }
    }
}
