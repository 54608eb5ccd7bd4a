/*
 * Relays each Cast state change from the framework to every non-null observer registered on the
 * manager at that moment.
 */
package app.media.player;

import com.google.android.gms.cast.framework.CastStateListener;

/**
 * Forwards the state change from GMS Cast framework.
 */
public class CastStateForwarder implements CastStateListener {
    public final CastDiscoveryManager manager;

    public CastStateForwarder(CastDiscoveryManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCastStateChanged(int i) {
        // Reads the manager's live observer list, so observers added after construction still
        // receive later changes.
        for (CastStateObserver o : manager.observers) {
            if (o != null) {
                o.onCastStateChanged(i);
            }
        }
    }
}
