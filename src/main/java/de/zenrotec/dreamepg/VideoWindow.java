/*
 * Plays a stream in a floating StandOutWindow through VlcPlayer. onStartCommand copies the
 * intent's extras into fields, and createAndAttachView then inflates the layout, builds a
 * PlayerConfig from stored preferences and starts the player on the window's SurfaceView. Player
 * events return through onStateChanged, which retries failed URLs, applies the start position and
 * audio track, starts a PlaybackCheckTask on PREPARING and turns next/previous actions into scale
 * steps for movies or channel switches otherwise. Channel switches walk a bouquet cursor, update
 * the shared PlayerVideoActivity.currentEvent, build a new stream URL and rebuild the media
 * notification. The destroyed flag stops PlaybackCheckTask, and HideBarTask hides the service
 * buttons after a delay.
 */
package de.zenrotec.dreamepg;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import de.zenrotec.tvh.player.R;

import app.billing.ContextKeyPair;
import app.billing.ProfilePreferences;
import app.billing.VideoWindowActionListener;
import app.billing.VideoWindowSecondActionListener;
import app.billing.VideoWindowTouchListener;
import app.data.Program;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.media.player.PlayerBase;
import app.media.player.PlayerConfig;
import app.media.player.PlayerEvent;
import app.media.player.PlayerListener;
import app.decoder.VlcPlayer;
import app.task.TaskManager;

import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import j.a.a.d.b;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

import wei.mark.standout.StandOutWindow;

public class VideoWindow extends StandOutWindow implements PlayerListener {

    public VlcPlayer player;
    public String url;
    public String serviceRef;
    public String audioTrack;
    /**
     * Float extra "movieposition". When it is above zero and the player is loaded at PLAYING, it
     * takes priority over moviePositionEvent.
     */
    public float moviePosition = 0;
    /**
     * Start offset in minutes. onStateChanged multiplies it by 60, so 2 becomes 120 passed to
     * seekToPosition.
     */
    public int moviePositionEvent = 0;
    /**
     * Start from getPreferredWidth and getPreferredHeight, and are replaced by the layout view's
     * size in t. buildPlayerOptions copies them into the config.
     */
    public int videoWidth;
    public int videoHeight;
    public SurfaceView surfaceView;
    public String currentServiceRef;
    /**
     * Kept open between channel switches. findAdjacentService closes the previous cursor before it
     * queries again.
     */
    public Cursor cursor;
    public String bouquetRef;
    /**
     * At most one is tracked. Each PREPARING event cancels the previous task before starting a new
     * one.
     */
    public PlaybackCheckTask playbackCheckTask;
    public boolean isMovie;
    public int duration;
    /**
     * Set in onDestroy and cleared on PREPARING. PlaybackCheckTask polls it to stop waiting and to
     * skip its timeout report.
     */
    public boolean destroyed = false;
    public HideBarTask hideBarTask;
    public PlayerNotificationManager mediaNotification;
    /**
     * Starts true. HideBarTask sets it to false when it hides the bar, so the bar is hidden once.
     */
    public boolean barVisible = true;
    public View rootView;
    /**
     * URL of the last stream retried after an ERROR or TIMEOUT. A further failure of the same URL
     * is not retried.
     */
    public String lastFailedUrl;
    /**
     * Read from the intent. It selects the window flag set in m and is passed to the player
     * config.
     */
    public boolean invisible;
    public static final int DEFAULT_FLAG = 0;


    /**
     * Builds a flag mask by OR-ing j.a.a.c.a constants. b and g are always set, then r alone when
     * invisible is true, otherwise i, f, j, l and k.
     */
    @Override
    public int m(final int arg0) {
        int i = j.a.a.c.a.b
                | j.a.a.c.a.g;
        if (invisible) {
            i |= j.a.a.c.a.r;
        } else {
            i |= j.a.a.c.a.i | j.a.a.c.a.f
                    | j.a.a.c.a.j | j.a.a.c.a.l | j.a.a.c.a.k;
        }
        return i;
    }

