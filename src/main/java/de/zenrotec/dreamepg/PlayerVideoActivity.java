/*
 * Full-screen video playback screen for receiver services, recordings, playlists and URLs handed
 * over by intent. handleIntent turns the launching intent into a Program kept in the static
 * currentEvent, getStreamUrl derives a URL from it, playStream hands that URL to the inherited
 * prepareStream, and startStreamWith refreshes the on-screen controls. Channel changes go through
 * navigateEvent, which steps either through the player's playlist entries or through a bouquet
 * events cursor, followed by the same update-and-play sequence. onStateChanged reacts to player
 * events: it retries once on error, applies per-service aspect, audio and subtitle choices stored
 * as TimeRange rows, and applies default volume and brightness once. AppSettings property events
 * and a once-a-minute timer keep the info bar, record buttons and sleep timer up to date while the
 * activity lives.
 */
package de.zenrotec.dreamepg;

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
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;

import com.google.android.exoplayer2.ui.SubtitleView;
import de.zenrotec.tvh.player.R;

import app.billing.AdManager;
import app.billing.DetailsDialogListener;
import app.billing.InappPurchase;
import app.billing.ProfilePreferences;
import app.billing.SleepTimerDialog;
import app.billing.ThemeManager;
import app.dialog.DateDialogCallback;
import app.dialog.TimeCallback;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.enigma2.TvheadendProvider;
import app.database.DatabaseHelper;
import app.dialogs.ChangelogDialog;
import app.data.EpgItem;
import app.data.Program;
import app.data.ServiceList;
import app.data.TimeRange;
import app.task.DataUpdateTask;
import app.task.EpgUpdateTask;
import app.task.Task;
import app.task.TaskManager;
import app.task.ZapAction;
import app.timer.edit.TimerModel;
import app.media.player.CastDiscoveryManager;
import app.media.player.CastStateObserver;
import app.media.player.CodeMessagePair;
import app.media.player.ConnectionInfo;
import app.media.player.MediaInfo;
import app.media.player.PlayerBase;
import app.media.player.PlayerBaseActivity;
import app.media.player.PlayerConfig;
import app.media.player.PlayerEvent;
import app.media.player.PlayerRunner;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.util.AndroidUtil;

import wei.mark.standout.StandOutWindow;
import org.apache.commons.lang3.time.FastDateFormat;

