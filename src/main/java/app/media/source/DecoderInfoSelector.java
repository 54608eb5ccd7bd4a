package app.media.source;

import app.util.MessageUtils;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects decoders for a certain codec
 */
public class DecoderInfoSelector implements MediaCodecSelector {
    public final ExoVideoPlayer player;

    public DecoderInfoSelector(final ExoVideoPlayer exoVideoPlayer) {
        this.player = exoVideoPlayer;
    }

    /**
     * Logs every decoder the lookup reports but returns only those whose hardwareAccelerated flag
     * is true. The list can be empty even when decoders exist.
     */
    @Override
    public List<MediaCodecInfo> getDecoderInfos(final String mimeType, final boolean requiresSecureDecoder, final boolean includeDisabledDecoders) throws MediaCodecUtil.DecoderQueryException {
        final List<MediaCodecInfo> decoders = new ArrayList<MediaCodecInfo>();

        // Trace all
        final List<MediaCodecInfo> result = MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, includeDisabledDecoders);
        for (final MediaCodecInfo info : result) {
            final String text = MessageUtils.startBuilder("DECODER: ").append(info.name).append(" / ").append(info.mimeType).append(" / ").append(info.codecMimeType).append(" / ").append(info.hardwareAccelerated).toString();
            this.player.logger.onInfo(text);

            // Filtering comes after logging, so rejected decoders still appear in the log.
            if (info.hardwareAccelerated) {
                decoders.add(info);
            }
        }

        return decoders;
    }

}
