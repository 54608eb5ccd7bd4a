package app.media.source;

import android.net.Uri;
import android.util.Base64;

import app.util.MessageUtils;
import d.e.b.b.l1.r;
import d.e.b.b.l1.s;
import d.e.b.b.l1.v;

public class BasicAuthDataSourceFactory extends v.a {

    public final Uri uri;

    public BasicAuthDataSourceFactory(final ExoVideoPlayer player, final Uri uri) {
        this.uri = uri;
    }

    /**
     * A fresh source is built on every call. The player passed to the constructor is not kept.
     */
    @Override
    public v c(final v.d_2 dataSpec) {
        String authHeader = null;
        // Without user info in the URI, no Authorization header is added.
        if (this.uri != null && this.uri.getUserInfo() != null) {
            // Base64.DEFAULT appends a newline, hence trim(). For example, "user:pass" becomes
            // "dXNlcjpwYXNz".
            authHeader = MessageUtils.startBuilder("Basic ").append(Base64.encodeToString(this.uri.getUserInfo().getBytes(),
                    Base64.DEFAULT).trim()).toString();
        }

        final s dataSourceFactory
                = new s("ExoPlayer", null);

        final v dataSource = dataSourceFactory.b();
        if (authHeader != null) {
            ((r) dataSource).m("Authorization", authHeader);
        }
        return dataSource;
    }
}
