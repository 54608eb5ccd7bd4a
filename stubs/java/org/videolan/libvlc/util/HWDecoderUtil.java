// Stand-in for libVLC's HWDecoderUtil (org.videolan.libvlc.util): the decoder and audio output
// names. The stand-in engine plays no sound and takes AudioTrack as every device's output.
package org.videolan.libvlc.util;

public class HWDecoderUtil {
    public enum Decoder { OMX, MEDIACODEC }

    public enum AudioOutput { OPENSLES, AUDIOTRACK }

    /**
     * Always AUDIOTRACK here; libVLC chooses per device.
     */
    public static AudioOutput getAudioOutputFromDevice() {
        return AudioOutput.AUDIOTRACK;
    }
}