    /**
     * Fills the window with the video surface and the service buttons, then plays the stream of
     * the start intent through VlcPlayer in that surface.
     */
    @Override
    public void createAndAttachView(int id, FrameLayout frame) {
        rootView = LayoutInflater.from(this).inflate(R.layout.window_video, frame, true);
        surfaceView = (SurfaceView) rootView.findViewById(R.id.player_surface_vlc);
        surfaceView.setOnTouchListener(new VideoWindowTouchListener(this));
        rootView.findViewById(R.id.imageButtonServicePrev).setOnClickListener(new VideoWindowActionListener(this));
        rootView.findViewById(R.id.imageButtonServiceNext).setOnClickListener(new VideoWindowSecondActionListener(this));
        // The size must be set before buildPlayerOptions runs, because the config copies
        // videoWidth and videoHeight.
        videoWidth = getPreferredWidth();
        videoHeight = getPreferredHeight();

        player = new VlcPlayer(null);
        // This window is passed as the listener, so player events come back to onStateChanged.
        // prepareMedia then uses the fields that onStartCommand set.
        player.init(this, buildPlayerOptions(), this);
        player.prepareMedia(url, false, serviceRef, isMovie, duration);
        player.refreshUi();
        // Runs after the player exists, because the notification is attached to it with setPlayer.
        initPlayerNotification();
        startHideBarTimer();
    }

    /**
     * Stores the resized layout view's width and height, then rebuilds the whole PlayerConfig so
     * screen and window sizes follow. The player recomputes its aspect ratio from that config.
     * Without a player only the sizes are stored.
     */
    @Override
    public void t(final int id, final b layoutView, View view, final MotionEvent event) {
        videoWidth = layoutView.getWidth();
        videoHeight = layoutView.getHeight();
        if (player != null) {
            PlayerConfig config = buildPlayerOptions();
            player.logger.onTitleChanged("------- mediaPlayer update OPTIONS ------------------");
            player.displayInfo = config;
            player.updateAspectRatio();
        }
    }

    @Override
    public void onInfo(final String title) {
    }

    @Override
    public void onTitleChanged(final String title) {
    }

    @Override
    public void onVolumeChanged(float volume) {
    }

