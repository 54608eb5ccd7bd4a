/*
 * Runs the full-screen player for live TV services, recordings, M3U playlists and shared media on
 * top of the base player activity. It turns an incoming intent or a zap into an EPG event, derives
 * a stream URL from that event, hands the URL to the player, and reacts to player state callbacks
 * with retries, track selection, resume positions and dialogs. Many methods read and replace the
 * static currentEvent and currentBouquet, so channel lists, overlays, timers and casting all work
 * on the same event. Per-service aspect, audio and subtitle choices are saved as track settings
 * and read back on every start. Slow work such as zapping, timers, picon downloads and cast
 * streaming is queued as tasks, and property-change events from the app settings refresh the EPG,
 * record buttons, picons and cast state.
 */
package de.zenrotec.dreamepg;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import a4.ChannelListAdapter;

import a5.RtspPlayer;

import de.zenrotec.tvh.player.R;

import i3.ErrorDetailsListener;
import i3.MainActivity;
import i3.OverlayWindow;
import app.billing.ProfilePreferences;
import i3.SleepTimerAction;
import i3.StreamStats;
import i3.SwitchTunerListener;

import j6.DateFormatter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import l4.ActionTask;
import l4.AddTimerTask;
import l4.DeleteTimerTask;
import l4.EventUpdateTask;
import l4.MovieInfoTask;
import l4.MoviePositionSaveTask;
import l4.PiconDownloadTask;
import l4.StreamTask;
import l4.TaskQueue;
import l4.TvCastCheckTask;
import l4.ZapTask;

import m4.TimerInfo;

import n3.CastChooserDialog;
import n3.CastControllerDialog;

import n4.DateDialogFragment;
import n4.DateSelectedListener;
import n4.TimeDialogFragment;
import n4.TimeSelectedListener;

import app.enigma2.AppSettings;
import app.task.TaskManager;
import o3.StreamHelper;

import org.videolan.libvlc.util.AndroidUtil;

import p3.Bouquet;
import p3.Channel;
import p3.EpgEvent;
import p3.HostInfo;
import p3.MovieCuts;
import p3.ReceiverInfo;
import p3.TrackSettings;

import q3.DatabaseHelper;

import wei.mark.standout.StandOutWindow;

import z4.AudioTrack;
import z4.BasePlayerActivity;
import z4.CastManager;
import z4.M3uEntry;
import z4.M3uPlaylist;
import z4.MediaPlayer;
import z4.PiconLoader;
import z4.PlayerListener;
import z4.PlayerOptions;
import z4.PlayerState;
import z4.ReleaseRunnable;
import z4.ReportInfo;
import z4.ServerInfo;

/**
 * Player activity that also listens for touches (they count as user interaction for the sleep
 * timer), app-wide property changes, window layout changes (they resize the video surface), and
 * date and time picks from the quick timer dialog.
 */
public class VideoActivity extends BasePlayerActivity implements View.OnTouchListener, PropertyChangeListener, ViewTreeObserver.OnGlobalLayoutListener, DateSelectedListener, TimeSelectedListener, PlayerListener {

    /**
     * Static, so every instance and every callback sees the same event; it is null until an intent
     * is handled or a zap happens, and many methods replace it rather than edit it.
     */
    public static EpgEvent currentEvent;
    /**
     * Bouquet id used for zapping, channel lists and EPG refreshes; it is static like currentEvent
     * and is set from the intent, from the event or from the first bouquet.
     */
    public static String currentBouquet;
    /**
     * Service ref and name are kept apart from currentEvent so a fallback event can be rebuilt,
     * and the EPG refresh can look the service up again, even after currentEvent has been replaced
     * or is null.
     */
    public String serviceRef;
    public String serviceName;
    public AudioManager audioManager;
    public ImageButton settingsButton;
    public StreamStats streamStats;
    public TextView endTimeView;
    public TextView endDateView;
    public Date quickTimerDate;
    /**
     * The delayed replaceMedia call that is pending; at most one is kept, because each new start,
     * onPause and onDestroy cancel the old one first.
     */
    public ReplaceMediaTask replaceMediaTask;
    /**
     * Last URL that was retried after an error; a second failure on the same URL shows the error
     * dialog instead of retrying again.
     */
    public String lastErrorUrl;
    /**
     * Number of BUFFERING_AFTER_START callbacks since the last start; startPlayback and onCreate
     * set it back to 0, and once it passes 10 the buffer hint may be shown.
     */
    public int bufferingCount;
    /**
     * Makes sure the buffer hint is offered at most once per activity instance, on top of the
     * stored preference that limits it to once in total.
     */
    public boolean bufferWarningShown;
    /**
     * Loader for an M3U entry's logo; the previous loader is cancelled before a new one starts and
     * on pause or destroy.
     */
    public PiconLoader.UrlPiconLoader piconTask;
    public Class<?> settingsClass;
    public Class<?> wizardClass;
    /**
     * Cut marks received with MOVIE_INFO_AVAILABLE; type 3 holds the resume position in 90 kHz
     * ticks, and the other types are written back unchanged when the position is saved.
     */
    public MovieCuts movieCuts;
    public final DateFormatter timeFormat = DateFormatter.getInstance("HH:mm");
    public Cursor cursor = null;
    /**
     * URL prefix taken from the intent's "url" extra by setUrlBase; buildStreamUrl appends the
     * encoded service ref to it for live services when transcoding is off.
     */
    public String basePath = null;
    /**
     * Makes askSwipeVolume show its question only once per activity instance.
     */
    public boolean swipeVolumePrompted = false;
    /**
     * Set from the intent's "transcode" extra; it changes how the stream URL is built and which
     * error text is shown.
     */
    public boolean transcodeEnabled = false;
    /**
     * Makes onPlaybackStarted apply the stored default brightness only on the first start.
     */
    public boolean brightnessApplied = false;
    public ImageButton unusedButton;
    /**
     * Starts at -1 so the first STATS_UPDATE sees a change, sets the level to 0 and may reveal the
     * settings button.
     */
    public int wifiLevel = -1;
    /**
     * Audio delay cache; -1 means getAudioDelay2 has not yet worked it out from the preferences.
     */
    public long audioDelayMs = -1L;
    public boolean fromIptv = false;
    /**
     * Last known decor view size; onGlobalLayout compares against these values so the surface is
     * resized only when the size really changed.
     */
    public int lastScreenHeight = 0;
    public int lastScreenWidth = 0;
    /**
     * Repeating minute check for the sleep timer; startSleepTimer replaces it, and onDestroy and
     * the menu's off entry cancel it.
     */
    public Timer sleepTimer = null;
    public Timer quickTimer = null;
    /**
     * Time of the last key-up or touch, but only while the sleep timer is active; the auto
     * shutdown counts minutes from this moment.
     */
    public Date lastInteraction = new Date();
    /**
     * Turns the sleep timer checks on; onCreate sets it from the stored preferences, and the sleep
     * timer menu sets or clears it.
     */
    public boolean sleepTimerActive = false;
    /**
     * Volume steps above the system maximum, applied as player boost; getVolumeLevel adds them
     * back so the reported level matches what was requested.
     */
    public int volumeBoostLevel = 0;
    /**
     * Makes applyDefaultVolume run only once; onCreate sets it back to false.
     */
    public boolean defaultVolumeApplied = false;
    /**
     * Bouquet tab views added to the channel list; they are kept here so the next showChannelList
     * can remove them before it adds new ones.
     */
    public final List<TextView> bouquetViews = new ArrayList<>();

    /**
     * Returns two flags from the base player: index 0 tells whether a playlist was found and index
     * 1 whether the setup worked, which is how handleIntent reads them.
     */
    @Override
    public boolean[] setupPlayback(String url, boolean iptv, String name, boolean movie, int duration) {
        // demo mode plays a public sample video instead of the requested stream
        return super.setupPlayback(AppSettings.getInstance(this).isDemoMode()
                ? "http://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4" : url, iptv, name, movie,
                duration);
    }

    /**
     * Builds the URL for currentEvent, or returns null when there is none: direct stream refs are
     * turned into their URL, recordings are addressed by file name, and live services use either
     * the URL prefix from the intent or the stream helper.
     */
    public String buildStreamUrl() {
        String result = null;
        if (currentEvent != null) {

            String serviceRef = currentEvent.getServiceRef();

            // in case of default TV stream
            if (StreamHelper.isStreamRef(serviceRef)) {
                serviceRef.startsWith("4097");
                // Stream refs already carry their target URL, so neither transcoding nor basePath
                // affects this branch.
                result = StreamHelper.buildDirectUrl(serviceRef, currentEvent.getServiceName());

            } else {
                // The base URL depends on both the transcode flag and whether a recording is
                // played, so recordings and live services can be served from different addresses.
                String baseUrl = StreamHelper.getBaseUrl(this, transcodeEnabled, currentEvent.isMovie());
                if (currentEvent.isMovie())
                    result = StreamHelper.getInstance().buildStreamUrl(baseUrl, null, currentEvent.fileName, transcodeEnabled, false);
                else {
                    if (basePath != null) {
                        if (transcodeEnabled)
                            result = StreamHelper.getInstance().buildStreamUrl(baseUrl, currentEvent.getServiceRef(), null, transcodeEnabled, false);
                        else
                            result = basePath + "/" + StreamHelper.encodeRef(currentEvent.getServiceRef());
                    } else
                        result = StreamHelper.getInstance().buildStreamUrl(baseUrl, currentEvent.getServiceRef(), null, transcodeEnabled, false);
                }
            }
        }

        return result;
    }

    /**
     * Shows either the record button or the stop button for the current service, and hides both
     * for recordings.
     */
    @Override
    public void updateRecordButtons() {
        ImageButton buttonRecord = (ImageButton) findViewById(R.id.imageButtonRecord);
        ImageButton buttonRecordStop = (ImageButton) findViewById(R.id.imageButtonRecordStop);
        try {
            // findTimer matches only the service ref, so any timer on this service counts as
            // running, whatever time it is set for.
            boolean timerActive = !movieMode && findTimer(currentEvent) != null;
            buttonRecord.setVisibility(!timerActive && !movieMode ? View.VISIBLE : View.GONE);
            buttonRecordStop.setVisibility(!timerActive || movieMode ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            // If the lookup throws, for example when the timer list cannot be read, neither button
            // is shown instead of the activity failing.
            buttonRecord.setVisibility(View.GONE);
            buttonRecordStop.setVisibility(View.GONE);
        }
    }

    public Class<? extends StandOutWindow> getWindowClass() {
        return OverlayWindow.class;
    }

    /**
     * Dispatches on the intent action: STREAM and PIP play the first service of the first bouquet,
     * WINDOW_CLOSE closes the floating window, and VIEW plays a URL or content URI together with
     * its extras. Errors and exceptions are logged and never thrown.
     */
    public final void handleIntent(Intent intent) {
        try {
            if (intent != null && "de.zenrotec.dreamepg.STREAM".equals(intent.getAction())) {
                AppSettings.logMessage("de.zenrotec.dreamepg.STREAM");

                try {
                    // Both STREAM and PIP begin from the first bouquet; an empty bouquet list
                    // throws here, and the catch below only logs it.
                    currentBouquet = getBouquetList().get(0).getId();
                    currentEvent = loadCurrentEvent();

                    if (currentEvent != null) {

                        updateRecordButtons();
                        aspectRatio = getAspectRatio();

                        serviceRef = currentEvent.getServiceRef();
                        serviceName = currentEvent.getServiceName();

                        // With "check_always_zap" on, the receiver is switched to the service
                        // first; direct stream refs are left out because nothing needs to be tuned
                        // for them.
                        if (ProfilePreferences.initialize(this).getBooleanPref("check_always_zap", false) && !isLiveStream(currentEvent.getServiceRef())) {
                            zapToCurrentService();
                        }

                        updateEventInfo(currentEvent);

                        String videoUrl = buildStreamUrl();
                        boolean iptv = currentEvent.isIptv();

                        // playUrl creates an empty event when none exists and then calls the base
                        // setup directly, so the demo-mode override of setupPlayback is not used
                        // on this path.
                        boolean result = playUrl(videoUrl, iptv);

                        playStream(result);
                    }
                } catch (Exception e) {
                    AppSettings.logMessage("Exception handleIntent STREAM");
                }

            } else if (intent != null && "de.zenrotec.dreamepg.PIP".equals(intent.getAction())) {
                // PIP works like STREAM but opens the floating window instead of calling
                // playStream.
                AppSettings.logMessage("de.zenrotec.dreamepg.PIP");

                try {
                    currentBouquet = getBouquetList().get(0).getId();
                    currentEvent = loadCurrentEvent();

                    if (currentEvent != null) {

                        updateRecordButtons();
                        aspectRatio = getAspectRatio();

                        serviceRef = currentEvent.getServiceRef();
                        serviceName = currentEvent.getServiceName();

                        if (ProfilePreferences.initialize(this).getBooleanPref("check_always_zap", false) && !isLiveStream(currentEvent.getServiceRef())) {
                            zapToCurrentService();
                        }

                        updateEventInfo(currentEvent);

                        String videoUrl = buildStreamUrl();
                        boolean iptv = currentEvent.isIptv();

                        playUrl(videoUrl, iptv);

                        openOverlay(false);
                    }
                } catch (Exception e) {
                    AppSettings.logMessage("Exception handleIntent STREAM");
                }

            } else if (intent != null && "WINDOW_CLOSE".equals(intent.getAction())) {
                // Closes floating window 0, resets the stored playback state and ends this
                // activity.
                StandOutWindow.f(this, getWindowClass(), 0);
                AppSettings.getInstance(this).resetPlaybackState();
                finish();

            } else if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getDataString() != null) {

                // VIEW intents come from other apps or from this app's lists; the data string is
                // the media URL, and the extras carry service, EPG and resume details.
                AppSettings.logMessage("Received intent for url: " + intent.getDataString());

                // A WINDOW_CLOSE extra on a VIEW intent closes the floating window before the new
                // URL starts.
                if (intent.getBooleanExtra("WINDOW_CLOSE", false)) {
                    StandOutWindow.f(this, getWindowClass(), 0);
                    AppSettings.getInstance(this).resetPlaybackState();
                }

                boolean isMovie = (intent.getDataString() != null && (intent.getDataString().contains("?file=") || intent.getDataString().contains("&file=") || (!intent.getDataString().contains("http://") && !intent.getDataString().contains("https://") && !intent.getDataString().contains("rtsp://") && !intent.getDataString().contains("rtmp://"))));

                // In extended mode a non-empty "file" extra or type "movie" also marks a
                // recording; the URL checks stay the same.
                if (AppSettings.getInstance(this).useExtendedIntentExtras()) {
                    String file = intent.getStringExtra("file");
                    String type = intent.getStringExtra("type");

                    isMovie = ((file != null && file.length() > 0) || ("movie".equals(type)) || (intent.getDataString() != null && (intent.getDataString().contains("&file=") || intent.getDataString().contains("?file=") || (!intent.getDataString().contains("http://") && !intent.getDataString().contains("https://") && !intent.getDataString().contains("rtsp://") && !intent.getDataString().contains("rtmp://")))));
                }

                boolean result = false;
                boolean isPlaylist = false;
                boolean iptv = false;

                if (intent.getData() != null && "content".equals(intent.getData().getScheme())) {
                    try {
                        if (!AppSettings.getInstance(this).hasStoragePermission(this)) {
                            AppSettings.getInstance(this).requestStoragePermission(this);
                            return;
                        }

                        ParcelFileDescriptor fileDescriptor = this.getContentResolver().openFileDescriptor(intent.getData(), "r");
                        result = playUrl(AndroidUtil.LocationToUri("fd://" + fileDescriptor.getFd()).toString(), false);
                    } catch (Exception e) {
                        AppSettings.logError("intent", e);
                        result = false;
                    }
                } else {
                    // The iptv flag is always false at this point; the "iptv" extra is only read
                    // later into fromIptv.
                    boolean[] results = setupPlayback(intent.getDataString(), iptv, intent.getStringExtra("svcName"), isMovie, 0);
                    isPlaylist = results[0];
                    result = results[1];
                }

                // For file URIs the permission check comes after setupPlayback has already run; if
                // it fails the method returns before playStream.
                if ("file".equals(intent.getData().getScheme())) {
                    if (!AppSettings.getInstance(this).hasStoragePermission(this)) {
                        AppSettings.getInstance(this).requestStoragePermission(this);
                        return;
                    }
                }

                AppSettings.logMessage("Is movie: " + isMovie);

                // The "iptv" extra must be the string "1"; isLiveTv and the channel-up button both
                // depend on this flag.
                fromIptv = "1".equals(intent.getStringExtra("iptv"));
                setUrlBase(intent.getStringExtra("url"));

                serviceRef = intent.getStringExtra("svcRef");
                serviceName = intent.getStringExtra("svcName");

                String file = intent.getStringExtra("file");

                // A live stream without an svcRef extra takes its ref from "initialurl", or else
                // from the URL's last path segment.
                if (!isMovie && (serviceRef == null || serviceRef.length() == 0)) {
                    String initialUrl = intent.getStringExtra("initialurl");
                    if (initialUrl != null && initialUrl.length() > 0) {
                        serviceRef = initialUrl;
                        if (isPremiumMode()) {
                            serviceName = intent.getStringExtra("svcName");
                        }

                        Channel channel = AppSettings.getInstance(this).findChannel(serviceRef);
                        if (channel != null && serviceName == null)
                            serviceName = channel.getName();

                        AppSettings.logMessage("Fallback svcRef2: " + serviceRef);
                        AppSettings.logMessage("Fallback svcName2: " + serviceName);
                    } else {
                        if (intent.getDataString().lastIndexOf("/") > 0) {
                            try {
                                serviceRef = intent.getDataString().substring(intent.getDataString().lastIndexOf("/") + 1).trim();
                                serviceRef = URLDecoder.decode(serviceRef, "UTF-8");

                                Channel channel = AppSettings.getInstance(this).findChannel(serviceRef);
                                if (channel != null && serviceName == null)
                                    serviceName = channel.getName();
                            } catch (Exception e) {
                            }

                            AppSettings.logMessage("Fallback svcRef: " + serviceRef);
                            AppSettings.logMessage("Fallback svcName: " + serviceName);
                        }
                    }
                } else if (isMovie) {
                    // For recordings without a "file" extra, the whole decoded data string is used
                    // as the file name.
                    if (file == null || file.length() == 0) {
                        try {
                            file = URLDecoder.decode(intent.getDataString(), "UTF-8");
                            AppSettings.logMessage("Fallback file: " + file);
                        } catch (Exception e) {
                        }
                    }
                }

                String title = intent.getStringExtra("title");

                // If reading the extra as a String throws ClassCastException, it is read as a
                // number and turned into a string; start and end are read the same way as longs.
                String duration;
                try {
                    duration = intent.getStringExtra("duration");
                } catch (ClassCastException e) {
                    duration = "" + intent.getIntExtra("duration", 0);
                }

                String startTime;
                try {
                    startTime = intent.getStringExtra("start");
                } catch (ClassCastException e) {
                    startTime = intent.getLongExtra("start", 0L) + "";
                }

                String endTime;
                try {
                    endTime = intent.getStringExtra("end");
                } catch (ClassCastException e) {
                    endTime = "" + intent.getLongExtra("end", 0L);
                }

                String nextTitle = intent.getStringExtra("title_next");
                String bq = intent.getStringExtra("bq");

                // Compared without case, so "TRUE" also turns transcoding on; any other value or a
                // missing extra turns it off.
                transcodeEnabled = "true".equalsIgnoreCase(intent.getStringExtra("transcode"));

                if (!isMovie) {
                    AppSettings.logMessage("Received bq from app: " + bq);

                    try {
                        // Bouquet choice: the "bq" extra if present, otherwise the bouquet that
                        // contains the service, otherwise the first bouquet; errors leave
                        // currentBouquet as it was.
                        if (bq != null && bq.length() > 0) {
                            currentBouquet = bq;
                        } else if (getBouquetList() != null && getBouquetList().size() > 0) {
                            Channel channel = new Channel();
                            channel.setServiceRef(serviceRef);
                            Bouquet bouquet = AppSettings.getInstance(this).findBouquetForChannel(channel);
                            if (bouquet != null) {
                                currentBouquet = bouquet.getId();
                                AppSettings.logMessage("Using fallback bq1: " + currentBouquet);
                            } else {
                                currentBouquet = getBouquetList().get(0).getId();
                                AppSettings.logMessage("Using fallback bq2: " + currentBouquet);
                            }
                        }
                    } catch (Exception e) {
                    }

                    // The EPG lookup is skipped for playlists unless premium mode is on, because
                    // playlist entries are described by their own fallback events.
                    if (serviceRef != null && serviceName != null && (!isPlaylist || isPremiumMode())
                            && (currentEvent = AppSettings.getInstance(this).database.getCurrentEvent(serviceRef, serviceName, getNoDetailsText())) != null) {
                        AppSettings.logMessage("Found current event");
                    }

                    // With no EPG event, or only the placeholder, an event is built from the
                    // intent's title, duration, start and end.
                    if (currentEvent == null || (currentEvent.getTitle() != null && currentEvent.getTitle().equals(getNoDetailsText()))) {
                        AppSettings.logMessage("Using fallback event for title: " + title);
                        currentEvent = createFallbackEvent(serviceRef, serviceName, title, duration, startTime, endTime, null);
                    }

                    // The next programme is shown from the "title_next" extra when the EPG did not
                    // supply one.
                    if (currentEvent.getNext() == null && nextTitle != null) {
                        EpgEvent nextEvent = new EpgEvent();
                        nextEvent.setTitle(nextTitle);
                        currentEvent.setNext(nextEvent);
                    }

                    if (currentEvent != null)
                        AppSettings.logMessage("Currrent event: " + currentEvent.getTitle());

                    // A title of "none", compared without case, is replaced by the placeholder
                    // text.
                    if (currentEvent != null && "none".equalsIgnoreCase(currentEvent.getTitle()))
                        currentEvent.setTitle(getNoDetailsText());

                    updateEventInfo(currentEvent);

                    // onNoEventFound does nothing in this class; it is still called when only the
                    // placeholder could be shown.
                    if (currentEvent == null || getNoDetailsText().equals(currentEvent.getTitle()))
                        onNoEventFound();

                    playStream(result);
                } else {
                    // getMovie looks the recording up by title and start; if what comes back is
                    // not a recording, an event is built from the intent and the file name
                    // instead.
                    currentEvent = AppSettings.getInstance(this).database.getMovie(title, startTime);
                    if (!currentEvent.isMovie()) {
                        currentEvent = createFallbackEvent(serviceRef, serviceName, title, duration, startTime, endTime, file);
                        AppSettings.logMessage("Get fallback movie");
                    }

                    if (getResumeTracker() != null)
                        getResumeTracker().setLength(currentEvent.getLength());

                    // Only a positive, non-NaN saved position counts; otherwise a resume point is
                    // taken from the "progress" extra or from "progress=" in the URL.
                    float position = getResumeTracker().getSavedPosition();
                    if (position != 0 && position >= 0 && !Float.isNaN(position)) {
                        // a stored position is already available
                    } else {
                        String progressInMinutesString = intent.getStringExtra("progress");
                        // The value after "progress=" runs up to the next "&", so
                        // "...&progress=30&x=1" gives "30".
                        if (intent.getDataString() != null && intent.getDataString().contains("progress=")) {
                            progressInMinutesString = intent.getDataString().substring(intent.getDataString().indexOf("progress=") + 9).trim();
                            if (progressInMinutesString.contains("&"))
                                progressInMinutesString = progressInMinutesString.substring(0, progressInMinutesString.indexOf("&"));
                        }

                        // progress and duration are both minutes; progress is turned into seconds
                        // before calculatePercent. The result divided by 100 goes to the resume
                        // tracker, and the event keeps it as a percentage. A non-numeric value
                        // throws and is logged by the outer catch.
                        if (progressInMinutesString != null && progressInMinutesString.length() > 0 && duration != null && duration.length() > 0) {
                            float progress = calculatePercent(Integer.parseInt(duration), 0.0F, Integer.parseInt(progressInMinutesString) * 60) / 100.0F;
                            currentEvent.setProgress(100.0F * progress);
                            getResumeTracker().setPosition(progress, currentEvent.getLength());
                        }
                    }

                    updateEventInfo(currentEvent);

                    playStream(result);
                }
            }
        } catch (Error e) {
            // Errors such as running out of memory are only logged, so the activity stays open
            // even if it has nothing to play.
            error("Error in handleIntent ");
        } catch (Exception e) {
            logException("Exception in handleIntent ", e);
        }
    }

