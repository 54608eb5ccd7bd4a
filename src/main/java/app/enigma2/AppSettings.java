/*
 * Process-wide singleton that getInstanceWithContext creates and, on the first call with a
 * context, binds to the application context, the profile preferences and a writable database.
 * Loaders such as updateEventList, updateTimerList and saveMovieList fetch from the receiver
 * client, store the result for the active profile and announce it through firePropertyChange,
 * which screens and tasks listen to. Bouquets, timers, service settings and time slots are cached
 * here or in DatabaseHelper and dropped by reset, refreshTimers, setting serviceSettingsCache to
 * null and the hourly slot check. The static flags fix the build's feature set; the rest covers
 * logging, alarms, themes, picons and display helpers.
 */
package app.enigma2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;

import app.billing.ProfilePreferences;
import app.autotimer.edit.SearchCriteria;
import app.data.EpgEvent;
import app.data.EpgItem;
import app.data.Folder;
import app.data.Group;
import app.data.Label;
import app.data.PathHistory;
import app.data.Program;
import app.data.ServiceList;
import app.data.SizeSpec;
import app.database.DatabaseHelper;
import app.enigma.parser.TagHandler;
import app.epg.search.EpgSearchQuery;
import app.timer.edit.TimerModel;
import de.zenrotec.dreamepg.AlarmManagerReceiver;
import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.tvh.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's state: one instance per process. It opens the database, carries the property-change
 * bus that tasks and screens talk through, keeps the log and answers the flavour flags.
 */
public class AppSettings {

    private static final String TAG = "dreamEPG";
    /**
     * The in-memory log keeps only this many newest lines; adding the 501st pushes out the oldest.
     */
    private static final int MAX_LOG_LINES = 500;

    /**
     * Set by the first getInstanceWithContext call and never replaced; public so static helpers
     * such as getLocalIpAddress can check it without creating an instance.
     */
    public static AppSettings instance;

    // Flavour of this program: the TVHeadend player
    /** TVHeadend build: port 9981, no default user, TvheadendProvider is the client. */
    public static boolean autoUpdateEnabled = true;
    /** Player build: player welcome, help and backup file name. */
    public static boolean alarmsDisabled = true;
    public static boolean playerOnly = true;
    public static boolean useInternalPlayer = true;
    /** Other flavours of the family; none of them is this program. */
    public static boolean dreamPlayerAlt = false;
    public static boolean build12to17 = false;
    public static boolean dvbPlayerActive = false;
    public static boolean checking = false;
    public static boolean dreambox = false;
    public static boolean alternativeMode = false;
    public static boolean liteMode = false;
    public static boolean standaloneMode = false;
    public static boolean isLocalMode = false;
    public static boolean isDebugBuild = false;
    public static boolean playerDebug = false;
    public static boolean disableMediaPlayerAlarm = true;
    public static boolean isTv = false;
    // A purchase or licence is never assumed here
    public static boolean isPremium = false;
    public static boolean purchaseVerified = false;
    public static boolean licenseCheckEnabled = true;
    public static boolean licenseCheckRequired = true;

    // State changed at run time
    public static boolean autoZap = false;
    public static boolean dialogVisible = false;
    public static boolean hideHelp = false;
    public static boolean profileToastsEnabled = true;
    public static boolean debugEnabled = false;
    public static boolean autoSwitchLocked = false;
    public static boolean restrictedMode = false;
    public static boolean deferredMode = false;
    public static boolean filterTimersByState = false;
    public static boolean downloadCancelled = false;

    // Logging
    public static boolean extendedLogging = false;
    /**
     * Read from logToFileNew in init; while true every kept log line is also appended to a file in
     * the public Downloads folder.
     */
    public static boolean fileLoggingEnabled = false;
    /**
     * A synchronized list, but log and getLogText still lock it around their compound steps, since
     * add-then-trim and iteration are not atomic on their own.
     */
    public static final List<String> logLines = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The application context, set once by init; null until some caller passes a context.
     */
    public Context context;
    /**
     * Null until init runs; loadEntries, reset, clearCaches and saveBouquets check for that, while
     * most other methods expect it to be set.
     */
    public DatabaseHelper database;
    /**
     * Copy-on-write, so a listener may register while an event is being delivered without breaking
     * the loop in firePropertyChange; the loop sees the list as it was when it began.
     */
    public final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<>();
    /** Services by normalized name, filled while an XMLTV import runs. */
    public final Map<String, List<EpgItem>> groupsByName = new HashMap<>();

    public static AppSettings getInstance() {
        // Without a context this never initializes, so until the first call with a context,
        // database and context stay null.
        return getInstanceWithContext(null);
    }

    public static AppSettings getInstance(Context context) {
        return getInstanceWithContext(context);
    }

