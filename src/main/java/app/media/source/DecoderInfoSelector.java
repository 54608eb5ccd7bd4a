package app.media.source;

import androidx.annotation.Nullable;

import app.util.MessageUtils;
import d.e.b.b.f1.e_2;
import d.e.b.b.f1.g_2;
import d.e.b.b.f1.h_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects decoders for a certain codec
 */
public class DecoderInfoSelector implements g_2 {
    public final ExoVideoPlayer player;

    public DecoderInfoSelector(final ExoVideoPlayer exoVideoPlayer) {
        this.player = exoVideoPlayer;
    }

    @Nullable
    @Override
    public e_2 a() throws h_2.c_2 {
        return h_2.g();
    }

    /**
     * Logs every decoder the lookup reports but returns only those whose i flag is true. The list
     * can be empty even when decoders exist.
     */
    @Override
    public List<e_2> b(final String mimeType, final boolean requiresSecureDecoder, final boolean includeDisabledDecoders) throws h_2.c_2 {
        final List<e_2> decoders = new ArrayList<e_2>();

        // Trace all
        final List<e_2> result = h_2.e(mimeType, requiresSecureDecoder, includeDisabledDecoders);
        for (final e_2 info : result) {
            final String text = MessageUtils.startBuilder("DECODER: ").append(info.a_4).append(" / ").append(info.b).append(" / ").append(info.c).append(" / ").append(info.h).append(" / ").append(info.i).toString();
            this.player.logger.onInfo(text);

            // Filtering comes after logging, so rejected decoders still appear in the log.
            if (info.i) {
                decoders.add(info);
            }
        }

        return decoders;
    }

}
