/*
 * Resolves the entry at `index` in `entries` into a playable entry by downloading each playlist it
 * points at over HTTP or HTTPS and following the first parsed item. `getCurrentEntry` drives the
 * work and calls `downloadFile` for every playlist URL. `downloadFile` records failing URLs in
 * `failedUrls`, and for HTTPS it first calls `installTrustAllCertificates`, which changes
 * process-wide connection defaults.
 */
package app.media.player;

import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Resolves M3U playlist entries, following nested playlists.
 */
public class PlaylistLoader {
    /**
     * Protocol name passed to `SSLContext.getInstance`; it is replaced by "TLS" when "SSL" cannot
     * be used and keeps that value for later calls.
     */
    public String sslProtocol = "SSL";
    public PlayerBase logger;

    public List<MediaInfo> entries = new ArrayList<>();
    public int index = 0;
    public boolean finished = false;
    /**
     * A URL listed here makes every later `downloadFile` call for it return null, with no expiry
     * or retry.
     */
    public List<String> failedUrls = new ArrayList<>();

    /**
     * Builds a trust manager that accepts any certificate chain and a hostname verifier that
     * accepts every host, then installs both as defaults for `HttpsURLConnection` objects created
     * afterwards anywhere in the process.
     */
    public final void installTrustAllCertificates() {
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs,
                    String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs,
                    String authType) {
            }
        }};
        SSLContext ctx;
        HostnameVerifier allHostsValid = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };
        // If `getInstance` or `init` throws, the same setup is repeated with TLS; if that also
        // throws, the defaults stay unchanged and nothing is reported.
        try {
            ctx = SSLContext.getInstance(sslProtocol);
            ctx.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
        } catch (Exception e) {
            sslProtocol = "TLS";
            try {
                ctx = SSLContext.getInstance(sslProtocol);
                ctx.init(null, trustAllCerts, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
                HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
            } catch (Exception ee) {
            }
        }
    }


    /**
     * Returns a buffered stream that the caller must close, or null when the URL failed before or
     * opening it throws.
     */
    public final InputStream downloadFile(String url) {

        if (failedUrls.contains(url)) {
            logger.onInfo("Skipping failed download: " + url);
            return null;
        }

        HttpURLConnection connection = null;
        HttpsURLConnection connection_https = null;

        // Permits all StrictMode checks on the calling thread so the network request below is not
        // flagged; the policy stays in force after return.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {
            if (url.toLowerCase().startsWith("https")) {
                installTrustAllCertificates();
                connection_https = (HttpsURLConnection) new URL(url).openConnection();
                // 10 seconds to connect, and up to 600000 ms, which is ten minutes, between reads.
                connection_https.setConnectTimeout(10000);
                connection_https.setReadTimeout(600000);

            } else {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(600000);
            }

            InputStream in = null;

            try {
                // The request is actually made by `getInputStream`, so connection and HTTP errors
                // surface here and are caught in the inner catch.
                if (url.toLowerCase().startsWith("https")) {
                    in = new BufferedInputStream(connection_https.getInputStream());
                } else {
                    in = new BufferedInputStream(connection.getInputStream());
                }
                return in;

            } catch (Exception ex2112) {
                failedUrls.add(url);
                logger.logger.error("Exception downloadFile 1 " + url + " " + ex2112.getMessage());
            }

        } catch (Exception ec) {
            failedUrls.add(url);
            logger.logger.error("Exception downloadFile 2 " + ec.getMessage());
        }

        return null;
    }

    /**
     * Returns null without setting `finished` when `index` is out of range. A location containing
     * ".m3u" in any case is replaced by the first item of its parsed playlist until no ".m3u"
     * remains. For example, `a.m3u` leads to `b.m3u8`, which still matches, and that leads to
     * `c.ts`, which is returned.
     */
    public MediaInfo getCurrentEntry() {
        if (entries.size() > index) {
            String path = entries.get(index).eventDescription;
            logger.logger.onInfo("M3U: Getting entry from " + path);

            if (path.toLowerCase().contains(".m3u")) {
                MediaInfo res = entries.get(index);
                String path_i = path;
                while (path_i.toLowerCase().contains(".m3u")) {
                    InputStream stream = null;
                    try {
                        stream = downloadFile(path_i);
                        if (stream != null) {
                            M3uParser parser = new M3uParser();
                            List<MediaInfo> list2 = null;
                            ;
                            try {
                                // The parser receives the entry at `index`, not the current `res`,
                                // together with the fallback label of `res`.
                                list2 = parser.parse(stream, path_i, entries.get(index), res.getFallbackLabelOrEmpty());
                                // When `mediaSequenceFound` is set, descent stops and a new
                                // `MediaInfo` copying the fields of `res` is returned.
                                if (parser.mediaSequenceFound) {
                                    MediaInfo result = new MediaInfo();
                                    result.fallbackLabel = res.getFallbackLabelOrEmpty();
                                    result.displayName = res.getBestName();
                                    result.eventDescription = res.eventDescription;
                                    result.channelId = res.channelId;
                                    result.eventSubtitle = res.getBestSubtitle();
                                    result.eventTitle = res.getEventTitleOrEmpty();
                                    finished = true;
                                    return result;
                                } else {
                                    if (list2.size() > 0) {
                                        res = list2.get(0);
                                        path_i = list2.get(0).eventDescription;
                                        logger.logger.onInfo("M3U: Entry found:  " + path_i);
                                    } else {
                                        // An empty playlist stops the loop, and the last resolved
                                        // `res` is returned.
                                        break;
                                    }
                                }
                            } finally {
                                try {
                                    stream.close();
                                } catch (Exception ex) {
                                }
                            }
                        } else {
                            // A null download ends resolution with null and leaves `finished`
                            // unchanged.
                            logger.logger.error("Exception getCurrentEntry empty result");
                            if (stream != null)
                                try {
                                    stream.close();
                                } catch (Exception ex) {
                                }
                            return null;
                        }
                    } catch (Exception ec) {
                        logger.logger.error("Exception getCurrentEntry " + ec.getMessage());
                        // Any exception returns the deepest entry reached so far, without setting
                        // `finished`.
                        return res;
                    } finally {
                        if (stream != null)
                            try {
                                stream.close();
                            } catch (Exception ex) {
                            }
                    }
                }
                finished = true;
                return res;
            } else {
                finished = true;
                logger.logger.onInfo("M3U: Entry found:  " + entries.get(index).eventDescription);
                return entries.get(index);
            }
        }
        return null;
    }
}
