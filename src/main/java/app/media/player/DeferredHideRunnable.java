package app.media.player;

/**
 * Updates the time labels of the host task's activity.
 */
public class DeferredHideRunnable implements Runnable {
    public final PlayerBaseActivity.HideControlsTask host;

    public DeferredHideRunnable(PlayerBaseActivity.HideControlsTask host) {
        this.host = host;
    }

    @Override
    public void run() {
        // Refreshes the time labels only; no panel is hidden here.
        host.activity.updateTimeLabels();
    }
}
