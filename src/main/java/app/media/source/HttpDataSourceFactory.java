package app.media.source;

import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

/**
 * Creates HTTP data sources that use the player's user agent.
 */
public final class HttpDataSourceFactory implements HlsDataSourceFactory {

    public final ExoVideoPlayer player;

    public HttpDataSourceFactory(final ExoVideoPlayer exoVideoPlayer) {
        this.player = exoVideoPlayer;
    }

    /**
     * Creates an HTTP data source with 8 second connect and read timeouts.
     *
     * @param trackIndex The requested data type; type 1 gets an extra request header.
     * @return The new data source.
     */
    @Override
    public DataSource createDataSource(final int trackIndex) {
        // Both timeouts are 8000 ms, as the contract above states. The user agent is rebuilt from
        // the player's context on every call.
        final DefaultHttpDataSource result = new DefaultHttpDataSource(Util.getUserAgent(this.player.context, "Exoplayer"), 8000, 8000, false, null);

        // Only type 1 gets the extra header. Every other type gets a plain source.
        if (trackIndex == 1) {
            result.setRequestProperty("Header", "Value");
        }

        return result;
    }
}
