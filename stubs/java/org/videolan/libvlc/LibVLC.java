// Stand-in for libVLC's LibVLC instance (org.videolan.libvlc). The native engine cannot run here:
// this holds the context that the stand-in MediaPlayer opens streams with, and loads no library.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    final Context context;
    private boolean released;

    public LibVLC(Context context, List<String> options) {
        // The options are ignored here, while libVLC hands them to its native instance.
        this.context = context;
    }

    public String version() {
        return "stand-in (no native libVLC)";
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
