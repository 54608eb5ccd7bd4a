package app.media.player;

/**
 * Observer to notify about changes made by the GMS Cast framework.
 */
public interface CastStateObserver {
    /**
     * The int is the state value passed on from the Cast framework.
     */
    void onCastStateChanged(int i);

    void onInfo(String str);
}