    /**
     * Handles player events one at a time by type. Types not listed, including onInfo-style
     * notices, fall through with no effect after the log line.
     */
    @Override
    public void onStateChanged(final PlayerEvent event) {
        AppSettings.log("--------------------------"+event+"--------------------------", false, false, false);

        boolean failed = false;

        // Size changes return before any other handling.
        if (PlayerEvent.SURFACE_SIZE_CHANGED.equals(event)) {
            return;
        } else if (PlayerEvent.ERROR.equals(event) || PlayerEvent.TIMEOUT.equals(event)) {
            AppSettings.log("Error playing " + player.mediaUrl, false, false, false);
            // Retries only when all of these hold: the URL differs from the last retried one and
            // no playlist is being stepped through. On top of that, && binds tighter than ||, so
            // the event test reads (TIMEOUT and dvbPlayerActive) or ERROR. An ERROR therefore
            // qualifies on its own, while a TIMEOUT needs the DVB player active.
            if (!player.mediaUrl.equals(lastFailedUrl) && !player.playbackState.finished && (PlayerEvent.TIMEOUT.equals(event) && AppSettings.getInstanceWithContext(this).dvbPlayerActive || PlayerEvent.ERROR.equals(event))) {
                failed = true;
            }
            if (failed) {
                AppSettings.log("Retrying " + player.mediaUrl, false, false, false);
                // The URL is recorded before refreshUi, so if the same URL fails again the first
                // retry condition fails and no second retry happens.
                lastFailedUrl = player.mediaUrl;
                player.refreshUi();
            }
        } else if (PlayerEvent.PLAYING.equals(event)) {
            // Needs a loaded player. moviePosition is used when above zero, otherwise a positive
            // moviePositionEvent seeks, for example 3 minutes to 180.
            if (player != null && player.isLoaded() && moviePosition > 0)
                player.setVolume(moviePosition);
            else if (player != null && player.isLoaded() && moviePositionEvent > 0) {
                player.seekToPosition(moviePositionEvent * 60);
            }
            // audioTrack is parsed from its string on each use. A value of -1 skips track
            // selection.
            if (Integer.valueOf(audioTrack) != -1 && player.getVideoHeight() != Integer.valueOf(audioTrack)) {
                AppSettings.log("Setting audiotrack " + audioTrack, false, false, false);
                player.selectAudioTrack(Integer.valueOf(audioTrack));
            }
        } else if (PlayerEvent.PREPARING.equals(event)) {
            // Cancelling the earlier check keeps one PlaybackCheckTask per preparation. destroyed
            // is reset so the new task does not stop at once after an earlier onDestroy.
            if (playbackCheckTask != null)
                playbackCheckTask.cancel(true);
            playbackCheckTask = new PlaybackCheckTask(this, player, true, 50);
            destroyed = false;
            playbackCheckTask.executeOnExecutor(TaskManager.newRunnerPool(2, 2));
        } else if (PlayerEvent.ACTION_NEXT.equals(event)) {
            // For recordings, next steps setScale by +30 and previous by -30. For live services
            // they switch to the adjacent service in the bouquet.
            if (isMovie) {
                player.setScale(30);
            } else {
                playNextService();
            }
        } else if (PlayerEvent.ACTION_PREV.equals(event)) {
            if (isMovie) {
                player.setScale(-30);
            } else {
                playPreviousService();
            }
        } else if (PlayerEvent.ACTION_PAUSE.equals(event)) {
            // mediaPlayer may still be null, for example before media is prepared, so pause and
            // play are skipped then.
            if (player.mediaPlayer != null)
                player.mediaPlayer.pause();
        } else if (PlayerEvent.ACTION_PLAY.equals(event)) {
            if (player.mediaPlayer != null)
                player.mediaPlayer.play();
        }
    }

    @Override
    public void onDestroy() {
        // Set first so any running PlaybackCheckTask loop ends and its timeout report is skipped.
        // After that the bar timer is cancelled, the notification is detached from the player and
        // the wake lock is released before the superclass tears down.
        destroyed = true;
        if (player != null) {
            player.setPlayingFlag(false);
            player.setLooping(true);
        }
        if (hideBarTask != null) {
            hideBarTask.cancel(true);
        }

        if (mediaNotification != null) {
            mediaNotification.setPlayer(null);
            mediaNotification = null;
        }
        AppSettings.getInstanceWithContext(this).releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent leaves the fields from the previous start unchanged.
        if (intent != null) {
            // createAndAttachView and buildPlayerOptions read these fields, so they must be set
            // before the window's view is created.
            url = intent.getStringExtra("url");
            serviceRef = intent.getStringExtra("svc");
            audioTrack = intent.getStringExtra("audiotrack");
            moviePosition = intent.getFloatExtra("movieposition", 0);
            moviePositionEvent = intent.getIntExtra("moviepositionevent", 0);
            invisible = intent.getBooleanExtra("invisible", false);
            isMovie = intent.getBooleanExtra("ismovie", false);
            currentServiceRef = intent.getStringExtra("sRef");
            bouquetRef = intent.getStringExtra("bq");
            duration = intent.getIntExtra("duration", 0);
        }
        super.onStartCommand(intent, flags, startId);
        // With START_NOT_STICKY, Android does not restart the service with a null intent after it
        // is killed.
        return StandOutWindow.START_NOT_STICKY;
    }

    /**
     * Caps 339 by the screen height. A screen height of 320 gives 320, and any height of 339 or
     * more gives 339.
     */
    public int getPreferredWidth(){
        int width = 339;
        if (AppSettings.getInstanceWithContext(getApplicationContext()).getScreenHeight() < width) {
            width = AppSettings.getInstanceWithContext(getApplicationContext()).getScreenHeight();
        }
        return  width;
    }