    /**
     * Stores the engine as "global_player": "EXO", or "Internal" together with the hardware mode
     * as a string in "settings_hardware".
     */
    @Override
    public void setPlayerEngine(boolean exoPlayerNew, int hardwarePlayer) {
        if (exoPlayerNew)
            ProfilePreferences.initialize(this).setStringPref("global_player", "EXO");
        else {
            ProfilePreferences.initialize(this).setStringPref("global_player", "Internal");
            ProfilePreferences.initialize(this).setStringPref("settings_hardware", String.valueOf(hardwarePlayer));
        }
    }

    /**
     * Only the settings and wizard classes are kept; openSettings starts settingsClass and fails
     * quietly while it is still null.
     */
    public void setActivityClasses(Class<?> windowClass, Class<?> settingsClass, Class<?> wizardClass) {
        this.settingsClass = settingsClass;
        this.wizardClass = wizardClass;
    }

    /**
     * A bitmap is applied only if it belongs to the event that is still current, so a late picon
     * from the previous channel is dropped.
     */
    @Override
    public void onPiconLoaded(Bitmap bitmap, String channelName) {
        if (bitmap != null && currentEvent != null && currentEvent.getServiceName().equals(channelName)) {
            currentEvent.picon = bitmap;
            updateEventInfo(currentEvent);
        }
    }

    /**
     * Saves the aspect for the current service; a new record uses -1 for the other fields, which
     * the getters read as "not set".
     */
    @Override
    public void setAspectRatio(int aspectRatio) {
        if (currentEvent != null) {
            TrackSettings trackSettings = AppSettings.getInstance(this).getTrackSettings(currentEvent.getServiceRef());
            if (trackSettings == null)
                trackSettings = new TrackSettings(currentEvent.getServiceRef(), aspectRatio, -1, -1, null, -1, -1);
            else
                trackSettings.aspectRatio = aspectRatio;

            AppSettings.getInstance(this).database.saveTrackSettings(trackSettings);
            // The static track settings cache is nulled after every save; the audio and subtitle
            // setters below do the same.
            AppSettings.trackSettingsCache = null;
        }
    }

    @Override
    public void setAudioTrackIndex(int audioTrackIndex) {
        if (currentEvent != null) {
            TrackSettings trackSettings = AppSettings.getInstance(this).getTrackSettings(currentEvent.getServiceRef());
            if (trackSettings == null)
                trackSettings = new TrackSettings(currentEvent.getServiceRef(), -1, audioTrackIndex, -1, null, -1, -1);
            else
                trackSettings.audioTrack = audioTrackIndex;

            AppSettings.getInstance(this).database.saveTrackSettings(trackSettings);
            AppSettings.trackSettingsCache = null;
        }
    }

