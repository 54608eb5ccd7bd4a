// Stand-in for libVLC's RendererItem (org.videolan.libvlc): a device found by a renderer discoverer.
package org.videolan.libvlc;

public class RendererItem {
    public final String displayName;

    RendererItem(String displayName) {
        this.displayName = displayName;
    }
}
