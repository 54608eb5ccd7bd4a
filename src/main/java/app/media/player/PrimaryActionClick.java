/*
 * Click handler that asks the controls to stop playback.
 */
package app.media.player;

import android.view.View;

/**
 * Stops playback on click.
 */
public class PrimaryActionClick implements View.OnClickListener {
    public final PlayerBaseActivity controls;

    public PrimaryActionClick(PlayerBaseActivity controls) {
        this.controls = controls;
    }

    @Override
    public void onClick(View v) {
        // Delegates to stopPlayback, so the controls decide what stopping involves.
        controls.stopPlayback();
    }
}