    /**
     * The first call with a context opens the preferences and the database.
     */
    public static synchronized AppSettings getInstanceWithContext(Context context) {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if (instance == null) {
            instance = new AppSettings();
        }
        // init runs once; the application context is preferred so the singleton keeps no activity
        // through context, and the passed context is the fallback when it has none.
        if (instance.context == null && context != null) {
            instance.init(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        // Every activity passed in becomes the current one for themed(), also after init; a
        // non-activity context leaves the previous activity in place.
        if (context instanceof Activity) {
            instance.activity = (Activity) context;
        }
        return instance;
    }

    private void init(Context appContext) {
        context = appContext;
        // The logging flags are read first, so log calls later in this run already follow the
        // stored settings.
        ProfilePreferences prefs = ProfilePreferences.initialize(appContext);
        fileLoggingEnabled = prefs.getBooleanPref("logToFileNew", false);
        extendedLogging = prefs.getBooleanPref("extended_logging", false);
        UiModeManager uiMode = (UiModeManager) appContext.getSystemService(Context.UI_MODE_SERVICE);
        // isTv is decided once here from the UI mode; a mode change later in the process does not
        // update it.
        isTv = uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        database = new DatabaseHelper(appContext);
        // The open handle is stored in the helper, because queries in this class such as
        // loadTagsFromDb and updateCovers go through database.database directly.
        database.database = database.getWritableDatabase();
    }

    // Property-change bus

    public void addPropertyListener(PropertyChangeListener listener) {
        // Null and already registered listeners are ignored, so registering twice does not deliver
        // every event twice.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Listeners run on the calling thread; each one moves to the UI thread itself when it needs to.
     */
    public void firePropertyChange(String name, Object value) {
        // The old value is always null; listeners read the payload with getNewValue, e.g. the
        // directory for MOVIE_DATA_AVAILABLE or the service for EPG_SINGLE_DATA_AVAILABLE.
        PropertyChangeEvent event = new PropertyChangeEvent(this, name, null, value);
        // An exception thrown by one listener leaves this loop, so the listeners after it miss
        // that event.
        for (PropertyChangeListener listener : listeners) {
            listener.propertyChange(event);
        }
    }

    // Logging

    /**
     * Keeps the line for the debug dialog and writes it to the log file when file logging is on.
     * Verbose lines are kept only with extended logging.
     */
    public static void log(String message, boolean error, boolean trace, boolean verbose) {
        // Verbose lines return here, before any formatting or locking, while extended logging is
        // off.
        if (verbose && !extendedLogging) {
            return;
        }
        // String.valueOf turns a null message into the text null instead of failing.
        String text = String.valueOf(message);
        if (error) {
            // With trace a fresh Throwable is attached, so logcat shows the call stack of this log
            // call.
            Log.e(TAG, text, trace ? new Throwable(text) : null);
        } else {
            Log.d(TAG, text);
        }
        // The same timestamped line goes to memory and to the file, so both show identical text.
        String line = DatabaseHelper.getIsoDateTimeFormat().format(new Date()) + " " + text;
        synchronized (logLines) {
            logLines.add(line);
            while (logLines.size() > MAX_LOG_LINES) {
                logLines.remove(0);
            }
        }
        if (fileLoggingEnabled) {
            // The file is opened, appended and closed for every line, so each line is written out
            // before log returns.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "dreamEPG.log");
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(line + "\n");
            } catch (Exception e) {
                // A failed write goes to logcat only, not through log, so it cannot loop back into
                // another file write.
                Log.e(TAG, "Log file not writable", e);
            }
        }
    }

    public static void logMessage(String message) {
        log(message, false, false, false);
    }

    /**
     * Verbose, so it is dropped unless extended logging is on.
     */
    public static void logDebug(String message) {
        log(message, false, false, true);
    }

    /**
     * Debug lines are always verbose.
     */
    public static void logDebug(String message, boolean error, boolean trace, boolean verbose) {
        log(message, error, trace, true);
    }

    public static void logError(String message) {
        log(message, true, false, false);
    }

    public static void logError(String message, Throwable e) {
        // The in-app log keeps only the exception's toString; the stack trace goes to logcat
        // through the call below.
        log(message + (e != null ? ": " + e : ""), true, false, false);
        if (e != null) {
            Log.e(TAG, message, e);
        }
    }

    public static boolean isLoggingEnabled() {
        return extendedLogging || fileLoggingEnabled;
    }

    public static String getLogText() {
        StringBuilder text = new StringBuilder();
        // The lock keeps log from adding or trimming while the lines are joined, each ending in a
        // line break.
        synchronized (logLines) {
            for (String line : logLines) {
                text.append(line).append("\n");
            }
        }
        return text.toString();
    }

    public static void setExtendedLogging(boolean enabled, Context context) {
        // The static flag changes at once for this process, and the preference keeps it for the
        // next start, where init reads it back.
        extendedLogging = enabled;
        ProfilePreferences.initialize(context).setBooleanPref("extended_logging", enabled);
    }

    // Flavour queries

    /** IPTV build: bouquets come from playlists and keep their stored order. */
    public boolean isBusy() {
        // Always false here, so useBouquetIds is false as well.
        return false;
    }

    /** The free build; premium stays with the purchase. */
    public boolean isVersionOne() {
        return true;
    }

    /** The VLC-only build. */
    public boolean isVersionTwo() {
        return false;
    }

    public boolean isLegacyVersion() {
        return false;
    }

    public boolean isLimited() {
        return false;
    }

    /** This is not the free, beta or demo package of the family, and no store-specific build. */
    public boolean isFreeVersion() {
        return false;
    }

    public boolean isBetaVersion() {
        return false;
    }

    public boolean isDemoVersion() {
        return false;
    }

    public boolean isAmazon() {
        return false;
    }

    public boolean isHuawei() {
        return false;
    }

    public boolean isHuaweiPlayer() {
        return false;
    }

    /** The licence check always runs. */
    public boolean skipsLicenseCheck() {
        return false;
    }

    /** Bouquet ids are numeric only for the IPTV lists. */
    public boolean useBouquetIds() {
        return isBusy();
    }

    // Bouquets

    public int getMaxServices() {
        // 1000 when the profile has no max_services value.
        return ProfilePreferences.initialize(context).getIntPref("max_services", 1000);
    }

    /**
     * The bouquets of the active profile, from the database cache.
     */
    public List<ServiceList> getBouquets() {
        // Every call reads through DatabaseHelper.getBouquets; reset drops the helper's cached
        // bouquets, so the call after it rebuilds them from the tables.
        return loadEntries(ProfilePreferences.initialize(context).getActiveProfileIfOther());
    }

    /** The bouquets of a profile, from the database cache. */
    public List<ServiceList> loadEntries(int profileId) {
        // Before init there is no database: an empty list, never null.
        if (database == null) {
            return new ArrayList<>();
        }
        return database.getBouquets(profileId, false, false);
    }

    /** The first bouquet, or null without bouquets. */
    public ServiceList getDefaultBouquet() {
        List<ServiceList> bouquets = getBouquets();
        // The first bouquet in the stored order.
        return bouquets.isEmpty() ? null : bouquets.get(0);
    }

    /**
     * Matches a bouquet's name or its reference.
     */
    public ServiceList findBouquetByName(String name) {
        if (name == null) {
            return null;
        }
        for (ServiceList bouquet : getBouquets()) {
            // Name and reference are compared exactly, with case; the first bouquet in stored
            // order wins.
            if (name.equals(bouquet.groupName) || name.equals(bouquet.getServiceRef())) {
                return bouquet;
            }
        }
        return null;
    }

    /**
     * Drops the cached bouquets and name groups; the next read loads them from the database.
     */
    public void reset() {
        if (database != null) {
            database.bouquets = null;
        }
        groupsByName.clear();
    }

    public void refreshBouquets(boolean notify) {
        reset();
        getBouquets();
        if (notify) {
            firePropertyChange("BOUQUET_DATA_AVAILABLE", null);
        }
    }

    /** The services of all bouquets, the first with that reference or with it as its alternative. */
    public EpgItem findServiceAnyBouquet(String serviceRef) {
        if (serviceRef != null) {
            for (ServiceList bouquet : getBouquets()) {
                for (EpgItem service : bouquet.getShownItems()) {
                    // A match on altServiceRef counts as well, so a service is also found by its
                    // alternative reference; with the service in several bouquets the copy in the
                    // first one is returned.
                    if (serviceRef.equals(service.getServiceRef()) || serviceRef.equals(service.altServiceRef)) {
                        return service;
                    }
                }
            }
        }
        return null;
    }

    /** The service with that reference in the bouquet, or without a bouquet in any of them. */
    public EpgItem findServiceInBouquet(ServiceList bouquet, String serviceRef) {
        if (bouquet == null) {
            // Without a bouquet the search covers all bouquets and the alternative references too;
            // inside a bouquet only the main reference counts.
            return findServiceAnyBouquet(serviceRef);
        }
        for (EpgItem service : bouquet.getShownItems()) {
            if (service.getServiceRef().equals(serviceRef)) {
                return service;
            }
        }
        return null;
    }

    /** The first bouquet that holds the service, or null. */
    public ServiceList findBouquetForService(EpgItem service) {
        for (ServiceList bouquet : getBouquets()) {
            if (bouquet.containsItem(service)) {
                return bouquet;
            }
        }
        return null;
    }

    /** The first bouquet service with that name, or null. */
    public EpgItem findServiceByName(String serviceName) {
        if (serviceName != null) {
            for (ServiceList bouquet : getBouquets()) {
                for (EpgItem service : bouquet.getShownItems()) {
                    // Case-insensitive, unlike the reference lookups, so "news" finds a service
                    // named "News".
                    if (serviceName.equalsIgnoreCase(service.getServiceName())) {
                        return service;
                    }
                }
            }
        }
        return null;
    }

    /** The reference of the first bouquet service with that name, or null. */
    public String getServiceIdFromRef(String serviceName) {
        EpgItem service = findServiceByName(serviceName);
        return service != null ? service.getServiceRef() : null;
    }

    /** The services of all bouquets, each reference once. */
    public List<EpgItem> getAllServices() {
        // Insertion order keeps the bouquet order; a service in several bouquets keeps its first
        // place and its first instance.
        Map<String, EpgItem> services = new java.util.LinkedHashMap<>();
        for (ServiceList bouquet : getBouquets()) {
            for (EpgItem service : bouquet.getShownItems()) {
                if (!services.containsKey(service.getServiceRef())) {
                    services.put(service.getServiceRef(), service);
                }
            }
        }
        return new ArrayList<>(services.values());
    }

    /** The references that VpsDialog stored under VPS_SERVICES. */
    public List<String> getVpsServices() {
        ArrayList<String> refs = new ArrayList<>();
        // References are stored comma separated, with commas inside a reference written as #31#:
        // the stored text "a#31#b,c" yields "a,b" and "c". An empty preference splits into one
        // empty part, which is skipped, giving an empty list.
        for (String ref : ProfilePreferences.initialize(context).getStringPref("VPS_SERVICES", "").split(",")) {
            if (ref.length() > 0) {
                refs.add(ref.replace("#31#", ","));
            }
        }
        return refs;
    }

    /** The shown services of the bouquet with that reference or name, or null without one. */
    public List<EpgItem> findBouquetServices(String bouquetRef) {
        ServiceList bouquet = findBouquetByName(bouquetRef);
        // Null when no bouquet matches, which callers must tell apart from an empty bouquet.
        return bouquet != null ? bouquet.getPlainItems() : null;
    }

    /**
     * The reference of the service the receiver shows now, found by the name its /web/about
     * reports; the name itself when no bouquet holds it, null without an answer. Every call asks
     * the receiver, so the flag changes nothing.
     */
    public String getActiveServiceRef(boolean cached) {
        Group about = Enigma2Client.getInstance().getDeviceAbout();
        if (about == null || about.code == null) {
            return null;
        }
        // about.code is the name the receiver reports; it is looked up case-insensitively among
        // the bouquet services and returned as is when none matches, so the result may be a name
        // rather than a reference.
        String serviceRef = getServiceIdFromRef(about.code);
        return serviceRef != null ? serviceRef : about.code;
    }

    // Streams

    public void startDefaultStreamCheck(EpgItem service, Activity activity) {
        // Plays on this device, using the cache and with no event.
        startStreamCheck(service, activity, false, null, null, true);
    }

    /**
     * Streams the service (null: the one the receiver shows) to the Android TV device, or to this
     * device; with transcoding_behaviour 1 and transcoding enabled the user picks the options
     * first in TranscodingDialog.
     */
    public void startStreamCheck(EpgItem service, Activity activity, boolean ignoreCache, String device, Program event, boolean playNow) {
        ProfilePreferences prefs = ProfilePreferences.initialize(activity);
        boolean transcode = prefs.getBooleanPref("transcoding_enabled", false);
        // The dialog only appears for playback on this device with transcoding on and behaviour 1;
        // every other case, including any Android TV target, starts at once with bouquet index 0.
        if (device == null && transcode && prefs.getIntPref("transcoding_behaviour", 0) == 1) {
            app.dialog2.TranscodingDialog dialog = new app.dialog2.TranscodingDialog();
            dialog.hostActivity = activity;
            dialog.serviceRef = service;
            dialog.ignoreCache = ignoreCache;
            dialog.playNow = playNow;
            dialog.streamOptions = event;
            // show can throw, e.g. once the activity has saved its state; the stream then does not
            // start and only the log tells.
            try {
                dialog.show(activity.getFragmentManager(), "fragment_transcoding_dialog");
            } catch (Exception e) {
                logError("Transcoding dialog", e);
            }
        } else {
            startStream(activity, 0, service, transcode, ignoreCache, playNow, device, event);
        }
    }

    /** Queues the stream of the service to the Android TV device, or to this device. */
    public void startStream(Activity activity, int bouquetIndex, EpgItem service, boolean transcode, boolean ignoreCache, boolean playNow, String device, Program event) {
        // A null service gives an empty name in the task title.
        String name = service != null ? service.getServiceName() : "";
        if (device != null) {
            // Both branches queue with HIGH priority and return at once; the streaming runs in the
            // task. Only the local task carries the transcode flag.
            app.task.TaskManager.getInstance(activity).addTask(new app.task.AndroidTvStreamTask("Stream Android TV " + name, app.task.Task.Priority.HIGH, service, true, device, null, event));
        } else {
            app.task.NowPlayingTask task = new app.task.NowPlayingTask("Stream " + name, app.task.Task.Priority.HIGH, service, playNow, true, event, activity);
            task.transcode = transcode;
            app.task.TaskManager.getInstance(activity).addTask(task);
        }
    }

    /** Reads the services of one bouquet from the receiver and stores them for the profile. */
    public void updateBouquetServices(int profileId, ServiceList bouquet) {
        // A null answer leaves the bouquet and the database untouched.
        List<EpgItem> services = Enigma2Client.getInstance().getServices(bouquet.getServiceRef());
        if (services != null) {
            bouquet.setItems(services);
            database.saveBouquetServices(bouquet, profileId);
            // The cache is dropped after saving, so getBouquets reloads the stored services
            // instead of returning the old ones.
            reset();
        }
    }

    // Receiver data: EPG, timers, recordings, tags and covers, read into the database

    /**
     * Reads the events of one service and stores them for the active profile; fullUpdate zaps the
     * receiver to the service first (waking it and sending it back to standby), background opens
     * the service's stream instead so a free tuner receives it. False when no event arrived.
     */
    public boolean updateEventList(String name, EpgItem service, boolean fullUpdate, boolean background, boolean parallel, boolean reload, boolean force) {
        // A null list returns false without storing or notifying.
        List<Program> events = Enigma2Client.getInstance().getEventList(service, fullUpdate, background);
        if (events == null) {
            return false;
        }
        database.saveEvents(events, service, ProfilePreferences.initialize(context).getActiveProfileIfOther(), true, false, true);
        // The event goes out even for an empty list, so screens refresh; the return value still
        // reports false then.
        firePropertyChange("EPG_SINGLE_DATA_AVAILABLE", service);
        return events.size() > 0;
    }

    /** Marks the stored events that the enabled search requests find (column sr). */
    public void executeSearch(Context context) {
        // Runs each enabled search request over the stored events in turn; a disabled one marks
        // nothing.
        for (EpgSearchQuery query : database.getAutoTimers()) {
            if (query.isEnabled()) {
                database.markEventsAsRead(query);
            }
        }
    }

    /** The timers of the active profile that have not ended, as stored; refreshTimers reads them again. */
    public List<TimerModel> cachedTimers;

    public void refreshTimers() {
        // Replaces the whole cached list; anyone still holding the old list keeps the old copy.
        cachedTimers = database.getTimers();
    }

    public List<TimerModel> getTimers() {
        // Loaded lazily on the first call; later calls return the same list until refreshTimers
        // replaces it.
        if (cachedTimers == null) {
            refreshTimers();
        }
        return cachedTimers;
    }

    /** The timers that are not disabled (mode holds the disabled column) and have not ended. */
    public List<TimerModel> getActiveTimers(List<TimerModel> timers) {
        List<TimerModel> active = new ArrayList<>();
        Date now = new Date();
        for (TimerModel timer : timers) {
            // A timer without stop counts as active; one ending exactly now does not, since after
            // is strict.
            if (timer.mode == 0 && (timer.stop == null || timer.stop.after(now))) {
                active.add(timer);
            }
        }
        return active;
    }

    /**
     * The stored timer for a timer or an event: same title, service and start, or on the same
     * service from the event's start to its end. Null without one.
     */
    public TimerModel findMatchingTimer(Program event) {
        if (event == null) {
            return null;
        }
        // The event is wrapped as a timer so TimerModel.matches can compare it field by field.
        TimerModel wanted = new TimerModel(event);
        for (TimerModel timer : getTimers()) {
            if (timer.start != null && timer.matches(wanted)) {
                return timer;
            }
            // Covering check: a timer 20:10 to 22:05 on the event's service matches an event 20:15
            // to 22:00, because its start is not after the event's start and its stop not before
            // the event's end.
            if (timer.start != null && timer.stop != null && event.startTime != null && event.endTime != null
                    && timer.getChannelKey().equals(event.getServiceRef()) && !timer.start.after(event.startTime) && !timer.stop.before(event.endTime)) {
                return timer;
            }
        }
        return null;
    }

    /** Reads the timers from the receiver into the database; false when the receiver sends none. */
    public boolean updateTimerList(boolean parallel, boolean timerMode) {
        ProfilePreferences prefs = ProfilePreferences.initialize(context);
        // The VPS setting goes along to the client; a null list changes nothing and returns false.
        List<TimerModel> timers = Enigma2Client.getInstance().getTimers(prefs.getBooleanPref("check_timer_vps", false), false);
        if (timers == null) {
            return false;
        }
        // Order matters: the database is written, the timer cache reloaded, and only then are the
        // alarms rebuilt, since rescheduleAlarms reads the timers from the database.
        database.saveTimers(timers, false, false, prefs.getActiveProfileIfOther());
        refreshTimers();
        rescheduleAlarms(null);
        // In timer mode TimerUpdateTask announces the list itself
        if (!timerMode) {
            firePropertyChange("TIMER_DATA_AVAILABLE", null);
        }
        return true;
    }

    /** Reads the AutoTimers from the receiver into the database; false when the receiver sends none. */
    @SuppressWarnings("unchecked")
    public boolean updateAutoTimerList(boolean parallel) {
        // The client's no-argument getTimers gives the AutoTimers; because the cast below is
        // unchecked, a wrong element type only fails when an element is read.
        List<?> autoTimers = Enigma2Client.getInstance().getTimers();
        if (autoTimers == null) {
            return false;
        }
        database.saveAutotimers((List<SearchCriteria>) autoTimers, false, ProfilePreferences.initialize(context).getActiveProfileIfOther());
        return true;
    }

    /** Sends the timer with its disabled state turned over. */
    public boolean toggleTimer(Program timer) {
        Program changed = new Program(timer);
        // flagged holds "1" or "0"; the copy gets the opposite of isFlagged, while the original
        // goes to saveTimer unchanged alongside it.
        changed.flagged = timer.isFlagged() ? "0" : "1";
        return Enigma2Client.getInstance().saveTimer(changed, context, timer, false, false);
    }

    /** Sends a new timer for the event on service, with recording location and tags. */
    public boolean createTimer(Program event, Activity activity, EpgItem service, String location, String tags) {
        // A copy, so the event itself is not altered by the service, location and tags set below.
        Program timer = new Program(event);
        if (service != null) {
            timer.setServiceName(service.getServiceName());
            timer.setServiceRef(service.getServiceRef());
        }
        // The recording location travels in baseUrl and the tags in details on the way to
        // saveTimer.
        timer.setBaseUrl(location);
        timer.details = tags;
        return Enigma2Client.getInstance().saveTimer(timer, activity, null, false, false);
    }

    /** Reads the recordings of folder dir (the movie directory when null) into the database. */
    public boolean saveMovieList(String dir, boolean parallel) {
        if (dir == null) {
            // With slash, so "/hdd/movie/" by default.
            dir = getMovieDir(true);
        }
        List<EpgEvent> movies = Enigma2Client.getInstance().getMovies(dir, false);
        if (movies == null) {
            return false;
        }
        database.saveMovies(movies, dir, ProfilePreferences.initialize(context).getActiveProfileIfOther());
        // The payload is the directory, so listeners can tell which folder was loaded.
        firePropertyChange("MOVIE_DATA_AVAILABLE", dir);
        return true;
    }

    /**
     * Stores the receiver's locations, then reads the recordings of every enabled location, or of
     * the movie directory without one.
     */
    public void updateAllMovieLocations(boolean finished) {
        PathHistory receiverDirs = Enigma2Client.getInstance().getLocation();
        // Without an answer the locations already stored are used as they are.
        if (receiverDirs != null) {
            database.saveLocations(receiverDirs, ProfilePreferences.initialize(context).getActiveProfileIfOther());
        }
        List<String> dirs = loadFiles(true, false, null).getPathHistory();
        // No enabled location: the movie directory is read instead; every folder fires its own
        // MOVIE_DATA_AVAILABLE through saveMovieList.
        if (dirs.isEmpty()) {
            dirs.add(getMovieDir(true));
        }
        for (String dir : dirs) {
            saveMovieList(dir, false);
        }
    }

    /** Reads the receiver's tag list into the tags table; without an answer the stored tags stay. */
    public void updateTags() {
        List<?> tags = Enigma2Client.getInstance().requestWithParser("/web/gettags", new TagHandler("e2tag"));
        if (tags == null) {
            return;
        }
        // All rows of one run share this timestamp.
        String now = DatabaseHelper.getDateTimeFormat().format(new Date());
        List<ContentValues> rows = new ArrayList<>();
        for (Object tag : tags) {
            ContentValues row = new ContentValues();
            row.put("timestamp", now);
            row.put("tagname", ((Label) tag).text);
            rows.add(row);
        }
        // The table is cleared only after a list arrived, so a failed request keeps the old tags.
        database.clearTagCache();
        database.insertAll("tags", rows);
    }

    /** The stored tags in name order. */
    public ArrayList<Label> loadTagsFromDb() {
        ArrayList<Label> labels = new ArrayList<>();
        Cursor cursor = database.database.query("tags", new String[]{"tagname"}, null, null, null, null, "tagname");
        try {
            while (cursor.moveToNext()) {
                Label label = new Label();
                label.text = cursor.getString(0);
                labels.add(label);
            }
        } finally {
            cursor.close();
        }
        return labels;
    }

    /**
     * Loads a cover for each stored recording that has none (only for movies, when given): the
     * picture stored beside the recording under its name with .jpg, from the receiver's /file
     * interface. Progress goes out as PROGRESS_COVER_START and PROGRESS_COVER_COUNT.
     */
    public void updateCovers(List<Program> movies) {
        // Only recordings with a file and no cover yet; the keys are servicereffile, the values
        // the file paths.
        Cursor cursor = database.database.query("movies", new String[]{"servicereffile", "file"}, "cover IS NULL AND file IS NOT NULL", null, null, null, null);
        Map<String, String> files;
        try {
            files = getColumnValues(cursor, "servicereffile", "file");
        } finally {
            cursor.close();
        }
        if (movies != null) {
            List<String> refs = new ArrayList<>();
            for (Program movie : movies) {
                refs.add(movie.extraInfo);
            }
            // Given movies narrow the set: their extraInfo values are kept as keys, all other
            // recordings are left out.
            files.keySet().retainAll(refs);
        }
        // START carries the total; each COUNT is the number done before the current one, so the
        // counts run from 0 to size-1.
        firePropertyChange("PROGRESS_COVER_START", files.size());
        int count = 0;
        for (Map.Entry<String, String> movie : files.entrySet()) {
            firePropertyChange("PROGRESS_COVER_COUNT", count++);
            String file = movie.getValue();
            // The extension is cut only when the last dot follows the last slash:
            // "/media/a.b/rec.ts" and "/media/a.b/rec" both give "/media/a.b/rec.jpg".
            String picture = (file.lastIndexOf('.') > file.lastIndexOf('/') ? file.substring(0, file.lastIndexOf('.')) : file) + ".jpg";
            InputStream in = Enigma2Client.getInstance().getInputStreamByUrl("/file?file=" + Enigma2Client.urlEncode(picture));
            // No picture on the receiver: the cover stays null, so the next run tries this
            // recording again.
            if (in == null) {
                continue;
            }
            try {
                Bitmap cover = BitmapFactory.decodeStream(in);
                // Wider than 400 pixels is scaled to 400 keeping the ratio, so 800x450 becomes
                // 400x225; narrower pictures are stored as decoded.
                if (cover != null && cover.getWidth() > 400) {
                    cover = Bitmap.createScaledBitmap(cover, 400, cover.getHeight() * 400 / cover.getWidth(), true);
                }
                if (cover != null) {
                    database.updateCover(movie.getKey(), cover, null);
                }
            } finally {
                // The stream is closed even when decoding throws; a failing close is only logged.
                try {
                    in.close();
                } catch (Exception e) {
                    logError("Cover stream not closed", e);
                }
            }
        }
    }

    // Recording locations from the receiver

    /** Folders that the last scanLocation added, or null when the receiver's folders were not listed. */
    public static Integer scannedLocations;

    /**
     * Lists the folders below path on the receiver over FTP (settings follow_symlinks and
     * include_subdirs) and stores the new ones as locations of the active profile. Returns how
     * many were added.
     */
    public int scanLocation(String path) {
        ProfilePreferences prefs = ProfilePreferences.initialize(context);
        PathHistory found = Enigma2Client.getInstance().loadFtpLocations(path, prefs.getBooleanPref("follow_symlinks", false), prefs.getBooleanPref("include_subdirs", true));
        if (found == null || found.pathHistory.isEmpty()) {
            // Null tells callers that no folder was listed, as opposed to 0 new folders.
            scannedLocations = null;
            return 0;
        }
        int pid = prefs.getActiveProfileIfOther();
        int before = database.getLocations(false, pid).pathHistory.size();
        database.saveLocations(found, pid);
        // New folders are counted from the growth of the stored list: 5 before and 8 after gives
        // 3.
        scannedLocations = database.getLocations(false, pid).pathHistory.size() - before;
        return scannedLocations;
    }

    /**
     * The stored locations of the active profile as a folder tree: [0] the top folders, each one
     * expanded when enabled and holding the locations below it, [1] the paths of all of them.
     * Without includeAll only the enabled locations.
     */
    public Object[] buildFileTree(boolean includeAll) {
        // The enabled list is read in any case, to mark each folder as enabled or not.
        List<String> enabled = loadFiles(true, false, null).getPathHistory();
        List<String> paths = includeAll ? loadFiles(false, false, null).getPathHistory() : new ArrayList<>(enabled);
        // Sorting puts every path after its prefixes, so a parent is already in all when its
        // children come.
        Collections.sort(paths);
        List<Folder> roots = new ArrayList<>();
        List<Folder> all = new ArrayList<>();
        for (String path : paths) {
            Folder parent = null;
            for (Folder candidate : all) {
                // The longest earlier path that the path starts with becomes the parent: with
                // /media/hdd/ and /media/hdd/movie/, the second lands below the first with depth
                // 1.
                if (path.startsWith(candidate.path) && (parent == null || candidate.path.length() > parent.path.length())) {
                    parent = candidate;
                }
            }
            Folder folder = new Folder(path, parent != null ? parent.depth + 1 : 0, enabled.contains(path));
            if (parent != null) {
                parent.children.add(folder);
                // A folder that gets a child is marked as a folder node.
                parent.folder = true;
            } else {
                roots.add(folder);
            }
            all.add(folder);
        }
        // [1] is the sorted path list, not the tree order.
        return new Object[]{roots, paths};
    }

    // Picons: from the receiver (the client's updatePicons) or from the picon server by channel name

    /** The picon server: folders phone, phone_light (for dark themes) and tv of PNG files named after the channels. */
    public static final String PICON_SERVER = "http://picons.example/images/picons/2.0/";

    /** Drops the picon caches in memory, so the next lookup reads the database. */
    public void resetPicons() {
        // Only the in-memory caches; the stored picons stay.
        database.bitmapCache.clear();
        database.knownNames.clear();
        database.nameList.clear();
    }

    public void deleteAllPicons() {
        // Database first, then memory, so no cached bitmap outlives the deleted rows.
        database.clearPicons();
        resetPicons();
    }

    /**
     * Has the client fetch the picons of the bouquet services that have none stored, or of all of
     * them with force. The client reports PROGRESS_PICON_START and PROGRESS_PICON_COUNT.
     */
    public void loadPicons(boolean force) {
        List<EpgItem> services = new ArrayList<>();
        for (ServiceList bouquet : getBouquets()) {
            // A service in several bouquets is added once per bouquet here; the map below keeps
            // one entry per reference.
            services.addAll(bouquet.getShownItems());
        }
        Map<String, String> wanted = new HashMap<>();
        // force asks for every service; otherwise the picons table decides which services have
        // none.
        if (force) {
            for (EpgItem service : services) {
                wanted.put(service.getServiceRef(), service.getServiceName());
            }
        } else {
            Cursor picons = database.database.query("picons", new String[]{"serviceid", "picon"}, null, null, null, null, null);
            try {
                wanted = database.findServicesWithoutPicon(picons, services);
            } finally {
                // The cursor is closed after the helper read it, also when the helper throws.
                picons.close();
            }
        }
        // The map's size goes along as the progress total.
        Enigma2Client.getInstance().updatePicons(wanted, context, wanted.size(), database);
    }

    /** HD picons (220 instead of 100 pixels) and wide picon columns on screens of XXHDPI and more. */
    public boolean isLargePiconWidth() {
        return context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XXHIGH;
    }

    /** Whether a picon is stored for the service; DatabaseHelper.getPicon caches the answer. */
    public boolean hasPicon(String serviceRef) {
        return database.getPicon(serviceRef, false) != null;
    }

    /** The picon server's folder for this device: tv when limited, phone_light for dark picons, else phone. */
    private String getPiconFolder(boolean dark) {
        // isLimited is false in this build, so the tv folder is never chosen here.
        return isLimited() ? "tv" : dark ? "phone_light" : "phone";
    }

    /** The PNG files that the picon server lists in its folder for this device. */
    public ArrayList<String> loadInternetFileList() {
        ArrayList<String> files = new ArrayList<>();
        // The listing is the server's folder index page; a failed fetch gives null and so an empty
        // list.
        String index = fetchUrl(PICON_SERVER + getPiconFolder(false) + "/");
        if (index != null) {
            // Only href values that end in .png and hold no slash or question mark are taken, so
            // links to other folders and queries are skipped: href="abc.png" yields abc.png.
            java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("href=\"([^\"/?]+\\.png)\"", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(index);
            while (matcher.find()) {
                files.add(matcher.group(1));
            }
        }
        return files;
    }

    /** A picon file of the picon server, for dark themes its light variant; null when it does not load. */
    public Bitmap loadPicon(String fileName, boolean dark) {
        // The stream closes through try-with-resources; undecodable data gives null from
        // BitmapFactory, a network failure is logged as a plain line.
        try (InputStream in = new java.net.URL(PICON_SERVER + getPiconFolder(dark) + "/" + fileName).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            log("Picon " + fileName + " not loaded: " + e, false, false, false);
            return null;
        }
    }

    /** The PNG files by their names reduced as normalizeChannelName does, for findLogo. */
    public static Map<String, String> buildPngMap(List<String> files) {
        Map<String, String> map = new HashMap<>();
        if (files != null) {
            for (String file : files) {
                // The extension test ignores case and the four characters of .png are cut before
                // normalizing; a later file with the same normalized name replaces an earlier one.
                if (file.toLowerCase(Locale.ROOT).endsWith(".png")) {
                    map.put(normalizeChannelName(file.substring(0, file.length() - 4), false), file);
                }
            }
        }
        return map;
    }

    /**
     * The file of buildPngMap for a channel name or a file name, matched after normalizing, then
     * without quality tags such as HD; null without one.
     */
    public static String findLogo(Map<String, String> pngMap, String name) {
        if (name == null) {
            return null;
        }
        if (name.toLowerCase(Locale.ROOT).endsWith(".png")) {
            // A file name may be passed too; its .png is cut first.
            name = name.substring(0, name.length() - 4);
        }
        String file = pngMap.get(normalizeChannelName(name, false));
        // The map keys keep their tags, so the second try finds a file whose own name has none:
        // "Channel One HD" misses as channelonehd, then matches "Channel One.png" as channelone.
        return file != null ? file : pngMap.get(normalizeChannelName(name, true));
    }

    // The device: themes, wake locks, notifications, language, other apps

    /** The theme setting theme_id: dark and amoled are dark, auto follows the system's night mode. */
    public boolean isDarkTheme() {
        // Any id not starting with light counts as dark, e.g. dark_holo and amoled.
        return !getThemeId(context).startsWith("light");
    }

    public int getAlertDialogTheme() {
        return isDarkTheme() ? R.style.Theme_AppCompat_Dialog_Alert : R.style.Theme_ZenroTec_Material_Alert_Dialog_Light;
    }

    /** A colour attribute of the current activity's theme, e.g. R.attr.colorPrimaryDarkCustom. */
    public int getColor2(int attr) {
        return resolveColor(attr, themed());
    }

    /** A drawable attribute of the app's theme, or null when the theme has none. */
    public android.graphics.drawable.Drawable getThemeDrawable(int attr) {
        int id = getThemeResourceId(attr);
        // getThemeResourceId gives 0 also for an attribute that holds an inline value instead of a
        // resource, which then yields null here.
        return id != 0 ? androidx.core.content.ContextCompat.getDrawable(themed(), id) : null;
    }

    /** Shows title and message with a Close button on the activity's UI thread; cancelable lets back dismiss it. */
    public void showErrorDialog(final Activity activity, final String title, final String message, final boolean cancelable) {
        // Callable from a worker thread, since the dialog is built on the activity's UI thread; a
        // failing show is only logged.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new androidx.appcompat.app.AlertDialog.Builder(activity, getAlertDialogTheme()).setTitle(title).setMessage(message)
                            .setPositiveButton(R.string.close, null).setCancelable(cancelable).show();
                } catch (Exception e) {
                    logError("Error dialog not shown", e);
                }
            }
        });
    }

    /** True while a data update runs in the background service. */
    public boolean isRefreshing() {
        return BackgroundService.dataUpdateRunning;
    }

    /** Stream URLs carry the receiver's credentials whenever the settings ask for them. */
    public boolean skipAuthentication() {
        return false;
    }

    public boolean isPackageInstalled(String packageName) {
        try {
            // A missing package makes getPackageInfo throw, which is the false case.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Held between acquireWakeLock and releaseWakeLock; null while this class holds no lock.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /** Keeps the CPU (cpu) and the Wi-Fi (wifi) awake until releaseWakeLock, e.g. during a download. */
    public synchronized void acquireWakeLock(Context context, boolean cpu, boolean wifi) {
        // Each lock is created and acquired once; further calls while one exists change nothing,
        // and with no timeout the CPU lock stays until releaseWakeLock.
        if (cpu && wakeLock == null) {
            wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dreamEPG:work");
            wakeLock.acquire();
        }
        if (wifi && wifiLock == null) {
            // The Wi-Fi service is taken from the application context.
            wifiLock = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "dreamEPG:work");
            wifiLock.acquire();
        }
    }

    public synchronized void releaseWakeLock() {
        // isHeld guards release, since releasing a lock that is not held throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        // Clearing both fields lets the next acquire create new locks.
        wakeLock = null;
        wifiLock = null;
    }

    /** Starts the download service that intent names; from Android 8 on as a foreground service. */
    public void startDownloadService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started this way must call startForeground within a few seconds, or the
            // system stops it.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** Creates the notification channel "default" that the app posts to (Android 8 and later). */
    public void initNotificationChannels(Context context) {
        // Creating a channel whose id already exists adds no second one, so this may run at every
        // start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("default", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** The context in the language of the setting language_id; the base itself while none is set. */
    public static Context applyLanguage(Context base) {
        Context app = base.getApplicationContext();
        // The preferences are opened with the application context when there is one.
        String language = ProfilePreferences.initialize(app != null ? app : base).getStringPref("language_id", "");
        if (language.length() == 0) {
            return base;
        }
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        // A copied configuration, so the base's own stays unchanged; the locale only applies where
        // the returned context is used.
        configuration.setLocale(new Locale(language));
        return base.createConfigurationContext(configuration);
    }

    /**
     * Arms the automatic data update alarm from the settings; from the alarm itself (scheduleOnly)
     * the next run moves on by the update interval.
     */
    public void checkAutoUpdate(Context context, boolean scheduleOnly) {
        ProfilePreferences prefs = ProfilePreferences.initialize(context);
        // Defaults: updates off, interval "0" and time 0.
        AlarmManagerReceiver.setupAlarmDefault(context, prefs.getBooleanPref("check_dataupdate", false), prefs.getStringPref("update_interval", "0"),
                prefs.getLongPref("update_time", 0), scheduleOnly);
    }

    /** The receiver's error text for a message: the offline notice for OFFLINE, a connection error for none. */
    public static String translateError(Activity activity, String message) {
        // Null and empty both count as no answer.
        if (message == null || message.length() == 0) {
            return activity.getString(R.string.connection_error);
        }
        return "OFFLINE".equals(message) ? activity.getString(R.string.device_offline) : message;
    }

    // Movies

    /**
     * The profile's movie directory; with slash set it ends in "/".
     */
    public String getMovieDir(boolean slash) {
        // /hdd/movie when unset; spaces around the setting are trimmed.
        String dir = ProfilePreferences.initialize(context).getStringPref("edittext_movie_dir", "/hdd/movie").trim();
        if (slash && !dir.endsWith("/")) {
            dir = dir + "/";
        }
        return dir;
    }

    /** The path with the receiver's /hdd link resolved: "/hdd/movie" gives "/media/hdd/movie". */
    public String getMoviePath(String path) {
        // Only /hdd itself or paths under it change: "/hdd2/x" stays as it is.
        return path.equals("/hdd") || path.startsWith("/hdd/") ? "/media" + path : path;
    }

    // Recording locations

    /** The receiver's trash folder inside the movie directory. */
    public String getTrashDir(boolean slash) {
        // With the default movie directory and slash: "/hdd/movie/.Trash/".
        return getMovieDir(true) + ".Trash" + (slash ? "/" : "");
    }

    /**
     * Recording locations from the database: only the enabled ones or all, of the default profile,
     * of profileId, or (null) of the active profile.
     */
    public app.data.PathHistory loadFiles(boolean onlyEnabled, boolean defaultProfile, Integer profileId) {
        // defaultProfile wins over profileId, which wins over the active profile; the default
        // profile is id 0.
        int pid = defaultProfile ? 0 : profileId != null ? profileId : ProfilePreferences.initialize(context).getActiveProfileIfOther();
        return database.getLocations(onlyEnabled, pid);
    }

    /** Reads the enabled locations again; with notify, listeners get them as LOCATIONS_DATA_AVAILABLE. */
    public void refreshLocations(boolean notify) {
        // Without notify the read result is dropped.
        app.data.PathHistory locations = loadFiles(true, false, null);
        if (notify) {
            firePropertyChange("LOCATIONS_DATA_AVAILABLE", locations);
        }
    }

    /** Stores path as an enabled recording location of the active profile. */
    public void addDirectory(String path) {
        // A one-entry list, so only this path is saved.
        app.data.PathHistory locations = new app.data.PathHistory();
        locations.pathHistory.add(path);
        database.saveLocations(locations, ProfilePreferences.initialize(context).getActiveProfileIfOther());
    }

    /**
     * Pairs the values of two columns of every row, e.g. service reference to service name; the
     * cursor is left before its first row.
     */
    public Map<String, String> getColumnValues(android.database.Cursor cursor, String keyColumn, String valueColumn) {
        Map<String, String> values = new HashMap<>();
        if (cursor == null) {
            return values;
        }
        // getColumnIndexOrThrow fails at once on a missing column, before any row is read.
        int keyIndex = cursor.getColumnIndexOrThrow(keyColumn);
        int valueIndex = cursor.getColumnIndexOrThrow(valueColumn);
        // Rewinding before and after lets the caller iterate the same cursor again; with duplicate
        // keys the later row wins.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            values.put(cursor.getString(keyIndex), cursor.getString(valueIndex));
        }
        cursor.moveToPosition(-1);
        return values;
    }

    // Genres: the DVB content nibble level 1; each spec holds the genre id (min), its name
    // (max) and the content codes that belong to it (values).

    private static final int[] GENRE_NAMES = {R.string.genre_movie, R.string.genre_news, R.string.genre_show,
            R.string.genre_sports, R.string.genre_children, R.string.genre_music, R.string.genre_arts,
            R.string.genre_social, R.string.genre_education, R.string.genre_leisure, R.string.genre_special};

    /**
     * Lower-case word starts per genre, aligned with GENRE_NAMES: list i belongs to genre id i+1.
     * getGenreCode matches with startsWith and takes the first list in order, so "science" counts
     * as a movie, not as education; the last genre has no words and is never guessed.
     */
    private static final String[][] GENRE_WORDS = {
            {"film", "movie", "drama", "krimi", "crime", "thriller", "kom", "comedy", "western", "horror", "serie", "series", "sitcom", "soap", "melodram", "abenteuer", "adventure", "action", "science", "fantasy", "roman"},
            {"nachrichten", "news", "magazin", "magazine", "wetter", "weather", "journal", "aktuell"},
            {"show", "quiz", "talk", "game", "spiel", "unterhaltung", "entertainment"},
            {"sport", "fu\u00dfball", "fussball", "football", "soccer", "tennis", "formel", "motor", "ski", "golf"},
            {"kinder", "children", "kids", "jugend", "youth", "zeichentrick", "cartoon", "animation", "trick"},
            {"musik", "music", "konzert", "concert", "oper", "opera", "ballett", "ballet", "tanz", "dance"},
            {"kultur", "culture", "kunst", "arts", "literatur", "theater", "religion"},
            {"politik", "politics", "gesellschaft", "society", "wirtschaft", "economics", "reportage", "report"},
            {"doku", "documentary", "wissen", "science", "natur", "nature", "bildung", "education", "geschichte", "history", "technik"},
            {"reise", "travel", "kochen", "cooking", "ratgeber", "lifestyle", "hobby", "garten", "auto", "mode", "fashion", "shopping"},
            {}};

    /**
     * With sorted set, the list follows the genre names in the app's language.
     */
    public List<SizeSpec> getGenres(boolean sorted) {
        List<SizeSpec> genres = new ArrayList<>();
        for (int i = 0; i < GENRE_NAMES.length; i++) {
            // Genre id i+1 owns the 16 codes from (i+1)<<4: id 1 gets 16 to 31, id 2 gets 32 to
            // 47.
            int level = (i + 1) << 4;
            Integer[] codes = new Integer[16];
            for (int j = 0; j < 16; j++) {
                codes[j] = level + j;
            }
            genres.add(new SizeSpec(i + 1, GENRE_NAMES[i], codes));
        }
        // Sorting needs the context for the names, so before init the list stays in id order.
        if (sorted && context != null) {
            Collections.sort(genres, new Comparator<SizeSpec>() {
                @Override
                public int compare(SizeSpec a, SizeSpec b) {
                    // Compares the names ignoring case, in the current language.
                    return context.getString(a.max).compareToIgnoreCase(context.getString(b.max));
                }
            });
        }
        return genres;
    }

    /**
     * The genre of getGenres with this id, or null.
     */
    public SizeSpec findGenreById(Integer id) {
        // The list is rebuilt on every call; a null id matches none.
        for (SizeSpec genre : getGenres(false)) {
            if (id != null && genre.min == id) {
                return genre;
            }
        }
        return null;
    }

    // EPG screens: the views that register themselves, the build variant and the time slots

    public de.zenrotec.dreamepg.epgtimeline.DreamTimelineView timelineView;
    public de.zenrotec.dreamepg.epgmagazine.DreamMagazineView magazineView;
    /** Builds for old devices drop the detail bottom sheet; this build is not one. */
    public boolean isLegacyBuild = false;
    /** The full hour up to which the cached time slots are valid. */
    public Date lastRun;
    /** Cached time slot lists, by their build options. */
    public final Map<String, List<app.data.DatedText>> itemsByChannel = new HashMap<>();

    /**
     * The name of the genre with this id; an unknown id gives null, or "" for a header.
     */
    public String getGenreName(Context context, Integer genreId, boolean header) {
        SizeSpec genre = findGenreById(genreId);
        if (genre == null) {
            return header ? "" : null;
        }
        return context.getString(genre.max);
    }

    /** Whether a timer exists for the event. */
    public boolean hasEvent(Program event) {
        return findMatchingTimer(event) != null;
    }

    /** The screen diagonal in inches. */
    public double getScreenSizeInch(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: 1080x1920 pixels at 400 dpi are 2.7 by 4.8 inches, a diagonal of about 5.5.
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    /** The first visible row of a ListView or of a RecyclerView with a LinearLayoutManager; 0 otherwise. */
    public int getFirstVisiblePosition2(android.view.View list) {
        if (list instanceof android.widget.AbsListView) {
            return ((android.widget.AbsListView) list).getFirstVisiblePosition();
        }
        if (list instanceof androidx.recyclerview.widget.RecyclerView && ((androidx.recyclerview.widget.RecyclerView) list)
                .getLayoutManager() instanceof androidx.recyclerview.widget.LinearLayoutManager) {
            return ((androidx.recyclerview.widget.LinearLayoutManager) ((androidx.recyclerview.widget.RecyclerView) list)
                    .getLayoutManager()).findFirstVisibleItemPosition();
        }
        return 0;
    }

    /**
     * Styles a drop-down row of a spinner: the active row is bold, the row showing label
     * otherwise italic. The active row is the selected one when bySelection is set, else the row
     * showing label.
     */
    public void styleComboItem(android.view.View row, String label, int position, int selected, boolean bySelection) {
        if (row instanceof android.widget.TextView) {
            android.widget.TextView text = (android.widget.TextView) row;
            // label must not be null; rows that are not a TextView keep their style.
            boolean isLabel = label.equals(text.getText().toString());
            // Example with bySelection: with row 2 selected, row 2 is bold, another row showing
            // label italic, the rest normal.
            boolean active = bySelection ? position == selected : isLabel;
            text.setTypeface(null, active ? android.graphics.Typeface.BOLD
                    : isLabel ? android.graphics.Typeface.ITALIC : android.graphics.Typeface.NORMAL);
        }
    }

    /**
     * The time slots of the EPG overview pages: soon, prime time, now, then the full hours up to
     * the end of the day and days more days. They are built once per hour unless useCache is off.
     */
    public List<app.data.DatedText> getTimerEvents(boolean useCache, boolean withPrimeTime, int days) {
        // Cache validity: at 14:37 the next full hour is 15:00; the lists hold until the clock
        // passes 15:00, when it becomes 16:00 and all lists are dropped.
        java.util.Calendar nextHour = java.util.GregorianCalendar.getInstance(loadTimeZone());
        nextHour.set(java.util.Calendar.MINUTE, 0);
        nextHour.set(java.util.Calendar.SECOND, 0);
        nextHour.set(java.util.Calendar.MILLISECOND, 0);
        nextHour.add(java.util.Calendar.HOUR_OF_DAY, 1);
        if (!useCache || lastRun == null || !lastRun.equals(nextHour.getTime())) {
            itemsByChannel.clear();
            lastRun = nextHour.getTime();
        }
        // One list per option pair, e.g. the key "true_2".
        String key = withPrimeTime + "_" + days;
        List<app.data.DatedText> slots = itemsByChannel.get(key);
        if (slots == null) {
            // useCache is false here, so buildTimeSlots builds the list instead of calling back
            // into this method.
            slots = buildTimeSlots(false, withPrimeTime, days, false, false);
            itemsByChannel.put(key, slots);
        }
        return slots;
    }

    /**
     * Time slots to jump to. With nowFirst: now, prime time and, with primeTomorrow, prime time
     * tomorrow; otherwise the overview pages: soon, prime time, now. Then every full hour up to
     * the end of the day and days more days. useCache takes the overview list from the cache.
     */
    public List<app.data.DatedText> buildTimeSlots(boolean useCache, boolean withPrimeTime, int days, boolean nowFirst, boolean primeTomorrow) {
        // Only the overview layout is cached; nowFirst lists are always built fresh.
        if (useCache && !nowFirst) {
            return getTimerEvents(true, withPrimeTime, days);
        }
        java.util.Calendar now = java.util.GregorianCalendar.getInstance(loadTimeZone());
        // Seconds and milliseconds are cleared, so the now and soon entries sit on a whole minute.
        now.set(java.util.Calendar.SECOND, 0);
        now.set(java.util.Calendar.MILLISECOND, 0);
        java.util.Calendar prime = getPrimeTimeCalendar();

        List<app.data.DatedText> slots = new ArrayList<>();
        if (nowFirst) {
            slots.add(new app.data.DatedText(context.getString(R.string.time_now), now.getTime()));
        } else {
            slots.add(new app.data.DatedText(context.getString(R.string.time_soon), now.getTime()));
        }
        if (withPrimeTime) {
            slots.add(new app.data.DatedText(context.getString(R.string.time_prime), prime.getTime()));
        }
        // prime moves by one day only after today's prime slot was added.
        if (nowFirst && primeTomorrow) {
            prime.add(java.util.Calendar.DAY_OF_YEAR, 1);
            slots.add(new app.data.DatedText(context.getString(R.string.time_prime_tomorrow), prime.getTime()));
        } else if (!nowFirst) {
            slots.add(new app.data.DatedText(context.getString(R.string.time_now), now.getTime()));
        }

        java.util.Calendar slot = (java.util.Calendar) now.clone();
        slot.set(java.util.Calendar.MINUTE, 0);
        java.util.Calendar end = (java.util.Calendar) slot.clone();
        // end is midnight after today plus days more days: with days 1 at 14:37 the loop gives
        // 15:00 to 23:00 today and all 24 hours of tomorrow.
        end.set(java.util.Calendar.HOUR_OF_DAY, 0);
        end.add(java.util.Calendar.DAY_OF_YEAR, 1 + days);
        int today = now.get(java.util.Calendar.DAY_OF_YEAR);
        for (slot.add(java.util.Calendar.HOUR_OF_DAY, 1); slot.before(end); slot.add(java.util.Calendar.HOUR_OF_DAY, 1)) {
            String time = DatabaseHelper.getTimeFormat().format(slot.getTime());
            // Today's hours show the time only, later ones the weekday before it.
            slots.add(new app.data.DatedText(slot.get(java.util.Calendar.DAY_OF_YEAR) == today ? time
                    : DatabaseHelper.getWeekdayFormat().format(slot.getTime()) + " " + time, slot.getTime()));
        }
        return slots;
    }

    /** Today at the prime time from the settings, 20:15 if none is set. */
    public java.util.Calendar getPrimeTimeCalendar() {
        java.util.Calendar prime = java.util.GregorianCalendar.getInstance(loadTimeZone());
        prime.set(java.util.Calendar.HOUR_OF_DAY, 20);
        prime.set(java.util.Calendar.MINUTE, 15);
        prime.set(java.util.Calendar.SECOND, 0);
        prime.set(java.util.Calendar.MILLISECOND, 0);
        // The key is resolved for the profile and read as a long; 0 or less keeps 20:15.
        long primeSetting = ProfilePreferences.initialize(context).getPrefs()
                .getLong(ProfilePreferences.initialize(context).resolveKey("prime_time"), 0L);
        if (primeSetting > 0L) {
            java.util.Calendar stored = java.util.GregorianCalendar.getInstance(loadTimeZone());
            stored.setTimeInMillis(primeSetting);
            // Only hour and minute of the stored instant are taken, read in the profile's zone: a
            // stored 21:00 gives today at 21:00.
            prime.set(java.util.Calendar.HOUR_OF_DAY, stored.get(java.util.Calendar.HOUR_OF_DAY));
            prime.set(java.util.Calendar.MINUTE, stored.get(java.util.Calendar.MINUTE));
        }
        return prime;
    }

    /**
     * Guesses the genre id from one word of an event's short description, or null.
     */
    public Integer getGenreCode(String word) {
        // Blank, or shorter than three characters after trimming, gives null.
        if (word == null || word.trim().length() < 3) {
            return null;
        }
        // Lower-cased with German rules, then tried against each prefix list in order:
        // "Krimi-Serie" starts with krimi and gives 1.
        String lower = word.trim().toLowerCase(Locale.GERMAN);
        for (int i = 0; i < GENRE_WORDS.length; i++) {
            for (String start : GENRE_WORDS[i]) {
                if (lower.startsWith(start)) {
                    return i + 1;
                }
            }
        }
        return null;
    }

    // Text helpers

    /**
     * Lower case letters and digits only, for matching channel names of other sources. With
     * stripTags set, quality tags such as HD are dropped first.
     */
    public static String normalizeChannelName(String name, boolean stripTags) {
        if (name == null) {
            return "";
        }
        String result = name.toLowerCase(Locale.ROOT);
        if (stripTags) {
            // Example: "Das Erste HD" becomes "daserste" with stripTags and "daserstehd" without;
            // tags only go as whole words.
            result = result.replaceAll("\\b(uhd|fhd|hd\\+?|sd|hevc|raw)\\b", "");
        }
        // Letters and digits of any script stay, so names in other alphabets remain comparable.
        return result.replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /**
     * Removes control characters but keeps line breaks and tabs.
     */
    public static String stripControlChars(String text) {
        if (text == null) {
            return null;
        }
        // \p{Cntrl} is the ASCII controls 0x00 to 0x1F and 0x7F; the intersection spares CR, LF
        // and tab.
        return text.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", "");
    }

    /**
     * The series title without the episode part, e.g. "Tatort - Folge 12" gives "Tatort".
     */
    public static String stripEpisodeInfo(String title) {
        if (title == null) {
            return null;
        }
        String result = title;
        int cut = result.indexOf(" - ");
        // cut > 0, so a separator at the very start is kept. Example: "Show: Part 2 - S01E05"
        // loses " - S01E05" here and ": Part 2" below, leaving "Show".
        if (cut > 0) {
            result = result.substring(0, cut);
        }
        cut = result.indexOf(": ");
        if (cut > 0) {
            result = result.substring(0, cut);
        }
        // Drops a season-episode tag and all after it, "Series S02E10" giving "Series"; the next
        // line drops a trailing count in brackets, "News (3)" giving "News".
        result = result.replaceAll("\\s*\\(?[Ss]\\d{1,2}\\s*[Ee]\\d{1,3}\\)?.*$", "");
        result = result.replaceAll("\\s*\\(\\d+\\)$", "");
        return result.trim();
    }

    // Time zone of the receiver

    /**
     * The profile's time zone, or the device's when none is set.
     */
    public static TimeZone loadTimeZone() {
        // The static instance is read instead of initialize, so before the preferences exist the
        // device zone is used; an id the platform does not know gives GMT.
        ProfilePreferences prefs = ProfilePreferences.instance;
        String id = prefs != null ? prefs.getStringPref("timezone", "") : "";
        return id.length() > 0 ? TimeZone.getTimeZone(id) : TimeZone.getDefault();
    }

    /**
     * Milliseconds to subtract from a device-zone calendar to show the receiver's wall time.
     */
    public static int getTimezoneOffset() {
        long now = System.currentTimeMillis();
        // Device at UTC+1 and profile zone UTC: 3600000 - 0 = 3600000, so getAdjustedDate runs one
        // hour ahead of the device clock.
        return TimeZone.getDefault().getOffset(now) - loadTimeZone().getOffset(now);
    }

    /**
     * Now, shifted like the event times.
     */
    public static Date getAdjustedDate() {
        return new Date(System.currentTimeMillis() + getTimezoneOffset());
    }

    // Dialogs

    public ProgressDialog showProgressDialog(int title, int message, Activity activity) {
        // Not cancelable and indeterminate, so the caller must dismiss it; like any dialog it must
        // be shown on the UI thread.
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(activity.getString(message));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    // Setup wizard: receiver search and the Android TV companion app

    public ProgressDialog showProgressDialog(int title, int message, Activity activity, int theme) {
        // The same with an explicit dialog theme.
        ProgressDialog dialog = new ProgressDialog(activity, theme);
        dialog.setTitle(title);
        dialog.setMessage(activity.getString(message));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Loads the bouquets from the receiver and stores them for the profile; with bouquets given,
     * stores those. includeAll asks the client for every bouquet, overwrite replaces the stored
     * ones. The cached bouquets are dropped, so getBouquets reads the new ones.
     */
    public void saveBouquets(int profileId, boolean includeAll, boolean overwrite, List<ServiceList> bouquets) {
        if (bouquets == null) {
            // Only when none are given is the receiver asked.
            bouquets = Enigma2Client.getInstance().getBouquets(context, includeAll);
        }
        // A null answer writes nothing, but the cache is still dropped below.
        if (database != null && bouquets != null) {
            database.writeBouquetsAndServices(bouquets, profileId, overwrite, false);
        }
        reset();
    }

    /** The failed check's message with the receiver's last answer. */
    public static String getErrorMessage(Activity activity) {
        return activity.getString(R.string.check_error) + " " + Enigma2Client.getInstance().getLastMessage();
    }

    /** The device's own IPv4 address on the Wi-Fi network, or null without a connection. */
    public static String getLocalIpAddress() {
        if (instance == null || instance.context == null) {
            return null;
        }
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) instance.context.getSystemService(Context.WIFI_SERVICE);
        // The connection info gives the address as an int with the first octet in the lowest byte;
        // 0 means no address.
        int ip = wifi != null && wifi.getConnectionInfo() != null ? wifi.getConnectionInfo().getIpAddress() : 0;
        if (ip == 0) {
            return null;
        }
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
    }

    /** The body of a plain GET, trimmed, or null when the host does not answer with 200. */
    public String fetchUrl(String url) {
        if (url == null) {
            // A null URL gives null without any connection.
            return null;
        }
        java.net.HttpURLConnection connection = null;
        try {
            connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            // Waits at most 3 seconds to connect and 5 seconds between reads.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(5000);
            // Any other status gives null without reading the body.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            try (java.io.InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    body.write(buffer, 0, read);
                }
            }
            // The whole body is decoded as UTF-8, whatever the server declares.
            return body.toString("UTF-8").trim();
        } catch (Exception e) {
            // Failures are logged as plain lines, not as errors.
            log("Fetching " + url + " failed: " + e, false, false, false);
            return null;
        } finally {
            if (connection != null) {
                // The connection is closed on every path, also after a non-200 status.
                connection.disconnect();
            }
        }
    }

    /** The LOCATION header of an SSDP answer: the address of the device description. */
    public String parseSsdpLocation(java.net.DatagramPacket packet) {
        // Only the filled range of the packet is decoded.
        String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), java.nio.charset.StandardCharsets.UTF_8);
        for (String line : text.split("\r?\n")) {
            // The header name matches in any case, so "Location: x" yields "x".
            if (line.toUpperCase(Locale.ROOT).startsWith("LOCATION:")) {
                return line.substring("LOCATION:".length()).trim();
            }
        }
        return null;
    }

    /** The text of the first element named tag in an XML document, or null. */
    public String getTagContent(String xml, String tag) {
        // Null xml, or a missing opening or closing tag, gives null.
        if (xml == null) {
            return null;
        }
        int start = xml.indexOf("<" + tag + ">");
        int end = start < 0 ? -1 : xml.indexOf("</" + tag + ">", start);
        // The opening tag must have no attributes. Example: "<a> x </a>" with tag a gives start 0,
        // the text from index 3 and "x" after trimming.
        return end < 0 ? null : xml.substring(start + tag.length() + 2, end).trim();
    }

    /** The HTTP port of the Android TV companion app (setting androidtv_port). */
    public int getUpdateStatusCode(Context context) {
        return ProfilePreferences.initialize(context).getIntPref("androidtv_port", 8095);
    }

    // Main screens: startup, licence, downloads (used by app.billing and the main activities)

    /** The time zone id the main screen saw last; a change reloads the zone in the database. */
    public static String currentTimeZoneId;
    /** Timers by key hash, for the recording notifications. */
    public static final Map<Integer, app.timer.edit.TimerModel> timerMap = new HashMap<>();
    /** Key hashes of the timers whose recording notification the user hid. */
    public static final java.util.Set<Integer> excludedTimerIds = new java.util.HashSet<>();

    // Alarms: recording notifications (NotificationAlarmReceiver) and the data update

    /**
     * Arms a NotificationAlarmReceiver alarm at the start of each enabled timer that has not ended,
     * and cancels the alarms armed before. Request code and "timerid" are the timer's key hash,
     * which timerMap maps back to the timer. timerId, when given, is a timer whose notification was
     * shown, hidden or ended: it joins excludedTimerIds and is not armed again.
     */
    public void rescheduleAlarms(Integer timerId) {
        log("Alarm: rescheduleAlarms " + timerId, false, false, false);
        if (timerId != null) {
            // The excluded set lives only in memory, so it empties when the process ends.
            excludedTimerIds.add(timerId);
        }
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Alarms are cancelled by request code and an intent naming the same receiver; extras play
        // no part in matching, so this bare intent reaches the armed ones.
        for (Integer key : timerMap.keySet()) {
            alarmManager.cancel(android.app.PendingIntent.getBroadcast(context, key,
                    new android.content.Intent(context, de.zenrotec.dreamepg.NotificationAlarmReceiver.class),
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // After clearing, timerMap holds only the timers armed in this pass.
        timerMap.clear();
        Date now = new Date();
        for (app.timer.edit.TimerModel timer : database.getTimers()) {
            int key = timer.keyHash();
            // A timer that has started but not ended still gets an alarm at its past start, which
            // the system delivers at once.
            if (timer.isOneShot() || timer.start == null || timer.stop == null || !timer.stop.after(now)
                    || excludedTimerIds.contains(key)) {
                continue;
            }
            android.content.Intent intent = new android.content.Intent(context, de.zenrotec.dreamepg.NotificationAlarmReceiver.class);
            // The key goes in as timerid, so the receiver can find the timer in timerMap.
            intent.putExtra("timerid", key);
            intent.putExtra("title", timer.title);
            intent.putExtra("desc", timer.shortDescription);
            intent.putExtra("start", DatabaseHelper.getDateTimeFormat().format(timer.start));
            intent.putExtra("end", DatabaseHelper.getDateTimeFormat().format(timer.stop));
            scheduleExactAlarm(alarmManager, timer.start, android.app.PendingIntent.getBroadcast(context, key, intent,
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT));
            timerMap.put(key, timer);
        }
    }

    /** Arms the alarm that removes recording notification notificationId at date. */
    public void scheduleCancelAlarm(int notificationId, Date date) {
        android.content.Intent intent = new android.content.Intent(context, de.zenrotec.dreamepg.NotificationAlarmReceiver.class);
        // The action keeps this alarm apart from the timer's start alarm of the same request code.
        intent.setAction("CANCEL");
        // The request code is the notification id.
        intent.putExtra("timerid", notificationId);
        intent.putExtra("action", "CANCEL");
        scheduleExactAlarm((android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE), date,
                android.app.PendingIntent.getBroadcast(context, notificationId, intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /** Wakes the device at date to deliver pendingIntent, also in Doze. */
    public static void scheduleExactAlarm(android.app.AlarmManager alarmManager, Date date, android.app.PendingIntent pendingIntent) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            // RTC_WAKEUP takes wall-clock milliseconds, so date is an absolute instant; the idle
            // variant also fires in Doze.
            alarmManager.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
        } else {
            alarmManager.setExact(android.app.AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
        }
    }

    /** True when the storage permission is granted; otherwise it is requested and false returned. */
    public boolean checkStoragePermission(Activity activity) {
        // The user answers the request later, so the result reflects the state before that answer:
        // false on the first ask.
        requestStoragePermission(activity);
        return hasStoragePermission(activity);
    }

    /** Height of the display in pixels; with full set including the system bars. */
    public int getDisplayHeight(boolean full, android.view.View view, Activity activity) {
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        if (full) {
            // getRealMetrics includes the system bars, getMetrics leaves them out.
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        return metrics.heightPixels;
    }

    /** Width of the search suggestion list: the screen width. */
    public int getDropDownWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Hardware addresses (aa:bb:...) of the network interfaces; with wiredOrWifi only eth and wlan. */
    public static List<String> getMacAddresses(boolean wiredOrWifi) {
        List<String> result = new ArrayList<>();
        // An error while listing ends the scan; the addresses gathered so far are returned.
        try {
            for (java.net.NetworkInterface ni : Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Interfaces without a hardware address, such as loopback, are skipped.
                if (mac == null || mac.length == 0 || (wiredOrWifi && !ni.getName().startsWith("eth") && !ni.getName().startsWith("wlan"))) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // Example: the bytes 0x0a and 0xff give "0a:ff"; %02x prints a byte as its
                    // unsigned two-digit value.
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                }
                result.add(sb.toString());
            }
        } catch (Exception e) {
            logError("Network interfaces not readable", e);
        }
        return result;
    }

    /** True once the billing reported the premium purchase. */
    public boolean hasPurchase() {
        return ProfilePreferences.getInstance() != null && ProfilePreferences.getInstance().getBooleanPref(app.billing.AdManager.PURCHASE_KEY, false);
    }

    /** True once the licence server confirmed the licence. */
    public boolean hasLicense() {
        return ProfilePreferences.getInstance() != null && ProfilePreferences.getInstance().getBooleanPref("TRUSTED", false);
    }

    /** True when the app was installed from Google Play. */
    public static boolean verifyInstallation(android.app.Application application) {
        try {
            return "com.android.vending".equals(application.getPackageManager().getInstallerPackageName(application.getPackageName()));
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens the store page of the premium version. */
    public void openPremiumLink(Activity activity) {
        try {
            // The link comes from the string resources; without an app for it the error is only
            // logged.
            activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(activity.getString(R.string.premium_link))));
        } catch (Exception e) {
            logError("No store app", e);
        }
    }

    /** Colours the status bar. */
    public void setSystemBarColors(int color, Activity activity) {
        // Older versions have no status bar colour; the call is skipped there.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().setStatusBarColor(color);
        }
    }

    /** Height of the theme's action bar in pixels, 0 if the theme has none. */
    public int getActionBarHeight() {
        android.util.TypedValue value = new android.util.TypedValue();
        // Resolved against the application context's theme; complexToDimensionPixelSize turns the
        // dimension into pixels of this display.
        if (context != null && context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return android.util.TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    // Player screen

    /**
     * Per-service player defaults (aspect, audio and subtitle track) of the default_services table,
     * keyed by service reference. Set to null after a save, so the next read reloads it.
     */
    public static Map<String, app.data.TimeRange> serviceSettingsCache;

    /** The stored player defaults of a service, or null when it has none. */
    public app.data.TimeRange getServiceSettings(String serviceRef) {
        // Loaded in full on the first read after being set to null; later reads come from memory.
        if (serviceSettingsCache == null) {
            Map<String, app.data.TimeRange> cache = new HashMap<>();
            android.database.Cursor c = database.getDefaultServicesCursor();
            try {
                while (c.moveToNext()) {
                    String ref = c.getString(c.getColumnIndexOrThrow("serviceref"));
                    cache.put(ref, new app.data.TimeRange(ref, c.getInt(c.getColumnIndexOrThrow("aspect")),
                            c.getInt(c.getColumnIndexOrThrow("audio")), c.getInt(c.getColumnIndexOrThrow("subtitle")),
                            c.getString(c.getColumnIndexOrThrow("player")), c.getInt(c.getColumnIndexOrThrow("hw")),
                            c.getInt(c.getColumnIndexOrThrow("delay"))));
                }
            } finally {
                c.close();
            }
            serviceSettingsCache = cache;
        }
        // Null for a service without a row.
        return serviceSettingsCache.get(serviceRef);
    }

    /** Audio delays in milliseconds that the player's delay knob steps through: -3000 to 3000 by 25. */
    public List<Integer> getAudioDelays() {
        List<Integer> delays = new ArrayList<>();
        // 241 values: 6000 / 25 steps plus one, with 0 at index 120.
        for (int delay = -3000; delay <= 3000; delay += 25) {
            delays.add(delay);
        }
        return delays;
    }

    /** Gives a dialog preference of the settings screens its title as the dialog title. A null preference is ignored. */
    public static void fixPreferenceDialog(android.preference.Preference preference) {
        if (preference instanceof android.preference.DialogPreference) {
            ((android.preference.DialogPreference) preference).setDialogTitle(preference.getTitle());
        }
    }

    /** Sets the theme stored in the profile (theme_id, theme_id_type) on the activity. */
    public void applyStoredTheme(Activity activity) {
        app.billing.ThemeManager.getInstance(activity).applyTheme(activity);
    }

    /** True when the info bar shows large picons (picon_size above the default). */
    public boolean getInfoBarStyle() {
        // The default 0 gives false.
        return ProfilePreferences.initialize(context).getIntegerPref("picon_size", 0) > 0;
    }

    /** The bouquets that are not radio bouquets. */
    public List<ServiceList> getTvBouquets() {
        List<ServiceList> tvBouquets = new ArrayList<>();
        for (ServiceList bouquet : getBouquets()) {
            if (!bouquet.isRadio2()) {
                tvBouquets.add(bouquet);
            }
        }
        return tvBouquets;
    }

    /** Keeps the screen on while the activity shows, or lets it sleep again. */
    public static void applyScreenSettings(Activity activity, boolean keepScreenOn) {
        if (keepScreenOn) {
            // The flag belongs to the window, so it lasts only while this activity's window shows.
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // Screens: the current activity, sizes, theme lookups, formatting, dialogs and app-level actions

    /** The activity last passed to getInstanceWithContext; theme lookups resolve against its theme. */
    public Activity activity;

    /** Hands the (re)created main screen on: theme lookups, dialogs and the task manager use it. */
    public void reconnect(Activity activity) {
        this.activity = activity;
        app.task.TaskManager.getInstance(activity);
    }

    private Context themed() {
        // Falls back to the application context while no activity has been seen.
        return activity != null ? activity : context;
    }

    /** A copy of the bitmap whose pixels of the colour target take the colour color, keeping their alpha; null stays null. */
    public Bitmap tintBitmap(Bitmap bitmap, int color, int target) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // Only RGB is compared and replaced; alpha stays. Example: target 0xFF000000 and color
            // 0xFFFF0000 turn 0x80000000 into 0x80FF0000.
            if ((pixels[i] & 0xFFFFFF) == (target & 0xFFFFFF)) {
                pixels[i] = (pixels[i] & 0xFF000000) | (color & 0xFFFFFF);
            }
        }
        // The source bitmap is not changed; the copy is always ARGB_8888.
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Density-independent pixels to pixels of this display. */
    public static int dpToPx(int dp) {
        // System resources, so no context is needed: 16 dp at density 2.625 are 42 pixels.
        return Math.round(dp * android.content.res.Resources.getSystem().getDisplayMetrics().density);
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The screen height less the status bar and the action bar. */
    public int getContentHeight() {
        // The status bar height comes from the platform's status_bar_height dimension; 0 when it
        // has none.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return getScreenHeight() - getActionBarHeight() - (id > 0 ? context.getResources().getDimensionPixelSize(id) : 0);
    }

    /** Width of the display in pixels; with full set including the system bars. */
    public int getDisplayWidth(boolean full, android.view.View view, Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        if (full) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        return metrics.widthPixels;
    }

    /** The size of the activity's display area without the system bars. */
    public android.graphics.Point getDisplaySize(Activity activity) {
        android.graphics.Point size = new android.graphics.Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * The theme in use: light, dark, dark_holo or amoled. With theme_id_type auto it is the
     * light or the dark choice, as the system's night mode says (as ThemeManager picks it).
     */
    public String getThemeId(Context context) {
        ProfilePreferences prefs = ProfilePreferences.initialize(context);
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Auto only applies while the night mode is defined; otherwise theme_id decides. Example:
        // auto at night gives theme_id_dark, dark when unset.
        if ("auto".equals(prefs.getStringPref("theme_id_type", "auto")) && night != Configuration.UI_MODE_NIGHT_UNDEFINED) {
            return night == Configuration.UI_MODE_NIGHT_YES ? prefs.getStringPref("theme_id_dark", "dark") : prefs.getStringPref("theme_id_light", "light");
        }
        return prefs.getStringPref("theme_id", "light");
    }

    /** A colour attribute of the context's theme, or, where id is no attribute, the colour resource id; 0 when neither. */
    public int resolveColor(int id, Context context) {
        android.util.TypedValue value = new android.util.TypedValue();
        // An attribute pointing to a resource yields that colour, one holding an inline value
        // yields the value.
        if (context.getTheme().resolveAttribute(id, value, true)) {
            return value.resourceId != 0 ? androidx.core.content.ContextCompat.getColor(context, value.resourceId) : value.data;
        }
        try {
            // Not an attribute: id is tried as a colour resource.
            return androidx.core.content.ContextCompat.getColor(context, id);
        } catch (android.content.res.Resources.NotFoundException e) {
            return 0;
        }
    }

    /** The resource that a theme attribute (e.g. R.attr.icon_spinner) points to; 0 when the theme has none. */
    public int getThemeResourceId(int attr) {
        android.util.TypedValue value = new android.util.TypedValue();
        return themed().getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** Short and extended description in one text of at most maxLength characters (0: any length); one that holds the other stands alone. */
    public static String combineAndTruncate(String first, String second, int maxLength, boolean newLine) {
        first = first == null ? "" : first.trim();
        second = second == null ? "" : second.trim();
        // Example: "News" and "News at ten" give "News at ten"; an empty part is contained in the
        // other, so it drops out with no separator.
        String text = first.contains(second) ? first : second.contains(first) ? second : first + (newLine ? "\n" : " ") + second;
        // The cut leaves room for the ellipsis: maxLength 8 on "News at ten" gives "News at…",
        // eight characters.
        return maxLength > 0 && text.length() > maxLength ? text.substring(0, maxLength - 1) + "\u2026" : text;
    }

    public static String joinWithSpace(List<String> values) {
        return values == null ? "" : android.text.TextUtils.join(" ", values);
    }

    public static String joinWithSlash(List<String> values) {
        return values == null ? "" : android.text.TextUtils.join(" / ", values);
    }

    /** Weekday and date, with withTime also the time, in the time_format setting's patterns. */
    public String formatDate(Date date, boolean withTime) {
        return (withTime ? DatabaseHelper.getWeekdayDateTimeFormat() : DatabaseHelper.getWeekdayDateFormat()).format(date);
    }

    /**
     * A date for list labels in the time_format setting's patterns: header gives the long day
     * header (Monday 01.02.2021), shortForm the short one (Mon 01.02.); else the day and month,
     * preceded by the weekday (in full with longWeekday), followed by the year with withYear.
     */
    public String formatDisplayDate(Date date, boolean weekday, boolean longWeekday, boolean withYear, boolean shortForm, boolean header) {
        // The flags pick a pattern type: header 4, shortForm 7; without weekday 2 with year, 11
        // without; long weekday 4 or 9; short weekday 3 or 7. So header shares the pattern of a
        // long weekday with year, and shortForm that of a short weekday without year.
        int type = header ? 4 : shortForm ? 7 : !weekday ? (withYear ? 2 : 11) : longWeekday ? (withYear ? 4 : 9) : (withYear ? 3 : 7);
        return org.apache.commons.lang3.time.FastDateFormat.getInstance(DatabaseHelper.getTimePattern(type), DatabaseHelper.getLocale()).format(date);
    }

    /** Option check boxes show their state in the text as well: bold while checked. */
    public void applyCheckBoxStyle(android.widget.CompoundButton box, Context context) {
        box.setTypeface(null, box.isChecked() ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
    }

    /** A copy of the picon whose white (with dark: black) background, reached from its border, is transparent. */
    public Bitmap makeBackgroundTransparent(Bitmap bitmap, boolean dark) {
        if (bitmap == null) {
            return null;
        }
        // Only exactly opaque white or black counts as background.
        int w = bitmap.getWidth(), h = bitmap.getHeight(), background = dark ? 0xFF000000 : 0xFFFFFFFF;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        java.util.ArrayDeque<Integer> open = new java.util.ArrayDeque<>();
        // Every border pixel seeds the queue; corners go in twice, which does no harm since a
        // cleared pixel no longer equals the background.
        for (int x = 0; x < w; x++) {
            open.add(x);
            open.add((h - 1) * w + x);
        }
        for (int y = 0; y < h; y++) {
            open.add(y * w);
            open.add(y * w + w - 1);
        }
        while (!open.isEmpty()) {
            int i = open.poll();
            if (pixels[i] == background) {
                // Cleared to fully transparent; neighbours are queued only from background pixels,
                // so white areas enclosed by other colours stay.
                pixels[i] = 0;
                if (i % w > 0) open.add(i - 1);
                if (i % w < w - 1) open.add(i + 1);
                if (i >= w) open.add(i - w);
                if (i + w < pixels.length) open.add(i + w);
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Drops the picon bitmaps and the date formats, e.g. after a theme, picon or time format change. */
    public void clearCaches() {
        if (database != null) {
            database.clearCaches();
            database.bitmapCache.clear();
        }
    }

    /** Title and message with an OK button, in the given dialog theme. */
    public void showThemedDialog(int title, int message, Activity activity, int theme) {
        try {
            new androidx.appcompat.app.AlertDialog.Builder(activity, theme).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
        } catch (Exception e) {
            logError("Dialog not shown", e);
        }
    }

    /** Shows a help text the first time only (per helpId), unless help is hidden. */
    public void showHelpOnce(int helpId, int message, Activity activity) {
        ProfilePreferences prefs = ProfilePreferences.initialize(activity);
        if (hideHelp || activity == null || prefs.getBooleanPref("help_shown_" + helpId, false)) {
            return;
        }
        // The flag is stored before the dialog shows, so a failing show does not bring the help
        // back next time.
        prefs.setBooleanPref("help_shown_" + helpId, true);
        showThemedDialog(R.string.help, message, activity, getAlertDialogTheme());
    }

    /** Opens the search template in the browser, its <title> (else its end) replaced by the event's title. */
    public void openSearchUrl(String template, Program event, Activity activity) {
        // Without an event or a template nothing opens.
        if (event == null || template == null || template.length() == 0) {
            return;
        }
        // The event's getChannelName value is URL-encoded before it goes into the template.
        String title = Enigma2Client.urlEncode(event.getChannelName());
        // Every <title> placeholder is replaced; without one the value is appended to the
        // template.
        String url = template.contains("<title>") ? template.replace("<title>", title) : template + title;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
        } catch (Exception e) {
            logError("No browser for " + url, e);
        }
    }

    /** Starts the app anew from its launcher activity, with the caches and cached bouquets dropped. */
    public static void restartApp(Activity activity) {
        if (activity == null) {
            return;
        }
        // Caches and bouquets are dropped first, so the new start reads them again.
        AppSettings settings = getInstanceWithContext(activity);
        settings.clearCaches();
        settings.reset();
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            // NEW_TASK with CLEAR_TASK removes the task's current activities before the launcher
            // activity starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        // finish runs even when the package has no launch intent.
        activity.finish();
    }

    public boolean isDataPolicyAccepted(Context context) {
        return ProfilePreferences.initialize(context).getBooleanPref("datapolicy_accepted", false);
    }

    public void setDataPolicyAccepted(Context context, boolean accepted) {
        ProfilePreferences.initialize(context).setBooleanPref("datapolicy_accepted", accepted);
    }

    /** Shows the data policy; premium leaves out the purchase button once it is accepted. */
    public void showDataDialog(Activity activity, boolean premium) {
        app.dialog2.DataPolicyDialog dialog = new app.dialog2.DataPolicyDialog();
        dialog.premium = premium;
        dialog.hostActivity = activity;
        try {
            dialog.show(activity.getFragmentManager(), "fragment_datapolicy");
        } catch (Exception e) {
            logError("Data policy not shown", e);
        }
    }

    /** A raw text resource as an HTML page with the given body style; blank lines part paragraphs. */
    public String readLicenseHtml(Context context, int rawId, String style, boolean premium) throws java.io.IOException {
        StringBuilder html = new StringBuilder("<html><body style=\"").append(style).append("\"><p>");
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(context.getResources().openRawResource(rawId), "UTF-8"));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Example: the lines "a", "", "b" give "<p>a </p><p>b </p>"; each line is
                // HTML-escaped and ends in a space.
                html.append(line.trim().length() == 0 ? "</p><p>" : android.text.TextUtils.htmlEncode(line) + " ");
            }
        } finally {
            reader.close();
        }
        return html.append("</p></body></html>").toString();
    }

    public boolean hasStoragePermission(Activity activity) {
        // Below API 23 permissions are granted at install.
        return Build.VERSION.SDK_INT < 23 || androidx.core.content.ContextCompat.checkSelfPermission(activity,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission(Activity activity) {
        if (!hasStoragePermission(activity)) {
            // Request code 1 comes back in the activity's permission result.
            androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /** True when a file can be created in the folder (created if missing). */
    public boolean checkFolderWritable(String path) {
        try {
            File dir = new File(path);
            // The result of mkdirs is ignored; a folder that could not be made lets createTempFile
            // throw, which gives false.
            dir.mkdirs();
            return File.createTempFile("write", ".tmp", dir).delete();
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens the restore dialog; showResult reports the outcome when it has run. */
    public void confirmImport(Activity activity, boolean showResult) {
        app.dialog.BackupRestoreDialogFragment dialog = new app.dialog.BackupRestoreDialogFragment();
        dialog.isBackup = false;
        dialog.showResultDialog = showResult;
        dialog.setActivity(activity);
        try {
            dialog.show(activity.getFragmentManager(), "fragment_import_export");
        } catch (Exception e) {
            logError("Restore dialog not shown", e);
        }
    }

    /** Mails subject and details to the support (the mail app is chosen by the user). */
    public void showSupportMessage(String subject, String details, Activity activity) {
        app.task.TaskManager.sendSupportEmail(new app.task.ContactTask("Support", app.task.Task.Priority.HIGH, subject, details, activity), activity, null);
    }

    /** Tells that the player app at index of pref_streaming_value is missing; OK opens its store page. */
    public static void showPlayerMissingDialog(final Activity activity, String name, int index) {
        String[] packages = activity.getResources().getStringArray(R.array.pref_streaming_value);
        // An index outside the array falls back to the app's own package.
        final String packageName = index >= 0 && index < packages.length ? packages[index] : activity.getPackageName();
        try {
            new androidx.appcompat.app.AlertDialog.Builder(activity, getInstanceWithContext(activity).getAlertDialogTheme()).setTitle(name)
                    .setMessage(name + " " + activity.getString(R.string.notinstalled)).setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            try {
                                // A market: URI needs a store app; without one the error is only
                                // logged.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + packageName)));
                            } catch (Exception e) {
                                logError("No store app", e);
                            }
                        }
                    }).show();
        } catch (Exception e) {
            logError("Dialog not shown", e);
        }
    }

    /** Android 4.4 draws the status bar translucent; from 5.0 on the window draws the bar in the colour setSystemBarColors gives. */
    public static void setStatusBarTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        } else if (Build.VERSION.SDK_INT >= 19) {
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /** Samsung's Android 5.0/5.1 draws the picker's Holo frame inside the dialog frame: the outer one is dropped there. */
    public static void fixDialogBackground(android.app.AlertDialog dialog) {
        if ("samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <= 22 && dialog.getWindow() != null) {
            // A transparent ColorDrawable replaces the window background, only on API 21 and 22 of
            // that manufacturer and only when the dialog has a window.
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
        }
    }
}
