// Stand-in for libVLC's RendererDiscoverer (org.videolan.libvlc). There is no renderer discovery
// service here: list() names none, and a discoverer finds no device.
package org.videolan.libvlc;

public class RendererDiscoverer {
    public static class Description {
        public final String name;

        Description(String name) {
            this.name = name;
        }
    }

    public static class Event extends VLCEvent {
        private final RendererItem item;

        Event(int type, RendererItem item) {
            super(type, 0, 0);
            this.item = item;
        }

        public RendererItem getItem() {
            return item;
        }
    }

    public interface EventListener extends VLCEvent.Listener {
    }

    public static Description[] list(LibVLC libVlc) {
        return new Description[0];
    }

    public RendererDiscoverer(LibVLC libVlc, String name) {
    }

    public void setEventListener(EventListener listener) {
    }

    public boolean start() {
        // This stub always returns false, while libVLC returns true once discovery has started.
        return false;
    }

    public void release() {
    }
}
