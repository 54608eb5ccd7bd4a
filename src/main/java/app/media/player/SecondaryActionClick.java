/*
 * Click handler that asks the controls to pause playback.
 */
package app.media.player;

import android.view.View;

/**
 * Pauses playback on click.
 */
public class SecondaryActionClick implements View.OnClickListener {
    public final PlayerBaseActivity controls;

    public SecondaryActionClick(PlayerBaseActivity controls) {
        this.controls = controls;
    }

    @Override
    public void onClick(View v) {
        // Delegates to pausePlayback, with no toggling or icon change done here.
        controls.pausePlayback();
    }
}
