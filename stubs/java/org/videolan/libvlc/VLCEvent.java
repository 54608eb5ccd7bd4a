// Stand-in for libVLC's VLCEvent (org.videolan.libvlc): the event that the stand-in engine reports
// to its listeners, on the main thread.
package org.videolan.libvlc;

public abstract class VLCEvent {
    public final int type;
    final long longValue;
    final float floatValue;

    VLCEvent(int type, long longValue, float floatValue) {
        this.type = type;
        this.longValue = longValue;
        this.floatValue = floatValue;
    }

    public interface Listener {
        void onEvent(VLCEvent event);
    }
}
