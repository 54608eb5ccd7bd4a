/*
 * Keeps one shared object per process that ties the Cast framework's shared context to a list of
 * observers and a list of VLC renderer discoverers. getInstance creates it and registers each
 * caller, and the forwarder installed in the constructor relays Cast state changes to all those
 * observers. releaseDiscoverers tells the observers, releases every discoverer and empties the
 * list.
 */
package app.media.player;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.videolan.libvlc.RendererDiscoverer;

/**
 * Manages the life-cycle of the VLC renderer discoverers.
 */
public class CastDiscoveryManager {
    /**
     * Static singleton, created and replaced only through getInstance.
     */
    public static CastDiscoveryManager instance;
    public final List<CastStateObserver> observers = new CopyOnWriteArrayList<CastStateObserver>();
    public final List<RendererDiscoverer> discoverers = new CopyOnWriteArrayList<RendererDiscoverer>();
    public CastContext castContext;

    public CastDiscoveryManager(Context context) {
        try {
            // Any exception here is swallowed and leaves castContext null, and then no state
            // listener is installed.
            castContext = CastContext.getSharedInstance(context);
            if (castContext != null) {
                castContext.addCastStateListener(new CastStateForwarder(this));
            }
        } catch (Exception ignored) {
        }
    }

    public static CastDiscoveryManager getInstance(Context appContext, CastStateObserver observer) {
        // An instance without a Cast context is rebuilt on each call, so a failed setup is
        // retried. The new instance starts with empty lists, which drops observers registered
        // before.
        if (instance == null || instance.castContext == null) {
            instance = new CastDiscoveryManager(appContext);
        }

        // The same observer registered twice is kept only once, so it is not notified twice.
        if (!instance.observers.contains(observer)) {
            instance.observers.add(observer);
        }

        return instance;
    }

    public void notifyObservers(String str) {
        for (CastStateObserver o : observers) {
            if (o != null) {
                o.onInfo(str);
            }
        }
    }

    /**
     * Release all registered discoverers.
     */
    public final void releaseDiscoverers() {
        notifyObservers("Chromecast: releaseDiscoverer()");

        // The copy-on-write lists let iteration go on safely while another thread adds entries.
        for (RendererDiscoverer rd : discoverers) {
            rd.release();
        }

        discoverers.clear();
    }
}
