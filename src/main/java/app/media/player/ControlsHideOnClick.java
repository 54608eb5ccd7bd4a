package app.media.player;

import android.view.View;
import android.widget.TextView;

/**
 * Hides the panels and overlays when the text view is clicked, then detaches itself.
 */
public class ControlsHideOnClick implements View.OnClickListener {
    public final PlayerBaseActivity controls;
    public final TextView textView;

    public ControlsHideOnClick(PlayerBaseActivity controls, TextView textView) {
        this.controls = controls;
        this.textView = textView;
    }

    @Override
    public void onClick(View v) {
        controls.hideInfoPanel();
        controls.hideOverlays(false);
        controls.hideTopMenuBar();
        // Removes this listener, so later clicks on the text view do nothing until one is set
        // again.
        textView.setOnClickListener(null);
    }
}
