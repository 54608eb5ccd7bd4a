package app.media.player;

/**
 * Hides the overlays unless the controls are to be kept shown.
 */
public class ControlsAutoHideTask implements Runnable {
    public final PlayerBaseActivity controls;

    public ControlsAutoHideTask(PlayerBaseActivity controls) {
        this.controls = controls;
    }

    @Override
    public void run() {
        // While keepControlsShown is set, this task does nothing.
        if (!controls.keepControlsShown) {
            controls.hideOverlays(false);
        }
    }
}
