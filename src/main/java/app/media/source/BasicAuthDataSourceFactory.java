/*
 * Makes ExoPlayer HTTP data sources that send HTTP Basic credentials taken from the user info of
 * the stored URI. When the URI is null or has no user info, the source is created without an
 * Authorization header.
 */
package app.media.source;

import android.net.Uri;
import android.util.Base64;

import app.util.MessageUtils;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;

public class BasicAuthDataSourceFactory extends HttpDataSource.BaseFactory {

    public final Uri uri;

    public BasicAuthDataSourceFactory(final ExoVideoPlayer player, final Uri uri) {
        this.uri = uri;
    }

    @Override
    public HttpDataSource createDataSourceInternal(final HttpDataSource.RequestProperties dataSpec) {
        String authHeader = null;
        if (this.uri != null && this.uri.getUserInfo() != null) {
            // For user info "user:pass", this Base64-encodes those bytes and prefixes "Basic ".
            // The trim removes the line break that Base64.DEFAULT appends.
            authHeader = MessageUtils.startBuilder("Basic ").append(Base64.encodeToString(this.uri.getUserInfo().getBytes(),
                    Base64.DEFAULT).trim()).toString();
        }

        final DefaultHttpDataSourceFactory dataSourceFactory
                = new DefaultHttpDataSourceFactory("ExoPlayer", null);

        final HttpDataSource dataSource = dataSourceFactory.createDataSource();
        // The cast assumes that DefaultHttpDataSourceFactory returns a DefaultHttpDataSource.
        if (authHeader != null) {
            ((DefaultHttpDataSource) dataSource).setRequestProperty("Authorization", authHeader);
        }
        return dataSource;
    }
}