    /**
     * Asks once per activity whether vertical swipes should change the volume, and stores "1" or
     * "0" in "swipe_vol"; onCreate reads it back with "-1" as the default.
     */
    @Override
    public void askSwipeVolume() {
        if (!swipeVolumePrompted) {
            swipeVolumePrompted = true;
            AlertDialog.Builder alert = new AlertDialog.Builder(this, AppSettings.getInstance(this).getAlertDialogTheme());
            alert.setTitle(R.string.swipe_volume_title);
            alert.setMessage(R.string.swipe_volume_msg);
            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    VideoActivity.this.setSwipeVolumeMode("1");
                    ProfilePreferences.initialize(VideoActivity.this).setStringPref("swipe_vol", "1");
                }
            });
            alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    VideoActivity.this.setSwipeVolumeMode("0");
                    ProfilePreferences.initialize(VideoActivity.this).setStringPref("swipe_vol", "0");
                }
            });
            // show can throw when the activity is already finishing; that case is ignored.
            Dialog alert_dialog = alert.create();
            try {
                alert_dialog.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same as setAspectRatio, but stores the subtitle track position for the current service.
     */
    @Override
    public void setAudioTrackSubtitleIndex(int subtitleTrackIndex) {
        if (currentEvent != null) {
            TrackSettings trackSettings = AppSettings.getInstance(this).getTrackSettings(currentEvent.getServiceRef());
            if (trackSettings == null)
                trackSettings = new TrackSettings(currentEvent.getServiceRef(), -1, -1, subtitleTrackIndex, null, -1, -1);
            else
                trackSettings.subtitleTrack = subtitleTrackIndex;

            AppSettings.getInstance(this).database.saveTrackSettings(trackSettings);
            AppSettings.trackSettingsCache = null;
        }
    }

    /**
     * Premium mode changes titles, picon downloads, movie detection and toast length across this
     * class.
     */
    public final boolean isPremiumMode() {
        return AppSettings.getInstance(this).isPremiumModeEnabled();
    }

    @Override
    public void setAspectRatioPreference(int value) {
        ProfilePreferences.initialize(getApplicationContext()).setIntPref("aspect_ratio", value);
    }

    public boolean isLiveStream(String serviceRef) {
        return StreamHelper.isStreamRef(serviceRef);
    }

    /**
     * Live TV means neither recording mode nor an IPTV launch; both of those turn live-only
     * behaviour off.
     */
    @Override
    public boolean isLiveTv() {
        return !movieMode && !fromIptv;
    }

    /**
     * Builds a report body from the message, the Android version, device fields, the current
     * player URL and a fixed notice, and hands it over to be sent.
     */
    @Override
    public void reportProblem(String message) {
        StringBuilder builder = new StringBuilder("Android Version: ");
        builder.append(Build.VERSION.SDK_INT);
        builder.append("\n");
        builder.append("Device: ");
        builder.append(Build.DEVICE);
        builder.append(" ");
        builder.append(Build.MODEL);
        builder.append(" ");
        builder.append(Build.PRODUCT);
        builder.append(" ");
        builder.append(Build.MANUFACTURER);
        builder.append(" ");
        builder.append(Build.BRAND).append("\n").append("URL: ");
        String body = message + "\n" + builder.append(mediaPlayer.url).toString() + "\n"
                + getString(R.string.report_problem_msg) + "\n";
        // The subject stays null if the package version cannot be read; otherwise it gets "
        // Premium" added when ads are off.
        String subject = null;
        try {
            subject = getString(R.string.app_name) + " "
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (hasNoAds()) {
                subject = subject + " Premium";
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        AppSettings.getInstance(this).sendReport(subject, body, this);
    }

    /**
     * Reads the setup flag from the backup preferences; when it is missing and auto-backup is off,
     * a flag found in the normal preferences is copied into the backup preferences and counts as
     * true.
     */
    public boolean isSetupComplete() {
        SharedPreferences sharedPreferences = ProfilePreferences.initialize(this).backupPrefs;
        boolean setupComplete = sharedPreferences != null
                && ProfilePreferences.initialize(this).backupPrefs.getBoolean("setup_complete", false);

        // take over the setup flag from the regular preferences when no backup is configured
        if (!setupComplete) {
            ProfilePreferences prefs = ProfilePreferences.initialize(this);
            String backupKey = prefs.resolveKey("autoBackup");
            if (!prefs.getPrefs().getBoolean(backupKey, false)) {
                ProfilePreferences setupPrefs = ProfilePreferences.initialize(this);
                String setupKey = setupPrefs.resolveKey("setup_complete");
                if (setupPrefs.getPrefs().getBoolean(setupKey, false)) {
                    // commit writes at once, so the copied flag is in place before true is
                    // returned.
                    SharedPreferences.Editor editor = ProfilePreferences.initialize(this).backupPrefs.edit();
                    editor.putBoolean("setup_complete", true);
                    editor.commit();
                    return true;
                }
            }
        }

        return setupComplete;
    }

    /**
     * Asks the cast target to play the current event: live services are sent by stream ref,
     * recordings by file name, and the host is null when no device is set. title only goes into
     * the task's name.
     */
    @Override
    public void onStreamRequested(String title) {
        if (currentEvent != null) {
            TaskQueue tq = TaskQueue.getInstance(this);
            ServerInfo device;
            StreamTask st = new StreamTask("Stream Android TV " + title, 2, currentEvent.isMovie() ? null : currentEvent.getStreamRef(), false,
                    (device = CastManager.from(this).device) != null ? device.host : null,
                    currentEvent.isMovie() ? currentEvent.fileName : null, currentEvent);
            tq.add(st);
        }
    }

    /**
     * Overrides the cached delay, so later getAudioDelay2 calls return this value until the
     * activity is recreated.
     */
    @Override
    public void setAudioDelay(int delay) {
        this.audioDelayMs = delay;
        AppSettings.log("Setting audio delay: " + delay, false, false, false);
    }

    /**
     * Same as playStream(false), including the movie info request and record button update, but it
     * always returns true.
     */
    public boolean startStream() {
        AppSettings.log("Start stream: " + mediaPlayer.url, false, false, false);
        aspectRatio = getAspectRatio();

        updateRecordButtons();
        playStream(false);

        return true;
    }

    /**
     * Shows the new aspect mode's name in the progress text and applies the passed aspect to the
     * player. The text is chosen from the aspectRatio field, not from the argument, and values
     * with no match show "auto".
     */
    @Override
    public void onAspectChanged(int aspect) {

        resetHideTimer();

        // show aspect ratio
        TextView progressTextView = (TextView) findViewById(R.id.progressTime);
        progressTextView.setVisibility(View.VISIBLE);
        progressTextView.bringToFront();
        String textToShow = getString(R.string.aspect_auto);
        if (aspectRatio == 1)
            textToShow = getString(R.string.aspect_horizontal);
        else if (aspectRatio == 2)
            textToShow = getString(R.string.aspect_vertical);
        else if (aspectRatio == 3)
            textToShow = getString(R.string.aspect_fill);
        else if (aspectRatio == 4)
            textToShow = getString(R.string.aspect_16_9);
        else if (aspectRatio == 5)
            textToShow = getString(R.string.aspect_4_3);
        else if (aspectRatio == 6)
            textToShow = getString(R.string.aspect_original);
        else if (aspectRatio == 7)
            textToShow = getString(R.string.aspect_fit);
        else if (aspectRatio == 9)
            textToShow = getString(R.string.aspect_fit) + " (" + getString(R.string.horizontal) + ")";
        else if (aspectRatio == 8)
            textToShow = getString(R.string.aspect_fill) + " (" + getString(R.string.horizontal) + ")";

        progressTextView.setText(textToShow);

        showControls();

        // The player reads its aspect field when applySettings runs, so the field has to be set
        // first.
        MediaPlayer player = mediaPlayer;
        player.aspectRatio = aspect;
        player.applySettings();
    }

    @Override
    public void applyOrientation() {
        setOrientation(ProfilePreferences.initialize(getApplicationContext()).getStringPref("orientation", "-1"));
    }

    /**
     * Runs when playback reaches PLAYING. It may schedule an EPG refresh, then applies aspect,
     * audio delay, audio and subtitle tracks, the resume position, first-start brightness and
     * volume, orientation and black-zap mode. doReload is the player's seekable flag.
     */
    public void onPlaybackStarted(boolean doReload) {

        // The loading spinner is hidden first, so later steps can fail without leaving it on
        // screen.
        findViewById(R.id.progressBarLoading).setVisibility(View.GONE);
        AppSettings.log("playBackStarted", false, false, false);
        applyDefaultVolume();

        // When there is no usable EPG data (no event, no end, an event that has ended, or the
        // placeholder title), the bouquet's events are refreshed after 2 s; seekable streams skip
        // this.
        if (!doReload && (currentEvent == null || currentEvent.end == null || currentEvent.end.before(new Date()) || getNoDetailsText().equals(currentEvent.getTitle()))) {
            AppSettings.log("Need update for bq: " + currentBouquet, false, false, false);
            Bouquet bouquet = AppSettings.getInstance(this).getBouquet(currentBouquet);

            if (bouquet != null) {
                AppSettings.log("Update for bq: " + currentBouquet, false, false, false);
                EventUpdateTask updateTask = new EventUpdateTask("Event update bq " + bouquet.name, 4, bouquet);
                TaskQueue tq = TaskQueue.getInstance(this);
                tq.addDelayed(updateTask, 2000);
            }
        }

        MediaPlayer player = mediaPlayer;
        player.aspectRatio = aspectRatio;
        player.applySettings();

        // getAudioDelay2 works the delay out once and caches it, so both calls here return the
        // same value.
        if (getAudioDelay2() != 0L) {
            AppSettings.log("Setting audio delay: " + getAudioDelay2(), false, false, false);
            mediaPlayer.setAudioDelay(getAudioDelay2());
        }

        // The stored track is a position in the audio track list and is turned into the player's
        // track id; if there is none, findTrack picks one by the default audio setting, narration
        // avoidance and the AC3 preference.
        if (hasVolumeOverride() || defaultAudioIndex() > 0) {
            int audioTrackIndex = -1;

            // a track stored for this service takes precedence over the default track
            if (hasVolumeOverride()) {
                int storedIndex = getAudioTrackIndex();
                if (mediaPlayer.getAudioTracks().size() > storedIndex)
                    audioTrackIndex = ((AudioTrack) mediaPlayer.getAudioTracks().get(storedIndex)).id;
            }

            // A stored track wins without comparing against the current one; the default track is
            // only selected when it differs from what is playing.
            if (audioTrackIndex != -1) {
                mediaPlayer.selectAudioTrack(audioTrackIndex);
            } else {
                audioTrackIndex = mediaPlayer.findTrack(defaultAudioIndex(), avoidNarrated(), isPreferAc3(), false);

                if (audioTrackIndex != -1 && mediaPlayer.getAudioTrack() != audioTrackIndex)
                    mediaPlayer.selectAudioTrack(audioTrackIndex);
            }
        }

        ProfilePreferences subtitlePrefs = ProfilePreferences.initialize(this);
        String alwaysSubtitlesKey = subtitlePrefs.resolveKey("always_subtitles");
        // Subtitles are handled when always-on is set, a per-service choice exists or a default
        // subtitle index is set; otherwise the player keeps its own choice.
        if (subtitlePrefs.getPrefs().getBoolean(alwaysSubtitlesKey, false) || hasSubtitleOverride() || defaultSubtitleIndex() != 0) {
            ProfilePreferences dvbPrefs = ProfilePreferences.initialize(this);
            String dvbKey = dvbPrefs.resolveKey("prefer_dvb_subtitles");
            boolean dvbSubTitlesDefault = dvbPrefs.getPrefs().getBoolean(dvbKey, false);

            List<AudioTrack> list = mediaPlayer.getSubtitleTracks();
            int subTitleIndex = -1;
            if (list != null) {
                if (!hasSubtitleOverride()) {
                    // Without a stored choice, the default language index is tried first; if it
                    // finds nothing, the first track with a real id is taken, and with
                    // "prefer_dvb_subtitles" on it must have "DVB" in its name.
                    if (defaultSubtitleIndex() != 0 && mediaPlayer.findTrack(defaultSubtitleIndex(), false, dvbSubTitlesDefault, true) != -1)
                        subTitleIndex = mediaPlayer.findTrack(defaultSubtitleIndex(), false, dvbSubTitlesDefault, true);
                    else {
                        for (AudioTrack item : list) {
                            AppSettings.log(item.name, false, false, false);

                            if (item.id != -1 && (!dvbSubTitlesDefault || item.name.toUpperCase().contains("DVB"))) {
                                subTitleIndex = item.id;
                                break;
                            }
                        }
                    }
                } else if (list.size() > getSubtitleTrackIndex()) {
                    // A stored choice is a position in the subtitle list; if the list is shorter
                    // now, nothing is selected.
                    subTitleIndex = list.get(getSubtitleTrackIndex()).id;
                }
            }

            if (subTitleIndex != -1 && mediaPlayer.getSubtitleTrack() != subTitleIndex)
                mediaPlayer.selectSubtitleTrack(subTitleIndex);
        }

        // set movie position independently from bookmark position
        MediaPlayer positionPlayer = mediaPlayer;
        // Only the first type-3 cut is used; 2,700,000 ticks divided by 90,000 gives a seek to 30
        // s.
        MovieCuts cuts = this.movieCuts;
        if (cuts != null) {
            Long movieOffset = null;
            Long cutPosition;
            if (cuts.cuts.containsKey(3))
                cutPosition = cuts.cuts.get(3).get(0);
            else
                cutPosition = null;

            // cut positions are stored in 90 kHz ticks
            if (cutPosition != null)
                movieOffset = cutPosition / 90000L;

            AppSettings.log("Setting movieposition based on cuts " + movieOffset, false, false, false);

            if (movieOffset != null) {
                prepareSeek();
                positionPlayer.seekTo(movieOffset.intValue());
            }
        } else if (currentEvent != null && currentEvent.progress != null && currentEvent.progress > 0.0F) {
            // An EPG progress of 40 % becomes 0.399 as a fraction, because 0.001 is subtracted
            // before it is passed together with the duration.
            AppSettings.log("Setting movieposition based on progress", false, false, false);

            prepareSeek();
            positionPlayer.setPosition(currentEvent.progress / 100.0F - 0.001F, currentEvent.duration);
        } else if (getEventOffsetMinutes() != 0) {
            // The event offset is in minutes, so an offset of 5 seeks to 300 s.
            AppSettings.log("Setting movieposition based on progress from event", false, false, false);

            prepareSeek();
            positionPlayer.seekTo(getEventOffsetMinutes() * 60);
        } else {
            AppSettings.log("Setting movieposition not available", false, false, false);
        }

        updateTimeline();

        // "default_bright" holds tenths, so "7" sets the window to 0.7; "-1" leaves the brightness
        // alone. Like the volume, this runs only on the first start.
        if (!brightnessApplied) {
            brightnessApplied = true;
            String brightness = ProfilePreferences.initialize(getApplicationContext()).getStringPref("default_bright", "-1");
            if (!"-1".equals(brightness))
                setScreenBrightness(Float.parseFloat(brightness) / 10.0F);
            applyDefaultVolume();
        }

        // Orientation is applied again on every start, because onPause sets it back to AUTO.
        String orientation = ProfilePreferences.initialize(getApplicationContext()).getStringPref("orientation", "-1");
        setOrientation(orientation);

        ProfilePreferences zapPrefs = ProfilePreferences.initialize(this);
        String blackZapKey = zapPrefs.resolveKey("black_zap");
        // Black zap is switched on once playback runs; startPlayback switches it off again before
        // the next media change.
        if (zapPrefs.getPrefs().getBoolean(blackZapKey, false)) {
            mediaPlayer.setBlackZap(true);
        }

        // With doReload the timeline is refreshed a second time, after the orientation and player
        // settings above.
        if (doReload)
            updateTimeline();

        // In premium mode the record buttons are refreshed again, because movie detection in
        // onPlayerStateChanged may just have turned recording mode on.
        if (this.isPremiumMode())
            updateRecordButtons();
    }

    public boolean isPreferAc3() {
        ProfilePreferences prefs = ProfilePreferences.initialize(this);
        String key = prefs.resolveKey("prefer_ac3");
        return prefs.getPrefs().getBoolean(key, false);
    }

    /**
     * Fills the info bar from an event. Premium mode puts the service name in place of a missing
     * title, live events get a "HH:mm - " prefix and an end-time plus next-title line, and a picon
     * is found, scaled, downloaded or replaced by a generic movie icon.
     */
    public final void updateEventInfo(EpgEvent epgEvent) {
        if (epgEvent != null) {
            if (isPremiumMode() && (getNoDetailsText().equals(epgEvent.getTitle()) || epgEvent.getTitle() == null || epgEvent.getTitle().trim().length() == 0)) {
                epgEvent.setTitle(epgEvent.getServiceName());
            }

            // With start 20:15 the title reads "20:15 - Title"; without a start it is the bare
            // title.
            String timeDay = "";
            if (epgEvent.start != null)
                timeDay = timeFormat.format(epgEvent.start) + " - ";

            String subtext = "";

            // An end of 21:00 and a next title "News" give "21:00 - News"; without an end only the
            // next title is shown.
            if (epgEvent.next != null && epgEvent.end != null && epgEvent.next.getTitle().length() > 0)
                subtext = timeFormat.format(epgEvent.end) + " - " + epgEvent.next.getTitle();
            else if (epgEvent.next != null)
                subtext = epgEvent.next.getTitle();

            // An event's own picon, for example from an M3U logo, wins over the cached picon for
            // its service ref.
            Bitmap picon = epgEvent.picon;
            if (picon == null)
                picon = AppSettings.getInstance(this).getPicon(epgEvent.getServiceRef(), true);

            boolean downloadRequested = false;

            if (picon != null)
                picon = AppSettings.getInstance(this).scalePicon(picon, false);

            // In premium mode a missing picon starts a download when the service is in the channel
            // list; PICON_DOWNLOADED then brings it in through propertyChange.
            if (isPremiumMode() && picon == null) {
                Channel channel = AppSettings.getInstance(this).findChannel(epgEvent.getServiceRef());
                if (channel != null) {
                    PiconDownloadTask pdt = new PiconDownloadTask("Picon Download service " + channel.displayName, 5, channel);
                    TaskQueue tq = TaskQueue.getInstance(VideoActivity.this);
                    tq.add(pdt);

                    downloadRequested = true;
                }
            }

            // Recordings get the generic movie icon only when no download is pending, so a picon
            // that arrives later is not hidden behind it.
            if (epgEvent.isMovie()) {
                if (picon == null && !downloadRequested)
                    picon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_local_movies_white_48dp);

                // The duration is cut down to whole minutes in seconds, so 125 s is shown as 120
                // s.
                showEventInfo(epgEvent.getTitle(), epgEvent.getDescription(), "", epgEvent.start, epgEvent.end, picon, epgEvent.isMovie(), (epgEvent.duration / 60) * 60, AppSettings.getInstance(this).getInfoBarStyle(), epgEvent.getServiceName(), isPremiumMode());
            } else
                showEventInfo(timeDay + epgEvent.getTitle(), epgEvent.getDescription(), subtext, epgEvent.start, epgEvent.end, picon, epgEvent.isMovie(), (epgEvent.duration / 60) * 60, AppSettings.getInstance(this).getInfoBarStyle(), epgEvent.getServiceName(), isPremiumMode());
        }
    }

    /**
     * Queues a remote action for the current cast device; the host is null when no device is
     * selected.
     */
    @Override
    public void sendAction(String action, Integer val) {
        TaskQueue tq = TaskQueue.getInstance(this);
        ServerInfo device;
        ActionTask mat = new ActionTask("Action on Android TV " + action + "/" + val, 2, action, val,
                (device = CastManager.from(this).device) != null ? device.host : null);
        tq.add(mat);
    }

    /**
     * The volume is given in system steps; with audio boost on, steps above the system maximum
     * become player boost, and at 100 % or more the player volume is set as a percentage.
     */
    @Override
    public void setVolume(int volume) {
        try {
            ProfilePreferences prefs = ProfilePreferences.initialize(this);
            String key = prefs.resolveKey("audio_boost");
            boolean audioBoostEnabled = prefs.getPrefs().getBoolean(key, false);

            final AudioManager audioManager = getAudioManager();
            final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // volume above the system maximum is applied as player boost
            if (volume > maxVolume && audioBoostEnabled) {
                // With a maximum of 15 and a request of 20, the boost becomes 5; without audio
                // boost any excess is dropped and the boost goes to 0.
                volumeBoostLevel = volume - maxVolume;
            } else {
                volumeBoostLevel = 0;
            }

            if (volume <= 0)
                volume = 0;

            // A boost of 5 on a maximum of 15 gives 5/15*100+100, or about 133 %; a plain volume
            // of 10 gives about 66 %.
            double volumePercent;
            if (volumeBoostLevel != 0)
                volumePercent = (double) volumeBoostLevel / (double) maxVolume * 100.0 + 100.0;
            else
                volumePercent = (double) volume / (double) maxVolume * 100.0;

            int volumeVal = (int) volumePercent;

            // The player volume is only touched at 100 % or more with boost on, so normal levels
            // are left to the system stream volume.
            if (mediaPlayer != null && audioBoostEnabled && volumeVal >= 100) {
                AppSettings.log("Mediaplayer volume: " + mediaPlayer.getVolume(), false, false, false);
                float vl = volumeVal;
                AppSettings.log("Setting mediaplayer volume to: " + Math.round(vl) + "%", false, false, false);
                mediaPlayer.setVolume(Math.round(vl));
            }

            AppSettings.log("Setting android volume to: " + volume + "/" + maxVolume, false, false, false);
            // The system volume is set with the requested value and no UI flags, even when part of
            // it was counted as boost.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

        } catch (Exception e) {
            AppSettings.logError("Error setVolume", e);
        }
    }

    /**
     * Brightness is a fraction from 0 to 1; exactly 0 is raised to 0.01 so the window never gets
     * brightness 0.
     */
    @Override
    public void setScreenBrightness(float brightness) {
        if (brightness == 0)
            brightness = 0.01f;

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
    }

    /**
     * While TV casting is active, the stream is sent to the TV and PLAYING is simulated at once;
     * otherwise the media change is put off 100 ms, so quick zaps end in a single replaceMedia
     * call.
     */
    public void startPlayback() {
        if (CastManager.getInstance(this, null).isTvCastActive()) {
            onStreamRequested(mediaPlayer.url);
            onPlayerStateChanged(PlayerState.PLAYING);
        } else {
            ProfilePreferences prefs = ProfilePreferences.initialize(this);
            String key = prefs.resolveKey("black_zap");
            // Black zap is switched off before the media change and back on in onPlaybackStarted.
            if (prefs.getPrefs().getBoolean(key, false)) {
                mediaPlayer.setBlackZap(false);
            }
            bufferingCount = 0;
            // Cancelling the previous task before creating a new one is what merges fast channel
            // steps into one media change.
            if (replaceMediaTask != null) {
                replaceMediaTask.cancel(true);
            }
            replaceMediaTask = new ReplaceMediaTask(this, 100);
            // Each start runs the task on a new two-thread pool from the task manager.
            replaceMediaTask.executeOnExecutor(TaskManager.newRunnerPool(2, 2));
        }
    }

    @Override
    public int getPlaylistCount() {
        return ((ArrayList) AppSettings.getInstance(this).getDelayValues()).size();
    }

    /**
     * The ad area is visible only in the ad version of the app.
     */
    @Override
    public void updateAdLayout() {
        if (!hasNoAds())
            findViewById(R.id.adViewLayout).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.adViewLayout).setVisibility(View.GONE);
    }

    public void setUrlBase(String urlOverride) {
        if (urlOverride != null && urlOverride.contains("/"))
            basePath = urlOverride.substring(0, urlOverride.lastIndexOf("/"));
        else
            basePath = urlOverride;
    }

    /**
     * The preference is in seconds, so the default 10 gives 10,000 ms.
     */
    @Override
    public int getAutoHideMillis() {
        return ProfilePreferences.initialize(getApplicationContext()).getIntPref("autohide_time", 10) * 1000;
    }

    @Override
    public void refreshState() {

        stopSleepTimerIfNeeded();

        // The "*****" title is swapped for the placeholder text before the base class redraws the
        // state.
        if (currentEvent != null && "*****".equals(currentEvent.getTitle()))
            currentEvent.setTitle(getNoDetailsText());

        super.refreshState();
    }

    /**
     * Applies "default_vol" once per activity; "-1" means no default. A value above 15 turns the
     * audio boost preference on first, so setVolume can use the excess as boost.
     */
    public final void applyDefaultVolume() {
        if (!defaultVolumeApplied) {
            defaultVolumeApplied = true;
            String defaultVolume = ProfilePreferences.initialize(getApplicationContext()).getStringPref("default_vol", "-1");
            if (!"-1".equals(defaultVolume)) {
                // volumes above 15 need the audio boost
                if (Integer.parseInt(defaultVolume) > 15) {
                    ProfilePreferences prefs = ProfilePreferences.initialize(this);
                    String key = prefs.resolveKey("audio_boost");
                    if (!prefs.getPrefs().getBoolean(key, false)) {
                        ProfilePreferences.initialize(this).setBooleanPref("audio_boost", true);
                    }
                }
                // With a device maximum of 15, a default of 20 gives a boost of 5; the limit of 15
                // is fixed and does not follow the device maximum.
                setVolume(Integer.parseInt(defaultVolume));
            }
        }
    }

    @Override
    public int getBrightness() {
        // Window brightness is scaled to tenths and rounded: 0.73 becomes "7.0", and removing ".0"
        // gives 7.
        Integer currentBrightness = Integer.valueOf(Float.valueOf(Math.round(getWindow().getAttributes().screenBrightness * 10.0F)).toString().replace(".0", ""));

        // The window's "not set" brightness of -1 becomes -10, which is negative, so the middle
        // value 5 is returned.
        return currentBrightness == null || currentBrightness.intValue() < 0 ? 5 : currentBrightness;
    }

    /**
     * Creates an empty event first when none exists, because the setup reads the service name,
     * movie flag and duration from it; returns only the success flag.
     */
    public boolean playUrl(String url, boolean iptv) {
        if (currentEvent == null) {
            currentEvent = new EpgEvent();
            AppSettings.log("Current event is null, using fallback", false, false, false);
        }
        return super.setupPlayback(url, iptv, currentEvent.getServiceName(), currentEvent.isMovie(), currentEvent.duration)[1];
    }

    /**
     * A stored aspect of 0 or more for the current service wins; otherwise the global
     * "aspect_ratio" preference applies, 0 by default.
     */
    @Override
    public int getAspectRatio() {
        if (currentEvent != null) {
            TrackSettings trackSettings = AppSettings.getInstance(this).getTrackSettings(currentEvent.getServiceRef());
            if (trackSettings != null)
                if (trackSettings.aspectRatio >= 0)
                    return trackSettings.aspectRatio;
        }

        return ProfilePreferences.initialize(getApplicationContext()).getIntPref("aspect_ratio", 0);
    }

    /**
     * Opens the channel overlay for currentBouquet, scrolls to the playing service and rebuilds
     * the row of bouquet tabs, whose clicks load another bouquet into the list.
     */
    @Override
    public void showChannelList() {
        hideControls(true);

        ImageButton buttonClose = (ImageButton) findViewById(R.id.buttonChannelListClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoActivity.this.findViewById(R.id.chanelListLayout).setVisibility(View.GONE);
            }
        });

        final ListView listView = (ListView) findViewById(R.id.ListViewChannels);

        findViewById(R.id.chanelListLayout).setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        listView.setAdapter(new ChannelListAdapter(this, R.layout.listitem_channellist, null, new String[]{}, new int[]{}, 0, this, this, listView, AppSettings.getInstance(this).getBouquet(currentBouquet), null, true, "ChannelList"));
        // The list is sized to the screen height minus 50 dp, and onConfigurationChanged sizes it
        // again while it is visible.
        listView.getLayoutParams().height = getScreenHeight() - AppSettings.dpToPx(50);

        LinearLayout bouquetLayout;

        // scroll to current service
        try {
            // The row index matches the bouquet's channel order; if the service is missing the
            // list scrolls to the end (counter then equals the size), and any exception, for
            // example a null currentEvent, ends the method before the tabs are built.
            List<Channel> services = AppSettings.getInstance(this).getChannels(currentBouquet);
            int counter = 0;
            boolean found = false;
            for (Channel channel : services) {
                if (channel != null && channel.getServiceRef() != null && channel.getServiceRef().equals(currentEvent.getServiceRef())) {
                    listView.setSelectionFromTop(counter, 0);
                    found = true;
                    break;
                }
                counter++;
            }
            if (!found)
                listView.setSelectionFromTop(counter, 0);

            bouquetLayout = (LinearLayout) findViewById(R.id.linearLayoutBouquetScroll);
        } catch (Exception e) {
            return;
        }

        // clear existing views
        try {
            // Old tabs must be removed first, or every opening would add another full set.
            for (TextView view : bouquetViews)
                bouquetLayout.removeView(view);
            bouquetViews.clear();
        } catch (Exception e) {
        }

        try {
            List<Bouquet> bouquets = getBouquetList();

            for (final Bouquet bouquet : bouquets) {

                final TextView bouquetView = new TextView(this);

                bouquetView.setText(bouquet.name);
                bouquetView.setTextColor(getResources().getColor(android.R.color.white));
                bouquetView.setMaxLines(1);
                bouquetView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0F);

                // Bold marks the tab whose name equals currentBouquet.
                if (bouquet.name.equals(currentBouquet))
                    bouquetView.setTypeface(null, Typeface.BOLD);

                bouquetView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tab text is passed to getBouquet, so bouquets are looked up by the
                        // name shown on the tab.
                        String newBouquet = bouquetView.getText().toString();

                        // The adapter is created with the list view and this activity as
                        // callbacks, and its settings match the first adapter in showChannelList;
                        // only the bouquet changes.
                        ChannelListAdapter adapter = new ChannelListAdapter(VideoActivity.this, R.layout.listitem_channellist, null, new String[]{}, new int[]{}, 0, VideoActivity.this, VideoActivity.this, listView, AppSettings.getInstance(VideoActivity.this).getBouquet(newBouquet), null, true, "ChannelList");
                        listView.setAdapter(adapter);

                        // update all bouquets
                        for (TextView view : bouquetViews)
                            if (newBouquet.equals(view.getText().toString()))
                                view.setTypeface(Typeface.create(view.getTypeface(), Typeface.BOLD));
                            else
                                view.setTypeface(Typeface.create(view.getTypeface(), Typeface.NORMAL));
                    }
                });

                bouquetView.setPadding(0, 0, AppSettings.dpToPx(10), 0);

                bouquetLayout.addView(bouquetView);
                bouquetViews.add(bouquetView);
            }

            bouquetLayout.getChildCount();

        } catch (Exception e) {
        }
    }

    public void registerCastListener() {
        AppSettings.getInstance(this).initCast(this);
    }

    /**
     * Returns the stored audio track position for the current service, or 0 when there is no event
     * or no stored value.
     */
    @Override
    public int getAudioTrackIndex() {
        if (currentEvent != null) {
            TrackSettings trackSettings = AppSettings.getInstance(this).getTrackSettings(currentEvent.getServiceRef());
            if (trackSettings != null)
                if (trackSettings.audioTrack >= 0)
                    return trackSettings.audioTrack;
        }
        return 0;
    }

    /**
     * On by default; when off, onProgressChanged still updates the movie list but does not queue
     * the resume position.
     */
    public boolean isSaveMoviePosEnabled() {
        ProfilePreferences prefs = ProfilePreferences.initialize(this);
        String key = prefs.resolveKey("save_movie_pos");
        return prefs.getPrefs().getBoolean(key, true);
    }

    /**
     * Returns the stored subtitle position for the current service, or 0 when none is stored.
     */
    @Override
    public int getSubtitleTrackIndex() {
        if (currentEvent != null) {
            TrackSettings trackSettings = AppSettings.getInstance(this).getTrackSettings(currentEvent.getServiceRef());
            if (trackSettings != null)
                if (trackSettings.subtitleTrack >= 0)
                    return trackSettings.subtitleTrack;
        }
        return 0;
    }

    /**
     * Moves playback into a floating window. Recordings are paused, overlay permission is asked
     * for on API 23 and up, the local player is released, and the URL, position and service
     * details are passed to the window before this task goes to the back.
     */
    @Override
    public void openOverlay(boolean overlayStream) {

        if (movieMode)
            mediaPlayer.pause();

        boolean permissionOverlay;
        try {
            // Without permission the settings screen opens with request code 1234;
            // onActivityResult does nothing here, so the user must start the overlay again after
            // granting it.
            if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
                Intent settings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(settings, 1234);
                permissionOverlay = false;
            } else {
                permissionOverlay = true;
            }
        } catch (Exception e) {
            // If the permission check throws, the overlay is tried anyway.
            permissionOverlay = true;
        }

        if (permissionOverlay) {
            // Check audio track
            int audioTrackIndex = -1;
            // The audio track is worked out before release, so the floating window can start on
            // the same language.
            if (mediaPlayer != null && (hasVolumeOverride() || defaultAudioIndex() > 0))
                audioTrackIndex = mediaPlayer.findTrack(defaultAudioIndex(), avoidNarrated(), isPreferAc3(), false);

            mediaPlayer.release(true, false, false);

            if (currentEvent != null) {
                String title = currentEvent.getTitle();
                String description;
                // The window shows just the service name for the placeholder title, otherwise
                // "Title (Service)".
                if (getNoDetailsText().equals(title))
                    description = currentEvent.getServiceName();
                else
                    description = title + " (" + currentEvent.getServiceName() + ")";

                float playBackProgress = 0.0F;
                int startOffsetSeconds;

                // A positive player position is passed on as a fraction; otherwise an EPG offset
                // is passed as a start offset in seconds.
                if (mediaPlayer != null && mediaPlayer.getPosition() > 0.0F) {
                    playBackProgress = mediaPlayer.getPosition();
                    startOffsetSeconds = 0;
                } else if (mediaPlayer != null && getEventOffsetMinutes() != 0) {
                    startOffsetSeconds = getEventOffsetMinutes() * 60 * 60;
                    updateTimeline();
                    playBackProgress = 0.0F;
                } else {
                    startOffsetSeconds = 0;
                }

                // The event's own bouquet wins over the static one, so the window zaps within the
                // bouquet the event came from.
                String currentBq;
                if (currentEvent.bouquet != null && currentEvent.bouquet.trim().length() > 0)
                    currentBq = currentEvent.bouquet;
                else
                    currentBq = VideoActivity.currentBouquet;

                // Every value the floating window needs is passed to StandOutWindow.C, and the
                // resulting intent is started as a service.
                startService(StandOutWindow.C(this, getWindowClass(), 0, buildStreamUrl(), description, overlayStream, playBackProgress, startOffsetSeconds, movieMode, String.valueOf(audioTrackIndex), currentEvent.getServiceRef(), currentBq, currentEvent.duration));
            }

            // This task only goes to the back when permission was there; otherwise the activity
            // stays in front while the user answers the permission screen.
            moveTaskToBack(true);
        }
    }

    /**
     * Returns the delay value stored at position i, or 0 when i is past the end of the list.
     */
    @Override
    public int findDelayIndex(int i) {
        if (i < ((ArrayList) AppSettings.getInstance(this).getDelayValues()).size())
            return (Integer) ((ArrayList) AppSettings.getInstance(this).getDelayValues()).get(i);

        return 0;
    }

    @Override
    public void openSettings() {
        try {
            // Fails quietly while settingsClass is still null, which is the case until
            // setActivityClasses has run in onCreate.
            Intent i = new Intent(this, settingsClass);

            startActivity(i);
        } catch (Exception e) {
        }
    }

    /**
     * Premium mode shows toasts for the long duration, others for the short one; the message is
     * logged as well.
     */
    public void showToast(final String message) {
        AppSettings.log(message, false, false, false);

        int toastTime = Toast.LENGTH_SHORT;
        if (this.isPremiumMode())
            toastTime = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(this, message, toastTime);

        try {
            toast.show();
        } catch (Exception e) {
        }
    }

    @Override
    public View getDetailsView() {
        return findViewById(R.id.detailsLayout);
    }

    /**
     * Offers sleep timer durations from a string array. The first entry turns the timer off, and
     * entries 1 to 8 set a shutdown time 30 to 300 minutes from now.
     */
    @Override
    public void showSleepTimerMenu() {
        ImageButton buttonMenu = (ImageButton) findViewById(R.id.imageButtonMore);

        PopupMenu popupMenu = new PopupMenu(this, buttonMenu);

        final String[] options = getResources().getStringArray(R.array.sleeptimer_menu);
        for (String option : options) {
            popupMenu.getMenu().add(option);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AppSettings.log("Sleeptimer menu clicked", false, false, false);

                // The menu position is found by comparing titles; with no match it ends at
                // options.length, and no duration branch is taken.
                int selected = 0;
                for (int index = 0; index < options.length && !options[index].equals(item.getTitle()); index++) {
                    selected++;
                }

                String selection = "";
                // Turning off cancels both timers and clears the manual time and the active flag,
                // so the auto shutdown stops being checked as well.
                if (selected == 0) {
                    VideoActivity activity = VideoActivity.this;
                    try {
                        ProfilePreferences.initialize(activity).setStringPref("sleeptimer_manual", "");

                        if (activity.sleepTimer != null)
                            activity.sleepTimer.cancel();

                        if (activity.quickTimer != null)
                            activity.quickTimer.cancel();
                    } catch (Exception e) {
                    }
                    activity.sleepTimerActive = false;
                    ProfilePreferences.initialize(VideoActivity.this).setStringPref("sleeptimer_manual", "");
                } else if (selected == 1) {
                    selection = "30";
                } else if (selected == 2) {
                    selection = "45";
                } else if (selected == 3) {
                    selection = "60";
                } else if (selected == 4) {
                    selection = "90";
                } else if (selected == 5) {
                    selection = "120";
                } else if (selected == 6) {
                    selection = "180";
                } else if (selected == 7) {
                    selection = "240";
                } else if (selected == 8) {
                    selection = "300";
                }

                AppSettings.log("Sleeptimer menu clicked value " + selection, false, false, false);

                if (selection.length() > 0) {
                    try {
                        // Choosing "60" at 22:00 stores 23:00 as a timestamp string in
                        // "sleeptimer_manual", and checkSleepTimer compares it with the current
                        // time.
                        Calendar cal = GregorianCalendar.getInstance();
                        cal.add(Calendar.MINUTE, Integer.parseInt(selection));

                        ProfilePreferences.initialize(VideoActivity.this).setStringPref("sleeptimer_manual", DatabaseHelper.getTimestampFormat().format(cal));

                        showToast(getString(R.string.sleeptimer_title) + ": " + selection);

                        sleepTimerActive = true;

                        startSleepTimer();

                    } catch (Exception e) {
                        AppSettings.logError("Sleeptimer menu exception", e);
                    }
                } else {
                    showToast(getString(R.string.sleeptimer_title) + ": " + getString(R.string.timer_disabled));
                }

                // Returning false leaves the click unconsumed, but the selection has already been
                // handled.
                return false;
            }
        });

        popupMenu.show();
    }

    /**
     * A cancelled java.util.Timer cannot be used again, so a new one is created each time. The
     * check runs once at once and then every 60 s on the UI thread.
     */
    public final void startSleepTimer() {

        try {
            if (sleepTimer != null) {
                sleepTimer.cancel();
            }

            AppSettings.log("Start timer", false, false, false);

            checkSleepTimer();

            sleepTimer = new Timer();
            TimerTask sleepTimerTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkSleepTimer();
                        }
                    });
                }
            };
            sleepTimer.schedule(sleepTimerTask, 60000L, 60000L);
        } catch (Exception e) {
        }
    }

    /**
     * Switches playback to the given event in the same order as nextChannel, and also hides the
     * channel list; a null event only clears the static field.
     */
    public void setCurrentEvent(EpgEvent event) {
        VideoActivity.currentEvent = event;

        if (event != null) {
            aspectRatio = getAspectRatio();
            // The bouquet is taken from the event, so later zaps stay within the bouquet the event
            // was picked from.
            currentBouquet = VideoActivity.currentEvent.bouquet;

            if (isPremiumMode() && event.getTitle() == null || event.getTitle().length() == 0)
                event.setTitle(getNoDetailsText());

            prepareZap();

            this.serviceRef = VideoActivity.currentEvent.getServiceRef();
            this.serviceName = VideoActivity.currentEvent.getServiceName();

            ProfilePreferences prefs = ProfilePreferences.initialize(this);
            String key = prefs.resolveKey("check_always_zap");
            if (prefs.getPrefs().getBoolean(key, false) && !StreamHelper.isStreamRef(VideoActivity.currentEvent.getServiceRef())) {
                zapToCurrentService();
            }

            updateEventInfo(VideoActivity.currentEvent);
            refreshState();

            // The URL is built after updateEventInfo and refreshState, from the event just set,
            // and startPlayback then swaps the media after its 100 ms delay.
            playUrl(buildStreamUrl(), VideoActivity.currentEvent.iptv);

            startPlayback();

            hideChannelList();
        }
    }

    /**
     * Returns the index of a stored delay equal to the value, or the middle index when none
     * matches: with values [-500,-250,0,250,500], 250 gives 3 and 100 gives 2.
     */
    @Override
    public int findDelayOffset(long delayInMs) {
        // search delay index by user delay
        ArrayList<Integer> delayValues = (ArrayList) AppSettings.getInstance(this).getDelayValues();
        int delayIndexCounter = 0;

        for (Integer item : delayValues) {

            if (item.equals((int) delayInMs))
                return delayIndexCounter;

            delayIndexCounter++;
        }

        AppSettings.log("Delay not found: " + delayInMs, false, false, false);

        return delayValues.size() / 2;
    }

    /**
     * In simple mode a timer for the current event is queued at once; in advanced mode a dialog
     * lets the user set title, end time and end date for a timer that starts now.
     */
    @Override
    public void addTimer() {
        if (!AppSettings.getInstance(this).advancedMode) {
            TaskQueue.getInstance(this).add(new AddTimerTask("Add timer", 2, VideoActivity.currentEvent, false));
        } else if (!isTimerAddBlocked()) {
            // show dialog with end time
            AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);

            // The dialog always uses the light alert theme, not the configurable theme used by the
            // other dialogs.
            View view = getLayoutInflater().inflate(R.layout.fragment_dialog_quicktimer, null);

            alert.setView(view);

            final EditText editTextTitle = (EditText) view.findViewById(R.id.editTextTimerTitle);

            if (currentEvent != null && currentEvent.getTitle() != null && currentEvent.getTitle().length() > 0)
                editTextTitle.setText(currentEvent.getTitle());

            // The time and date pickers report back through onEndTimeChanged and onEndDateChanged,
            // which overwrite quickTimerDate with the picked value.
            endTimeView = (TextView) view.findViewById(R.id.textViewEndTime);
            endTimeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VideoActivity activity = VideoActivity.this;
                    String currentValue = activity.endTimeView.getText().toString();
                    TimeDialogFragment fragment = new TimeDialogFragment();
                    fragment.listener = activity;
                    fragment.setInitialValue(currentValue);
                    fragment.show(activity.getFragmentManager(), Integer.valueOf(R.id.textViewEndTime).toString());
                }
            });

            endDateView = (TextView) view.findViewById(R.id.textViewEndDate);
            endDateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VideoActivity activity = VideoActivity.this;
                    String currentValue = activity.endDateView.getText().toString();
                    DateDialogFragment fragment = new DateDialogFragment();
                    fragment.listener = activity;
                    fragment.setInitialValue(currentValue);
                    fragment.show(activity.getFragmentManager(), Integer.valueOf(R.id.textViewEndDate).toString());
                }
            });

            // The end defaults to five minutes after the event ends (21:15 gives 21:20), or one
            // hour from now when there is no end.
            if (currentEvent != null && currentEvent.end != null) {
                Calendar cal = GregorianCalendar.getInstance();
                cal.setTime(currentEvent.end);
                cal.add(Calendar.MINUTE, 5);

                quickTimerDate = cal.getTime();
            } else {
                Calendar cal = GregorianCalendar.getInstance();
                cal.add(Calendar.HOUR, 1);

                quickTimerDate = cal.getTime();
            }

            endTimeView.setText(DatabaseHelper.getTimeFormat().format(quickTimerDate) + " " + getString(R.string.oclock));
            endDateView.setText(DatabaseHelper.getDateFormatDotted().format(quickTimerDate));

            alert.setTitle(R.string.quick_timer_title);
            alert.setMessage(R.string.quick_timer_msg);
            alert.setPositiveButton(R.string.rc_record, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The new timer starts now and ends at quickTimerDate; the service comes from
                    // the current event or from the stored ref and name.
                    EpgEvent newEvent = new EpgEvent();

                    newEvent.setTitle(editTextTitle.getText().toString());

                    newEvent.day = newEvent.dayOf(newEvent.start = new Date());
                    newEvent.setEnd(quickTimerDate);

                    if (currentEvent != null) {
                        newEvent.setServiceName(currentEvent.getServiceName());
                        newEvent.setServiceRef(currentEvent.getServiceRef());
                    } else {
                        newEvent.setServiceName(serviceName);
                        newEvent.setServiceRef(serviceRef);
                    }

                    TaskQueue tq = TaskQueue.getInstance(VideoActivity.this);
                    tq.add(new AddTimerTask(android.support.v4.media.a_2.f(new StringBuilder("Add timer ")), 3, newEvent, false, true));
                }
            });
            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            Dialog alert_dialog = alert.create();

            try {
                alert_dialog.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only services found in the channel list can be zapped to; for others nothing is queued.
     */
    public void zapToCurrentService() {
        if (currentEvent != null) {
            Channel channel = AppSettings.getInstance(this).findChannel(currentEvent.getServiceRef());
            if (channel != null) {
                ZapTask zapTask = new ZapTask("Zap to " + channel.displayName, 2, channel, true, true);
                TaskQueue.getInstance(this).add(zapTask);
            }
        }
    }

    /**
     * After confirmation, deletes the timer that findTimer returns for the current service;
     * without an event, one is built from the stored ref and name first.
     */
    @Override
    public void confirmStopRecording() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, AppSettings.getInstance(this).getAlertDialogTheme());
        alert.setTitle(R.string.timer_stop_title);
        alert.setMessage(R.string.timer_stop_msg);
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (VideoActivity.currentEvent == null) {
                    VideoActivity activity = VideoActivity.this;
                    VideoActivity.currentEvent = activity.createFallbackEvent(activity.serviceRef, activity.serviceName, null, null, null, null, null);
                }
                TimerInfo timer = VideoActivity.this.findTimer(VideoActivity.currentEvent);
                // The delete event holds the timer's own service ref, event id and end, and takes
                // its title from the current event.
                if (timer != null) {
                    EpgEvent timerEvent = new EpgEvent();
                    timerEvent.setServiceRef(timer.getServiceRef());
                    timerEvent.setEventId(timer.eventId);
                    timerEvent.setEnd(timer.end);
                    timerEvent.setTitle(VideoActivity.currentEvent.getTitle());
                    TaskQueue.getInstance(VideoActivity.this)
                            .add(new DeleteTimerTask(android.support.v4.media.a_2.f(new StringBuilder("Delete timer ")), 3, timerEvent, false));
                }
            }
        });
        alert.setNegativeButton(R.string.no, null);
        Dialog alert_dialog = alert.create();
        try {
            alert_dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Central reaction to player states: restart after release, retry or report errors, start-up
     * work on PLAYING, picon loading on PREPARING, playlist entry changes, play button updates and
     * the buffer hint.
     */
    @Override
    public void onPlayerStateChanged(PlayerState state) {
        AppSettings.log("--------------------------" + state + "--------------------------", false, false, false);

        if (PlayerState.SURFACE_SIZE_CHANGED.equals(state)) {
            updateSurfaceSize();
        } else if (PlayerState.RELEASE_COMPLETE.equals(state)) {
            // restartPending is set by the error retry below; once the old player has been
            // released, the player is rebuilt with the last options and setup arguments and
            // started again.
            if (restartPending) {
                runOnUiThread(new ReleaseRunnable(this));

                restartPending = false;

                createPlayer(lastOptions);
                setupPlayback(lastUrl, lastIptv, lastServiceName, lastIsMovie, lastDuration);

                // RTSP players are created once more with fresh options and set up again with the
                // same URL, movie flag, service name and duration.
                if (mediaPlayer != null && mediaPlayer.url != null && mediaPlayer.url.startsWith("rt") && mediaPlayer instanceof RtspPlayer) {

                    String urlForInitialization = mediaPlayer.url;
                    boolean movie = mediaPlayer.movie;
                    String playerServiceName = mediaPlayer.serviceName;
                    int playerDuration = mediaPlayer.duration;

                    createPlayer(buildPlayerOptions());

                    mediaPlayer.initialize(urlForInitialization, false, playerServiceName, movie, playerDuration);
                }

                mediaPlayer.play();
            }

        } else if (PlayerState.ERROR.equals(state) || PlayerState.TIMEOUT.equals(state)) {
            // Both errors and timeouts end here, and playbackError stays set until the next
            // PREPARING.
            AppSettings.logWarning("Error playing " + mediaPlayer.url + " / Details: " + getErrorDetails());

            findViewById(R.id.progressBarLoading).setVisibility(View.GONE);

            playbackError = true;

            // retry a failed url once before reporting the error
            if (!mediaPlayer.url.equals(lastErrorUrl) && !mediaPlayer.playlist.active) {
                AppSettings.log("Retrying " + mediaPlayer.url, false, false, false);

                // lastErrorUrl is never cleared in this class, so each URL gets at most one
                // automatic retry while the activity lives.
                lastErrorUrl = mediaPlayer.url;

                restartPending = true;

                // The retry itself runs when RELEASE_COMPLETE arrives for this release.
                mediaPlayer.release(true, false, false);

            } else if (mediaPlayer.playlist.active) {
                // Show error only for playlist
                showToast(getString(R.string.video_error_title) + ": " + mediaPlayer.url);
            } else {
                // The dialog offers OK, a tuner switch and error details; with transcoding on it
                // shows the transcode-specific text.
                stopPlayer();

                AlertDialog.Builder alert = new AlertDialog.Builder(this, AppSettings.getInstance(this).getAlertDialogTheme());

                if (transcodeEnabled) {
                    alert.setTitle(R.string.video_error_transcode_title);
                    alert.setMessage(R.string.video_error_transcode_msg);
                } else {
                    alert.setTitle(R.string.video_error_title);
                    alert.setMessage(R.string.video_error_message);
                }

                alert.setPositiveButton(R.string.ok, null);
                alert.setNegativeButton(R.string.switch_tuner, new SwitchTunerListener(this));
                alert.setNeutralButton(R.string.details, new ErrorDetailsListener(this));

                Dialog alert_dialog = alert.create();

                try {

                    // Panels and controls are hidden first, so the dialog is not covered by other
                    // overlays.
                    hideSettings();
                    hideDetails();
                    hideControls(false);
                    hideOverlays();

                    alert_dialog.show();

                } catch (Exception e) {
                }
            }

        } else if (PlayerState.PLAYING.equals(state)) {
            if (isPremiumMode()) {
                // In premium mode, a seekable stream switches to recording mode unless the service
                // has one fixed name, compared without case.
                boolean isKika = ("KIKA".equalsIgnoreCase(currentEvent.getServiceName()));

                if (!movieMode && mediaPlayer.isSeekable() && !isKika) {
                    movieMode = true;
                    currentEvent.movieDetected = true;

                    if (currentEvent.getTitle() == null || currentEvent.getTitle().length() == 0)
                        currentEvent.setTitle(currentEvent.getServiceName());

                    updateEventInfo(currentEvent);
                }

                if (currentEvent != null && currentEvent.isMovie()) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        ImageButton buttonPlayPause = (ImageButton) findViewById(R.id.imageButtonPlayPause);
                        buttonPlayPause.setImageDrawable(getDrawableCompat(2131231508));
                    }
                }

                // The seekable flag is passed as doReload, which skips the EPG refresh and
                // refreshes the timeline again.
                onPlaybackStarted(mediaPlayer.isSeekable());
            } else {
                onPlaybackStarted(mediaPlayer.isSeekable());

                if (currentEvent != null && currentEvent.isMovie()) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        ImageButton buttonPlayPause = (ImageButton) findViewById(R.id.imageButtonPlayPause);
                        buttonPlayPause.setImageDrawable(getDrawableCompat(2131231508));
                    }
                }
            }
        } else if (PlayerState.PREPARING.equals(state)) {
            // PREPARING is the earliest state, so the default volume is applied here as well as
            // after start.
            applyDefaultVolume();

            if (loaderTask != null) {
                loaderTask.cancel(true);
            }

            // A new picon loader replaces any running one, and the error flag is cleared for the
            // new attempt.
            loaderTask = new PiconLoader.PlayerPiconLoader(VideoActivity.this, mediaPlayer, !isQuietStart(), 100, null);
            playbackError = false;

            loaderTask.executeOnExecutor(TaskManager.newRunnerPool(5, 3));
        } else if (PlayerState.M3U_EVENT_CHANGED.equals(state)) {
            if (!isPremiumMode()) {
                if (mediaPlayer != null && mediaPlayer.currentEntry != null) {

                    M3uEntry playlistEntry = mediaPlayer.currentEntry;

                    // The entry at index 0 of a 12-entry playlist is described as "Name / M3U
                    // [1/12]".
                    String description = playlistEntry.getName() + " / M3U [" + (mediaPlayer.playlist.index + 1) + "/" + mediaPlayer.playlist.entries.size() + "]";

                    currentEvent = createFallbackEvent(playlistEntry.url, playlistEntry.getName(), description, "", "", "", null);

                    EpgEvent nextEvent = new EpgEvent();
                    nextEvent.setTitle(playlistEntry.getGroup() + " " + playlistEntry.getInfo());

                    currentEvent.next = nextEvent;
                    currentEvent.iptv = true;

                    loadM3uPicon(currentEvent, playlistEntry);
                    updateEventInfo(currentEvent);
                    refreshState();
                }

                // Whatever the mode, the new entry is sent to the cast TV when TV casting is
                // active, or played locally.
                if (CastManager.getInstance(this, null).isTvCastActive()) {
                    onStreamRequested(mediaPlayer.url);
                    onPlayerStateChanged(PlayerState.PLAYING);
                } else
                    mediaPlayer.play();
            } else {
                if (CastManager.getInstance(this, null).isTvCastActive()) {
                    onStreamRequested(mediaPlayer.url);
                    onPlayerStateChanged(PlayerState.PLAYING);
                } else
                    mediaPlayer.play();
            }
        } else if (PlayerState.SIZE_CHANGED.equals(state)) {
            if (currentEvent != null && currentEvent.isMovie()) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    ImageButton buttonPlayPause = (ImageButton) findViewById(R.id.imageButtonPlayPause);
                    buttonPlayPause.setImageDrawable(getDrawableCompat(2131231508));
                }
            }
        } else if (PlayerState.BUFFERING_AFTER_START.equals(state)) {
            bufferingCount++;

            // The 11th buffering callback after start may show the hint; the stored flag makes it
            // appear only once in total.
            if (!bufferWarningShown && bufferingCount > 10) {
                bufferWarningShown = true;
                ProfilePreferences prefs = ProfilePreferences.initialize(getApplicationContext());
                String key = prefs.resolveKey("increase_buffer_shown");
                if (!prefs.getPrefs().getBoolean(key, false)) {
                    ProfilePreferences.initialize(getApplicationContext()).setBooleanPref("increase_buffer_shown", true);

                    AlertDialog.Builder alert = new AlertDialog.Builder(this, AppSettings.getInstance(this).getAlertDialogTheme());

                    alert.setTitle(R.string.increase_buffer_title);
                    alert.setMessage(R.string.increase_buffer_msg);
                    alert.setPositiveButton(R.string.close, null);

                    Dialog alert_dialog = alert.create();

                    try {

                        hideSettings();
                        hideDetails();
                        hideControls(false);
                        hideOverlays();

                        alert_dialog.show();

                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * The cast button setup is done by the app settings; the returned state is passed on
     * unchanged.
     */
    @Override
    public int createCastButton(boolean update, View view, Activity activity) {
        return AppSettings.getInstance(activity).setupCastButton(update, view, activity);
    }

    /**
     * With an active session it shows TV cast controls or the cast controller dialog; otherwise a
     * device chooser limited to the merged route selector.
     */
    @Override
    public void showCastDialog() {
        if (isCastActive()) {
            if (CastManager.getInstance(this, this).isTvCastActive()) {
                CastManager.getInstance(this, this).showControls(null);
            } else {
                CastControllerDialog controllerDialog = new CastControllerDialog(this, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                controllerDialog.setVolumeControlEnabled(false);
                try {
                    controllerDialog.show();
                } catch (Exception e) {
                }
            }
        } else {
            CastChooserDialog chooserDialog = new CastChooserDialog(this, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
            chooserDialog.setRouteSelector(CastManager.getInstance(this, this).castContext.getMergedSelector());
            try {
                chooserDialog.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Wraps the base context with the app's locale, so resources load in the chosen language.
     */
    @Override
    public void attachBaseContext(Context context) {
        try {
            super.attachBaseContext(AppSettings.wrapLocale(context));
        } catch (Exception e) {
            AppSettings.logError("Exception in attachBaseContext", e);
        }
    }

    /**
     * The channel-up button appears only for live services with a bouquet set and no active
     * playlist; the surrounding layout is always made visible.
     */
    @Override
    public void updateChannelUpVisibility() {
        findViewById(R.id.channelListButtonLayout).setVisibility(View.VISIBLE);
        View buttonChannelUp = findViewById(R.id.imageChannelUp);
        boolean show = true;

        // do not show in some cases
        if (fromIptv || movieMode)
            show = false;

        if (VideoActivity.currentBouquet == null || VideoActivity.currentBouquet.length() == 0)
            show = false;

        if (!(mediaPlayer != null && !mediaPlayer.playlist.active))
            show = false;

        if (show)
            buttonChannelUp.setVisibility(View.VISIBLE);
        else
            buttonChannelUp.setVisibility(View.GONE);
    }

    @Override
    public void logPlayer(String text) {
        AppSettings.log(text, false, false, false);
    }

    /**
     * Long skip step for recordings, in seconds, 60 by default.
     */
    @Override
    public int getSkipLongSeconds() {
        return ProfilePreferences.initialize(this).getIntegerPref("movie_skip_long", 60);
    }

    @Override
    public boolean isReady() {
        return AppSettings.getInstance(this).ready;
    }

    /**
     * Short skip step for recordings, in seconds, 10 by default.
     */
    @Override
    public int getSkipShortSeconds() {
        return ProfilePreferences.initialize(this).getIntegerPref("movie_skip_short", 10);
    }

    /**
     * Stored as API level, model and name joined by underscores, for example "30_modelX_nameY".
     */
    @Override
    public void saveHardwareDevice(String model, String name) {
        String hardwareDevice = Build.VERSION.SDK_INT + "_" + model + "_" + name;

        ProfilePreferences.initialize(getApplicationContext()).setStringPref("hardware_device", hardwareDevice);
    }

    @Override
    public void error(String errorMessage) {
        AppSettings.log(errorMessage, true, true, false);
    }

    /**
     * The picked value replaces quickTimerDate as a whole; the date picker does the same in
     * onEndDateChanged.
     */
    @Override
    public void onEndTimeChanged(Date date, int which) {
        if (date != null) {
            endTimeView.setText(DatabaseHelper.getTimeFormat().format(date));
            quickTimerDate = date;
        }
    }

    /**
     * Adds the boost steps to the system volume, so a maximum of 15 with a boost of 5 reports 20,
     * matching what setVolume was given.
     */
    @Override
    public int getVolumeLevel() {
        int currentVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);

        currentVolume = currentVolume + volumeBoostLevel;

        return currentVolume;
    }

    @Override
    public void onEndDateChanged(Date date, int which) {
        if (date != null) {
            endDateView.setText(DatabaseHelper.getShortDateFormat().format(date));
            quickTimerDate = date;
        }
    }

    /**
     * True for the "SOFTWARE" engine, or for "EXO" with "use_exo_software" on while no cast
     * session is active; every other case returns false.
     */
    @Override
    public boolean useSoftwareDecoder() {
        boolean result = "SOFTWARE".equals(ProfilePreferences.initialize(this).getStringPref("global_player", "Internal"));

        if (!result) {
            if (!"EXO".equals(ProfilePreferences.initialize(this).getStringPref("global_player", "Internal")) || isCastActive())
                return false;

            ProfilePreferences prefs = ProfilePreferences.initialize(getApplicationContext());
            String key = prefs.resolveKey("use_exo_software");
            if (!prefs.getPrefs().getBoolean(key, false))
                return false;
        }

        return true;
    }

    /**
     * percent is a fraction from 0 to 1. In recording mode it writes seen minutes and percentage
     * to the movie list and, if enabled, queues the resume position together with the other cut
     * marks.
     */
    @Override
    public void onProgressChanged(float percent) {

        if (movieMode && currentEvent != null) {
            float progressPercent = percent * 100.0F;
            currentEvent.setProgress(progressPercent);

            // store the watched progress in the movie list
            DatabaseHelper database = AppSettings.getInstance(this).database;
            String movieRef = currentEvent.movieRef;
            Integer duration = currentEvent.duration;
            database.database.beginTransaction();
            ContentValues values = new ContentValues();
            double durationSeconds = duration.intValue();
            double seenPercent = percent * 100.0F;
            // For a 5400 s recording at 0.5, seen is 50*0.01*5400/60 = 45 minutes and seenpercent
            // is 50.
            values.put("seen", Integer.valueOf((int) (seenPercent * 0.01 * durationSeconds / 60.0)));
            values.put("seenpercent", Float.valueOf(percent * 100.0F));
            // The row is found by file ref; when no row matches, only a log line is written and
            // the transaction still commits.
            String where = "servicereffile = \"" + DatabaseHelper.escape(movieRef) + "\"";
            if (database.database.update("movies", values, where, null) == 0) {
                AppSettings.logMessage("saveMovieProgress: No file found: " + movieRef);
            }
            database.database.setTransactionSuccessful();
            database.database.endTransaction();
            // The property change tells movie list views to reload their cursor after the update.
            AppSettings.getInstance(this).firePropertyChange("MOVIE_LOCATION_CURSOR_REFRESH", null);

            if (this.isSaveMoviePosEnabled()) {
                // position in 90 kHz ticks
                double positionSeconds = currentEvent.duration * progressPercent;
                // 5400 s at 50 % gives 2700 s, stored as 243,000,000 ticks; negative values are
                // written as 0.
                long offset = (int) (positionSeconds * 0.01) * 90000;

                String result = "3:" + (offset < 0L ? 0L : offset);

                // check for cuts
                if (movieCuts != null) {

                    StringBuilder builder = new StringBuilder();

                    // All cut marks except type 3 are copied back as "type:value" pairs, so saving
                    // the position keeps the other marks.
                    for (Map.Entry<Integer, List<Long>> entry : movieCuts.cuts.entrySet()) {
                        Integer type = entry.getKey();
                        List<Long> cuts = entry.getValue();

                        if (type.intValue() != 3) {
                            for (Long cut : cuts) {
                                if (builder.length() > 0)
                                    builder.append(",");

                                builder.append(entry.getKey());
                                builder.append(":");
                                builder.append(cut);
                            }
                        }
                    }

                    String cutsString = builder.toString();

                    if (cutsString != null && cutsString.trim().length() > 0)
                        result = result + "," + cutsString;
                }

                // A result such as "3:243000000,1:900000" is queued for the recording's ref.
                MoviePositionSaveTask positionTask = new MoviePositionSaveTask("Movie position save task " + currentEvent.movieRef, 4, currentEvent.movieRef, result);
                TaskQueue tq = TaskQueue.getInstance(this);
                tq.add(positionTask);
            }
        }
    }

    /**
     * On by default, so narrated audio tracks are avoided when a track is chosen by language.
     */
    public boolean avoidNarrated() {
        ProfilePreferences prefs = ProfilePreferences.initialize(this);
        String key = prefs.resolveKey("avoid_narrated");
        return prefs.getPrefs().getBoolean(key, true);
    }

    @Override
    public int toDp(int value) {
        return AppSettings.dpToPx(value);
    }

    /**
     * Does nothing unless the sleep timer is active. A manual time that has passed, or no
     * interaction for the configured minutes, runs the shutdown action; both can fire in the same
     * pass.
     */
    public final void checkSleepTimer() {
        if (sleepTimerActive) {
            String autoShutdownTime = ProfilePreferences.initialize(this).getStringPref("sleeptimer", "0");
            String manualShutdownTime = ProfilePreferences.initialize(this).getStringPref("sleeptimer_manual", "");

            // check manual timer
            if (manualShutdownTime.length() > 0) {
                AppSettings.log("Sleeptimer manual active: " + manualShutdownTime, false, false, false);
                try {
                    // A manual value that cannot be parsed is ignored, so it never shuts down.
                    if (DatabaseHelper.getTimestampFormat().parse(manualShutdownTime).before(new Date())) {
                        // switch off
                        runOnUiThread(new SleepTimerAction(this));
                    }
                } catch (ParseException e) {
                }
            }

            // check auto timer
            if (autoShutdownTime.length() > 0 && lastInteraction != null && !autoShutdownTime.equals("0")) {
                // With "60" and the last interaction 61 minutes ago, the log shows -1/60 and the
                // check below fires.
                AppSettings.log("Sleeptimer auto active: " + (Integer.parseInt(autoShutdownTime) - (new Date().getTime() - lastInteraction.getTime()) / 1000L / 60L) + "/" + autoShutdownTime, false, false, false);

                if ((new Date().getTime() - lastInteraction.getTime()) / 1000L / 60L >= Integer.parseInt(autoShutdownTime)) {
                    // switch off
                    runOnUiThread(new SleepTimerAction(this));
                }
            }
        }
    }

    @Override
    public void logException(String message, Exception e) {
        AppSettings.logError(message, e);
    }

    @Override
    public boolean isAudioBoost() {
        ProfilePreferences prefs = ProfilePreferences.initialize(this);
        String key = prefs.resolveKey("audio_boost");
        return prefs.getPrefs().getBoolean(key, false);
    }

    /**
     * Only when picons are on: a transparent picon is set at once, so updateEventInfo does not
     * look up a cached picon, and an http logo is then loaded and delivered through onPiconLoaded
     * by service name.
     */
    public final void loadM3uPicon(EpgEvent eventM3u, M3uEntry playlistEntry) {
        ProfilePreferences prefs = ProfilePreferences.initialize(this);
        String key = prefs.resolveKey("check_usepicons");

        if (prefs.getPrefs().getBoolean(key, true)) {
            eventM3u.picon = BitmapFactory.decodeResource(getResources(), R.drawable.transparent_pixel);
            if (playlistEntry.logoUrl != null && playlistEntry.logoUrl.startsWith("http")) {

                if (piconTask != null) {
                    piconTask.cancel(true);
                }

                piconTask = new PiconLoader.UrlPiconLoader(this, playlistEntry.logoUrl, eventM3u.getServiceName());

                // Each load gets a new pool with one or two threads and a queue of two.
                ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 2, 1L, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(2, true));
                piconTask.executeOnExecutor(executor);
            }
        }
    }

    /**
     * Cast counts as available with the cast option on and devices found, or with a TV cast
     * connection; otherwise a TV cast check is queued when stored devices exist.
     */
    @Override
    public boolean isCastAvailable() {
        ProfilePreferences prefs = ProfilePreferences.initialize(this);
        String key = prefs.resolveKey("use_chromecast");
        SharedPreferences preferences = prefs.getPrefs();

        boolean result = (preferences.getBoolean(key, true) && CastManager.getInstance(this, this).hasCastDevices())
                || CastManager.getInstance(this, this).tvCastConnected;

        if (!result) {
            ProfilePreferences tvCastPrefs = ProfilePreferences.initialize(this);
            String tvCastKey = tvCastPrefs.resolveKey("use_tvcast");
            if (tvCastPrefs.getPrefs().getBoolean(tvCastKey, true) && ProfilePreferences.initialize(this).getStringPref("DEVICES", "").length() > 0) {
                TaskQueue tq = TaskQueue.getInstance(this);
                tq.add(new TvCastCheckTask("TVCastCheck", 3));
            }
        }

        return result;
    }

    /**
     * Returns the first timer of the current timer profile whose service ref equals the event's,
     * whatever time it is set for; null when nothing matches or the event has no ref.
     */
    public final TimerInfo findTimer(EpgEvent event) {
        for (TimerInfo timer : (ArrayList<TimerInfo>) (ArrayList) AppSettings.getInstance(this).getTimers(AppSettings.getInstance(this).getTimerProfile())) {
            if (event != null && event.getServiceRef() != null && event.getServiceRef().equals(timer.getServiceRef())) {
                return timer;
            }
        }
        return null;
    }

    /**
     * Gathers data for a problem report: stream URL, stored passwords, installation id, host, and,
     * when receiver info is present, receiver, host, timer, player and device details; otherwise
     * only receiverMissing is set.
     */
    @Override
    public ReportInfo createReportInfo() {
        ReportInfo reportInfo = new ReportInfo();

        reportInfo.streamUrl = mediaPlayer != null ? mediaPlayer.url : "";

        ReceiverInfo receiverInfo = StreamHelper.getInstance().getReceiverInfo();

        reportInfo.streamPassword = ProfilePreferences.initialize(this).getStringPref("edittext_password_stream", "");
        reportInfo.internalPassword = ProfilePreferences.initialize(this).getStringPref("edittext_password_internal", "");
        reportInfo.transcodePassword = ProfilePreferences.initialize(this).getStringPref("edittext_password_transcode", "");

        reportInfo.installationId = AppSettings.getInstallationId();

        reportInfo.configuredHost = ProfilePreferences.getInstance().getStringPref("edittext_host_streaming", "").replace("http://", "").replace("https://", "");

        if (receiverInfo != null) {
            reportInfo.receiverMissing = false;
            reportInfo.receiverImage = receiverInfo.imageVersion;
            reportInfo.receiverModel = receiverInfo.vendor + " " + receiverInfo.model;
            HostInfo hostInfo = AppSettings.getInstance(getApplicationContext()).getHostInfo(this, false);
            reportInfo.hostName = hostInfo.hostName;
            reportInfo.remote = !hostInfo.local;
            reportInfo.timerCount = ((ArrayList) AppSettings.getInstance(this).getTimers(AppSettings.getInstance(this).getTimerProfile())).size();

            if (mediaPlayer != null) {
                String hostStream = reportInfo.configuredHost;
                // The default port depends on the mode: the movie port for recordings, the service
                // port for live TV.
                String portStream = movieMode ? ProfilePreferences.getInstance().getStringPref("edittext_port_streaming_movie", "80") : ProfilePreferences.getInstance().getStringPref("edittext_port_streaming_service", "8001");
                String clearUrl = mediaPlayer.url;

                if (clearUrl.startsWith("http://") || clearUrl.startsWith("https://") || clearUrl.startsWith("rtsp://")) {
                    clearUrl = clearUrl.replace("http://", "").replace("https://", "").replace("rtsp://", "");

                    // hide passwords in the report
                    if (reportInfo.streamPassword.length() > 0)
                        clearUrl = clearUrl.replace(":" + reportInfo.streamPassword, "***");
                    if (reportInfo.internalPassword.length() > 0)
                        clearUrl = clearUrl.replace(":" + reportInfo.internalPassword, "***");
                    if (reportInfo.transcodePassword.length() > 0)
                        clearUrl = clearUrl.replace(":" + reportInfo.transcodePassword, "***");

                    if (clearUrl.indexOf(":") > 0) {
                        hostStream = clearUrl.substring(0, clearUrl.indexOf(":"));

                        if (hostStream.contains("@")) {
                            hostStream = hostStream.substring(hostStream.indexOf("@") + 1);
                        }

                        portStream = clearUrl.substring(clearUrl.indexOf(":") + 1);
                        if (portStream.contains("/"))
                            portStream = portStream.substring(0, portStream.indexOf("/"));

                        // Reachability is tested with the parsed host and port, using https when
                        // the URL had it.
                        reportInfo.streamReachable = StreamHelper.getInstance().checkConnection(hostStream, portStream, mediaPlayer.url.startsWith("https://"));
                    }
                }

                reportInfo.streamHost = hostStream;
                reportInfo.streamPort = portStream;
            }

            reportInfo.player = ProfilePreferences.initialize(this).getStringPref("global_player", "Internal");
            reportInfo.channelInfo = currentEvent != null ? (movieMode ? currentEvent.getTitle() : currentEvent.getServiceName()) : "";

            reportInfo.device = Build.DEVICE + " - " + Build.MODEL + " - " + Build.PRODUCT + " - " + Build.MANUFACTURER + " - " + Build.BRAND;

            reportInfo.bufferSize = ProfilePreferences.initialize(this).getIntPref("settings_buffer", 1000);

            reportInfo.openGl = ProfilePreferences.initialize(this).getIntPref("opengl_tv", -1);

            reportInfo.hardwareMode = ProfilePreferences.initialize(this).getIntPref("settings_hardware", 0);

        } else {
            // Without receiver info none of the host, player or device fields are filled.
            reportInfo.receiverMissing = true;
        }

        return reportInfo;
    }

    @Override
    public boolean isCastActive() {
        // Reports an active cast session only after setup is complete and with the cast option on,
        // which is on by default.
        if (isSetupComplete()) {
            ProfilePreferences prefs = ProfilePreferences.initialize(this);
            String key = prefs.resolveKey("use_chromecast");
            if (prefs.getPrefs().getBoolean(key, true))
                return CastManager.getInstance(this, this).isSessionActive();
        }

        return false;
    }

    /**
     * Cached after the first call: the global delay preference times 1000, replaced by the AC3
     * preference when the selected audio track's name contains "AC3"; with a preference of 200 the
     * result is 200,000.
     */
    public long getAudioDelay2() {
        try {
            if (audioDelayMs != -1L)
                return audioDelayMs;

            audioDelayMs = ProfilePreferences.initialize(getApplicationContext()).getIntPref("audio_delay_global", 0) * 1000L;

            boolean isAc3 = false;

            MediaPlayer mp = mediaPlayer;
            // The cache is already set before this loop, so if the loop throws, later calls return
            // the global value.
            Iterator<AudioTrack> iterator = mp.getAudioTracks().iterator();
            while (iterator.hasNext()) {
                AudioTrack audioTrack = iterator.next();
                if (audioTrack.id != mp.getAudioTrack())
                    continue;

                if (audioTrack.name != null && audioTrack.name.contains("AC3")) {
                    isAc3 = true;
                    break;
                }
            }

            if (isAc3) {
                audioDelayMs = ProfilePreferences.initialize(this).getIntPref("audio_delay_ac3", 0) * 1000L;
            }

            return audioDelayMs;
        } catch (Exception e) {
            AppSettings.logError("Exception in getAudioDelay()", e);
            return 0L;
        }
    }

    /**
     * Back closes the innermost open layer first: panel, channel list, details, settings, and only
     * then the activity.
     */
    @Override
    public void onBackPressed() {
        if (panelOpen)
            closePanel();
        else if (findViewById(R.id.chanelListLayout).getVisibility() == View.VISIBLE)
            hideChannelList();
        else if (getDetailsView().getVisibility() == View.VISIBLE)
            hideDetails();
        else if (getSettingsView().getVisibility() == View.VISIBLE)
            hideSettings();
        else
            finish();
    }

    /**
     * On connect, the player is rebuilt for casting and the stream started again, with a one-time
     * hint unless TV casting is used; any other state returns a casting player to local playback.
     */
    @Override
    public void onCastStateChanged(int state) {
        // 4: cast session connected
        if (state == 4) {
            AppSettings.getInstance(this).updateCastState(this, false, true);
            AppSettings.log("Chromecast: Connected", false, false, false);
            // Releasing, creating the player with new options and setting the URL again has to
            // happen in this order, because the options read the cast state.
            mediaPlayer.release(true, true, false);
            createPlayer(buildPlayerOptions());
            playUrl(buildStreamUrl(), currentEvent.iptv);
            startStream();

            ProfilePreferences prefs = ProfilePreferences.initialize(this);
            String key = prefs.resolveKey("chromecast_hint_displayed3");
            if (!prefs.getPrefs().getBoolean(key, false) && !CastManager.getInstance(this, this).isTvCastActive()) {
                ProfilePreferences.initialize(this).setBooleanPref("chromecast_hint_displayed3", true);

                AlertDialog.Builder alert = new AlertDialog.Builder(this, AppSettings.getInstance(this).getAlertDialogTheme());
                alert.setTitle(R.string.cast_hint_title);
                alert.setMessage(R.string.cast_hint_msg);
                alert.setPositiveButton(R.string.ok, null);
                Dialog alert_dialog = alert.create();
                try {
                    alert_dialog.show();
                } catch (Exception e) {
                }
            }
        } else {
            // Local playback is restored only when the current player is really casting, but the
            // UI state is refreshed for every cast state.
            if (mediaPlayer != null && mediaPlayer.isCasting()) {
                AppSettings.log("Chromecast: Stopping active state " + state, false, false, false);
                AppSettings.getInstance(this).resetPlaybackState();
                mediaPlayer.release(true, true, false);
                createPlayer(buildPlayerOptions());
                playUrl(buildStreamUrl(), currentEvent.iptv);
                startStream();
            }
            refreshState();
        }
    }

    /**
     * Screen size and orientation feed the player options, so they are rebuilt and applied; the
     * channel list, surface, timeline and controls are then adjusted to the new configuration.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        AppSettings.log("onConfigurationChanged", false, false, false);

        MediaPlayer player = mediaPlayer;
        if (player != null) {
            PlayerOptions playerOptions = buildPlayerOptions();
            player.log("------- mediaPlayer update OPTIONS ------------------");
            player.options = playerOptions;
            player.applySettings();
        }

        ListView lv = (ListView) findViewById(R.id.ListViewChannels);

        if (lv != null && lv.getVisibility() == View.VISIBLE) {
            lv.getLayoutParams().height = getScreenHeight() - AppSettings.dpToPx(50);
        }

        updateSurfaceSize();
        updateTimeline();
        hideControls(false);
        refreshState();
    }

    /**
     * Starts in this order: locale, cast listener, layout listener, aspect, property listener, the
     * launching intent, the sleep timer, swipe mode and activity classes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.setForeground(this, true);

        registerCastListener();

        AppSettings.log("onCreate", false, false, false);

        defaultVolumeApplied = false;

        // The layout listener is only added on a fresh start, not after a recreation with saved
        // state.
        if (savedInstanceState == null) {
            getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        aspectRatio = ProfilePreferences.initialize(getApplicationContext()).getIntPref("aspect_ratio", 0);
        AppSettings.getInstance(this).addPropertyListener(this);

        // The intent is handled before setActivityClasses, so settingsClass is still null while it
        // runs.
        handleIntent(getIntent());

        String autoShutdownTime = ProfilePreferences.initialize(this).getStringPref("sleeptimer", "0");
        String manualShutdownTime = ProfilePreferences.initialize(this).getStringPref("sleeptimer_manual", "");

        // The sleep timer is active when an auto shutdown other than "0" or a manual time is
        // stored.
        sleepTimerActive = ((autoShutdownTime.length() > 0 && !autoShutdownTime.equals("0")) || manualShutdownTime.length() > 0);

        startSleepTimer();

        updateSurfaceSize();

        setSwipeVolumeMode(ProfilePreferences.initialize(this).getStringPref("swipe_vol", "-1"));

        bufferingCount = 0;

        setActivityClasses(MainActivity.class, SettingsActivity.class, WizardActivityMaterial.class);
    }

    /**
     * Closes the cursor, removes this activity from the settings listeners, sets orientation back,
     * cancels pending tasks and both timers, clears the manual shutdown time, and leaves the cast
     * listener list before the base class is destroyed.
     */
    @Override
    public void onDestroy() {
        AppSettings.log("Destroying VideoActivity", false, false, false);

        if (cursor != null)
            cursor.close();

        AppSettings.getInstance(this).listeners.remove(this);

        setOrientation("AUTO");

        if (replaceMediaTask != null) {
            replaceMediaTask.cancel(true);
            replaceMediaTask = null;
        }

        if (piconTask != null) {
            piconTask.cancel(true);
            piconTask = null;
        }

        try {
            // The manual shutdown time does not outlive this activity; the auto shutdown
            // preference is kept.
            ProfilePreferences.initialize(this).setStringPref("sleeptimer_manual", "");

            if (sleepTimer != null)
                sleepTimer.cancel();

            if (quickTimer != null)
                quickTimer.cancel();
        } catch (Exception e) {
        }

        // The activity is removed from the AppSettings and CastManager listener lists before
        // super.onDestroy.
        CastManager castManager = CastManager.getInstance(this, this);
        if (castManager.listeners.contains(this))
            castManager.listeners.remove(this);

        super.onDestroy();
    }

    /**
     * Resizes the surface only when the decor view's height or width differs from the last values
     * seen.
     */
    @Override
    public void onGlobalLayout() {
        int height = getWindow().getDecorView().getHeight();
        boolean sizeChanged;
        if (lastScreenHeight != height) {
            lastScreenHeight = getWindow().getDecorView().getHeight();
            Log.d("Height changed", "" + getWindow().getDecorView().getHeight());
            sizeChanged = true;
        } else {
            sizeChanged = false;
        }
        if (lastScreenWidth != getWindow().getDecorView().getWidth()) {
            lastScreenWidth = getWindow().getDecorView().getWidth();
            Log.d("Width changed", "" + getWindow().getDecorView().getWidth());
            sizeChanged = true;
        }
        if (sizeChanged) {
            updateSurfaceSize();
        }
    }

    /**
     * For channel keys and the four extra media key codes, shows a one-time hint, then skips
     * within recordings or zaps for live services; all other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // Key codes 90 and 102 act like channel up, and 89 and 104 like channel down.
            if (isChannelUpKey(keyCode) || isChannelDownKey(keyCode) || keyCode == 90 || keyCode == 89 || keyCode == 102 || keyCode == 104) {
                ProfilePreferences prefs = ProfilePreferences.initialize(this);
                String key = prefs.resolveKey("remote_hint_shown");
                if (!prefs.getPrefs().getBoolean(key, false)) {
                    ProfilePreferences.initialize(this).setBooleanPref("remote_hint_shown", true);

                    // Display info
                    AlertDialog.Builder alert = new AlertDialog.Builder(this, AppSettings.getInstance(this).getAlertDialogTheme());

                    alert.setTitle(R.string.touchdevice_title);
                    alert.setMessage(R.string.touchdevice_msg);

                    alert.setPositiveButton(R.string.ok, null);

                    Dialog alert_dialog = alert.create();

                    try {
                        alert_dialog.show();
                    } catch (Exception e) {
                    }
                }

                if (currentEvent != null && currentEvent.isMovie()) { // recordings skip instead of zapping
                    // Recordings skip by "record_jump", 30 s by default, forward for up keys and
                    // backward for down keys.
                    if (isChannelUpKey(keyCode) || keyCode == 90 || keyCode == 102) {
                        seekRelative(getRecordJumpSeconds(0));
                        refreshState();
                        return true;
                    }
                    if (isChannelDownKey(keyCode) || keyCode == 89 || keyCode == 104) {
                        seekRelative(getRecordJumpSeconds(0) * -1);
                        refreshState();
                        return true;
                    }
                } else {
                    if (isChannelUpKey(keyCode) || keyCode == 90 || keyCode == 102) {
                        nextChannel();
                        return true;
                    }
                    if (isChannelDownKey(keyCode) || keyCode == 89 || keyCode == 104) {
                        previousChannel();
                        return true;
                    }
                }
            }

            AppSettings.log("Key pressed: " + keyCode, false, false, false);

        } catch (Exception e) {
            AppSettings.logError("Exception: onKeyDown ", e);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Any key release counts as user activity and restarts the auto shutdown count.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (sleepTimerActive) {
            lastInteraction = new Date();
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * A new intent to the running activity goes through the same handling as the launch intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        AppSettings.setForeground(this, true);
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    /**
     * Stops pending media and picon tasks and sets orientation back to AUTO; onPlaybackStarted
     * applies the chosen orientation again.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (replaceMediaTask != null) {
            replaceMediaTask.cancel(true);
            replaceMediaTask = null;
        }

        if (piconTask != null) {
            piconTask.cancel(true);
            piconTask = null;
        }

        setOrientation("AUTO");
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            AppSettings.log("onResume VideoActivity", false, false, false);
        } catch (Exception e) {
            AppSettings.logError("Exception in onResume", e);
        }
    }

    /**
     * Touches only mark activity for the sleep timer; returning false lets the touch reach other
     * handlers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (sleepTimerActive) {
            lastInteraction = new Date();
        }

        return false;
    }

    /**
     * The internal host defaults to the loopback address.
     */
    @Override
    public String getInternalHost() {
        return ProfilePreferences.getInstance().getStringPref("edittext_host_internal", "127.0.0.1");
    }

    /**
     * True when the current service has a stored aspect of 0 or more.
     */
    @Override
    public boolean hasAspectOverride() {
        if (currentEvent != null) {
            TrackSettings trackSettings = AppSettings.getInstance(this).getTrackSettings(currentEvent.getServiceRef());
            if (trackSettings != null && trackSettings.aspectRatio >= 0)
                return true;
        }
        return false;
    }

    /**
     * Fetched lazily and kept for later calls.
     */
    public final AudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    /**
     * Handles app-wide events; events that touch views run through runOnUiThread, because these
     * events can come from other threads.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        if ("TV_CAST_DEVICE_STATE".equals(event.getPropertyName())) {
            Objects.toString(event.getNewValue());

            // The new value must be a Boolean; a connected TV shows the cast button.
            CastManager.from(this).tvCastConnected = (Boolean) event.getNewValue();
            if ((Boolean) event.getNewValue()) {
                showCastButton();
            }
        } else if ("EVENTLIST_NOW_NEXT".equals(event.getPropertyName())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppSettings.log("Property change received: EVENTLIST_NOW_NEXT", false, false, false);
                    // With no playlist active, the current event is read again from the EPG; the
                    // field is replaced even when nothing is found, and only a real event triggers
                    // a redraw.
                    if (!mediaPlayer.playlist.active && serviceRef != null && serviceName != null) {
                        AppSettings.log("Property change received: EVENTLIST_NOW_NEXT Getting current event", false, false, false);
                        DatabaseHelper database = AppSettings.getInstance(VideoActivity.this).database;
                        if ((currentEvent = database.getCurrentEvent(serviceRef, serviceName, getNoDetailsText())) != null && !getNoDetailsText().equals(currentEvent.getTitle())) {
                            AppSettings.log("Refresh", false, false, false);
                            updateEventInfo(currentEvent);
                            refreshState();
                        } else {
                            AppSettings.log("Did not find a service event for " + serviceRef + "/" + serviceName + " / " + currentEvent, false, false, false);
                        }
                    }
                }
            });
        } else if ("MOVIE_INFO_AVAILABLE".equals(event.getPropertyName())) {
            // Cut marks are stored for the next onPlaybackStarted and onProgressChanged.
            this.movieCuts = (MovieCuts) event.getNewValue();
        } else if ("EPG_SINGLE_DATA_AVAILABLE".equals(event.getPropertyName())) {
            if (event.getNewValue() != null && event.getNewValue() instanceof Channel) {
                Channel channel = (Channel) event.getNewValue();
                // When new EPG data for the current service arrives, currentEvent is replaced by
                // getAdjacentEvent(false) and the state redrawn.
                if (currentEvent != null && currentEvent.getServiceRef() != null && currentEvent.getServiceRef().equals(channel.getServiceRef())) {
                    currentEvent = getAdjacentEvent(false);
                    refreshState();
                }
            }
        } else if ("BUY_COMPLETE".equals(event.getPropertyName())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (VideoActivity.this.hasNoAds())
                        findViewById(R.id.adViewLayout).setVisibility(View.GONE);
                }
            });
        } else if ("TIMER_REMOVED".equals(event.getPropertyName())) {
            updateRecordButtons();
        } else if ("RENDERER_DISCOVERED".equals(event.getPropertyName())) {
            // nothing to do
        } else if ("TIMER_UPDATED".equals(event.getPropertyName())) {
            updateRecordButtons();
        } else if ("TIMER_STATE_CHANGED".equals(event.getPropertyName())) {
            updateRecordButtons();
        } else if ("PICON_DOWNLOADED".equals(event.getPropertyName())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (event.getNewValue() instanceof Channel) {
                        Channel downloadedChannel = (Channel) event.getNewValue();

                        // The picon is loaded again from the app settings by service ref and
                        // applied only if it still belongs to the current event.
                        if (currentEvent != null && downloadedChannel.getServiceRef().equals(currentEvent.getServiceRef())) {
                            onPiconLoaded(AppSettings.getInstance(VideoActivity.this).loadPicon(currentEvent.getServiceRef()), currentEvent.getServiceName());
                        }

                    }
                }
            });
        } else if ("STATS_UPDATE".equals(event.getPropertyName())) {
            this.streamStats = (StreamStats) event.getNewValue();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppSettings.log("Calculated WIFI Level: 0 Link: 0", false, false, false);

                    // Only the first update changes the level to 0; it then shows the settings
                    // button while the progress bar is visible.
                    if (wifiLevel != 0) {
                        wifiLevel = 0;

                        if (settingsButton == null)
                            settingsButton = (ImageButton) findViewById(R.id.imageButtonSettings);

                        if (findViewById(R.id.progressBarLayout).getVisibility() == View.VISIBLE) {
                            settingsButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * True when the current service has a stored audio track of 0 or more.
     */
    @Override
    public boolean hasVolumeOverride() {
        if (currentEvent != null) {
            TrackSettings trackSettings = AppSettings.getInstance(this).getTrackSettings(currentEvent.getServiceRef());
            if (trackSettings != null && trackSettings.audioTrack >= 0)
                return true;
        }
        return false;
    }

    public List<Bouquet> getBouquetList() {
        return AppSettings.getInstance(this).getBouquets();
    }

    /**
     * True when the current service has a stored subtitle track of 0 or more.
     */
    @Override
    public boolean hasSubtitleOverride() {
        if (currentEvent != null) {
            TrackSettings trackSettings = AppSettings.getInstance(this).getTrackSettings(currentEvent.getServiceRef());
            if (trackSettings != null && trackSettings.subtitleTrack >= 0)
                return true;
        }
        return false;
    }

    /**
     * In simple mode events running now in the bouquet are queried, in advanced mode the bouquet's
     * services; either cursor has a "serviceref" column, which getAdjacentEvent reads.
     */
    public Cursor queryEventCursor() {
        if (!AppSettings.getInstance(this).advancedMode)
            return AppSettings.getInstance(this).database.queryEventsAt(new Date(), AppSettings.getInstance(this).getBouquet(currentBouquet));

        return AppSettings.getInstance(this).database.queryServices(currentBouquet, false);
    }

    @Override
    public boolean hasNoAds() {
        return !AppSettings.getInstance(this).isAdVersion();
    }

    /**
     * Parsed from a string preference; a value that is not a number throws.
     */
    public int defaultAudioIndex() {
        return Integer.parseInt(ProfilePreferences.initialize(this).getStringPref("default_audio", "0"));
    }

    /**
     * Collects the player settings from the preferences together with surfaces, screen sizes and
     * cast state; it is called for every new player and after configuration changes.
     */
    @Override
    public PlayerOptions buildPlayerOptions() {
        PlayerOptions playerOptions = new PlayerOptions();
        playerOptions.bufferSize = ProfilePreferences.initialize(getApplicationContext()).getIntPref("settings_buffer", 1000);
        playerOptions.deblocking = ProfilePreferences.initialize(getApplicationContext()).getIntPref("settings_deblocking", 0);
        playerOptions.chroma = ProfilePreferences.initialize(getApplicationContext()).getIntPref("settings_chroma", 2);

        ProfilePreferences frameSkipPrefs = ProfilePreferences.initialize(getApplicationContext());
        String frameSkipKey = frameSkipPrefs.resolveKey("frame_skip");
        playerOptions.frameSkip = frameSkipPrefs.getPrefs().getBoolean(frameSkipKey, true);

        ProfilePreferences stretchPrefs = ProfilePreferences.initialize(getApplicationContext());
        String stretchKey = stretchPrefs.resolveKey("audio_stretch");
        playerOptions.audioStretch = stretchPrefs.getPrefs().getBoolean(stretchKey, false);

        playerOptions.resampler = ProfilePreferences.initialize(getApplicationContext()).getIntPref("resampler", -1);

        ProfilePreferences deinterlacePrefs = ProfilePreferences.initialize(getApplicationContext());
        String deinterlaceKey = deinterlacePrefs.resolveKey("deinterlacing_tv");
        playerOptions.deinterlacing = deinterlacePrefs.getPrefs().getBoolean(deinterlaceKey, false);

        playerOptions.openGl = ProfilePreferences.initialize(getApplicationContext()).getIntPref("opengl_tv", -1);
        playerOptions.debug = false;
        playerOptions.subtitleColor = ProfilePreferences.initialize(getApplicationContext()).getStringPref("subtitle_color", "16777215");
        playerOptions.subtitleSize = ProfilePreferences.initialize(getApplicationContext()).getStringPref("subtitle_size", "16");

        ProfilePreferences boldPrefs = ProfilePreferences.initialize(getApplicationContext());
        String boldKey = boldPrefs.resolveKey("subtitle_bold");
        playerOptions.subtitleBold = boldPrefs.getPrefs().getBoolean(boldKey, false);

        ProfilePreferences backgroundPrefs = ProfilePreferences.initialize(getApplicationContext());
        String backgroundKey = backgroundPrefs.resolveKey("subtitle_background");
        playerOptions.subtitleBackground = backgroundPrefs.getPrefs().getBoolean(backgroundKey, true);

        playerOptions.playerArguments = AppSettings.getPlayerArguments();
        playerOptions.deinterlacingMode = ProfilePreferences.initialize(getApplicationContext()).getStringPref("deinterlacing_mode", "x");
        playerOptions.m2Hardware = ProfilePreferences.initialize(getApplicationContext()).getIntegerPref("m2hwnew", 0).intValue() == 1;
        playerOptions.castActive = isCastActive();
        playerOptions.backgroundPlayback = false;
        playerOptions.retryCount = 2;
        playerOptions.title = currentEvent != null ? currentEvent.getTitle() : "";
        playerOptions.playerFlags = AppSettings.getInstance(this).playerFlags;
        playerOptions.hardwareMode = ProfilePreferences.initialize(getApplicationContext()).getIntPref("settings_hardware", 0);

        ProfilePreferences ffmpegPrefs = ProfilePreferences.initialize(this);
        String ffmpegKey = ffmpegPrefs.resolveKey("ffmpeg_audio");
        playerOptions.ffmpegAudio = ffmpegPrefs.getPrefs().getBoolean(ffmpegKey, true);

        ProfilePreferences tunneledPrefs = ProfilePreferences.initialize(this);
        String tunneledKey = tunneledPrefs.resolveKey("tunneled_playback");
        playerOptions.tunneledPlayback = tunneledPrefs.getPrefs().getBoolean(tunneledKey, false);

        // Surfaces and views are kept as weak references, so the options do not hold the views in
        // memory.
        playerOptions.surface = new WeakReference<Surface>(((SurfaceView) findViewById(R.id.player_surface)).getHolder().getSurface());
        playerOptions.vlcSurface = new WeakReference<Surface>(((SurfaceView) findViewById(R.id.player_surface_vlc)).getHolder().getSurface());
        playerOptions.surfaceView = new WeakReference<SurfaceView>((SurfaceView) findViewById(R.id.player_surface));
        playerOptions.vlcSurfaceView = new WeakReference<SurfaceView>((SurfaceView) findViewById(R.id.player_surface_vlc));
        playerOptions.setSubtitleView(findViewById(R.id.exo_subtitles));
        playerOptions.setSubtitleSurface((SurfaceView) findViewById(R.id.subtitles_surface));

        playerOptions.screenWidth = getScreenWidth();
        playerOptions.castButtonState = AppSettings.getInstance(this).setupCastButton(true, null, this);
        playerOptions.screenHeight = getScreenHeight();

        // The raw height is read through a reflective getRealSize call, with getSize as fallback
        // and 1080 if both fail.
        int screenHeightRaw = 1080;
        try {
            WindowManager windowManager = getWindowManager();

            try {
                Point size = new Point();

                Display.class.getMethod("getRealSize", Point.class).invoke(windowManager.getDefaultDisplay(), size);
                screenHeightRaw = size.y;
            } catch (Exception ex) {

                Point size = new Point();
                windowManager.getDefaultDisplay().getSize(size);
                screenHeightRaw = size.y;
            }

        } catch (Exception e) {
        }

        playerOptions.rawScreenHeight = screenHeightRaw;

        ProfilePreferences passthroughPrefs = ProfilePreferences.initialize(getApplicationContext());
        String passthroughKey = passthroughPrefs.resolveKey("audio_passthrough");
        playerOptions.audioPassthrough = passthroughPrefs.getPrefs().getBoolean(passthroughKey, false);

        playerOptions.audioDevice = Integer.valueOf(ProfilePreferences.initialize(this).getStringPref("audio_device", "0"));
        // In portrait the oriented width is the screen width; in landscape width and height are
        // swapped.
        playerOptions.orientedWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? getScreenWidth() : getScreenHeight();
        playerOptions.orientedHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? getScreenHeight() : getScreenWidth();
        // EXO is used only when chosen and no cast session is active.
        playerOptions.useExoPlayer = "EXO".equals(ProfilePreferences.initialize(this).getStringPref("global_player", "Internal")) && !isCastActive();
        playerOptions.softwareDecoder = useSoftwareDecoder();

        return playerOptions;
    }

    public final int defaultSubtitleIndex() {
        return Integer.valueOf(ProfilePreferences.initialize(this).getStringPref("default_subtitles", "0"));
    }

    /**
     * Returns the display height and also saves it as "screen_height"; 1080 when the display
     * cannot be read.
     */
    @Override
    public int getScreenHeight() {
        WindowManager windowManager = getWindowManager();
        try {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            ProfilePreferences.initialize(this).setIntPref("screen_height", size.y);
            return size.y;
        } catch (Exception e) {
            return 1080;
        }
    }

    /**
     * Left zaps to the next service for live TV when no panel is open; the key is always consumed.
     */
    @Override
    public boolean onLeftKey() {
        if (currentEvent != null && !currentEvent.isMovie() && !panelOpen) {
            AppSettings.log("LEFT - Next channel", false, false, false);
            nextChannel();
        }

        return true;
    }

    /**
     * Builds an event from plain values. Start and end are epoch milliseconds and duration is
     * minutes, and empty or "0" values are skipped. A file name with "file=" becomes a receiver
     * file ref.
     */
    public final EpgEvent createFallbackEvent(String ref, String name, String title, String duration, String startTime, String endTime, String filename) {
        EpgEvent result = new EpgEvent();

        if (title == null || title.trim().length() == 0 || title.equals(name)) {
            if (filename != null && filename.contains("file://"))
                title = filename.substring(filename.lastIndexOf("/") + 1);
            else
                title = getNoDetailsText();
        }

        result.setTitle(title);

        result.ref = ref;
        result.key = EpgEvent.buildKey(ref, result.refType);

        result.setServiceName(name);

        if (startTime != null && startTime.length() > 0 && !startTime.equals("0")) {
            long start = Long.parseLong(startTime);
            result.day = result.dayOf(result.start = new Date(start));
            result.updateTimes();
        }

        if (endTime != null && endTime.length() > 0 && !endTime.equals("0")) {
            long end = Long.parseLong(endTime);
            result.setEnd(new Date(end));
        }

        // "90" becomes 5400 s; a value that is not a number throws from parseInt before anything
        // is set.
        if (duration != null && duration.length() > 0 && !duration.equals("0")) {
            int durationSeconds = Integer.parseInt(duration) * 60;

            try {
                result.duration = durationSeconds;
            } catch (Exception e) {
            }

            result.updateTimes();
        }

        if (filename != null) {
            // "...?file=/hdd/movie/x.ts" gives the file "/hdd/movie/x.ts" and the ref
            // "1:0:0:0:0:0:0:0:0:0:/hdd/movie/x.ts".
            if (filename.contains("file=")) {
                String recordingId = filename.substring(filename.lastIndexOf("file=") + "file=".length());

                result.movieRef = "1:0:0:0:0:0:0:0:0:0:" + recordingId;
                result.fileName = recordingId;
            } else {
                result.movieRef = filename;
                result.fileName = filename;
            }
        }

        return result;
    }

    /**
     * Returns the display width and also saves it as "screen_width"; 1920 when the display cannot
     * be read.
     */
    @Override
    public int getScreenWidth() {
        WindowManager windowManager = getWindowManager();
        try {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            ProfilePreferences.initialize(this).setIntPref("screen_width", size.x);
            return size.x;
        } catch (Exception e) {
            return 1920;
        }
    }

    /**
     * Right zaps to the previous service for live TV when no panel is open; the key is always
     * consumed.
     */
    @Override
    public boolean onRightKey() {
        if (currentEvent != null && !currentEvent.isMovie() && !panelOpen) {
            AppSettings.log("RIGHT - Prev channel", false, false, false);
            previousChannel();
        }

        return true;
    }

    /**
     * Returns the first service of currentBouquet as an event, or null for an empty result; the
     * cursor is closed in every case.
     */
    public final EpgEvent loadCurrentEvent() {
        if (isPremiumMode()) {
            cursor = AppSettings.getInstance(this).database.queryServicesExtended(currentBouquet, true, true);
        } else {
            cursor = AppSettings.getInstance(this).database.queryServices(currentBouquet, false);
        }
        try {
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                return null;
            }
            return AppSettings.getInstance(this).database.eventFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    @Override
    public void openOverlayStream() {
        openOverlay(true);
    }

    /**
     * The offset in minutes, used only when the event has one; 0 otherwise.
     */
    public int getEventOffsetMinutes() {
        if (currentEvent != null && currentEvent.hasOffset)
            return currentEvent.offsetMinutes;
        return 0;
    }

    /**
     * Queues a request for a recording's details (cut marks arrive later as MOVIE_INFO_AVAILABLE)
     * unless offline, syncing or unsupported, then starts the stream through the base class;
     * always returns true.
     */
    @Override
    public boolean playStream(boolean doReload) {
        AppSettings.log("Start stream: " + mediaPlayer.url, false, false, false);
        aspectRatio = getAspectRatio();

        updateRecordButtons();

        if (currentEvent != null && currentEvent.isMovie()
                && !AppSettings.getInstance(this).offlineMode
                && !AppSettings.getInstance(this).syncRunning
                && !AppSettings.getInstance(this).movieInfoUnsupported)
            TaskQueue.getInstance(this).add(new MovieInfoTask("Movie info task " + currentEvent.movieRef, 4, currentEvent.movieRef));

        super.playStream(doReload);
        return true;
    }

    public String getNoDetailsText() {
        return getString(R.string.no_details);
    }

    /**
     * Zaps forward: the next event becomes current, then zap preparation, button state, aspect,
     * service fields, an optional receiver zap, info bar, URL and a delayed media change follow,
     * in that order.
     */
    @Override
    public void nextChannel() {
        if ((currentEvent = getAdjacentEvent(false)) != null) {
            prepareZap();
            updateRecordButtons();
            aspectRatio = getAspectRatio();
            serviceRef = currentEvent.getServiceRef();
            serviceName = currentEvent.getServiceName();

            ProfilePreferences prefs = ProfilePreferences.initialize(this);
            String key = prefs.resolveKey("check_always_zap");
            if (prefs.getPrefs().getBoolean(key, false) && !StreamHelper.isStreamRef(currentEvent.getServiceRef())) {
                zapToCurrentService();
            }

            updateEventInfo(currentEvent);
            refreshState();
            playUrl(buildStreamUrl(), currentEvent.iptv);
            startPlayback();
        }
    }

    /**
     * Finds the event before or after the current one: in an active playlist the neighbouring
     * entry, otherwise the neighbouring row of the bouquet query with wrap-around, and finally the
     * next channel of the bouquet; null when none is found.
     */
    public EpgEvent getAdjacentEvent(boolean back) {
        MediaPlayer player = mediaPlayer;
        M3uPlaylist playlist = player.playlist;

        boolean forceSearch = false;

        // replace current event if required
        if (playlist.active) {
            M3uEntry playlistEntry = null;

            // Entries that are null are stepped over; going past either end turns the playlist
            // off.
            if (back) {
                if (playlist.index > 0) {
                    playlist.index--;
                    playlistEntry = playlist.currentEntry();

                    while (playlistEntry == null) {
                        if (playlist.index > 0) {
                            playlist.index--;
                            playlistEntry = playlist.currentEntry();
                        } else {
                            break;
                        }
                    }
                } else {
                    playlist.active = false;
                }

            } else {
                if (playlist.entries.size() > playlist.index + 1) {
                    playlist.index++;
                    playlistEntry = playlist.currentEntry();

                    while (playlistEntry == null) {
                        if (playlist.entries.size() > playlist.index + 1) {
                            playlist.index++;
                            playlistEntry = playlist.currentEntry();
                        } else {
                            break;
                        }
                    }

                } else {
                    playlist.active = false;
                }
            }

            // The player's current entry is updated even when null, which marks the end of the
            // playlist.
            player.currentEntry = playlistEntry;

            if (playlistEntry != null) {
                AppSettings.log("getServiceEvent M3U: " + playlistEntry.url, false, false, false);

                String description = playlistEntry.getName() + " / M3U [" + (mediaPlayer.playlist.index + 1) + "/" + (mediaPlayer.playlist.entries.size()) + "]";

                // Entry 3 of 10 is described as "Name / M3U [3/10]", and the entry URL is stored
                // as the event's stream URL.
                EpgEvent eventM3u = createFallbackEvent(playlistEntry.url, playlistEntry.getName(), description, "", "", "", null);
                eventM3u.setStreamUrl(playlistEntry.url);

                EpgEvent nextEvent = new EpgEvent();
                nextEvent.setTitle(playlistEntry.getGroup() + " " + playlistEntry.getInfo());

                eventM3u.next = nextEvent;
                eventM3u.iptv = true;

                loadM3uPicon(eventM3u, playlistEntry);

                return eventM3u;
            } else {
                // end of the playlist: continue with the service the playlist belongs to
                if (mediaPlayer.m3uServiceRef != null) {
                    if (currentEvent != null)
                        currentEvent.setServiceRef(mediaPlayer.m3uServiceRef);
                    basePath = null;
                }

                // The playlist is emptied and turned off, and forceSearch lets the query below
                // match the stream ref whose direct URL begins with the playlist's service ref.
                M3uPlaylist finishedPlaylist = mediaPlayer.playlist;
                finishedPlaylist.entries.clear();
                finishedPlaylist.active = false;

                forceSearch = true;
            }
        }

        // if currentEvent is null, start fallback mode and create event of type
        // fallback
        if (currentEvent == null) {
            AppSettings.log("CurrentEvent is null, using fallback", false, false, false);

            // A missing event is rebuilt from the stored service ref and name, so the search
            // always has a ref to compare.
            currentEvent = createFallbackEvent(serviceRef, serviceName, getNoDetailsText(), "", "", "", null);
        }

        // search for current event in the list
        if (isPremiumMode())
            cursor = AppSettings.getInstance(this).database.queryServicesExtended(currentBouquet, true, true);
        else
            cursor = queryEventCursor();

        if (cursor != null) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String currentEvent2Ref = cursor.getString(cursor.getColumnIndexOrThrow("serviceref"));

                // Only after a finished playlist can a row match by URL prefix instead of an equal
                // ref.
                boolean m3uFoundDirect = forceSearch && StreamHelper.isStreamRef(currentEvent2Ref) && mediaPlayer.m3uServiceRef != null
                        && StreamHelper.buildDirectUrl(currentEvent2Ref, null).startsWith(mediaPlayer.m3uServiceRef);

                if (currentEvent != null && (currentEvent.getServiceRef().equals(currentEvent2Ref) || m3uFoundDirect)) {
                    // Back from the first row wraps to the last; forward from the last row wraps
                    // to the first.
                    if (back) {
                        if (!cursor.isFirst())
                            cursor.moveToPrevious();
                        else {
                            cursor.moveToLast();
                        }

                        return AppSettings.getInstance(this).database.eventFromCursor(cursor);
                    }

                    if (!cursor.isAfterLast()) {
                        cursor.moveToNext();

                        if (cursor.isAfterLast()) {
                            cursor.moveToFirst();
                        }
                    } else
                        cursor.moveToFirst();

                    return AppSettings.getInstance(this).database.eventFromCursor(cursor);
                }

                cursor.moveToNext();
            }
        }

        // search service in bouquet
        Bouquet bouquet = AppSettings.getInstance(this).getBouquet(currentBouquet);

        AppSettings.log("Need fallback", false, false, false);

        // The bouquet fallback always returns the channel after the one matching serviceRef, even
        // when going back; the last channel has no successor and gives null.
        if (bouquet != null) {
            boolean currentFound = false;
            for (Channel channel : bouquet.getChannels()) {
                if (currentFound) {
                    AppSettings.log("Found fallback", false, false, false);
                    return createFallbackEvent(channel.getServiceRef(), channel.displayName, getNoDetailsText(), "", "", "", null);
                }
                if (channel.getServiceRef().equals(serviceRef))
                    currentFound = true;
            }
        }

        return null;
    }

    /**
     * Zaps backward with the same steps as nextChannel.
     */
    @Override
    public void previousChannel() {
        if ((currentEvent = getAdjacentEvent(true)) != null) {
            prepareZap();
            updateRecordButtons();
            aspectRatio = getAspectRatio();
            serviceRef = currentEvent.getServiceRef();
            serviceName = currentEvent.getServiceName();

            ProfilePreferences prefs = ProfilePreferences.initialize(this);
            String key = prefs.resolveKey("check_always_zap");
            if (prefs.getPrefs().getBoolean(key, false) && !StreamHelper.isStreamRef(currentEvent.getServiceRef())) {
                zapToCurrentService();
            }

            updateEventInfo(currentEvent);
            refreshState();
            playUrl(buildStreamUrl(), currentEvent.iptv);
            startPlayback();
        }
    }

    /**
     * Button groups map to their jump preferences (0: 30 s, 1: 30 s, 2: 60 s, 3: 300 s by
     * default); any other number gives 10 s.
     */
    public int getRecordJumpSeconds(int buttonNumber) {
        if (buttonNumber == 0)
            return ProfilePreferences.initialize(this).getIntPref("record_jump", 30);
        if (buttonNumber == 1)
            return ProfilePreferences.initialize(this).getIntPref("record_jump_1_3", 30);
        if (buttonNumber == 2)
            return ProfilePreferences.initialize(this).getIntPref("record_jump_4_6", 60);
        if (buttonNumber == 3)
            return ProfilePreferences.initialize(this).getIntPref("record_jump_7_9", 300);

        return 10;
    }

    /**
     * Down, left and channel-down keys all count as channel down.
     */
    public boolean isChannelDownKey(int keyCode) {
        return (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN);
    }

    /**
     * Up, right and channel-up keys all count as channel up.
     */
    public boolean isChannelUpKey(int keyCode) {
        return (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_CHANNEL_UP);
    }

    @Override
    public void postInit() {
    }

    /**
     * Called by handleIntent when only the placeholder title could be found; it does nothing in
     * this class.
     */
    public void onNoEventFound() {
    }

    /**
     * Always false here, so addTimer in advanced mode always shows the quick timer dialog.
     */
    public boolean isTimerAddBlocked() {
        return false;
    }

    @Override
    public void onDurationChanged(int durationInSeconds) {
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_video_player;
    }

    @Override
    public void onBufferingUpdate(int value) {
    }

    @Override
    public boolean supportsZapping() {
        return true;
    }

    @Override
    public void setActivatedChannel(String channelRef) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    @Override
    public void onPlayerCreated(MediaPlayer player) {
    }

    /**
     * Waits a given number of milliseconds in the background, then asks the activity's player to
     * replace its media on the UI thread; cancelling it during the wait stops the replacement.
     */
    public static class ReplaceMediaTask extends AsyncTask<Void, Void, Void> {

        public final VideoActivity activity;
        /**
         * Remaining wait in milliseconds; it counts down by 50 with each sleep.
         */
        public int duration;

        public ReplaceMediaTask(VideoActivity activity, int duration) {
            this.activity = activity;
            this.duration = duration;
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The cancel flag is checked every 50 ms, so 100 ms takes two sleeps and a cancel
                // ends the wait within one step.
                while (!isCancelled() && duration > 0) {
                    Thread.sleep(50L);
                    duration -= 50;
                }
            } catch (InterruptedException e) {
            }
            return null;
        }

        /**
         * AsyncTask does not call this after a cancel, so only the last scheduled task swaps the
         * media.
         */
        @Override
        public void onPostExecute(Void result) {
            VideoActivity activity = this.activity;

            try {
                // The field is cleared first, so startPlayback can create a new task while this
                // one finishes.
                activity.replaceMediaTask = null;

                if (activity.mediaPlayer != null) {
                    AppSettings.log("Replacing media: " + activity.mediaPlayer.url, false, false, false);
                    activity.mediaPlayer.replaceMedia();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onPreExecute() {
        }
    }
}
