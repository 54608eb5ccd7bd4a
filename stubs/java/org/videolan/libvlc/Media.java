// Stand-in for libVLC's Media (org.videolan.libvlc): a stream location and its options. The
// decoder call has the changed form the project uses: it returns the per-media decoder options
// instead of setting them.
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.util.HWDecoderUtil;

import java.util.ArrayList;
import java.util.List;

public class Media {
    public static class Event extends VLCEvent {
        Event(int type) {
            super(type, 0, 0);
        }
    }

    public interface EventListener extends VLCEvent.Listener {
    }

    /** A video track; the stand-in decodes no video, so it reports none. */
    public static class VideoTrack {
        public int width;
        public int height;
        public int orientation;

        public interface Orientation {
            int LeftBottom = 5;
            int RightTop = 6;
        }
    }

    final Uri uri;
    final List<String> options = new ArrayList<>();
    EventListener listener;

    public Media(LibVLC libVlc, Uri uri) {
        // The LibVLC argument is ignored here, while libVLC builds the native media with it.
        this.uri = uri;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void addOption(String option) {
        options.add(option);
    }

    public List<String> setHWDecoderEnabled(boolean enabled, boolean softwareFallback, int networkCaching) {
        return setHWDecoderEnabled(enabled, softwareFallback, networkCaching, HWDecoderUtil.Decoder.MEDIACODEC);
    }

    /** Decoder options: software only, or the hardware decoder with or without a software fallback. */
    public List<String> setHWDecoderEnabled(boolean enabled, boolean softwareFallback, int networkCaching, HWDecoderUtil.Decoder decoder) {
        String hardware = decoder == HWDecoderUtil.Decoder.OMX ? "omxil" : "mediacodec";
        List<String> result = new ArrayList<>();
        result.add(!enabled ? ":codec=avcodec,all" : ":codec=" + hardware + (softwareFallback ? ",all" : ",none"));
        result.add(":network-caching=" + networkCaching);
        return result;
    }

    /** The stand-in holds no native resources; a player keeps using the media it was given. */
    public void release() {
    }
}
