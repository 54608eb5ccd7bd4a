/*
 * Base activity that owns one PlayerBase and the background work around it. startPlayback chooses
 * the Exo or VLC player from the config, initialises it and hands it to the subclass through
 * attachPlayer. After that, prepareStream can pass a stream to it, since prepareStream uses the
 * player field directly. Three nested AsyncTasks run beside playback: one loads a channel picon,
 * one polls until the player starts or gives up and reports a timeout, and one builds a diagnostic
 * text. getDetailText reads the monitor log and status text those tasks leave behind. onPause and
 * onDestroy raise the destroyed flag and cancel the tasks, and the monitor loop checks that flag
 * to stop.
 */
package app.media.player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import de.zenrotec.dreamepg.PlayerVideoActivity;
import de.zenrotec.tvh.player.R;

import app.enigma2.AppSettings;
import app.media.source.ExoVideoPlayer;
import app.decoder.VlcPlayer;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public abstract class BasePlayerActivity extends Activity implements PlayerListener {

    public PlayerConfig options;
    public PlayerBase player;
    public String resolvedUrl;
    public boolean secure;
    public String user;
    public boolean forceHttp;
    public int timeoutSeconds;
    public String monitorLog;
    public ErrorDetailsTask detailsTask;
    /**
     * Set and cleared by this class only on teardown; a running monitor holds just a weak
     * reference back to the activity.
     */
    public PlaybackMonitorTask monitorTask;
    /**
     * Set to true by both onPause and onDestroy, and nothing in this class sets it back to false.
     * The monitor task reads it to end its polling loop early.
     */
    public boolean destroyed = false;
    /**
     * Filled from ErrorDetailsTask.onPostExecute and read by getDetailText.
     */
    public String statusText = "";
    public boolean playing;
    public int state;

    /**
     * Forgets the saved position stored under the current media URL in the static map, then passes
     * the signed seconds to the player's setScale.
     */
    public void clearMoviePosition(int seconds) {
        String message = "POSITION: clearMoviePosition " + player.mediaUrl;
        player.logger.onTitleChanged(message);
        PlayerBase.savedPositions.remove(player.mediaUrl);
        player.setScale(seconds);
    }

    public PlayerBase getPlayer() {
        return player;
    }

    /**
     * Chooses the first source present: the player's fallback URL, then the monitor log, each
     * followed by the status text, else the status text alone. For example, with no fallback URL,
     * no monitor log and an empty status, the result becomes "URL: " plus the media URL.
     */
    public String getDetailText() {
        String detail;

        if (player != null && player.fallbackUrl != null) {
            detail = player.fallbackUrl + "\n" + statusText;
        } else if (monitorLog != null) {
            detail = monitorLog + "\n" + statusText;
        } else {
            detail = statusText;
        }

        // detail can only be null here if statusText was set to null; whitespace-only text is
        // treated the same as empty.
        if ((detail == null || detail.trim().length() == 0) && player != null) {
            detail = "URL: " + player.mediaUrl;
        }

        return detail;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        if (monitorTask != null) {
            monitorTask.cancel(true);
            monitorTask = null;
        }

        if (detailsTask != null) {
            detailsTask.cancel(true);
            detailsTask = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Does the same teardown as onDestroy, so polling and detail gathering stop as soon as the
        // activity leaves the foreground.
        destroyed = true;
        if (monitorTask != null) {
            monitorTask.cancel(true);
            monitorTask = null;
        }

        if (detailsTask != null) {
            detailsTask.cancel(true);
            detailsTask = null;
        }

        super.onPause();
    }

    public long getPositionMillis() {
        // Treats the player's timestamp as seconds; the 1000L factor makes the product a long, so
        // large positions don't overflow int.
        return player.getTimestamp() * 1000L;
    }

    public void startPlayback(PlayerConfig source) {
        options = source;
        // init runs before attachPlayer, so the subclass always receives a player that is already
        // initialised with this activity as its listener.
        if (source.useExoPlayer) {
            player = new ExoVideoPlayer(this);
        } else {
            player = new VlcPlayer(this);
        }
        player.init(this, source, this);
        attachPlayer(player);
    }

    /**
     * Requires startPlayback to have run first. The player's boolean array is returned unchanged.
     */
    public boolean[] prepareStream(String mediaUrl, boolean secure, String user, boolean transcode, int timeoutSeconds) {
        String normalizedUrl = mediaUrl;
        if (normalizedUrl != null && normalizedUrl.contains("127.0.0.1")) {
            normalizedUrl = normalizedUrl.replace("127.0.0.1", getHostAddress());
        }

        // The resolved URL and the options are kept on the activity so that later code can read
        // what was last requested.
        resolvedUrl = normalizedUrl;
        this.secure = secure;
        this.user = user;
        this.forceHttp = transcode;
        this.timeoutSeconds = timeoutSeconds;
        return player.prepareMedia(normalizedUrl, secure, user, transcode, timeoutSeconds);
    }

    public abstract PlayerConfig getMediaItem();

    public abstract void attachPlayer(PlayerBase activePlayer);

    public abstract void stopPlayback();

    public abstract void pausePlayback();

    public abstract void showMenu();

    public abstract void onPiconDownloaded(Bitmap picon, String channelName);

    @Override
    public abstract void onTitleChanged(String title);

    public abstract void logError(String message, Exception error);

    public abstract ConnectionInfo getConnectionInfo();

    public abstract int getDuration();

    public abstract int getCurrentIndex();

    public abstract String getHostAddress();

    /**
     * Fetches an image from a URL on a background thread and decodes it into a Bitmap. Any
     * exception is logged and leaves picon null. onPostExecute runs on the UI thread, logs whether
     * a bitmap was decoded and passes it to onPiconDownloaded, possibly as null.
     */
    public static class PiconDownloadTask extends AsyncTask<Void, Void, Void> {
        public final BasePlayerActivity activity;
        public final String url;
        public final String channelName;
        public Bitmap picon;

        public PiconDownloadTask(BasePlayerActivity activity, String url, String channelName) {
            this.activity = activity;
            this.url = url;
            this.channelName = channelName;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                InputStream input = new URL(url).openStream();
                try {
                    picon = BitmapFactory.decodeStream(input);
                } finally {
                    // Closing in finally releases the connection even when decoding throws.
                    input.close();
                }
            } catch (Exception e) {
                activity.logError("Exception in DownloadM3UPiconTask", e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            activity.onTitleChanged("Picon download finished " + (picon != null) + " " + channelName);
            activity.onPiconDownloaded(picon, channelName);
        }
    }

    public static class PlaybackMonitorTask extends AsyncTask<Void, Void, Void> {
        public final PlayerBase player;
        public final WeakReference<BasePlayerActivity> playerRef;
        public final int pollIntervalMs;
        public final StringBuilder monitorBuffer = new StringBuilder();

        public PlaybackMonitorTask(BasePlayerActivity activity, PlayerBase player, boolean initialized, int pollIntervalMs, AppSettings context) {
            playerRef = new WeakReference<>(activity);
            this.player = player;
            this.pollIntervalMs = pollIntervalMs;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            int intervalMs = pollIntervalMs;
            // Sets the poll budget as bufferLength/100 + 100. With a buffer length of 3000 this
            // gives 130, and because the loop runs while remaining >= 0 it can sleep 131 times; at
            // a 100 ms interval that is about 13 seconds.
            int remaining = player.getBufferLength() / 100 + 100;
            // The loop ends once the player is buffering or playing, the activity is marked
            // destroyed, or the budget runs out. An interrupted sleep does not use up the budget,
            // so cancel(true) alone does not end the loop; it ends because onPause and onDestroy
            // set destroyed before cancelling.
            while (!player.isBuffering() && !player.isPlaying() && !playerRef.get().destroyed && remaining >= 0) {
                try {
                    Thread.sleep(intervalMs);
                    --remaining;
                } catch (InterruptedException ignored) {
                }
            }
            // The fallback URL is recorded only while the activity is alive, so it can appear
            // later in the monitor log.
            if (!playerRef.get().destroyed && player.fallbackUrl != null) {
                monitorBuffer.append(player.fallbackUrl);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Only isPlaying is checked here, so a player that is still buffering at this point
            // also counts as a timeout. On timeout, the buffer becomes monitorLog for
            // getDetailText, TIMEOUT is sent through the PlayerVideoActivity cast, and the method
            // returns before the finished message.
            if (!player.isPlaying() && !playerRef.get().destroyed) {
                playerRef.get().monitorLog = monitorBuffer.toString();
                ((PlayerVideoActivity) playerRef.get()).onStateChanged(PlayerEvent.TIMEOUT);
                playerRef.get().onTitleChanged("---------------- MONITOR MEDIA PLAYER TIMEOUT ----------------------");
                return;
            }
            playerRef.get().onTitleChanged("---------------- MONITOR MEDIA PLAYER FINISHED ---------------------- State: "
                    + player.getMediaTitle());
        }
    }

    /**
     * Gathers connection facts from the activity into a text on a background thread and publishes
     * it as statusText on the UI thread.
     */
    public static class ErrorDetailsTask extends AsyncTask<Void, Void, Void> {
        public final BasePlayerActivity activity;
        public String details = "";

        public ErrorDetailsTask(BasePlayerActivity activity, AppSettings context) {
            this.activity = activity;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            StringBuilder detailBuilder = new StringBuilder();
            try {
                ConnectionInfo info = activity.getConnectionInfo();
                try {
                    // When offline, only one line is built from the receiver name and the IP, with
                    // "None" standing in for a missing IP.
                    if (info.offline) {
                        detailBuilder.append(String.format(activity.getString(R.string.connection_offline), info.receiver, info.ip == null ? "None" : info.ip));
                    } else {
                        // The general tuner message is used when the port is fine or no port is
                        // configured; otherwise a message naming the port is shown.
                        if (info.portOk || info.port == null || info.port.length() <= 0) {
                            detailBuilder.append(activity.getString(R.string.connection_tuner));
                        } else {
                            detailBuilder.append(String.format(activity.getString(R.string.connection_port), info.port));
                        }
                        detailBuilder.append("\n\nTUNER: 0\n");
                        detailBuilder.append("TIMER: 0\n");
                        detailBuilder.append("PLAYING: false\n");
                        detailBuilder.append("HOST: " + info.host + "\n");
                        detailBuilder.append("RECEIVER: " + info.receiver + "\n");
                        detailBuilder.append("PORT: " + info.port + "\n");
                        detailBuilder.append("PORT OK: " + info.portOk + "\n");
                        detailBuilder.append("WEBIF: " + info.webif + "\n");
                        detailBuilder.append("IMAGE: " + info.image + "\n");
                        detailBuilder.append("IP: " + info.ip + "\n");
                        detailBuilder.append("DECODER: " + info.decoder + "\n");
                        detailBuilder.append("DEVICE: " + info.device + "\n");
                        detailBuilder.append("GL: " + info.gl + "\n");
                        detailBuilder.append("HW: " + info.hw + "\n");
                        detailBuilder.append("BUFFER: " + info.buffer + "\n");
                        detailBuilder.append("EVENT: " + info.event + "\n\n");
                    }
                } catch (Exception ignored) {
                }
                detailBuilder.append("URL: " + info.url.replace(":" + info.username + "@", ":***@").replace(":" + info.password + "@", ":***@").replace(":" + info.token + "@", ":***@") + "\n");
                details = detailBuilder.toString();
            } catch (Exception e) {
                activity.logError("Exception GatherErrorDetailsAsyncTask", e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                // Runs on the UI thread, so getDetailText sees the finished text and not a partly
                // built one.
                activity.statusText = details;
            } catch (Exception ignored) {
            }
        }
    }
}