    /**
     * Caps 600 by the screen width. A screen width of 480 gives 480, and 600 or more gives 600.
     */
    public int getPreferredHeight(){
        int height = 600;
        if (AppSettings.getInstanceWithContext(getApplicationContext()).getScreenWidth() < height) {
            height = AppSettings.getInstanceWithContext(getApplicationContext()).getScreenWidth();
        }
        return  height;
    }

    // PlayerConfig-based preferences for VlcPlayer
    public PlayerConfig buildPlayerOptions() {
        PlayerConfig config = new PlayerConfig();
        ProfilePreferences prefs;
        String key;

        // Integer settings fall back to defaults when unset: buffer 1000, deblocking 0, chroma 2,
        // and -1 for resampler and opengl.
        config.networkCaching = ProfilePreferences.initialize(getApplicationContext()).getIntPref("settings_buffer", 1000);
        config.starterHwDecoder = ProfilePreferences.initialize(getApplicationContext()).getIntPref("settings_deblocking", 0);
        config.chroma = ProfilePreferences.initialize(getApplicationContext()).getIntPref("settings_chroma", 2);
        prefs = ProfilePreferences.initialize(getApplicationContext());
        // Boolean settings are read by the key that resolveKey returns, not by the plain name,
        // with the defaults given in each getBoolean call.
        key = prefs.resolveKey("frame_skip");
        config.avcodecCorrupted = prefs.getPrefs().getBoolean(key, true);
        prefs = ProfilePreferences.initialize(getApplicationContext());
        key = prefs.resolveKey("audio_stretch");
        config.timeStretch = prefs.getPrefs().getBoolean(key, false);
        config.audioResampler = ProfilePreferences.initialize(getApplicationContext()).getIntPref("resampler", -1);
        prefs = ProfilePreferences.initialize(getApplicationContext());
        key = prefs.resolveKey("deinterlacing_tv");
        config.deinterlace = prefs.getPrefs().getBoolean(key, false);
        config.videoOutput = ProfilePreferences.initialize(getApplicationContext()).getIntPref("opengl", -1);
        config.verbose = false;
        config.fastMode = false;
        config.fontColor = ProfilePreferences.initialize(getApplicationContext()).getStringPref("subtitle_color", "16777215");
        config.fontSize = ProfilePreferences.initialize(getApplicationContext()).getStringPref("subtitle_size", "16");
        prefs = ProfilePreferences.initialize(getApplicationContext());
        key = prefs.resolveKey("subtitle_bold");
        config.fontBold = prefs.getPrefs().getBoolean(key, false);
        prefs = ProfilePreferences.initialize(getApplicationContext());
        key = prefs.resolveKey("subtitle_background");
        config.fontBackground = prefs.getPrefs().getBoolean(key, true);
        config.stats = AppSettings.isLoggingEnabled();
        config.deinterlaceMode = ProfilePreferences.initialize(getApplicationContext()).getStringPref("deinterlacing_mode", "x");
        // The m2hwnew setting turns on native media codec only when it equals exactly 1.
        config.mediaCodecNative = ProfilePreferences.initialize(getApplicationContext()).getIntegerPref("m2hwnew", 0) == 1;
        config.chromecastEnabled = false;
        config.noVideo = false;
        config.castConversionQuality = 2;
        config.title = null;
        config.dreamPlayerAlt = AppSettings.getInstanceWithContext(this).dreamPlayerAlt;
        config.decoderMode = ProfilePreferences.initialize(getApplicationContext()).getIntPref("settings_hardware", 0);
        prefs = ProfilePreferences.initialize(this);
        key = prefs.resolveKey("ffmpeg_audio");
        config.extensionRenderers = prefs.getPrefs().getBoolean(key, true);
        prefs = ProfilePreferences.initialize(this);
        key = prefs.resolveKey("tunneled_playback");
        config.tunnelingEnabled = prefs.getPrefs().getBoolean(key, false);
        config.surface = null;
        // Needs surfaceView, so this method can run only once createAndAttachView has found the
        // surface. The VLC SurfaceView fills videoView, and the other view slots stay null.
        config.videoSurface = surfaceView.getHolder().getSurface();
        config.surfaceView = null;
        config.videoView = surfaceView;
        config.subtitleView = null;
        config.subtitlesView = null;
        // Screen, window and display sizes all come from videoWidth and videoHeight, which t
        // updates when the window is resized.
        config.screenWidth = videoWidth;
        config.screenHeight = videoHeight;
        config.windowHeight = videoHeight;
        prefs = ProfilePreferences.initialize(getApplicationContext());
        key = prefs.resolveKey("audio_passthrough");
        config.audioPassthrough = prefs.getPrefs().getBoolean(key, false);
        // audio_device is stored as a string and parsed to an int, with a default of "0".
        config.audioDevice = Integer.valueOf(ProfilePreferences.initialize(this).getStringPref("audio_device", "0"));
        config.displayHeight = videoHeight;
        config.windowWidth = videoWidth;
        config.invisible = invisible;
        config.allowRotation = false;
        return config;
    }

