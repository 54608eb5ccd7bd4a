/*
 * Click handler that asks the controls to hide the settings panel.
 */
package app.media.player;

import android.view.View;

/**
 * Hides the settings panel on click.
 */
public class ToggleClick implements View.OnClickListener {
    public final PlayerBaseActivity controls;

    public ToggleClick(PlayerBaseActivity controls) {
        this.controls = controls;
    }

    @Override
    public void onClick(View v) {
        // Always hides the panel; despite the class name, it never shows it.
        controls.hideSettingsPanel();
    }
}