public class PlayerVideoActivity extends PlayerBaseActivity implements View.OnTouchListener, PropertyChangeListener,
        ViewTreeObserver.OnGlobalLayoutListener, DateDialogCallback, TimeCallback, CastStateObserver {
    public AudioManager audioManager;
    public ImageButton settingsButton;
    public Object wifiStats;
    public TextView nowTimeView;
    public TextView nextTimeView;
    /**
     * Last date returned by either picker callback; the time picker and the date picker both write
     * here, so whichever fires last wins.
     */
    public Date lastTimeDate;
    /**
     * One "HH:mm" formatter serves the start/end prefixes in updateEventInfo and the clock text in
     * showLockedControls; FastDateFormat instances are thread-safe, so a single shared field is
     * enough.
     */
    public FastDateFormat timeFormat = FastDateFormat.getInstance("HH:mm");
    public List<TextView> textViews = new ArrayList<>();

    /**
     * The result feeds PlayerConfig.customCodecSelector. It is true when the global player is
     * SOFTWARE. With EXO and no cast session it follows the use_exo_software option. Every other
     * player gives false.
     */
    @Override
    public boolean isHardwareDecoding() {
        if ("SOFTWARE".equals(ProfilePreferences.initialize(this).getStringPref("global_player", "Internal"))) {
            return true;
        }

        if ("EXO".equals(ProfilePreferences.initialize(this).getStringPref("global_player", "Internal")) && !isCasting()) {
            ProfilePreferences preferences = ProfilePreferences.initialize(getApplicationContext());
            String key = preferences.resolveKey("use_exo_software");
            boolean exoSw = preferences.getPrefs().getBoolean(key, false);
            return exoSw;
        }

        return false;
    }

    @Override
    public void onPiconDownloaded(Bitmap bitmap, String serviceName) {
        if (bitmap != null && currentEvent != null && currentEvent.getServiceName().equals(serviceName)) {
            currentEvent.icon = bitmap;
            updateEventInfo(currentEvent);
        }
    }

    /**
     * Profile flag, default true, passed with getDefaultAudio to player.findAudioTrack in
     * playInBackground and in the PLAYING branch of onStateChanged.
     */
    public boolean avoidNarrated() {
        ProfilePreferences preferences = ProfilePreferences.initialize(this);
        String key = preferences.resolveKey("avoid_narrated");
        boolean avoidNarrated = preferences.getPrefs().getBoolean(key, true);
        return avoidNarrated;
    }

    @Override
    public void togglePlayback() {
        if (swipeVolumeDialogShown) {
            return;
        }

        swipeVolumeDialogShown = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                AppSettings.getInstance(PlayerVideoActivity.this).getAlertDialogTheme());

        builder.setTitle(R.string.swipe_volume_title);
        builder.setMessage(R.string.swipe_volume_msg);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                applySwipeMode("1");
                ProfilePreferences.initialize(PlayerVideoActivity.this).setStringPref("swipe_vol", "1");
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                applySwipeMode("0");
                ProfilePreferences.initialize(PlayerVideoActivity.this).setStringPref("swipe_vol", "0");
            }
        });

        final Dialog alert = builder.create();

        // Any exception from show is swallowed, so a dialog that cannot be attached simply does
        // not appear and the flag above stays set.
        try {
            alert.show();
        } catch (Exception e) {
        }
    }

    /**
     * Runs once from startClockTimer and then every minute on the UI thread. Two independent modes
     * are checked in order: a manual stop time in "sleeptimer_manual" and an inactivity limit in
     * "sleeptimer" minutes measured from lastUserActivity, which onKeyUp and onTouch refresh.
     * Either mode posts a SleepTimerDialog; nothing here clears sleepTimerActive.
     */
    public final void checkSleepTimer() {
        if (sleepTimerActive) {
            String sleepTime = ProfilePreferences.initialize(PlayerVideoActivity.this).getStringPref("sleeptimer", "0");
            String sleepTimerManualStop = ProfilePreferences.initialize(PlayerVideoActivity.this).getStringPref("sleeptimer_manual", "");

            if (sleepTimerManualStop.length() > 0) {
                AppSettings.log("Sleeptimer manual active: " + sleepTimerManualStop, false, false, false);

                try {
                    // The stored text must match DatabaseHelper's date-time format; an unparsable
                    // value is caught and ignored, so manual mode then never fires.
                    Date stopTime = DatabaseHelper.getDateTimeFormat().parse(sleepTimerManualStop);
                    if (stopTime.before(new Date())) {
                        runOnUiThread(new SleepTimerDialog(PlayerVideoActivity.this));
                    }
                } catch (ParseException e) {
                }
            }

            if (sleepTime.length() > 0 && lastUserActivity != null) {
                // "0" turns the inactivity mode off; the manual check above has already run, so a
                // manual stop still works with auto mode off.
                if (sleepTime.equals("0")) {
                    return;
                }
                // Logs remaining over total minutes: with "30" and 12 minutes since the last key
                // or touch the text is "18/30". The comparison below uses whole minutes from
                // integer division: 1880 s idle gives 31, and 31 >= 30 posts the dialog.
                AppSettings.log("Sleeptimer auto active: " + (Integer.valueOf(sleepTime) - ((new Date().getTime() - lastUserActivity.getTime()) / 1000) / 60 + "/" + sleepTime), false, false, false);
                // Sleep timer on, last user activity more than x minutes ago
                if (((new Date().getTime() - lastUserActivity.getTime()) / 1000) / 60 >= Integer.valueOf(sleepTime)) {
                    runOnUiThread(new SleepTimerDialog(PlayerVideoActivity.this));
                }
            }
        }
    }

    @Override
    public boolean hasServiceList() {
        return !isLive && !isIptv;
    }


    /**
     * Only when "check_usepicons" is on (default true). A transparent placeholder goes into
     * event.icon first, so updateEventInfo shows no database picon while the download runs.
     * Downloads start only for channel ids beginning with "http"; a running download is cancelled
     * first, so only the newest request can reach onPiconDownloaded.
     */
    public final void loadPicon(Program event, MediaInfo entry) {
        ProfilePreferences preferences = ProfilePreferences.initialize(this);
        String key = preferences.resolveKey("check_usepicons");
        boolean checkUsePicons = preferences.getPrefs().getBoolean(key, true);
        if (checkUsePicons) {
            event.icon = BitmapFactory.decodeResource(getResources(), R.drawable.transparent_pixel);
            if (entry.channelId != null && entry.channelId.startsWith("http")) {
                if (piconTask != null) {
                    piconTask.cancel(true);
                }
                piconTask = new PiconDownloadTask(this, entry.channelId, event.getServiceName());
                piconTask.executeOnExecutor(TaskManager.newRunnerPool(2, 2));
            }
        }
    }

    /**
     * Returns the first active timer whose channel key equals the event's service reference, so
     * any active timer on the same service counts regardless of its time. A null event or null
     * reference yields null after scanning the list. The raw-type double cast only changes the
     * static element type; no elements are converted.
     */
    public final TimerModel findTimerFor(Program event) {
        for (TimerModel timerObj : (ArrayList<TimerModel>) (ArrayList) AppSettings.getInstance(this)
                .getActiveTimers(AppSettings.getInstance(this).getTimers())) {
            if (event != null && (event.getServiceRef() != null) && event.getServiceRef().equals(timerObj.getChannelKey()))
                return timerObj;
        }
        return null;
    }


    /**
     * -1 means "no value set here", making getAudioDelay2 fall back to the profile setting.
     */
    public long audioDelay = -1L;

    /**
     * With audioDelay at -1 the profile int "audio_delay_global" is multiplied by 1000, so a
     * stored 250 returns 250000; any other audioDelay is returned unchanged. Any exception is
     * logged and yields 0, and the PLAYING branch passes the value to player.setTimestamp only
     * when it is non-zero.
     */
    public long getAudioDelay2() {
        try {
            if (audioDelay == -1) {
                int returnValue = ProfilePreferences.initialize(this.getApplicationContext()).getIntPref("audio_delay_global", 0);
                return (long) (returnValue * 1000);
            } else
                return audioDelay;
        } catch (Exception e) {
            AppSettings.logError("Exception in getAudioDelay()", e);
        }

        return 0;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        try {
            super.attachBaseContext(AppSettings.applyLanguage(newBase));
        } catch (Exception e) {
            AppSettings.logError("Exception in attachBaseContext", e);
        }
    }

    /**
     * Created lazily and cached, so getVolumeLevel and setVolumeLevel share one AudioManager.
     */
    public final AudioManager getAudioManager() {
        if (this.audioManager == null)
            this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return this.audioManager;
    }

    @Override
    public int getBrightnessLevel() {
        float newBrightness = getWindow().getAttributes().screenBrightness;

        Integer returnValue = Integer.valueOf(Float.valueOf(Math.round(newBrightness * 10)).toString().replace(".0", ""));
        if (returnValue == null || returnValue < 0)
            return 5;
        return returnValue;
    }

    /**
     * Stored as a string; a non-numeric value makes Integer.valueOf throw. A value above 0 turns
     * on automatic audio track choice in playInBackground and onStateChanged.
     */
    public int getDefaultAudio() {
        return Integer.valueOf(ProfilePreferences.initialize(PlayerVideoActivity.this).getStringPref("default_audio", "0"));
    }

    @Override
    public int getDefaultAspect() {
        if (currentEvent != null) {
            TimeRange settings = AppSettings.getInstance(this).getServiceSettings(currentEvent.getServiceRef());
            if (settings != null && settings.aspect >= 0)
                return settings.aspect;
        }

        return ProfilePreferences.initialize(this.getApplicationContext()).getIntPref("aspect_ratio", 0);
    }

    public final Program createEvent(String serviceRef, String serviceName, String title, String duration,
                                     String start, String end, String file) {
        Program event = new Program();
        if (title == null || title.trim().length() == 0 || title.equals(serviceName)) {
            if (file != null && file.contains("file://")) {
                title = file.substring(file.lastIndexOf("/") + 1);
            } else {
                title = getString(R.string.no_details);
            }
        }
        event.setChannelName(title);
        event.serviceRef = serviceRef;
        event.setServiceName(serviceName);

        // start and end are epoch milliseconds; empty or "0" leaves them unset. When several are
        // given, updateEndTime runs after the start, setEndTime follows, and updateEndTime runs
        // once more after the duration.
        if (start != null && start.length() > 0 && !start.equals("0")) {
            long startMillis = Long.valueOf(start);
            event.setStartTime(new Date(startMillis));
            event.updateEndTime();
        }

        if (end != null && end.length() > 0 && !end.equals("0")) {
            long endMillis = Long.valueOf(end);
            event.setEndTime(new Date(endMillis));
        }

        // duration is in minutes: "90" becomes 5400 seconds.
        if (duration != null && duration.length() > 0 && !duration.equals("0")) {
            int seconds = Integer.valueOf(duration) * 60;
            try {
                event.durationSeconds = seconds;
            } catch (Exception e) {
            }
            event.updateEndTime();
        }

        // A recording: extra holds its file path and extraInfo its file reference.
        if (file != null) {
            event.extraInfo = file;
            event.extra = file;
        }

        return event;
    }

    @Override
    public int getDefaultAudioTrack() {
        if (currentEvent != null) {
            TimeRange settings = AppSettings.getInstance(this).getServiceSettings(currentEvent.getServiceRef());
            if (settings != null && settings.audioTrack >= 0)
                return settings.audioTrack;
        }

        return 0;
    }

    /**
     * Reads the first event row of currentBouquetRef's events and returns null on an empty result.
     * The cursor is also stored in the shared cursor field and closed in finally, so the field
     * afterwards refers to a closed cursor that navigateEvent replaces.
     */
    public final Program loadCurrentEvent() {
        Cursor eventCursor = cursor = AppSettings.getInstance(this).database.getEventsCursorForBouquet(currentBouquetRef, true, true);
        try {
            eventCursor.moveToFirst();
            if (cursor.isAfterLast()) {
                return null;
            }
            return AppSettings.getInstance(this).database.readEventFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    @Override
    public int getDefaultSubtitleTrack() {
        if (currentEvent != null) {
            TimeRange settings = AppSettings.getInstance(this).getServiceSettings(currentEvent.getServiceRef());
            if (settings != null && settings.subtitleTrack >= 0)
                return settings.subtitleTrack;
        }

        return 0;
    }

    /**
     * Returns the priority that onVolumeChanged stores as a whole percentage; the PLAYING branch
     * multiplies it by 60 before seekToPosition, so 25 seeks to 1500.
     */
    public int getSubtitleOffset() {
        if (currentEvent != null && currentEvent.hasPriority)
            return currentEvent.priority;

        return 0;
    }

    /**
     * Static, so the current program outlives this instance and is seen by every later instance;
     * handleIntent, the channel-switch methods and propertyChange all replace it.
     */
    public static Program currentEvent;
    /**
     * Bouquet name (ServiceList.getChannelName) used to query the events cursor and to find the
     * bouquet for fallback navigation.
     */
    public static String currentBouquetRef;
    public String currentServiceRef;
    public String currentServiceName;

    /**
     * delay is an index into getAudioDelays; an index outside the list throws.
     */
    @Override
    public int formatDelay(int delay) {
        return (Integer) ((ArrayList) AppSettings.getInstance(this).getAudioDelays()).get(delay);
    }

    /**
     * previous steps back, next steps forward, and both false returns the row for the current
     * service itself, which propertyChange uses to reload details. Playlist mode is tried first;
     * otherwise the current service is searched in the bouquet events cursor, and if it is absent
     * there the bouquet's shown items supply a fallback. Returns null when nothing fits.
     */
    public Program navigateEvent(boolean previous, boolean next) {
        boolean customEvent = false;

        // playbackState.finished marks an active playlist here: stepping moves index and skips
        // null entries. Example with 5 entries and index 2, next gives index 3 and the title "name
        // / M3U [4/5]".
        if (player.playbackState.finished && (previous || next)) {
            MediaInfo entry;
            if (previous) {
                if (player.playbackState.index > 0) {
                    player.playbackState.index--;
                    entry = player.playbackState.getCurrentEntry();
                    while (entry == null && player.playbackState.index > 0) {
                        player.playbackState.index--;
                        entry = player.playbackState.getCurrentEntry();
                    }
                } else {
                    // Stepping past either end gives no entry and clears finished, which ends
                    // playlist mode and falls through to the bouquet search below with customEvent
                    // set.
                    entry = null;
                    player.playbackState.finished = false;
                }
                player.playlistEntry = entry;

            } else {
                if (player.playbackState.entries.size() > player.playbackState.index + 1) {
                    player.playbackState.index++;
                    entry = player.playbackState.getCurrentEntry();
                    while (entry == null && player.playbackState.entries.size() > player.playbackState.index + 1) {
                        player.playbackState.index++;
                        entry = player.playbackState.getCurrentEntry();
                    }
                } else {
                    entry = null;
                    player.playbackState.finished = false;
                }
                player.playlistEntry = entry;
            }

            if (entry != null) {
                AppSettings.log("getServiceEvent M3U: " + entry.eventDescription, false, false, false);
                Program event = createEvent(entry.eventDescription, entry.getBestName(),
                        entry.getBestName() + " / M3U [" + (player.playbackState.index + 1) + "/"
                                + player.playbackState.entries.size() + "]", "", "", "", null);
                event.setServiceRef(entry.eventDescription);
                Program nextEvent = new Program();
                nextEvent.setChannelName(entry.getEventTitleOrEmpty() + " " + entry.getBestSubtitle());
                event.linkedProgram = nextEvent;
                event.direct = true;
                loadPicon(event, entry);
                return event;
            }

            // On leaving the playlist, the playlist's media path becomes the current service
            // reference and baseUrl is cleared, so getStreamUrl no longer builds from the intent's
            // base URL.
            if (player.lastMediaPath != null) {
                if (currentEvent != null) {
                    currentEvent.setServiceRef(player.lastMediaPath);
                }
                baseUrl = null;
            }

            player.playbackState.entries.clear();
            player.playbackState.finished = false;
            customEvent = true;
        }

        // Without a current event a placeholder is built from currentServiceRef, so the reference
        // comparison below never sees a null event.
        if (currentEvent == null) {
            AppSettings.log("CurrentEvent is null, using fallback", false, false, false);
            currentEvent = createEvent(currentServiceRef, currentServiceName, getString(R.string.no_details), "", "", "", null);
        }

        // A fresh cursor is queried on every call; the previous one is closed first so only one is
        // open at a time.
        if (cursor != null)
            cursor.close();
        cursor = AppSettings.getInstance(this).database.getEventsCursorForBouquet(currentBouquetRef, true, true);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String id = cursor.getString(cursor.getColumnIndexOrThrow("serviceref"));
            // After a playlist ends, a bouquet row also matches when its IPTV URL begins with the
            // playlist's media path, so navigation continues from the bouquet entry that opened
            // the playlist.
            boolean playlistMatch = customEvent && Enigma2Client.isStreamUrl(id) && player.lastMediaPath != null
                    && Enigma2Client.getIptvUrl(id, null).startsWith(player.lastMediaPath);

            if (currentEvent.getServiceRef().equals(id) || playlistMatch) {
                // Wraps around: previous on the first row moves to the last row. For next with
                // rows 0..2 and a match on row 2, moveToNext goes past the end and moveToFirst
                // returns row 0.
                if (previous) {
                    if (!cursor.isFirst()) {
                        cursor.moveToPrevious();
                    } else {
                        cursor.moveToLast();
                    }
                    return AppSettings.getInstance(this).database.readEventFromCursor(cursor);
                } else if (next) {
                    if (!cursor.isAfterLast()) {
                        cursor.moveToNext();
                        if (cursor.isAfterLast())
                            cursor.moveToFirst();
                    } else {
                        cursor.moveToFirst();
                    }

                    return AppSettings.getInstance(this).database.readEventFromCursor(cursor);
                } else {
                    return AppSettings.getInstance(this).database.readEventFromCursor(cursor);
                }
            }

            cursor.moveToNext();
        }

        // Reached when the current service has no row in the events cursor. This walk only returns
        // the item that directly follows currentServiceRef in the shown list, with a no-details
        // title; a last or missing service yields null.
        ServiceList bouquet = AppSettings.getInstance(this).findBouquetByName(currentBouquetRef);
        AppSettings.log("Need fallback", false, false, false);

        if (bouquet != null) {
            boolean next2 = false;
            for (EpgItem i : bouquet.getShownItems()) {
                if (next2) {
                    AppSettings.log("Found fallback", false, false, false);
                    return createEvent(i.getServiceRef(), i.serviceName, getString(R.string.no_details), "", "", "", null);
                }

                if (i.getServiceRef().equals(currentServiceRef)) {
                    next2 = true;
                }
            }
        }

        return null;
    }

    @Override
    public View getInfoView() {
        return findViewById(R.id.detailsLayout);
    }

    public String getStreamUrl() {
        // Chooses a URL by event kind. References that are stream URLs go through getIptvUrl.
        // Recordings (hasExtraInfo) are built from the file path in extra. Live services use
        // baseUrl from the intent plus the URL-encoded reference unless transcoding is on;
        // otherwise, or without a baseUrl, buildStreamUrl combines the credentials prefix with the
        // reference. Returns null when there is no current event.
        if (currentEvent != null) {
            String streamUrl = null;
            String id = currentEvent.getServiceRef();

            if (Enigma2Client.isStreamUrl(id)) {
                streamUrl = Enigma2Client.getIptvUrl(id, currentEvent.getServiceName());
            } else {
                boolean preRecorded = currentEvent.hasExtraInfo();
                // The prefix depends on transcoding and on whether a recording is played.
                String safeUrl = Enigma2Client.getCredentialsPrefix(this, transcode, preRecorded);

                if (currentEvent.hasExtraInfo()) {
                    streamUrl = Enigma2Client.getInstance().buildStreamUrl(safeUrl, null, currentEvent.extra, transcode, false);
                } else {
                    if (baseUrl != null) {
                        if (transcode) {
                            streamUrl = Enigma2Client.getInstance().buildStreamUrl(safeUrl, currentEvent.getServiceRef(), null, transcode, false);
                        } else {
                            streamUrl = baseUrl + "/" + Enigma2Client.urlEncode(currentEvent.getServiceRef());
                        }
                    } else {
                        streamUrl = Enigma2Client.getInstance().buildStreamUrl(safeUrl, currentEvent.getServiceRef(), null, transcode, false);
                    }

                }
            }

            return streamUrl;
        }

        return null;
    }

    // Cursor for loading events
    public Cursor cursor = null;
    /**
     * Counts BUFFERING_AFTER_START events; replaceMedia and onCreate reset it.
     */
    public int bufferCount;
    /**
     * Limits the buffer hint to once per activity instance; bufferCount resets do not clear it.
     */
    public boolean bufferDialogShown;
    public PiconDownloadTask piconTask;
    public ReplaceMediaTask replaceMediaTask;
    public boolean isIptv = false;
    /**
     * Last URL already retried after an error; a second error on the same URL shows the error
     * dialog instead of another retry.
     */
    public String lastUrl;

    /**
     * Dispatches on the intent action: STREAM and PIP start the first event of the first TV
     * bouquet, WINDOW_CLOSE finishes the activity, and VIEW with a data URL plays a live service
     * or a recording described by the extras. Any java.lang.Error is reported through error and
     * any other exception through logError, so a bad intent never propagates.
     */
    public final void handleIntent(Intent aIntent) {
        boolean setTitleToMovie = false;
        try {
            if (aIntent != null && "de.zenrotec.dreamepg.STREAM".equals(aIntent.getAction())) {
                AppSettings.logMessage("de.zenrotec.dreamepg.STREAM");
                try {
                    // Uses the first TV bouquet and its first event row. Zapping the receiver
                    // happens only with "check_always_zap" on and a reference that is not a stream
                    // URL.
                    currentBouquetRef = ((ServiceList) AppSettings.getInstance(this).getTvBouquets().get(0)).getChannelName();
                    currentEvent = loadCurrentEvent();

                    if (currentEvent != null) {
                        initBouquetList();
                        aspectMode = getDefaultAspect();
                        currentServiceRef = currentEvent.getServiceRef();
                        currentServiceName = currentEvent.getServiceName();

                        boolean alwaysZap = ProfilePreferences.initialize(PlayerVideoActivity.this).getBooleanPref("check_always_zap", false);
                        if (alwaysZap && !isSupportedService(currentEvent.getServiceRef())) {
                            zapToCurrent();
                        }

                        updateEventInfo(currentEvent);

                        // Start stream
                        String startUrl = getStreamUrl();
                        // playStream's boolean result is passed on as startStreamWith's argument,
                        // and a true value skips player.refreshUi.
                        startStreamWith(playStream(startUrl, currentEvent.direct));
                    }
                } catch (Exception e) {
                    AppSettings.logMessage("Exception handleIntent STREAM");
                }
            } else if (aIntent != null && "de.zenrotec.dreamepg.PIP".equals(aIntent.getAction())) {
                AppSettings.logMessage("de.zenrotec.dreamepg.PIP");
                try {
                    currentBouquetRef = ((ServiceList) AppSettings.getInstance(this).getTvBouquets().get(0)).getChannelName();
                    currentEvent = loadCurrentEvent();

                    if (currentEvent != null) {
                        initBouquetList();
                        aspectMode = getDefaultAspect();
                        currentServiceRef = currentEvent.getServiceRef();
                        currentServiceName = currentEvent.getServiceName();

                        boolean alwaysZap = ProfilePreferences.initialize(PlayerVideoActivity.this).getBooleanPref("check_always_zap", false);
                        if (alwaysZap && !isSupportedService(currentEvent.getServiceRef())) {
                            zapToCurrent();
                        }

                        updateEventInfo(currentEvent);

                        // Start stream
                        String startUrl = getStreamUrl();
                        // Same setup as STREAM, but after playStream the playback moves straight
                        // into playInBackground instead of showing the controls here.
                        playStream(startUrl, currentEvent.direct);
                        playInBackground(false);
                    }
                } catch (Exception e) {
                    AppSettings.logMessage("Exception handleIntent STREAM");
                }
            } else if (aIntent != null && "WINDOW_CLOSE".equals(aIntent.getAction())) {
                // Close window
                StandOutWindow.d(this, VideoWindow.class, 0);

                // The wake lock is released before finish, so it is not kept by a closing
                // activity.
                AppSettings.getInstance(this).releaseWakeLock();

                finish();
            } else if (aIntent != null && Intent.ACTION_VIEW.equals(aIntent.getAction()) && aIntent.getDataString() != null) {
                AppSettings.logMessage("Received intent for url: " + aIntent.getDataString());

                if (aIntent.getBooleanExtra("WINDOW_CLOSE", false)) {
                    // Close window
                    StandOutWindow.d(this, VideoWindow.class, 0);

                    AppSettings.getInstance(this).releaseWakeLock();
                }

                String path = aIntent.getStringExtra("file");
                boolean pathSet = false;
                boolean hasServiceByReference;

                String mediaType = aIntent.getStringExtra("type");
                String title, durationStr, startStr, endStr, title2Str, bouquet;
                String svcRef2;

                // Decides recording mode: a non-empty "file" extra, type "movie", a data URL with
                // "&file=" or "?file=", or a data string without an http, https, rtsp or rtmp
                // scheme. Example: "/storage/x.mkv" is treated as a recording, while an http URL
                // without a file parameter is treated as live.
                if ((path != null && path.length() > 0) || "movie".equals(mediaType) || (aIntent.getDataString() != null && (aIntent.getDataString().contains("&file=") || aIntent.getDataString().contains("?file=")
                        || !(aIntent.getDataString().contains("http://") || aIntent.getDataString().contains("https://") || aIntent.getDataString().contains("rtsp://") || aIntent.getDataString().contains("rtmp://"))))) {
                    pathSet = true;
                }

                if (aIntent.getData() != null && "content".equals(aIntent.getData().getScheme())) {
                    try {
                        if (!AppSettings.getInstance(this).hasStoragePermission(PlayerVideoActivity.this)) {
                            AppSettings.getInstance(this).requestStoragePermission(PlayerVideoActivity.this);
                            return;
                        }

                        hasServiceByReference = playStream(AndroidUtil.LocationToUri("fd://"
                                + getContentResolver().openFileDescriptor(aIntent.getData(), "r").getFd()).toString(), false);
                    } catch (Exception ex) {
                        AppSettings.logError("intent", ex);
                        hasServiceByReference = false;
                    }
                } else {
                    // result[0] says whether the title should come from the movie and skips the
                    // now-playing lookup below; result[1] is later passed to startStreamWith.
                    boolean[] result = prepareStream(aIntent.getDataString(), false, aIntent.getStringExtra("svcName"), pathSet, 0);
                    setTitleToMovie = result[0];
                    hasServiceByReference = result[1];
                }

                if ("file".equals(aIntent.getData().getScheme())) {
                    if (!AppSettings.getInstance(this).hasStoragePermission(PlayerVideoActivity.this)) {
                        AppSettings.getInstance(this).requestStoragePermission(PlayerVideoActivity.this);
                        return;
                    }
                }

                AppSettings.logMessage("Is movie: " + pathSet);

                // Initialize all variables
                isIptv = "1".equals(aIntent.getStringExtra("iptv"));

                setBaseUrl(aIntent.getStringExtra("url"));

                currentServiceRef = aIntent.getStringExtra("svcRef");
                currentServiceName = aIntent.getStringExtra("svcName");

                if (!pathSet) {
                    // Without an "svcRef" extra the reference comes from "initialurl", else from
                    // the URL-decoded last path segment of the data URL (each "%3A" becomes ':').
                    // A name is looked up across all bouquets only when the "svcName" extra is
                    // missing.
                    if (currentServiceRef == null || currentServiceRef.length() == 0) {
                        svcRef2 = aIntent.getStringExtra("initialurl");

                        if (svcRef2 != null && svcRef2.length() > 0) {
                            currentServiceRef = svcRef2;

                            // Try to find name
                            EpgItem i = AppSettings.getInstance(this).findServiceAnyBouquet(currentServiceRef);
                            if (i != null && currentServiceName == null)
                                currentServiceName = i.getServiceName();

                            AppSettings.logMessage("Fallback svcRef2: " + currentServiceRef);
                            AppSettings.logMessage("Fallback svcName2: " + currentServiceName);
                        } else if (aIntent.getDataString().lastIndexOf("/") > 0) {
                            try {
                                currentServiceRef = aIntent.getDataString().substring(aIntent.getDataString().lastIndexOf("/") + 1).trim();
                                currentServiceRef = URLDecoder.decode(currentServiceRef, "UTF-8");

                                // Try to find name
                                EpgItem i = AppSettings.getInstance(this).findServiceAnyBouquet(currentServiceRef);
                                if (i != null && currentServiceName == null)
                                    currentServiceName = i.getServiceName();
                            } catch (Exception e) {
                            }

                            AppSettings.logMessage("Fallback svcRef: " + currentServiceRef);
                            AppSettings.logMessage("Fallback svcName: " + currentServiceName);
                        }
                    }
                } else if (path == null || path.length() == 0) {
                    try {
                        path = URLDecoder.decode(aIntent.getDataString(), "UTF-8");
                        AppSettings.logMessage("Fallback file: " + path);
                    } catch (Exception e) {
                    }
                }

                title = aIntent.getStringExtra("title");

                try {
                    durationStr = aIntent.getStringExtra("duration");
                } catch (ClassCastException e) {
                    durationStr = aIntent.getIntExtra("duration", 0) + "";
                }

                try {
                    startStr = aIntent.getStringExtra("start");
                } catch (java.lang.ClassCastException e) {
                    startStr = aIntent.getLongExtra("start", 0) + "";
                }

                try {
                    endStr = aIntent.getStringExtra("end");
                } catch (java.lang.ClassCastException e) {
                    endStr = aIntent.getLongExtra("end", 0) + "";
                }

                title2Str = aIntent.getStringExtra("title_next");
                bouquet = aIntent.getStringExtra("bq");
                // Only "true", ignoring case, turns transcoding on; it changes both getStreamUrl
                // and the error dialog text.
                transcode = "true".equalsIgnoreCase(aIntent.getStringExtra("transcode"));

                if (!pathSet) {
                    AppSettings.logMessage("Received bq from app: " + bouquet);
                    // Bouquet choice: the "bq" extra, else the bouquet that contains the service,
                    // else the first bouquet. An exception leaves the previous static
                    // currentBouquetRef in place.
                    try {
                        if (bouquet != null && bouquet.length() > 0) {
                            currentBouquetRef = bouquet;
                        } else {
                            if (AppSettings.getInstance(this).getBouquets() != null && AppSettings.getInstance(this).getBouquets().size() > 0) {
                                EpgItem timer = new EpgItem();
                                timer.setServiceRef(currentServiceRef);

                                ServiceList bq = AppSettings.getInstance(this).findBouquetForService(timer);

                                if (bq != null) {
                                    currentBouquetRef = bq.getChannelName();
                                    AppSettings.logMessage("Using fallback bq1: " + currentBouquetRef);
                                } else {
                                    currentBouquetRef = ((ServiceList) AppSettings.getInstance(this).getBouquets().get(0)).getChannelName();
                                    AppSettings.logMessage("Using fallback bq2: " + currentBouquetRef);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                    // The database lookup needs both reference and name and is skipped when
                    // prepareStream asked for the movie title.
                    if (currentServiceRef != null && currentServiceName != null) {
                        // Try to find the current running event
                        if (!setTitleToMovie) {
                            currentEvent = AppSettings.getInstance(this).database.getNowPlayingServiceEvent(currentServiceRef, currentServiceName, getString(R.string.no_details));
                            if (currentEvent != null) {
                                AppSettings.logMessage("Found current event");
                            }
                        }
                    }

                    // A missing event or a no-details event is replaced by one built from the
                    // extras, so currentEvent is non-null from here on in this branch.
                    if (currentEvent == null || (currentEvent.getChannelName() != null && currentEvent.getChannelName().equals(getString(R.string.no_details)))) {
                        AppSettings.logMessage("Using fallback event for title: " + title);

                        currentEvent = createEvent(currentServiceRef, currentServiceName, title, durationStr, startStr, endStr, null);
                    }

                    // Fill next program name
                    if (currentEvent.getLinkedProgram() == null) {
                        if (title2Str != null) {
                            Program nextEvent = new Program();
                            nextEvent.setChannelName(title2Str);
                            currentEvent.setLinkedProgram(nextEvent);
                        }
                    }

                    if (currentEvent != null) {
                        AppSettings.logMessage("Currrent event: " + currentEvent.getChannelName());
                    }

                    // A "none" title from the extras is shown as the localized no-details text.
                    if (currentEvent != null && "none".equalsIgnoreCase(currentEvent.getChannelName())) {
                        currentEvent.setChannelName(getString(R.string.no_details));
                    }

                    updateEventInfo(currentEvent);

                    // Without real details, a background EPG update is queued for the bouquet at
                    // BACKGROUND_PARALLEL priority.
                    if (currentEvent == null || getString(R.string.no_details).equals(currentEvent.getChannelName())) {
                        ServiceList bq = AppSettings.getInstance(this).findBouquetByName(currentBouquetRef);
                        TaskManager.getInstance(PlayerVideoActivity.this).addTask(
                                new EpgUpdateTask("Event update bq " + currentBouquetRef, Task.Priority.BACKGROUND_PARALLEL, bq));
                    }

                    startStreamWith(hasServiceByReference);
                } else {
                    // A recording is looked up by title and start; a result without extra info is
                    // replaced by an event built from the extras and the resolved path.
                    currentEvent = AppSettings.getInstance(this).database.getMovieByTitleAndTime(title, startStr);

                    if (!currentEvent.hasExtraInfo()) {
                        currentEvent = createEvent(currentServiceRef, currentServiceName, title, durationStr, startStr, endStr, path);
                        AppSettings.logMessage("Get fallback movie");
                    }

                    if (getPlayer() != null) {
                        getPlayer().setSeekOffset(currentEvent.getDurationSeconds());
                    }

                    float pos = getPlayer().getPosition();

                    // Resume applies only when the player has no usable position (0, negative or
                    // NaN). The "progress=" query value wins over the extra and is cut at the next
                    // '&': "...&progress=45&x=1" gives "45". Both progress and duration are whole
                    // minutes; the percentage from calculatePercentageOffset divided by 100 goes
                    // to player.setVolume.
                    if (pos == 0 || pos < 0 || Float.isNaN(pos)) {
                        String progress = aIntent.getStringExtra("progress");

                        if (aIntent.getDataString() != null && aIntent.getDataString().contains("progress=")) {
                            progress = aIntent.getDataString().substring(aIntent.getDataString().indexOf("progress=") + 9).trim();
                            if (progress.contains("&")) {
                                progress = progress.substring(0, progress.indexOf("&"));
                            }
                        }

                        if (progress != null && progress.length() > 0 && durationStr != null && durationStr.length() > 0) {
                            float positionPercent = calculatePercentageOffset(Integer.valueOf(durationStr), 0, Integer.valueOf(progress) * 60);
                            getPlayer().setVolume(positionPercent / 100f);
                        }
                    }

                    updateEventInfo(currentEvent);

                    startStreamWith(hasServiceByReference);
                }
            }

        } catch (Error e) {
            error("Error in handleIntent ");
        } catch (Exception e) {
            logError("Exception in handleIntent ", e);
        }
    }

    /**
     * True only for references that are stream URLs; handleIntent uses it to skip zapping the
     * receiver for such services.
     */
    public boolean isSupportedService(String serviceRef) {
        return Enigma2Client.isStreamUrl(serviceRef);
    }

    /**
     * The backup preferences flag counts first. Otherwise, with "autoBackup" off and the profile's
     * "setup_complete" set, the flag is copied into backupPrefs and true is returned. With
     * autoBackup on and no backup flag the result is false even if the profile flag is set.
     */
    public boolean isSetupComplete() {
        boolean isSetupComplete = false;

        ProfilePreferences.initialize(this);
        SharedPreferences backupPrefs = ProfilePreferences.backupPrefs;
        if (backupPrefs != null && ProfilePreferences.backupPrefs.getBoolean("setup_complete", false))
            isSetupComplete = true;

        // If setup is not yet complete, use fallback check
        if (!isSetupComplete) {
            ProfilePreferences preferences = ProfilePreferences.initialize(this);
            String backupKey = preferences.resolveKey("autoBackup");
            if (!preferences.getPrefs().getBoolean(backupKey, false)) {
                ProfilePreferences preferences2 = ProfilePreferences.initialize(this);
                String setupKey = preferences2.resolveKey("setup_complete");
                if (preferences2.getPrefs().getBoolean(setupKey, false)) {
                    ProfilePreferences.initialize(this);
                    SharedPreferences.Editor editor = ProfilePreferences.backupPrefs.edit();
                    editor.putBoolean("setup_complete", true);
                    editor.commit();

                    return true;
                }
            }
        }

        return isSetupComplete;
    }

    @Override
    public int getVolumeLevel() {
        return getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC) + volumeBoost;
    }

    /**
     * Start stream
     */
    public boolean startStream() {
        AppSettings.log(
                "Start stream: " + hideCredentials(player.mediaUrl), false, false,
                false);

        aspectMode = getDefaultAspect();
        initBouquetList();
        startStreamWith(false);

        return true;
    }

    /**
     * Initialize view for streaming
     */
    public boolean startStreamWith(boolean inPip) {
        AppSettings.log(
                "Start stream: " + hideCredentials(player.mediaUrl), false, false,
                false);

        aspectMode = getDefaultAspect();
        initBouquetList();
        showLockedControls();
        showMenu();

        if (!inPip)
            player.refreshUi();

        return true;
    }

    // Hides user credentials in stream URLs before they are logged
    private static String hideCredentials(String url) {
        if (url == null) {
            return null;
        }
        return url.replaceAll("://[^/@]*@", "://***@");
    }

    /**
     * Sets the info bar from a program. The subtitle is "HH:mm - next title" from the end time
     * when both exist, else just the next title. The picon comes from event.icon, else from the
     * database, and always gets a transparent background. durationSeconds / 60 * 60 drops leftover
     * seconds: 5430 becomes 5400. A null event changes nothing.
     */
    public final void updateEventInfo(Program event) {
        if (event != null) {
            String subtitle = "";
            Bitmap picon = null;

            if (event.linkedProgram != null && event.endTime != null && event.linkedProgram.getChannelName().length() > 0) {
                subtitle = timeFormat.format(event.endTime) + " - " + event.linkedProgram.getChannelName();
            } else if (event.linkedProgram != null)
                subtitle = event.linkedProgram.getChannelName();

            picon = event.icon;

            if (picon == null) {
                picon = AppSettings.getInstance(this).database.getPicon(event.getServiceRef(), true);
            }

            if (picon != null) {
                picon = AppSettings.getInstance(this).makeBackgroundTransparent(picon, false);
            }

            // Recordings use a movie icon when no picon exists and show the title without a
            // start-time prefix; live events get "HH:mm - " before the title.
            if (event.hasExtraInfo()) {
                if (picon == null)
                    picon = BitmapFactory.decodeResource(getResources(),
                            R.drawable.ic_local_movies_white_48dp);
                setNowPlaying(event.getChannelName(), event.getDescription(), "", event.startTime, event.endTime,
                        picon, event.hasExtraInfo(), event.durationSeconds / 60 * 60, AppSettings.getInstance(this).getInfoBarStyle(), event.getServiceName());
            } else {
                String startText = "";
                if (event.startTime != null)
                    startText = timeFormat.format(event.startTime) + " - ";

                setNowPlaying(startText + event.getChannelName(), event.getDescription(),
                        subtitle, event.startTime, event.endTime, picon, event.hasExtraInfo(),
                        event.durationSeconds / 60 * 60, AppSettings.getInstance(this).getInfoBarStyle(), event.getServiceName());
            }
        }
    }

    /**
     * Called after each channel switch. With "black_zap" on the player is unmuted here, while the
     * PLAYING branch mutes it. bufferCount restarts for the new stream, and a pending
     * ReplaceMediaTask is cancelled so only the newest 100 ms delay ends in hideOverlay.
     */
    public void replaceMedia() {
        ProfilePreferences preferences = ProfilePreferences.initialize(this);
        String key = preferences.resolveKey("black_zap");
        if (preferences.getPrefs().getBoolean(key, false)) {
            player.setMuted(false);
        }

        bufferCount = 0;
        if (replaceMediaTask != null) {
            replaceMediaTask.cancel(true);
        }

        replaceMediaTask = new ReplaceMediaTask(this, 100);
        replaceMediaTask.executeOnExecutor(TaskManager.newRunnerPool(2, 2));
    }

    public String baseUrl = null;

    /**
     * Strips the last path segment: "a/b/c" gives "a/b". Text without '/' is kept whole and null
     * stays null, which makes getStreamUrl fall back to buildStreamUrl.
     */
    public void setBaseUrl(String url) {
        if (url != null && url.contains("/")) {
            baseUrl = url.substring(0, url.lastIndexOf("/"));
        } else
            baseUrl = url;
    }

    public boolean swipeVolumeDialogShown = false;
    public boolean transcode = false;

    /**
     * Runs its body once per activity, as volumeApplied is only reset in onCreate. "-1" keeps the
     * current volume. Above 15 the "audio_boost" option is switched on first so setVolumeLevel can
     * turn the surplus into a boost: 20 with a system maximum of 15 gives a boost of 5.
     */
    public final void applyDefaultVolume() {
        if (!volumeApplied) {
            volumeApplied = true;

            String defaultVol = ProfilePreferences.initialize(this.getApplicationContext()).getStringPref("default_vol", "-1");
            if (!"-1".equals(defaultVol)) {
                int newVolume = Integer.valueOf(defaultVol);

                if (newVolume > 15) {
                    // Enable boost when setting more than max volume
                    ProfilePreferences preferences = ProfilePreferences.initialize(this);
                    String key = preferences.resolveKey("audio_boost");
                    if (!preferences.getPrefs().getBoolean(key, false)) {
                        ProfilePreferences.initialize(PlayerVideoActivity.this).setBooleanPref("audio_boost", true);
                    }
                }

                setVolumeLevel(Integer.valueOf(defaultVol));
            }
        }
    }

    /**
     * Guards the first-PLAYING block that applies the default brightness.
     */
    public boolean volumeInitialized = false;

    /**
     * Guarantees a non-null currentEvent, then passes its service name, recording flag and
     * duration to prepareStream and returns element [1] of the result.
     */
    public boolean playStream(String url, boolean inPip) {
        if (PlayerVideoActivity.currentEvent == null) {
            PlayerVideoActivity.currentEvent = new Program();
            AppSettings.log("Current event is null, using fallback", false, false, false);
        }

        return prepareStream(url, inPip, PlayerVideoActivity.currentEvent.getServiceName(), PlayerVideoActivity.currentEvent.hasExtraInfo(), PlayerVideoActivity.currentEvent.durationSeconds)[1];
    }

    @Override
    public boolean isCastAvailable() {
        ProfilePreferences preferences = ProfilePreferences.initialize(this);
        String key = preferences.resolveKey("use_chromecast");
        if (preferences.getPrefs().getBoolean(key, true)) {
            CastContext castContext = CastDiscoveryManager.getInstance(this, this).castContext;
            if (castContext != null && castContext.getCastState() != CastState.NO_DEVICES_AVAILABLE) {
                return true;
            }
        }

        return false;
    }

    /**
     * -1 differs from any computed level, so the first STATS_UPDATE always counts as a change.
     */
    public int wifiLevel = -1;

    /**
     * Every message is logged as well; a toast that cannot be shown is ignored.
     */
    public void showToast(String message) {
        AppSettings.log(message, false, false, false);
        Toast toast = Toast.makeText(PlayerVideoActivity.this, message,
                Toast.LENGTH_SHORT);
        try {
            toast.show();
        } catch (Exception e) {
        }
    }

    @Override
    public int getCurrentIndex() {
        WindowManager windowManager = getWindowManager();

        try {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            ProfilePreferences.initialize(this).setIntPref("screen_height", size.y);

            return size.y;
        } catch (Exception e) {
        }

        return 1080;
    }

    @Override
    public int getDuration() {
        WindowManager windowManager = getWindowManager();

        try {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            ProfilePreferences.initialize(this).setIntPref("screen_width", size.x);

            return size.x;
        } catch (Exception e) {
        }

        return 1920;
    }

    @Override
    public boolean isCasting() {
        boolean isSetupComplete = isSetupComplete();
        if (isSetupComplete) {
            ProfilePreferences preferences = ProfilePreferences.initialize(this);
            String key = preferences.resolveKey("use_chromecast");
            if (preferences.getPrefs().getBoolean(key, true)) {
                CastContext castContext = CastDiscoveryManager.getInstance(this, this).castContext;
                if (castContext != null && castContext.getCastState() == CastState.CONNECTED) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void playInBackground(boolean inPip) {
        // Live playback is paused before deciding anything else.
        if (isLive) {
            player.pausePlayback();
        }

        boolean allow = true;

        try {
            // Check if we need permission for overlay
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(PlayerVideoActivity.this)) {
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 1234);
                    allow = false;
                }
            }

        } catch (Exception e) {
        }

        if (allow) {
            int track = -1;

            // The default audio track is found before the player is released, since the track list
            // is no longer available after stopAndRelease.
            if (player != null && (hasDefaultAudioSet() || (getDefaultAudio() > 0))) {
                track = player.findAudioTrack(getDefaultAudio(), avoidNarrated());
            }

            player.stopAndRelease(true, false, false);

            if (currentEvent != null) {
                // Title is "program (service)", or just the service name when no details exist.
                String title = currentEvent.getChannelName();
                if (getString(R.string.no_details).equals(title)) {
                    title = currentEvent.getServiceName();
                } else {
                    title += " (" + currentEvent.getServiceName() + ")";
                }

                float volume = 0;
                int progress = 0;
                // A positive player speed is passed in the volume slot; otherwise a stored
                // subtitle offset is passed as progress. These values, the stream URL, service
                // reference, bouquet and duration go to StandOutWindow.o, whose result is passed
                // to startService.
                if (player != null && player.getSpeed() > 0) {
                    volume = player.getSpeed();
                } else if (player != null && getSubtitleOffset() != 0) {
                    progress = getSubtitleOffset();
                    updateSeekBar();
                }

                startService(StandOutWindow.o(this, VideoWindow.class, 0,
                        getStreamUrl(), title, inPip, volume, progress, isLive, String.valueOf(track),
                        currentEvent.getServiceRef(), currentEvent.bouquetName, currentEvent.durationSeconds));

            }
            // Runs even with no current event, so the activity still goes to the background.
            moveTaskToBack(true);
        }
    }


    @Override
    public void refreshTitleLayout() {
        findViewById(R.id.channelListButtonLayout).setVisibility(View.VISIBLE);

        View upButton = findViewById(R.id.imageChannelUp);
        // Channel stepping is hidden for IPTV, live, a missing bouquet, a missing player, or while
        // a playlist is active.
        if (isIptv || isLive || currentBouquetRef == null || currentBouquetRef.length() == 0 || player == null || player.playbackState.finished) {
            upButton.setVisibility(View.GONE);
        } else {
            upButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void stopPlayback() {
        currentEvent = navigateEvent(false, true);

        if (currentEvent != null) {
            showMenu();
            initBouquetList();
            aspectMode = getDefaultAspect();

            currentServiceRef = currentEvent.getServiceRef();
            currentServiceName = currentEvent.getServiceName();

            ProfilePreferences preferences = ProfilePreferences.initialize(this);
            String key = preferences.resolveKey("check_always_zap");
            boolean alwaysZap = preferences.getPrefs().getBoolean(key, false);

            if (alwaysZap && !Enigma2Client.isStreamUrl(currentEvent.getServiceRef())) {
                zapToCurrent();
            }

            updateEventInfo(currentEvent);
            showLockedControls();

            String playUrl = getStreamUrl();
            playStream(playUrl, currentEvent.direct);
            replaceMedia();
        }
    }

    @Override
    public void pausePlayback() {
        currentEvent = navigateEvent(true, false);

        if (currentEvent != null) {
            showMenu();
            initBouquetList();

            aspectMode = getDefaultAspect();

            currentServiceRef = currentEvent.getServiceRef();
            currentServiceName = currentEvent.getServiceName();

            ProfilePreferences preferences = ProfilePreferences.initialize(this);
            String key = preferences.resolveKey("check_always_zap");
            boolean alwaysZap = preferences.getPrefs().getBoolean(key, false);

            if (alwaysZap && !Enigma2Client.isStreamUrl(currentEvent.getServiceRef())) {
                zapToCurrent();
            }

            updateEventInfo(currentEvent);
            showLockedControls();

            String playUrl = getStreamUrl();

            playStream(playUrl, currentEvent.direct);
            replaceMedia();
        }
    }

    @Override
    public void attachPlayer(PlayerBase aPlayer) {
    }

    @Override
    public void onInfo(String message) {
        AppSettings.log(message, false, false, false);
    }

    @Override
    public boolean hasDefaultAudioSet() {

        if (currentEvent != null) {
            TimeRange settings = AppSettings.getInstance(this).getServiceSettings(currentEvent.getServiceRef());
            if (settings != null && settings.audioTrack >= 0)
                return true;
        }

        return false;
    }

    @Override
    public boolean hasDefaultSubtitleSet() {

        if (currentEvent != null) {
            TimeRange settings = AppSettings.getInstance(this).getServiceSettings(currentEvent.getServiceRef());
            if (settings != null && settings.subtitleTrack >= 0)
                return true;
        }

        return false;
    }

    /**
     * Switch triggered from the channel list. The event's bouquet becomes the current bouquet, the
     * same update-and-play sequence as stopPlayback runs, and the list is hidden. A null event
     * clears currentEvent and does nothing else.
     */
    public void onEventSelected(Program event) {
        currentEvent = event;

        if (event != null) {
            aspectMode = getDefaultAspect();

            currentBouquetRef = currentEvent.bouquetName;
            showMenu();
            currentServiceRef = currentEvent.getServiceRef();
            currentServiceName = currentEvent.getServiceName();

            ProfilePreferences preferences = ProfilePreferences.initialize(this);
            String key = preferences.resolveKey("check_always_zap");
            boolean alwaysZap = preferences.getPrefs().getBoolean(key, false);

            if (alwaysZap && !Enigma2Client.isStreamUrl(currentEvent.getServiceRef())) {
                zapToCurrent();
            }

            updateEventInfo(currentEvent);
            showLockedControls();

            String playUrl = getStreamUrl();

            playStream(playUrl, currentEvent.direct);

            replaceMedia();

            hideChannelList();
        }
    }

    /**
     * Queues a HIGH-priority ZapAction for the service found in any bouquet; nothing is queued
     * when the service is in no bouquet.
     */
    public void zapToCurrent() {
        if (currentEvent != null) {
            EpgItem timer = AppSettings.getInstance(this).findServiceAnyBouquet(currentEvent.getServiceRef());

            if (timer != null) {
                TaskManager.getInstance(PlayerVideoActivity.this).addTask(
                        new ZapAction("Zap to " + timer.serviceName, Task.Priority.HIGH,
                                timer));
            }
        }
    }

    @Override
    public boolean isCancelled2() {
        return AppSettings.getInstance(this).isDebugBuild;
    }

    @Override
    public void error(String message) {
        AppSettings.log(message, true, true, false);
    }

    @Override
    public void onStateChanged(PlayerEvent newState) {

        AppSettings.log("--------------------------" + newState + "--------------------------", false, false, false);
        // A surface size change only needs a relayout, so all later branches are skipped.
        if (PlayerEvent.SURFACE_SIZE_CHANGED.equals(newState)) {
            updateLayoutWidths();
            return;
        }

        // Second half of the error retry: the ERROR branch sets playing and releases the player,
        // and this event restarts playback with the inherited options and stream fields. Without
        // playing set, a release is ignored.
        if (PlayerEvent.RELEASE_COMPLETE.equals(newState)) {
            if (playing) {
                runOnUiThread(new PlayerRunner(PlayerVideoActivity.this));
                playing = false;
                startPlayback(this.options);
                prepareStream(resolvedUrl, secure, user, forceHttp, timeoutSeconds);
                player.refreshUi();
            }

            return;
        }

        // On error or timeout the loading spinner is hidden and destroyed stays true until the
        // next PREPARING. A URL that differs from lastUrl is retried once. With a playlist active
        // only a toast appears. A repeated failure starts an ErrorDetailsTask and shows a dialog
        // whose text depends on transcoding. Example: URL A fails with lastUrl null, so it is
        // retried; A fails again, lastUrl equals A, so the dialog appears.
        if (PlayerEvent.ERROR.equals(newState) || PlayerEvent.TIMEOUT.equals(newState)) {
            AppSettings.logError("Error playing " + hideCredentials(player.mediaUrl) + " / Details: " + getDetailText());

            findViewById(R.id.progressBarLoading).setVisibility(View.GONE);

            destroyed = true;

            if (!player.mediaUrl.equals(lastUrl) && !player.playbackState.finished) {
                // Try to replace media
                AppSettings.log(
                        "Retrying " + hideCredentials(player.mediaUrl), false, false,
                        false);
                lastUrl = player.mediaUrl;
                playing = true;
                player.stopAndRelease(true, false, false);
            } else if (player.playbackState.finished) {
                showToast(getString(R.string.video_error_title) + ": " + player.mediaUrl);
            } else {
                if (detailsTask != null) {
                    detailsTask.cancel(true);
                }

                // statusText is cleared before a new ErrorDetailsTask starts, and any previous
                // details task is cancelled first.
                statusText = "";

                detailsTask = new ErrorDetailsTask(this, null);
                detailsTask.executeOnExecutor(TaskManager.newRunnerPool(2, 2));

                AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.getInstance(this).getAlertDialogTheme());

                if (transcode) {
                    builder.setTitle(R.string.video_error_transcode_title);
                    builder.setMessage(R.string.video_error_transcode_msg);
                } else {
                    builder.setTitle(R.string.video_error_title);
                    builder.setMessage(R.string.video_error_message);
                }

                builder.setPositiveButton(R.string.ok, null);

                builder.setNeutralButton(R.string.details, new DetailsDialogListener(PlayerVideoActivity.this));

                final Dialog alert = builder.create();

                try {
                    hideSettingsPanel();
                    hideInfoPanel();
                    hideOverlays(false);
                    hideTopMenuBar();

                    alert.show();
                } catch (Exception e) {
                }
            }
            return;
        }

        if (PlayerEvent.PREPARING.equals(newState)) {
            // Volume is applied at preparation too; volumeApplied makes every later call a no-op.
            // A previous monitor task is cancelled so only one watches the player, and it is told
            // whether the non-Exo player is in use.
            applyDefaultVolume();

            AppSettings.log("monitorMediaPlayer", false, false, false);

            if (monitorTask != null) {
                monitorTask.cancel(true);
            }

            PlaybackMonitorTask task = this.monitorTask = new PlaybackMonitorTask(PlayerVideoActivity.this, player, !options.useExoPlayer, 100, null);
            destroyed = false;
            task.executeOnExecutor(TaskManager.newRunnerPool(2, 2));
        } else if (PlayerEvent.PLAYING.equals(newState)) {
            // When player.isLoaded() is false, stale events (none, no end time, ended, no details
            // or "*****") queue a data update for the service; when true, only the seek bar is
            // refreshed near the end.
            boolean isFirst = player.isLoaded();

            findViewById(R.id.progressBarLoading).setVisibility(View.GONE);

            AppSettings.log("playBackStarted", false, false, false);

            applyDefaultVolume();

            if (!isFirst) {
                // Check if we need an update for EPG
                if (currentEvent == null || currentEvent.endTime == null || currentEvent.endTime.before(new Date())
                        || getString(R.string.no_details).equals(currentEvent.getChannelName()) || "*****".equals(currentEvent.getChannelName())) {
                    String updateRef = currentEvent != null ? currentEvent.getServiceRef() : currentServiceRef;
                    AppSettings.log("Need update for service: " + (currentEvent != null ? currentEvent.getServiceName() + "/" : "") + updateRef, false, false, false);

                    EpgItem timer = AppSettings.getInstance().findServiceAnyBouquet(updateRef);
                    TaskManager.getInstance(PlayerVideoActivity.this)
                            .addTask(new DataUpdateTask("Data update", Task.Priority.NORMAL, timer, false, false, false, true, false));
                }
            }

            // The aspect chosen for this service is applied on each PLAYING event.
            player.aspectMode = aspectMode;

            player.updateAspectRatio();

            if (getAudioDelay2() != 0) {
                AppSettings.log("Setting audio delay: " + getAudioDelay2(), false, false, false);
                player.setTimestamp(getAudioDelay2());
            }

            // Set audio track
            if (hasDefaultAudioSet() || getDefaultAudio() > 0) {
                boolean trackSelected = false;

                // Try to find a channel specific audio track first
                if (hasDefaultAudioSet()) {
                    int trackIndex = getDefaultAudioTrack();
                    int trackId;
                    if (player.getAudioTracks().size() > trackIndex) {
                        trackId = ((CodeMessagePair) player.getAudioTracks().get(trackIndex)).code;
                    } else {
                        trackId = -1;
                    }
                    if (trackId != -1) {
                        player.selectAudioTrack(trackId);
                        trackSelected = true;
                    }
                }

                if (!trackSelected) {
                    int track = player.findAudioTrack(getDefaultAudio(), avoidNarrated());
                    if (track != -1 && player.getVideoHeight() != track) {
                        player.selectAudioTrack(track);
                    }
                }
            }

            ProfilePreferences subtitlePreferences = ProfilePreferences.initialize(this);
            String subtitleKey = subtitlePreferences.resolveKey("always_subtitles");
            // Subtitles are chosen when "always_subtitles" is on or the service has a stored
            // track. A stored index wins; otherwise the first track whose code is not -1 is taken,
            // or with "prefer_dvb_subtitles" the first whose name contains "DVB" ignoring case. No
            // match leaves subtitles unchanged, and a track already selected is not selected
            // again.
            if (subtitlePreferences.getPrefs().getBoolean(subtitleKey, false) || hasDefaultSubtitleSet()) {
                ProfilePreferences dvbPreferences = ProfilePreferences.initialize(this);
                String dvbKey = dvbPreferences.resolveKey("prefer_dvb_subtitles");
                boolean preferDVBSubtitles = dvbPreferences.getPrefs().getBoolean(dvbKey, false);
                List<CodeMessagePair> tracks = player.getSubtitleTracks();

                int track = -1;

                if (tracks != null) {
                    // Subtitle track selected manually?
                    if (hasDefaultSubtitleSet()) {
                        if (tracks.size() > getDefaultSubtitleTrack()) {
                            track = tracks.get(getDefaultSubtitleTrack()).code;
                        }
                    } else {
                        for (CodeMessagePair item : tracks) {
                            AppSettings.log(item.message, false, false, false);
                            if (item.code == -1)
                                continue;

                            if (preferDVBSubtitles) {
                                if (item.message.toUpperCase().contains("DVB")) {
                                    track = item.code;
                                    break;
                                }
                            } else {
                                track = item.code;
                                break;
                            }
                        }
                    }
                }

                if (track != -1) {
                    if (player.getSubtitleTrackIndex() != track) {
                        player.selectSubtitleTrack(track);
                    }
                }
            }

            // A positive player speed is handed to setVolume; otherwise a stored offset in minutes
            // seeks: 25 seeks to 1500.
            if (player.getSpeed() > 0) {
                player.setVolume(player.getSpeed());
                updateSeekBar();
            } else if (getSubtitleOffset() != 0) {
                player.seekToPosition(getSubtitleOffset() * 60);
                updateSeekBar();
            }

            // Runs once per activity: "default_bright" on the 0..10 scale is divided by 10, so "7"
            // gives 0.7.
            if (!volumeInitialized) {
                volumeInitialized = true;

                String defaultBright = ProfilePreferences.initialize(this.getApplicationContext()).getStringPref("default_bright", "-1");
                if (!"-1".equals(defaultBright)) {
                    float bright = Float.valueOf(defaultBright);

                    setBrightnessLevel(bright / 10f);
                }

                applyDefaultVolume();
            }

            // Orientation is applied on every PLAYING event; onPause and onDestroy reset it to
            // "AUTO".
            String orientation = ProfilePreferences.initialize(this.getApplicationContext()).getStringPref("orientation", "-1");
            applyOrientation(orientation);

            ProfilePreferences zapPreferences = ProfilePreferences.initialize(this);
            String zapKey = zapPreferences.resolveKey("black_zap");
            if (zapPreferences.getPrefs().getBoolean(zapKey, false)) {
                player.setMuted(true);
            }

            if (isFirst) {
                updateSeekBar();
            }

            if (currentEvent != null && currentEvent.hasExtraInfo() && player != null && player.isPlaying()) {
                ((ImageButton) findViewById(R.id.imageButtonPlayPause)).setImageDrawable(getDrawableCompat(R.drawable.ic_pause));
            }

            return;
        } else if (PlayerEvent.M3U_EVENT_CHANGED.equals(newState)) {
            if (player != null) {
                MediaInfo entry = player.playlistEntry;
                if (entry != null) {
                    currentEvent = createEvent(entry.eventDescription, entry.getBestName(),
                            entry.getBestName() + " / M3U [" + (player.playbackState.index + 1) + "/"
                                    + player.playbackState.entries.size() + "]", "", "", "", null);
                    Program nextEvent = new Program();
                    nextEvent.setChannelName(entry.getEventTitleOrEmpty() + " " + entry.getBestSubtitle());
                    currentEvent.linkedProgram = nextEvent;
                    currentEvent.direct = true;
                    loadPicon(currentEvent, entry);
                    updateEventInfo(currentEvent);
                    showLockedControls();
                }
            }
        }

        if (PlayerEvent.SIZE_CHANGED.equals(newState)) {
            if (currentEvent != null && currentEvent.hasExtraInfo() && player != null && player.isPlaying()) {
                ((ImageButton) findViewById(R.id.imageButtonPlayPause)).setImageDrawable(getDrawableCompat(R.drawable.ic_pause));
            }
        }

        // More than 10 buffering events, so the 11th, show the buffer hint. It appears at most
        // once per activity and once per profile, since "increase_buffer_shown" is saved before
        // the dialog is built.
        if (PlayerEvent.BUFFERING_AFTER_START.equals(newState)) {
            bufferCount++;
            if (!bufferDialogShown && bufferCount > 10) {
                bufferDialogShown = true;
                ProfilePreferences preferences = ProfilePreferences.initialize(getApplicationContext());
                String key = preferences.resolveKey("increase_buffer_shown");
                if (!preferences.getPrefs().getBoolean(key, false)) {
                    ProfilePreferences.initialize(getApplicationContext()).setBooleanPref("increase_buffer_shown", true);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.getInstance(this).getAlertDialogTheme());
                    builder.setTitle(R.string.increase_buffer_title);
                    builder.setMessage(R.string.increase_buffer_msg);
                    builder.setPositiveButton(R.string.close, null);

                    final Dialog alert = builder.create();

                    try {
                        hideSettingsPanel();
                        hideInfoPanel();
                        hideOverlays(false);
                        hideTopMenuBar();

                        alert.show();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    @Override
    public void onTimeChosen(Date date, int callbackId) {
        if (date != null) {
            nowTimeView.setText(DatabaseHelper.getTimeFormat().format(date));

            lastTimeDate = date;
        }
    }

    @Override
    public void onDateSelected(Date date, int callbackId) {
        if (date != null) {
            nextTimeView.setText(DatabaseHelper.getDateFormatDotted().format(date));

            lastTimeDate = date;
        }
    }

    @Override
    public void onRemoveClicked(int callbackId) {
    }

    /**
     * Saves the aspect for the current service, creating a row when none exists. In these
     * TimeRange constructor calls the second, third and fourth arguments are aspect, audio track
     * and subtitle track, each -1 when not chosen. AppSettings.serviceSettingsCache is set to null
     * after every save in this and the two following methods.
     */
    @Override
    public void applyAspectChoice(int mode) {
        if (currentEvent != null) {
            // Apply aspect ratio to list
            TimeRange settings = AppSettings.getInstance(this).getServiceSettings(currentEvent.getServiceRef());
            if (settings == null)
                settings = new TimeRange(currentEvent.getServiceRef(), mode, -1, -1, null, -1, -1);
            else
                settings.aspect = mode;

            AppSettings.getInstance(this).database.saveDefaultService(settings);
            AppSettings.serviceSettingsCache = null;
        }
    }

    @Override
    public void onClearClicked(int mode) {
    }

    @Override
    public void onTitleChanged(String message) {
    }

    @Override
    public void applyAudioTrack(int track) {
        if (currentEvent != null) {
            // Apply audio track to list
            TimeRange settings = AppSettings.getInstance(this).getServiceSettings(currentEvent.getServiceRef());
            if (settings == null)
                settings = new TimeRange(currentEvent.getServiceRef(), -1, track, -1, null, -1, -1);
            else
                settings.audioTrack = track;

            AppSettings.getInstance(this).database.saveDefaultService(settings);
            AppSettings.serviceSettingsCache = null;
        }
    }

    @Override
    public void applySubtitleTrack(int track) {
        if (currentEvent != null) {
            // Apply subtitle track to list
            TimeRange settings = AppSettings.getInstance(this).getServiceSettings(currentEvent.getServiceRef());
            if (settings == null)
                settings = new TimeRange(currentEvent.getServiceRef(), -1, -1, track, null, -1, -1);
            else
                settings.subtitleTrack = track;

            AppSettings.getInstance(this).database.saveDefaultService(settings);
            AppSettings.serviceSettingsCache = null;
        }
    }

    /**
     * position is a fraction of the whole. seen is stored in whole minutes: 0.25 of 5400 s gives
     * 25 * 0.01 * 5400 / 60 = 22.5, stored as 22. hasPriority is cleared for 0 or below, so
     * getSubtitleOffset then returns 0.
     */
    @Override
    public void onVolumeChanged(float position) {
        // Only acts while isLive is set. The current event keeps the percentage in priority for
        // getSubtitleOffset.
        if (isLive) {
            Program event = currentEvent;
            if (event != null) {
                Float percent = position * 100.0F;
                if (percent != null && percent > 0.0F) {
                    event.priority = percent.intValue();
                    event.hasPriority = true;
                } else {
                    event.hasPriority = false;
                }

                DatabaseHelper db = AppSettings.getInstance(this).database;
                // The movies row is matched by its file reference, the event's extraInfo, written
                // as a double-quoted value after escapeSql.
                String fileRef = currentEvent.extraInfo;
                Integer duration = currentEvent.durationSeconds;
                Float lastSeen = position;

                db.database.beginTransaction();
                ContentValues values = new ContentValues();
                double durationSeconds = duration.intValue();
                double seenPercent = lastSeen * 100.0F;
                values.put("seen", Integer.valueOf((int) (seenPercent * 0.01 * durationSeconds / 60.0)));
                // seenpercent stores the raw percentage: 0.25 gives 25.0 beside the whole minutes
                // in seen.
                values.put("seenpercent", Float.valueOf(lastSeen.floatValue() * 100.0F));
                String where = "servicereffile = \"" + DatabaseHelper.escapeSql(fileRef) + "\"";
                db.database.update("movies", values, where, null);
                db.database.setTransactionSuccessful();
                db.database.endTransaction();

                // Listeners are told to refresh the movie list once the transaction has ended.
                AppSettings.getInstance(this).firePropertyChange("MOVIE_LOCATION_CURSOR_REFRESH", null);
            }
        }
    }

    @Override
    public void logError(String info, Exception e) {
        AppSettings.logError(info, e);
    }

    /**
     * Last decor-view size seen by onGlobalLayout; 0 at start, so the first layout always triggers
     * a relayout.
     */
    public int lastHeight = 0;
    public int lastWidth = 0;

    @Override
    public void initBouquetList() {
        ImageButton recordButton = (ImageButton) findViewById(R.id.imageButtonRecord);
        ImageButton recordButton2 = (ImageButton) findViewById(R.id.imageButtonRecordStop);
        try {
            boolean existingRec = !isLive && findTimerFor(currentEvent) != null;

            recordButton.setVisibility(existingRec || isLive ? View.GONE : View.VISIBLE);
            recordButton2.setVisibility(existingRec && !isLive ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            recordButton.setVisibility(View.GONE);
            recordButton2.setVisibility(View.GONE);
        }
    }

    /**
     * Fires checkSleepTimer every minute; startClockTimer replaces it and onDestroy cancels it.
     */
    public Timer sleepTimer = null;
    public Timer clockTimer = null;
    /**
     * Starts at creation time; onKeyUp and onTouch refresh it only while the sleep timer is
     * active.
     */
    public Date lastUserActivity = new Date();
    public boolean sleepTimerActive = false;
    /**
     * Volume steps above the system maximum, set by setVolumeLevel and added back in
     * getVolumeLevel.
     */
    public int volumeBoost = 0;
    public boolean volumeApplied = false;

    @Override
    public void reportProblem(String info) {
        int sdkVersion = Build.VERSION.SDK_INT;

        String deviceInfo = "Device: " + Build.DEVICE + " " + Build.MODEL + " "
                + Build.PRODUCT + " " + Build.MANUFACTURER + " "
                + Build.BRAND;

        String systemInfo = "Android Version: " + sdkVersion;

        String fileInfo = "URL: " + player.mediaUrl;

        info += "\n" + systemInfo + "\n" + deviceInfo + "\n" + fileInfo + "\n"
                + getString(R.string.report_problem_msg) + "\n";

        String appName = null;
        try {
            appName = getString(R.string.app_name) + " "
                    + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;

            if (AdManager.getInstance().isPremium())
                appName += " Premium";
        } catch (PackageManager.NameNotFoundException e) {
        }

        AppSettings.getInstance(this).showSupportMessage(appName, info, this);
    }

    /**
     * Builds diagnostic data. The stream, internal and transcode passwords, each preceded by ':',
     * are masked as "***" before host and port are split at the first ':' and the next '/'.
     * In the offline profile only offline is set.
     */
    @Override
    public ConnectionInfo getConnectionInfo() {
        ConnectionInfo result = new ConnectionInfo();

        result.url = player != null ? player.mediaUrl : "";

        ProfilePreferences profile = ProfilePreferences.initialize(PlayerVideoActivity.this);

        result.username = ProfilePreferences.initialize(PlayerVideoActivity.this).getStringPref("edittext_password_stream", "");
        result.password = ProfilePreferences.initialize(PlayerVideoActivity.this).getStringPref("edittext_password_internal", "");
        result.token = ProfilePreferences.initialize(PlayerVideoActivity.this).getStringPref("edittext_password_transcode", "");
        result.ip = AppSettings.getLocalIpAddress();
        result.streamingHost = ProfilePreferences.getInstance().getStringPref("edittext_host_streaming", "").replace("http://", "").replace("https://", "");

        if (!profile.activeMarkerEnabled) {
            result.offline = false;
            result.webif = getHostAddress();
            result.receiver = profile.getActiveProfileName();

            if (player != null) {
                String url = player.mediaUrl;
                if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("rtsp://")) {
                    url = url.replace("http://", "").replace("https://", "").replace("rtsp://", "")
                            .replace(":" + result.username, "***")
                            .replace(":" + result.password, "***")
                            .replace(":" + result.token, "***");

                    if (url.indexOf(":") > 0) {
                        String host = url.substring(0, url.indexOf(":"));
                        String port = url.substring(url.indexOf(":") + 1);
                        if (port.contains("/")) {
                            port = port.substring(0, port.indexOf("/"));
                        }

                        result.host = host;
                        result.port = port;
                        result.portOk = Enigma2Client.getInstance().isReachableFast(host, port,
                                player.mediaUrl.startsWith("https://"));
                    }
                }
            }

            result.decoder = ProfilePreferences.initialize(PlayerVideoActivity.this).getStringPref("global_player", "Internal");
            // Live playback reports the program title and other playback reports the service name.
            result.event = currentEvent != null ? (isLive ? currentEvent.getChannelName() : currentEvent.getServiceName()) : "";
            result.device = Build.DEVICE + " - " + Build.MODEL + " - "
                    + Build.PRODUCT + " - " + Build.MANUFACTURER + " - "
                    + Build.BRAND;

            result.buffer = ProfilePreferences.initialize(PlayerVideoActivity.this).getIntPref("settings_buffer", 1000);
            result.gl = ProfilePreferences.initialize(PlayerVideoActivity.this).getIntPref("opengl", -1);
            result.hw = ProfilePreferences.initialize(PlayerVideoActivity.this).getIntPref("settings_hardware", 0);
        } else {
            result.offline = true;
        }

        return result;
    }

    @Override
    public String getHostAddress() {
        return ProfilePreferences.getInstance().getStringPref("edittext_host_internal", "127.0.0.1");
    }

    @Override
    public void showLockedControls() {
        adjustCutoutMargins();

        if (currentEvent != null && "*****".equals(currentEvent.getChannelName())) {
            currentEvent.setChannelName(getString(R.string.no_details));
        }

        if (locked) {
            toggleLock();
        } else if (!isSettingsVisible()) {
            LinearLayout progressLayout = (LinearLayout) findViewById(R.id.progressBarLayout);
            FrameLayout topButtonLayout = (FrameLayout) findViewById(R.id.buttonBarLayoutServices);
            progressLayout.setVisibility(View.VISIBLE);

            refreshTitleLayout();

            progressLayout.bringToFront();

            if (!isLive && hasServiceList()) {
                topButtonLayout.setVisibility(View.VISIBLE);
                topButtonLayout.bringToFront();
            }

            showTopMenuBar();

            if (AdManager.getInstance().isPremium()) {
                findViewById(R.id.adViewLayout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.adViewLayout).setVisibility(View.VISIBLE);
            }

            hideInfoPanel();
            hideSettingsPanel();
            hideChannelList();

            updatePlayPauseButtons();

            startAutoHide();

            ((TextView) findViewById(R.id.textViewClock)).setText(timeFormat.format(new Date()));
        }
    }

    @Override
    public void setVolumeLevel(int sysVolume) {
        try {
            ProfilePreferences preferences = ProfilePreferences.initialize(this);
            String key = preferences.resolveKey("audio_boost");
            boolean volumeBoostEnabled = preferences.getPrefs().getBoolean(key, false);
            int maxVolume = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            if (sysVolume > maxVolume && volumeBoostEnabled) {
                volumeBoost = sysVolume - maxVolume;
            } else {
                volumeBoost = 0;
            }

            if (sysVolume <= 0)
                sysVolume = 0;

            double newVol = volumeBoost != 0 ? (((double) volumeBoost / (double) maxVolume) * 100d) + 100 : ((double) sysVolume / (double) maxVolume) * 100d;
            int newVol2 = (int) (newVol);

            if (player != null && volumeBoostEnabled && newVol2 >= 100) {
                AppSettings.log("Mediaplayer volume: " + player.getDuration2(), false, false, false);

                float positionPercent = (float) newVol2;
                AppSettings.log("Setting mediaplayer volume to: " + (Math.round(positionPercent)) + "%", false, false, false);
                player.setAudioDelay(Math.round(positionPercent));
            }

            AppSettings.log("Setting android volume to: " + sysVolume + "/" + maxVolume, false, false, false);

            getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC,
                    sysVolume, 0);
        } catch (Exception e) {
            AppSettings.logError("Error setVolume", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onBackPressed() {
        if (locked) {
            toggleLock();
        } else if (findViewById(R.id.chanelListLayout).getVisibility() == View.VISIBLE) {
            hideChannelList();
        } else if (getInfoView().getVisibility() == View.VISIBLE) {
            hideInfoPanel();
        } else if (getSettingsLayout().getVisibility() == View.VISIBLE) {
            hideSettingsPanel();
        } else {
            finish();
        }
    }

    @Override
    public void onCastStateChanged(int state) {
        if (state == CastState.CONNECTED) {
            AppSettings.getInstance(this).acquireWakeLock(PlayerVideoActivity.this, false,
                    true);
            AppSettings.log("Chromecast: Connected", false, false, false);

            // Need to stop playback player
            player.stopAndRelease(true, true, false);

            startPlayback(getMediaItem());

            String startUrl = getStreamUrl();
            playStream(startUrl, currentEvent.direct);

            startStream();
            ProfilePreferences preferences = ProfilePreferences.initialize(this);
            String key = preferences.resolveKey("chromecast_hint_displayed");
            boolean chromeCastHintDisplayed = preferences.getPrefs().getBoolean(key, false);

            if (!chromeCastHintDisplayed) {
                ProfilePreferences.initialize(PlayerVideoActivity.this).setBooleanPref("chromecast_hint_displayed", true);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.getInstance(this).getAlertDialogTheme());
                builder.setTitle(R.string.cast_hint_title);
                builder.setMessage(R.string.cast_hint_msg);
                builder.setPositiveButton(R.string.ok, null);

                final Dialog dialog = builder.create();

                try {
                    dialog.show();
                } catch (Exception e) {
                }
            }
        } else {
            if (player != null && player.isMuted()) {
                AppSettings.log("Chromecast: Stopping active state " + state, false, false, false);
                AppSettings.getInstance(this).releaseWakeLock();

                // Need to stop playback player
                player.stopAndRelease(true, true, false);

                startPlayback(getMediaItem());

                String startUrl = getStreamUrl();
                playStream(startUrl, currentEvent.direct);

                startStream();
            }

            showLockedControls();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        AppSettings.log("onConfigurationChanged", false, false, false);

        if (player != null) {
            PlayerConfig mediaItem = getMediaItem();
            player.logger.onTitleChanged("------- mediaPlayer update OPTIONS ------------------");
            player.displayInfo = mediaItem;
            player.updateAspectRatio();
        }

        ListView myList = (ListView) findViewById(R.id.ListViewChannels);
        if (myList != null && myList.getVisibility() == View.VISIBLE) {
            myList.getLayoutParams().height = getCurrentIndex() - AppSettings.dpToPx(50);
        }

        updateLayoutWidths();
        updateSeekBar();
        hideOverlays(false);

        showLockedControls();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        TvheadendProvider.getInstance(this);

        super.onCreate(savedInstanceState);

        AppSettings.applyScreenSettings(this, true);

        ThemeManager.getInstance(PlayerVideoActivity.this).applyTheme(this);

        AppSettings.log("onCreate", false, false, false);
        volumeApplied = false;

        if (savedInstanceState == null) {
            getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        aspectMode = ProfilePreferences.initialize(this.getApplicationContext()).getIntPref("aspect_ratio", 0);

        AppSettings.getInstance(this).addPropertyListener(this);

        if (!isSetupComplete()) {
            ProfilePreferences.initialize(PlayerVideoActivity.this).wizardRequested = true;
            ProfilePreferences.initialize(PlayerVideoActivity.this).setBooleanPref("check_radio_bq", true);
            ProfilePreferences.initialize(PlayerVideoActivity.this).setBooleanPref("check_showtags", false);

            startActivity(new Intent(this, WizardActivityPlayer.class));
            finish();
        } else {
            if (!AppSettings.getInstance(this).isDataPolicyAccepted(PlayerVideoActivity.this)) {
                AppSettings.getInstance(this).showDataDialog(PlayerVideoActivity.this, AdManager.getInstance().isPremium());
            }
        }

        handleIntent(getIntent());

        if (AdManager.getInstance().isPremium()) {
            findViewById(R.id.adViewLayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.adViewLayout).setVisibility(View.VISIBLE);
            AdManager.getInstance().showBanner("ca-app-pub-0000000000000000/0000000000",
                    (LinearLayout) findViewById(R.id.adViewLayout), this);
        }

        if (!AdManager.getInstance().isPremium()) {
            InappPurchase.getInstance(this, "de.zenrotec.tvh.player.premium.entitlement");
        }

        // The changelog flag is saved before the dialog is shown, so a failing dialog is not
        // retried on the next start.
        ProfilePreferences changelogPreferences = ProfilePreferences.getInstance();
        String changelogKey = changelogPreferences.resolveKey("v41");
        if (!changelogPreferences.getPrefs().getBoolean(changelogKey, false)) {
            ProfilePreferences.getInstance().setBooleanPref("v41", true);
            ChangelogDialog dialog = new ChangelogDialog(PlayerVideoActivity.this);

            try {
                dialog.createDialog(PlayerVideoActivity.this, true).show();
            } catch (Exception e) {
            }
        }

        String sleepTime = ProfilePreferences.initialize(PlayerVideoActivity.this).getStringPref("sleeptimer", "0");
        String sleepTimerManualStop = ProfilePreferences.initialize(PlayerVideoActivity.this).getStringPref("sleeptimer_manual", "");
        if (sleepTime.length() > 0 && !sleepTime.equals("0")) {
            sleepTimerActive = true;
        }

        if (sleepTimerManualStop.length() > 0)
            sleepTimerActive = true;

        startClockTimer();
        updateLayoutWidths();

        // "-1" is the value before the swipe question in togglePlayback has been answered.
        applySwipeMode(ProfilePreferences.initialize(PlayerVideoActivity.this).getStringPref("swipe_vol", "-1"));
        bufferCount = 0;
    }


    /**
     * Cancels any earlier timer, checks once now, then every 60000 ms after an initial 60000 ms
     * delay. The Timer thread hands each check to the UI thread because checkSleepTimer can post
     * dialogs. Exceptions leave the timer unarmed.
     */
    public final void startClockTimer() {
        try {
            if (sleepTimer != null)
                sleepTimer.cancel();

            AppSettings.log("Start timer", false, false, false);
            checkSleepTimer();

            sleepTimer = new Timer();

            TimerTask timerAction = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            checkSleepTimer();
                        }
                    });
                }
            };

            sleepTimer.schedule(timerAction, 1 * 60 * 1000, 1 * 60 * 1000);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        AppSettings.log("Destroying Playervideoactivity", false, false, false);
        if (cursor != null) {
            cursor.close();
        }

        AppSettings.getInstance(this).listeners.remove(this);

        applyOrientation("AUTO");

        if (replaceMediaTask != null) {
            replaceMediaTask.cancel(true);
            replaceMediaTask = null;
        }

        if (piconTask != null) {
            piconTask.cancel(true);
            piconTask = null;
        }

        try {
            ProfilePreferences.initialize(PlayerVideoActivity.this).setStringPref("sleeptimer_manual", "");

            if (sleepTimer != null) {
                sleepTimer.cancel();
            }

            if (clockTimer != null) {
                clockTimer.cancel();
            }
        } catch (Exception e) {
        }

        CastDiscoveryManager mDiscoveryManager = CastDiscoveryManager
                .getInstance(this, this);
        if (mDiscoveryManager.observers.contains(this)) {
            mDiscoveryManager.observers.remove(this);
        }

        super.onDestroy();
    }

    @Override
    public void onGlobalLayout() {

        boolean update = false;

        if (lastHeight != PlayerVideoActivity.this.getWindow().getDecorView().getHeight()) {
            lastHeight = PlayerVideoActivity.this.getWindow().getDecorView().getHeight();
            Log.d("Height changed", getWindow().getDecorView().getHeight() + "");
            update = true;
        }

        if (lastWidth != PlayerVideoActivity.this.getWindow().getDecorView().getWidth()) {
            lastWidth = PlayerVideoActivity.this.getWindow().getDecorView().getWidth();
            Log.d("Width changed", getWindow().getDecorView().getWidth() + "");
            update = true;
        }

        if (update) {
            updateLayoutWidths();
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (sleepTimerActive) {
            lastUserActivity = new Date();
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        AppSettings.applyScreenSettings(this, true);

        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        // Pending delay and picon tasks are cancelled and nulled, so neither touches the activity
        // while paused.
        super.onPause();

        if (replaceMediaTask != null) {
            replaceMediaTask.cancel(true);
            replaceMediaTask = null;
        }

        if (piconTask != null) {
            piconTask.cancel(true);
            piconTask = null;
        }

        applyOrientation("AUTO");
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            AppSettings.log("onResume PlayerVideoActivity", false, false, false);
        } catch (Exception e) {
            AppSettings.logError("Exception in onResume", e);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (sleepTimerActive) {
            lastUserActivity = new Date();
        }

        return false;
    }

    @Override
    public void setBrightnessLevel(float brightness) {
        // Never set a brightness value of 0
        if (brightness == 0)
            brightness = 0.01f;

        // The value sets the brightness override of this window only, not the system setting.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
    }

    @Override
    public void propertyChange(PropertyChangeEvent aEvent) {
        if ("EVENTLIST_NOW_NEXT".equals(aEvent.getPropertyName())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppSettings.log("Property change received: EVENTLIST_NOW_NEXT", false, false, false);

                    // Update event, then update player
                    if (!player.playbackState.finished && currentServiceRef != null && currentServiceName != null) {
                        AppSettings.log("Property change received: EVENTLIST_NOW_NEXT Getting current event", false, false, false);

                        DatabaseHelper dbHelper = AppSettings.getInstance(PlayerVideoActivity.this).database;
                        currentEvent = dbHelper.getNowPlayingServiceEvent(currentServiceRef, currentServiceName, getString(R.string.no_details));

                        if (currentEvent != null && !getString(R.string.no_details).equals(currentEvent.getChannelName())) {
                            AppSettings.log("Refresh", false, false, false);

                            // Set event and refresh screen
                            updateEventInfo(currentEvent);
                            showLockedControls();
                        } else {
                            AppSettings.log("Did not find a service event for " + currentServiceRef + "/" + currentServiceName + " / " + currentEvent, false, false, false);
                        }
                    }
                }
            });
        } else if ("EPG_SINGLE_DATA_AVAILABLE".equals(aEvent.getPropertyName())) {
            if (aEvent.getNewValue() != null && aEvent.getNewValue() instanceof EpgItem) {
                EpgItem timer = (EpgItem) aEvent.getNewValue();
                if (currentEvent != null) {
                    if (currentEvent.getServiceRef() != null && currentEvent.getServiceRef().equals(timer.getServiceRef())) {
                        currentEvent = navigateEvent(false, false);
                        showLockedControls();
                    }
                }
            }
        } else if ("BUY_COMPLETE".equals(aEvent.getPropertyName())) {
            // Update buy complete (ads removed!)
            runOnUiThread(new Runnable() {
                public void run() {
                    if (AdManager.getInstance().isPremium()) {
                        findViewById(R.id.adViewLayout).setVisibility(View.GONE);
                    }
                }
            });
        } else if ("TIMER_REMOVED".equals(aEvent.getPropertyName())) {
            // Update timer list
            initBouquetList();
        } else if ("RENDERER_DISCOVERED".equals(aEvent.getPropertyName())) {
            // Renderer changed/added
        } else if ("TIMER_UPDATED".equals(aEvent.getPropertyName())) {
            // Update timer list
            initBouquetList();
        } else if ("STATS_UPDATE".equals(aEvent.getPropertyName())) {
            // Holds the payload of the last stats update; the settings button is made visible only
            // when the level changes while the progress bar is shown.
            wifiStats = aEvent.getNewValue();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int tmpWifiLevel = 0;

                    AppSettings.log(
                            "Calculated WIFI Level: " + tmpWifiLevel
                                    + " Link: 0",
                            false, false,
                            false);

                    if (wifiLevel != tmpWifiLevel) {
                        wifiLevel = tmpWifiLevel;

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

    @Override
    public PlayerConfig getMediaItem() {

        PlayerConfig item = new PlayerConfig();
        item.networkCaching = ProfilePreferences.initialize(this.getApplicationContext()).getIntPref("settings_buffer",
                1000);
        item.starterHwDecoder = ProfilePreferences.initialize(this.getApplicationContext()).getIntPref(
                "settings_deblocking", 0);
        item.chroma = ProfilePreferences.initialize(this.getApplicationContext()).getIntPref(
                "settings_chroma", 2);

        ProfilePreferences frameSkipPreferences = ProfilePreferences.initialize(this.getApplicationContext());
        String frameSkipKey = frameSkipPreferences.resolveKey("frame_skip");
        item.avcodecCorrupted = frameSkipPreferences.getPrefs().getBoolean(frameSkipKey, true);

        ProfilePreferences stretchPreferences = ProfilePreferences.initialize(this.getApplicationContext());
        String stretchKey = stretchPreferences.resolveKey("audio_stretch");
        item.timeStretch = stretchPreferences.getPrefs().getBoolean(stretchKey, false);

        item.audioResampler = ProfilePreferences.initialize(this.getApplicationContext()).getIntPref("resampler",
                -1);

        ProfilePreferences deinterlacePreferences = ProfilePreferences.initialize(this.getApplicationContext());
        String deinterlaceKey = deinterlacePreferences.resolveKey("deinterlacing_tv");
        item.deinterlace = deinterlacePreferences.getPrefs().getBoolean(deinterlaceKey, false);

        item.videoOutput = ProfilePreferences.initialize(this.getApplicationContext())
                .getIntPref("opengl", -1);
        item.verbose = false;
        item.fontColor = ProfilePreferences.initialize(this.getApplicationContext()).getStringPref("subtitle_color", "16777215");
        item.fontSize = ProfilePreferences.initialize(this.getApplicationContext()).getStringPref("subtitle_size", "16");

        ProfilePreferences boldPreferences = ProfilePreferences.initialize(this.getApplicationContext());
        String boldKey = boldPreferences.resolveKey("subtitle_bold");
        item.fontBold = boldPreferences.getPrefs().getBoolean(boldKey, false);

        ProfilePreferences backgroundPreferences = ProfilePreferences.initialize(this.getApplicationContext());
        String backgroundKey = backgroundPreferences.resolveKey("subtitle_background");
        item.fontBackground = backgroundPreferences.getPrefs().getBoolean(backgroundKey, true);

        item.stats = AppSettings.isLoggingEnabled();

        item.deinterlaceMode = ProfilePreferences.initialize(getApplicationContext()).getStringPref(
                "deinterlacing_mode", "x");
        item.mediaCodecNative = ProfilePreferences.initialize(getApplicationContext()).getIntegerPref("m2hwnew", 0).intValue() == 1;

        item.chromecastEnabled = isCasting();
        item.noVideo = false;
        item.castConversionQuality = ProfilePreferences.initialize(getApplicationContext()).getIntPref("cast_quality", 2);

        item.title = currentEvent != null ? currentEvent.getChannelName() : "";

        item.debugMode = AppSettings.playerDebug;
        item.decoderMode = ProfilePreferences.initialize(this.getApplicationContext()).getIntPref("settings_hardware",
                0);

        ProfilePreferences ffmpegPreferences = ProfilePreferences.initialize(this);
        String ffmpegKey = ffmpegPreferences.resolveKey("ffmpeg_audio");
        item.extensionRenderers = ffmpegPreferences.getPrefs().getBoolean(ffmpegKey, true);

        ProfilePreferences tunneledPreferences = ProfilePreferences.initialize(this);
        String tunneledKey = tunneledPreferences.resolveKey("tunneled_playback");
        item.tunnelingEnabled = tunneledPreferences.getPrefs().getBoolean(tunneledKey, false);

        item.surface = ((SurfaceView) findViewById(R.id.player_surface)).getHolder().getSurface();
        item.videoSurface = ((SurfaceView) findViewById(R.id.player_surface_vlc)).getHolder().getSurface();
        item.surfaceView = ((SurfaceView) findViewById(R.id.player_surface));
        item.videoView = ((SurfaceView) findViewById(R.id.player_surface_vlc));
        item.subtitleView = ((SubtitleView) findViewById(R.id.exo_subtitles));
        item.subtitlesView = ((SurfaceView) findViewById(R.id.subtitles_surface));
        item.screenWidth = getDuration();
        item.displayWidth = AppSettings.getInstance(this).getDisplayWidth(true, null, PlayerVideoActivity.this);
        item.screenHeight = getCurrentIndex();

        int screenHeight = 1080;

        // displayHeight prefers the real display size including system bars, via getRawHeight
        // below API 17 and getRealSize above; if reflection fails, the usable size is used, and
        // 1080 stays only if that also throws.
        try {
            WindowManager windowManager = getWindowManager();
            try {
                if (Build.VERSION.SDK_INT < 17) {
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    screenHeight = (Integer) mGetRawH.invoke(windowManager.getDefaultDisplay());
                } else {
                    Point size = new Point();
                    Method mGetRawH = Display.class.getMethod("getRealSize", Point.class);
                    mGetRawH.invoke(windowManager.getDefaultDisplay(), size);
                    screenHeight = size.y;
                }
            } catch (Exception e) {
                Point size = new Point();
                windowManager.getDefaultDisplay().getSize(size);
                screenHeight = size.y;
            }
        } catch (Exception e) {
        }

        item.displayHeight = screenHeight;

        ProfilePreferences passthroughPreferences = ProfilePreferences.initialize(getApplicationContext());
        String passthroughKey = passthroughPreferences.resolveKey("audio_passthrough");
        item.audioPassthrough = passthroughPreferences.getPrefs().getBoolean(passthroughKey, false);

        item.audioDevice = Integer.valueOf(ProfilePreferences.initialize(PlayerVideoActivity.this).getStringPref("audio_device", "0"));

        // In portrait these are the plain width and height; in landscape they are swapped, so a
        // 1920 by 1080 landscape screen gives naturalWidth 1080 and naturalHeight 1920.
        item.naturalWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? getDuration() : getCurrentIndex();
        item.naturalHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? getCurrentIndex() : getDuration();

        // Exo is chosen only for the "EXO" player while not casting; customCodecSelector then
        // follows isHardwareDecoding.
        boolean preferMediaCodec = "EXO".equals(ProfilePreferences.initialize(PlayerVideoActivity.this).getStringPref("global_player", "Internal")) && !isCasting();
        item.useExoPlayer = preferMediaCodec;

        item.customCodecSelector = isHardwareDecoding();

        return item;
    }

    /**
     * Waits waitTime milliseconds in the background, then hides the player overlay on the UI
     * thread. It holds the activity strongly, which is why onPause and onDestroy cancel it.
     */
    public static class ReplaceMediaTask extends AsyncTask<Void, Void, Void> {
        public final PlayerVideoActivity activity;
        public int waitTime;

        public ReplaceMediaTask(PlayerVideoActivity aActivity, int waitTime) {
            this.activity = aActivity;
            this.waitTime = waitTime;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Sleeps in 50 ms steps and checks for cancellation between them: 100 takes two
                // steps, 120 takes three (120, 70, 20).
                while (!isCancelled() && waitTime > 0) {
                    Thread.sleep(50);
                    waitTime -= 50;
                }
            } catch (InterruptedException e1) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // AsyncTask skips this method for a cancelled task, so a cancelled delay never hides
            // the overlay; the field is cleared first so replaceMedia does not cancel a task that
            // has already finished.
            PlayerVideoActivity activity = this.activity;

            try {
                activity.replaceMediaTask = null;

                if (activity.player != null) {
                    AppSettings.log(
                            "Replacing media: " + hideCredentials(activity.player.mediaUrl), false,
                            false, false);
                    activity.player.hideOverlay();
                }
            } catch (Exception ex) {
            }
        }

        @Override
        protected void onPreExecute() {
        }

    }


}