    @Override
    public boolean isCancelled2() {
        return AppSettings.getInstanceWithContext(this).isDebugBuild;
    }

    /**
     * Called by PlaybackCheckTask just before it reports TIMEOUT.
     */
    public final void onPlaybackStalled() {
    }

    @Override
    public void error(String m) {
        AppSettings.log(m, false, false, false);
    }

    /**
     * Cancelling first means repeated calls restart the 3000 ms countdown instead of stacking
     * tasks that each hide the bar.
     */
    public void startHideBarTimer() {
        if (hideBarTask != null) {
            hideBarTask.cancel(true);
        }
        hideBarTask = new HideBarTask(this, 3000);
        hideBarTask.executeOnExecutor(TaskManager.newRunnerPool(2, 2));
    }

    /**
     * Runs on creation and on every channel switch. On API 26 and above it creates the channel
     * first; Android allows creating an existing channel again. Each call builds a new
     * PlayerNotificationManager for the current url and attaches the player.
     */
    public final void initPlayerNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name);

            NotificationChannel channel = new NotificationChannel("MEDIA_CHANNEL_VIDEOWINDOW", name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        PlayerNotificationManager.NotificationListener notificationListener = new PlayerNotificationManager.NotificationListener()
        {
        };

        // Uses the same channel id created above, with notification id 2000.
        mediaNotification = new PlayerNotificationManager(
                this, "MEDIA_CHANNEL_VIDEOWINDOW", 2000, new ContextKeyPair(this,url), notificationListener);

        mediaNotification.setPlayer(player);
        // Each setter compares the value before it is assigned, so the notification is
        // invalidated only for values that actually change.
        mediaNotification.setBadgeIconType(2);
        mediaNotification.setUseNavigationActions(true);
        mediaNotification.setUseNavigationActionsInCompactView(true);
        // Play and pause actions appear only for recordings. Rewind and fast-forward are disabled
        // by zero increments.
        mediaNotification.setUsePlayPauseActions(isMovie);
        mediaNotification.setUseStopAction(false);
        mediaNotification.setUseChronometer(false);
        mediaNotification.setRewindIncrementMs(0);
        mediaNotification.setFastForwardIncrementMs(0);
    }

    // Returns the service before or after the current one in the bouquet, wrapping around at the ends
    public Program findAdjacentService(boolean backward) {
        if (cursor != null)
            cursor.close();
        // Queries bouquetRef again on each call and keeps the cursor in the field so it stays open
        // until the next call closes it.
        cursor = AppSettings.getInstanceWithContext(this).database.getEventsCursorForBouquet(bouquetRef, true, true);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String service = cursor.getString(cursor.getColumnIndexOrThrow("serviceref"));
            // Matches the service of PlayerVideoActivity.currentEvent, not currentServiceRef. With
            // no current event no row matches, and null is returned.
            if (PlayerVideoActivity.currentEvent != null && PlayerVideoActivity.currentEvent.getServiceRef().equals(service)) {
                // Going back from the first row wraps to the last. With rows A, B, C and current
                // A, the result is C.
                if (backward) {
                    if (!cursor.isFirst())
                        cursor.moveToPrevious();
                    else
                        cursor.moveToLast();
                    return AppSettings.getInstanceWithContext(this).database.readEventFromCursor(cursor);
                } else {
                    // Forward from the last row moves past the end and wraps to the first. With
                    // rows A, B, C and current C, the result is A.
                    if (!cursor.isAfterLast()) {
                        cursor.moveToNext();
                        if (cursor.isAfterLast()) {
                            cursor.moveToFirst();
                        }
                    } else {
                        cursor.moveToFirst();
                    }
                    return AppSettings.getInstanceWithContext(this).database.readEventFromCursor(cursor);
                }
            }
            cursor.moveToNext();
        }
        // Null when the bouquet is empty, since moveToFirst leaves the cursor after the last row,
        // or when the current service is absent.
        return null;
    }

    /**
     * Reads PlayerVideoActivity.currentEvent. Events with extra info stream from their extra field
     * instead of the service reference, and the credential prefix is fetched with the same flag.
     * Returns null with no current event.
     */
    public String buildMediaUrl() {
        if (PlayerVideoActivity.currentEvent != null) {
            String ref = PlayerVideoActivity.currentEvent.getServiceRef();
            String auth = Enigma2Client.getCredentialsPrefix(this, false, PlayerVideoActivity.currentEvent.hasExtraInfo());
            if (PlayerVideoActivity.currentEvent.hasExtraInfo()) {
                return Enigma2Client.getInstance().buildStreamUrl(auth, null, PlayerVideoActivity.currentEvent.extra, false, false);
            }
            return Enigma2Client.getInstance().buildStreamUrl(auth, PlayerVideoActivity.currentEvent.getServiceRef(), null, false, false);
        }
        return null;
    }

    /**
     * Stores the found program as the shared current event before buildMediaUrl, which reads it.
     * The player is then restarted, the overlay hidden, "channel (service)" passed to y and the
     * notification rebuilt. Nothing changes when no service is found.
     */
    public final void playNextService() {
        Program p = findAdjacentService(false);
        if (p != null) {
            PlayerVideoActivity.currentEvent = p;
            currentServiceRef = PlayerVideoActivity.currentEvent.getServiceRef();
            player.prepareMedia(buildMediaUrl(), false, serviceRef, isMovie, (PlayerVideoActivity.currentEvent != null ? duration : 0));
            player.hideOverlay();
            y(0, PlayerVideoActivity.currentEvent.getChannelName() + " (" + PlayerVideoActivity.currentEvent.getServiceName() + ")");
            initPlayerNotification();
        }
    }

    /**
     * Same steps as playNextService in the backward direction. currentServiceRef is taken from the
     * program before it becomes the shared event.
     */
    public final void playPreviousService() {
        Program p = findAdjacentService(true);
        if (p != null) {
            currentServiceRef = p.getServiceRef();
            PlayerVideoActivity.currentEvent = p;
            player.prepareMedia(buildMediaUrl(), false, serviceRef, isMovie, (PlayerVideoActivity.currentEvent != null ? duration : 0));
            player.hideOverlay();
            y(0, PlayerVideoActivity.currentEvent.getChannelName() + " (" + PlayerVideoActivity.currentEvent.getServiceName() + ")");
            initPlayerNotification();
        }
    }

    // Hides the service button bar after the given delay
    public static class HideBarTask extends AsyncTask<Void, Void, Void> {
        public final VideoWindow window;
        public int sleepTime;

        public HideBarTask(VideoWindow window, int sleepTime) {
            this.window = window;
            this.sleepTime = sleepTime;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Sleeps in 500 ms steps until sleepTime runs out, so 3000 ms takes six steps.
         * cancel(true) interrupts the sleep and ends the wait, and AsyncTask then skips
         * onPostExecute for a cancelled task.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                while (sleepTime > 0) {
                    Thread.sleep(500);
                    sleepTime -= 500;
                }
            } catch (InterruptedException e) {
            }
            return null;
        }

        /**
         * Runs on the main thread. It clears the window's reference so the next startHideBarTimer
         * starts afresh, and hides the button bar only while barVisible is still true.
         */
        @Override
        protected void onPostExecute(final Void result) {
            try {
                if (window.hideBarTask != null) {
                    window.hideBarTask.cancel(true);
                }
                window.hideBarTask = null;
                if (window.barVisible) {
                    window.barVisible = false;
                    window.rootView.findViewById(R.id.buttonBarLayoutServices).setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Any exception from hiding the bar is caught and dropped here.
                e.getMessage();
            }
        }
    }

    // Waits for playback to start and reports a timeout to the window if it does not
    public static class PlaybackCheckTask extends AsyncTask<Void, Void, Void> {
        /**
         * Held weakly so the pending task does not keep the window object reachable.
         */
        public final WeakReference<VideoWindow> windowRef;
        public final PlayerBase player;
        public final int pollIntervalMs;
        public final boolean dumpLog;
        public final StringBuilder logBuffer = new StringBuilder();

        public PlaybackCheckTask(VideoWindow window, PlayerBase player, boolean dumpLog, int pollIntervalMs) {
            this.windowRef = new WeakReference<>(window);
            this.player = player;
            this.dumpLog = dumpLog;
            this.pollIntervalMs = pollIntervalMs;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            int interval = pollIntervalMs;
            int bufferLength = player.getBufferLength();
            // Timeout in poll ticks is bufferLength / 100 + 100. With bufferLength 1000 and 50 ms
            // polls that is 110 ticks. The loop runs while ticks are at least 0, so it waits up to
            // 111 polls, about 5.5 s.
            int timeoutTicks = bufferLength / 100 + 100;
            // Ends early once the player buffers or plays, or once the window is destroyed.
            while (!player.isBuffering() && !player.isPlaying() && !windowRef.get().destroyed && timeoutTicks >= 0) {
                try {
                    Thread.sleep(interval);
                    timeoutTicks--;
                } catch (InterruptedException e) {
                }
            }
            if (!windowRef.get().destroyed) {
                if (player.fallbackUrl != null) {
                    logBuffer.append(player.fallbackUrl);
                }
                // Only when playback has not started and dumpLog is set: runs logcat filtered to
                // VLC error lines and reads at most 100 lines.
                if (!player.isPlaying() && dumpLog) {
                    BufferedReader reader = null;
                    Process process = null;
                    try {
                        process = Runtime.getRuntime().exec("logcat d VLC:E *:S");
                        reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    } catch (Exception e) {
                    }
                    // Keep the last VLC error line from the log
                    String lastLine = null;
                    int maxLines = 100;
                    try {
                        // Reading stops when the reader has nothing ready, so only output already
                        // available is read. Lines starting with "----" are skipped, and the "E
                        // VLC" tag is removed from each kept line.
                        while (reader.ready() && maxLines > 0) {
                            String line = reader.readLine();
                            if (line != null && !line.startsWith("----")) {
                                lastLine = line.replace("E VLC", "");
                            }
                            maxLines--;
                        }
                        if (lastLine != null) {
                            logBuffer.append(lastLine);
                        }
                        // Closing the reader and destroying the logcat process end the child
                        // process once its output is read.
                        reader.close();
                        if (process != null) {
                            process.destroy();
                        }
                    } catch (Exception e) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Checks again on the main thread. TIMEOUT goes to onStateChanged only if the player
            // is still not playing and the window is not destroyed, and that handler retries when
            // the DVB player setting is active.
            if (!player.isPlaying() && !windowRef.get().destroyed) {
                VideoWindow vw = windowRef.get();
                logBuffer.toString();
                vw.onPlaybackStalled();
                windowRef.get().onStateChanged(PlayerEvent.TIMEOUT);
            }
        }
    }
}
