/*
 * Keeps one shared switcher that finds which configured receiver profile answers and makes it
 * active. Checks start from checkAndAutoSwitchProfile, a one-shot timer, Wi-Fi property events or
 * a PROFILE_CHANGE_REQUESTED event; each builds a ConnectionCheckTask run on a fresh one-thread
 * pool. Its background step probes profiles through the client's standby-state query, stores the
 * choice in ProfilePreferences and fires PROFILE_* events. Its post-execute step publishes the
 * power state, updates MainActivity.profileTitle, may show an error dialog and, after a successful
 * check, queues offline timers, update retries and timer refreshes. The static checkRunning flag
 * blocks overlapping automatic checks.
 */
package app.billing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.dreamepg.AlarmManagerReceiver;
import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.tvh.player.R;

import app.database.DatabaseHelper;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.task.NoOpTask;
import app.task.Task;
import app.task.TaskManager;
import app.task.TimerAddedTask;
import app.task.TimerUpdateTask;
import app.timer.edit.TimerModel;
import app.util.MessageUtils;

import org.apache.commons.lang3.time.FastDateFormat;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ProfileSwitcher implements PropertyChangeListener {

    /**
     * Profile active when the latest ConnectionCheckTask was built; onPostExecute compares it with
     * the new active profile to spot a switch to or from a profile of type Other.
     */
    public int profileId;
    /**
     * Set before an automatic check starts and cleared only at the end of an uncancelled
     * onPostExecute; while true, checkAndAutoSwitchProfile starts nothing.
     */
    public static boolean checkRunning = false;
    /**
     * Lazily created shared instance; getInstance keeps the first context it was given for all
     * later calls.
     */
    public static ProfileSwitcher instance = null;
    public Context context;
    /**
     * Standby code copied from the last finished check; starts at -1.
     */
    public int powerState = -1;
    /**
     * Host from getReachableHost when the last finished check ended with code 1, otherwise empty.
     */
    public String activeProfileName = "";
    /**
     * Most recently started check, kept so a requested profile change can cancel it.
     */
    public ConnectionCheckTask connectionTask;

    /**
     * Each construction registers another settings listener, so shared use goes through this
     * method rather than the public constructor.
     */
    public static ProfileSwitcher getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileSwitcher(context);
        }

        return instance;
    }

    public ProfileSwitcher(Context context) {
        this.context = context;
        AppSettings.getInstanceWithContext(context).addPropertyListener(this);
    }

    /**
     * The autoswitch preference is read only while no background data update runs; otherwise it
     * stays false and the task probes only the current profile instead of searching.
     */
    public void checkAndAutoSwitchProfile() {
        try {
            boolean autoswitch = false;
            if (!BackgroundService.dataUpdateRunning) {
                ProfilePreferences prefs = ProfilePreferences.initialize(context);
                String key = prefs.resolveKey("check_autoprofileswitch");
                autoswitch = prefs.getPrefs().getBoolean(key, true);
            }
            // A check starts only with auto-zap off, no check running, no DVB player active, no
            // settings check in progress, not busy and auto switch not locked.
            if (!AppSettings.autoZap && !checkRunning && !AppSettings.getInstanceWithContext(context).dvbPlayerActive &&
                    (!AppSettings.getInstanceWithContext(context).checking &&
                            !AppSettings.getInstanceWithContext(context).isBusy() &&
                            !AppSettings.getInstanceWithContext(context).autoSwitchLocked)) {
                AppSettings.log("checkAndAutoSwitchProfile AutoSwitch: " + autoswitch, false, false, false);
                checkRunning = true;
                connectionTask = new ConnectionCheckTask(context, this, false, autoswitch, null);
                // A new single-thread pool is created for each check; the null params array is
                // never read by doInBackground.
                connectionTask.executeOnExecutor(TaskManager.newRunnerPool(1, 1), (String[]) null);
            } else if (AppSettings.autoZap) {
                AppSettings.log("Skipping check because dialogOpen", false, false, false);
            }
        } catch (Exception e) {
            MessageUtils.appendExceptionAndReport(e, MessageUtils.startBuilder("ERROR: Exception in checkAndAutoSwitchProfile "), false, false, false);
        } catch (OutOfMemoryError e) {
            AppSettings.log("ERROR: OutOfMemory checkAndAutoSwitchProfile", false, false, false);
        }
    }

    /**
     * The timer gets delay as both first delay and period, but the task cancels the timer after
     * its first run, so the check runs once, delay milliseconds from now, on the Timer's own
     * thread.
     */
    public void scheduleDelayedCheck(int delay) {
        Timer timer = new Timer();

        try {
            timer.schedule(new TimerTask() {
                public void run() {
                    ProfileSwitcher.this.checkAndAutoSwitchProfile();
                    timer.cancel();
                }
            }, (long) delay, (long) delay);
        } catch (Exception e) {
            AppSettings.logError("Exception in delayed task", e);
        }

    }

    /**
     * Background probe that picks an active profile in one of three modes: findWorking with no
     * filter searches the profiles, a name filter probes only the matching profile, otherwise only
     * the current profile is probed. Results stay in fields for onPostExecute; the Boolean result
     * is always null.
     */
    public class ConnectionCheckTask extends AsyncTask<String, Void, Boolean> {
        public final Context context;
        /**
         * True only for user-requested changes, where a failed probe shows the connection error
         * dialog.
         */
        public final boolean showErrorDialog;
        /**
         * Search across profiles for one that answers; automatic checks set it from the autoswitch
         * preference.
         */
        public final boolean findWorking;
        public ProfileSwitcher owner;
        /**
         * Profile name to switch to, or null for automatic checks.
         */
        public String profileFilter;
        public boolean profileActive = false;

        public boolean profileChanged = false;
        /**
         * Standby code of the last probe made; stays -1 when no probe runs, such as a filter that
         * matches no profile name.
         */
        public int resultCode = -1;
        /**
         * Filled only when the final code is 1, otherwise left empty.
         */
        public String activeProfile = "";

        public ConnectionCheckTask(Context c, ProfileSwitcher owner, boolean showErrorDialog, boolean findWorking, String profileFilter) {
            this.context = c;
            this.showErrorDialog = showErrorDialog;
            this.findWorking = findWorking;
            this.owner = owner;
            this.profileFilter = profileFilter;
            // Writes the outer switcher's profileId, recording the profile active before this
            // check so onPostExecute can detect a switch.
            profileId = ProfilePreferences.initialize(context).activeProfile;
        }

        @Override
        public Boolean doInBackground(String... params) {
            AppSettings.log("Checkconnection: Started, profile: " + profileFilter + " Find working: " + findWorking, false, false, false);
            AppSettings.getInstanceWithContext(context).firePropertyChange("PROFILE_SEARCHING", null);
            // Profiles probed are added to checkedProfiles so later steps skip them. Example:
            // current profile 3, not of type Other, marker clear, preferred-default on: profile 0
            // is probed first and, if it answers, becomes active with profileChanged set; if not,
            // 3 is probed and kept if it answers; if that fails, the remaining profiles are tried.
            if (findWorking && profileFilter == null) {
                // Profile ids travel as strings and are parsed back with Integer.parseInt, so
                // every profile key must be numeric.
                String firstProfileId = ProfilePreferences.getInstance().activeProfile + "";
                ArrayList<Integer> checkedProfiles = new ArrayList<>();
                ProfilePreferences prefs = ProfilePreferences.initialize(context);
                String key = prefs.resolveKey("check_preferdefaultprofile");
                if (prefs.getPrefs().getBoolean(key, true)) {
                    // other: whether the profile current at the start is of type Other.
                    boolean other = ProfilePreferences.initialize(context).getStringForProfile("profile_type", "", Integer.parseInt(firstProfileId)).equals("Other");
                    // Runs when the marker is set, or when the current profile is non-zero and not
                    // Other; unless the current profile is Other, the probe target is reset to
                    // profile 0.
                    if (ProfilePreferences.getInstance().activeMarkerEnabled || (!other && ProfilePreferences.getInstance().activeProfile != 0)) {
                        firstProfileId = ProfilePreferences.getInstance().activeProfile + "";
                        if (!ProfilePreferences.initialize(context).getStringForProfile("profile_type", "", Integer.parseInt(firstProfileId)).equals("Other"))
                            firstProfileId = 0 + "";

                        resultCode = Enigma2Client.getInstance().getStandbyState(Integer.parseInt(firstProfileId));
                        // Any code other than -1 or 2 counts as an answering, active profile.
                        profileActive = resultCode != -1 && resultCode != 2;
                        checkedProfiles.add(Integer.parseInt(firstProfileId));

                        AppSettings.getInstanceWithContext(context).firePropertyChange("PROFILE_CHANGED", ProfilePreferences.getInstance().getActiveProfileName());
                    }

                    // Profile 0 is tried here if not yet probed, skipped when the current profile
                    // is Other and the marker is clear.
                    if (!profileActive && (!checkedProfiles.contains(0) && (!other || ProfilePreferences.getInstance().activeMarkerEnabled))) {
                        firstProfileId = 0 + "";
                        resultCode = Enigma2Client.getInstance().getStandbyState(Integer.parseInt(firstProfileId));
                        profileActive = resultCode != -1 && resultCode != 2;
                    }

                    // Switch only if the answering profile differs from the current one or the
                    // marker is set; clearing the marker records a working connection.
                    if (profileActive && (ProfilePreferences.getInstance().activeProfile != Integer.parseInt(firstProfileId) || ProfilePreferences.getInstance().activeMarkerEnabled)) {
                        profileChanged = true;
                        ProfilePreferences.initialize(context).setActiveProfile(Integer.parseInt(firstProfileId));
                        ProfilePreferences.initialize(context).activeMarkerEnabled = false;
                        AppSettings.log("CheckConnectionTask: Changed to: " + firstProfileId, false, false, false);
                        AppSettings.getInstanceWithContext(context).firePropertyChange("PROFILE_CHANGED", ProfilePreferences.getInstance().getActiveProfileName());
                    }

                    checkedProfiles.add(Integer.parseInt(firstProfileId));
                }

                // Reached when nothing answered and either preferred-default checking was off
                // (empty list) or the current profile is not 0; the current profile is re-probed
                // and kept if it answers, without setting profileChanged.
                if (!profileActive && (checkedProfiles.size() == 0 || ProfilePreferences.getInstance().activeProfile != 0)) {
                    firstProfileId = ProfilePreferences.getInstance().activeProfile + "";
                    resultCode = Enigma2Client.getInstance().getStandbyState(Integer.parseInt(firstProfileId));
                    profileActive = resultCode != -1 && resultCode != 2;
                    checkedProfiles.add(Integer.parseInt(firstProfileId));

                    if (profileActive) {
                        ProfilePreferences.initialize(context).setActiveProfile(Integer.parseInt(firstProfileId));
                        ProfilePreferences.initialize(context).activeMarkerEnabled = false;
                        MessageUtils.appendIntAndReport(MessageUtils.startBuilder("CheckConnectionTask: Active connection is fine: "), ProfilePreferences.getInstance().activeProfile, false, false, false);
                        AppSettings.getInstanceWithContext(context).firePropertyChange("PROFILE_CHANGED", ProfilePreferences.getInstance().getActiveProfileName());
                    }
                }

                if (!profileActive) {
                    // The first answering, not yet probed profile of a type other than Other wins
                    // and ends the loop.
                    for (String profileKey : ProfilePreferences.getInstance().getProfileKeys()) {
                        if (checkedProfiles.contains(Integer.parseInt(profileKey)) || ProfilePreferences.initialize(context).getStringForProfile("profile_type", "", Integer.parseInt(profileKey)).equals("Other")) {
                            continue;
                        }

                        resultCode = Enigma2Client.getInstance().getStandbyState(Integer.parseInt(profileKey));
                        profileActive = resultCode != -1 && resultCode != 2;
                        if (profileActive) {
                            MessageUtils.reportText("CheckConnectionTask: Changed to: ", profileKey, false, false, false);
                            profileChanged = true;
                            ProfilePreferences.initialize(context).setActiveProfile(Integer.parseInt(profileKey));
                            ProfilePreferences.initialize(context).activeMarkerEnabled = false;
                            AppSettings.getInstanceWithContext(context).firePropertyChange("PROFILE_CHANGED", ProfilePreferences.getInstance().getActiveProfileName());
                            break;
                        }
                    }

                    // Profiles of type Other are tried only after all others failed and only with
                    // the autoswitch preference on; once one answers, the !profileActive test and
                    // the break stop further probes.
                    for (String profileKey : ProfilePreferences.getInstance().getProfileKeys()) {
                        if (!profileActive && !checkedProfiles.contains(Integer.parseInt(profileKey)) && ProfilePreferences.initialize(context).getStringForProfile("profile_type", "", Integer.parseInt(profileKey)).equals("Other")) {
                            ProfilePreferences prefs2 = ProfilePreferences.initialize(context);
                            String key2 = prefs2.resolveKey("autoswitch");
                            if (prefs2.getPrefs().getBoolean(key2, false)) {
                                resultCode = Enigma2Client.getInstance().getStandbyState(Integer.parseInt(profileKey));
                                profileActive = resultCode != -1 && resultCode != 2;
                                if (profileActive) {
                                    MessageUtils.reportText("CheckConnectionTask: Changed to: ", profileKey, false, false, false);
                                    profileChanged = true;
                                    ProfilePreferences.initialize(context).setActiveProfile(Integer.parseInt(profileKey));
                                    ProfilePreferences.initialize(context).activeMarkerEnabled = false;
                                    AppSettings.getInstanceWithContext(context).firePropertyChange("PROFILE_CHANGED", ProfilePreferences.getInstance().getActiveProfileName());
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if (profileFilter != null) {
                // Only the first profile whose name equals the filter is probed; it becomes active
                // only if it answers, and profileChanged stays false.
                for (String profileKey : ProfilePreferences.getInstance().getProfileKeys()) {
                    if (ProfilePreferences.getInstance().getProfileNameById(Integer.parseInt(profileKey)).equals(profileFilter)) {
                        resultCode = Enigma2Client.getInstance().getStandbyState(Integer.parseInt(profileKey));
                        profileActive = resultCode != -1 && resultCode != 2;

                        if (profileActive) {
                            ProfilePreferences.initialize(context).setActiveProfile(Integer.parseInt(profileKey));
                            ProfilePreferences.initialize(context).activeMarkerEnabled = false;
                            AppSettings.getInstanceWithContext(context).firePropertyChange("PROFILE_CHANGED", ProfilePreferences.getInstance().getActiveProfileName());
                        }
                        break;
                    }
                }
            } else {
                // A success only clears the marker; the current profile is left as it is.
                resultCode = Enigma2Client.getInstance().getStandbyState(ProfilePreferences.getInstance().activeProfile);
                profileActive = resultCode != -1 && resultCode != 2;
                if (profileActive) {
                    ProfilePreferences.initialize(context).activeMarkerEnabled = false;
                }
            }
            if (resultCode == 1) {
                activeProfile = Enigma2Client.getInstance().getReachableHost();
            }
            return null;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // A cancelled task, which in this class happens when a profile change is requested,
            // skips all updates below, including clearing checkRunning.
            if (!isCancelled()) {
                Task.Priority priority = Task.Priority.BACKGROUND_CUSTOM;
                AppSettings.log("Profile check finished, powerstate: " + resultCode + " Result: " + profileActive + " Activated: "
                        + ProfilePreferences.initialize(owner.context).getActiveProfileName(), false, false, false);
                owner.powerState = resultCode;
                owner.activeProfileName = activeProfile;
                AppSettings.getInstanceWithContext(owner.context).firePropertyChange("POWERSTATE_AVAILABLE", null);
                // Read after doInBackground, which clears the marker on every path that found an
                // answering profile, so a successful check normally sees false here.
                boolean markerWasEnabled = ProfilePreferences.initialize(owner.context).activeMarkerEnabled;
                // A failed search marks the state as offline and publishes the offline label as
                // the profile name.
                if (!profileActive && findWorking) {
                    ProfilePreferences.initialize(owner.context).activeMarkerEnabled = true;
                    AppSettings.getInstanceWithContext(owner.context).firePropertyChange("PROFILE_CHANGED", owner.context.getString(R.string.offline));
                }
                if (showErrorDialog && !profileActive) {
                    // The switcher's context is cast to Activity here, so this path needs that
                    // context to be an Activity.
                    String errorText = AppSettings.getErrorMessage((android.app.Activity) owner.context);
                    // An underscore in the internal host replaces the generic error text shown
                    // under Details with a specific message.
                    String details = ProfilePreferences.initialize(owner.context).getStringPref("edittext_host_internal", "").contains("_")
                            ? owner.context.getString(R.string.underscore_not_allowed) : errorText;
                    Context dialogContext;
                    AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext = owner.context, AppSettings.getInstanceWithContext(dialogContext).getAlertDialogTheme());
                    builder.setTitle(R.string.connection_error);
                    builder.setMessage(R.string.connection_error_msg);
                    builder.setPositiveButton(R.string.next, new ProfileSwitchDialogListener(owner));
                    builder.setNegativeButton(R.string.details, new ConnectionErrorDetailsListener(owner, details, profileActive));
                    // Any exception from showing the dialog is ignored.
                    try {
                        builder.create().show();
                    } catch (Exception ignored) {
                    }
                }
                // When the active profile's name differs from the shown title, settings are reset
                // and PROFILE_CHANGED fired with null before the title is updated.
                if (profileActive && !MainActivity.profileTitle.equals(ProfilePreferences.initialize(owner.context).getActiveProfileName())) {
                    AppSettings.getInstanceWithContext(owner.context).reset();
                    AppSettings.getInstanceWithContext(owner.context).firePropertyChange("PROFILE_CHANGED", null);
                }
                if (profileActive) {
                    MainActivity.profileTitle = ProfilePreferences.initialize(owner.context).getActiveProfileName();
                }
                if (profileActive && profileChanged) {
                    if (!MainActivity.profileTitle.equals(ProfilePreferences.initialize(owner.context).getActiveProfileName())) {
                        MainActivity.profileTitle = ProfilePreferences.initialize(owner.context).getActiveProfileName();
                    }
                } else if (!showErrorDialog && !profileActive && !MainActivity.profileTitle.equals(owner.context.getString(R.string.offline_title))) {
                    MainActivity.profileTitle = owner.context.getString(R.string.offline_title);
                }
                // Post-connect work for a successful check: resend timers stored offline, retry a
                // missed data update, note a switch involving an Other profile and schedule a
                // timer refresh.
                if (!markerWasEnabled && profileActive) {
                    MessageUtils.appendIntAndReport(new StringBuilder().append("onConnectionCheckTaskCompleted: Result ").append(profileActive)
                            .append(" Active profile: "), ProfilePreferences.getInstance().activeProfile, false, false, false);
                    ProfilePreferences timerPrefs = ProfilePreferences.initialize(owner.context);
                    String timerKey = timerPrefs.resolveKey("offline_timer_available");
                    if (timerPrefs.getPrefs().getBoolean(timerKey, false)) {
                        // The flag is cleared before the timers are queued, so they are queued at
                        // most once for this flag.
                        ProfilePreferences.initialize(owner.context).setBooleanPref("offline_timer_available", false);
                        // Send the timers that were stored while the receiver was offline
                        DatabaseHelper databaseHelper = AppSettings.getInstanceWithContext(owner.context).database;
                        FastDateFormat dateFormat = DatabaseHelper.getDateTimeFormat();
                        Date now = new Date();
                        // Selects enabled timers ending after now with state -100, for profile 0
                        // as pid IS NULL and otherwise for the Other profile's id, ordered by
                        // start.
                        String selection = MessageUtils.concatFive("disabled = 0  AND end > \"", dateFormat.format(now), "\" AND ", "state",
                                " = -100");
                        String timerSelection = ProfilePreferences.initialize(databaseHelper.context).getActiveProfileIfOther() == 0
                                ? MessageUtils.concatFour(selection, " AND ", "pid", " IS NULL")
                                : selection + " AND pid = " + ProfilePreferences.initialize(databaseHelper.context).getActiveProfileIfOther();
                        ArrayList<TimerModel> offlineTimers = (ArrayList) databaseHelper.parseTimers(databaseHelper.database.query("timer", null,
                                timerSelection, null, null, null, "start"));
                        if (offlineTimers.size() > 0) {
                            ArrayList keys = new ArrayList<>();
                            for (TimerModel timer : offlineTimers) {
                                // Each stored timer becomes a HIGH priority TimerAddedTask, queued
                                // in start order.
                                TaskManager.getInstanceForContext(owner.context).addTask(new TimerAddedTask("Offline timer", Task.Priority.HIGH, timer));
                                if (!keys.contains(timer.keyHash())) {
                                    keys.add(timer.keyHash());
                                }
                            }
                        }
                    }
                    ProfilePreferences resumePrefs = ProfilePreferences.initialize(owner.context);
                    String resumeKey = resumePrefs.resolveKey("check_resumeupdate");
                    if (resumePrefs.getPrefs().getBoolean(resumeKey, true)) {
                        ProfilePreferences failedPrefs = ProfilePreferences.initialize(owner.context);
                        String failedKey = failedPrefs.resolveKey("lastUpdateFailed");
                        // A recorded failure forces a retry; the flag is cleared right away so it
                        // causes one retry only.
                        boolean retryUpdate = failedPrefs.getPrefs().getBoolean(failedKey, false);
                        ProfilePreferences.initialize(owner.context).setBooleanPref("lastUpdateFailed", false);
                        String lastUpdate = ProfilePreferences.initialize(owner.context).getStringPref("last_autoupdate", null);
                        String nextUpdate = ProfilePreferences.initialize(owner.context).getStringPref("next_autoupdate", null);
                        AppSettings.log(MessageUtils.concatFour("Last update: ", lastUpdate, " Next update: ", nextUpdate), false, false, false);
                        // Without a recorded failure, a retry is chosen when next_autoupdate lies
                        // after last_autoupdate and before now, e.g. last 8:00, next 9:00, now
                        // 10:00; missing or unparseable values leave it off.
                        if (!retryUpdate && nextUpdate != null && nextUpdate.length() > 0 && lastUpdate != null && lastUpdate.length() > 0) {
                            try {
                                Date nextDate = DatabaseHelper.getDateTimeFormat().parse(nextUpdate);
                                Date lastDate = DatabaseHelper.getDateTimeFormat().parse(lastUpdate);
                                Date currentDate = new Date();
                                // A scheduled update lies between the last update and now
                                if (lastDate.before(nextDate) && nextDate.before(currentDate)) {
                                    AppSettings.log("Skipped update. Retrying.", false, false, false);
                                    retryUpdate = true;
                                }
                            } catch (ParseException ignored) {
                            }
                        }
                        if (retryUpdate) {
                            AppSettings.log("Last update failed. Trying again", false, false, false);
                            // The retry alarm is set one minute from now with the check_dataupdate
                            // preference and update_interval (default "0"); resumedUpdate is set
                            // to true first.
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.MINUTE, 1);
                            ProfilePreferences.initialize(owner.context).setBooleanPref("resumedUpdate", true);
                            Context updateContext = owner.context;
                            ProfilePreferences updatePrefs = ProfilePreferences.initialize(updateContext);
                            String updateKey = updatePrefs.resolveKey("check_dataupdate");
                            AlarmManagerReceiver.setupAlarm(updateContext, updatePrefs.getPrefs().getBoolean(updateKey, false),
                                    ProfilePreferences.initialize(owner.context).getStringPref("update_interval", "0"), calendar.getTimeInMillis(), false, 124);
                        }
                    }
                    // A change of active profile where either the earlier or the current profile
                    // is of type Other queues a NoOp task named Receiver switch unless restricted
                    // mode is on.
                    boolean previousWasOther = ProfilePreferences.initialize(owner.context).getStringForProfile("profile_type", "", owner.profileId).equals("Other");
                    boolean currentIsOther = ProfilePreferences.initialize(owner.context).getStringPref("profile_type", "").equals("Other");
                    if (owner.profileId != ProfilePreferences.initialize(owner.context).activeProfile && (previousWasOther || currentIsOther)) {
                        AppSettings.log("Other receiver switch happened", false, false, false);
                        if (!AppSettings.getInstanceWithContext(owner.context).restrictedMode) {
                            TaskManager.getInstanceForContext(owner.context).addTask(new NoOpTask("Receiver switch", priority));
                        }
                    }
                    ProfilePreferences autoUpdatePrefs = ProfilePreferences.initialize(owner.context);
                    String autoUpdateKey = autoUpdatePrefs.resolveKey("check_timer_autoupdate");
                    // In normal mode a TimerUpdateTask is queued after 5000 ms, with fullUpdate
                    // true only when neither profile is of type Other; in deferred or restricted
                    // mode a BACKGROUND priority update with both flags false is queued, only when
                    // not busy and no DVB player is active.
                    if (autoUpdatePrefs.getPrefs().getBoolean(autoUpdateKey, true)
                            && !AppSettings.getInstanceWithContext(owner.context).restrictedMode
                            && !AppSettings.getInstanceWithContext(owner.context).deferredMode) {
                        TaskManager taskManager = TaskManager.getInstanceForContext(owner.context);
                        boolean fullUpdate = !previousWasOther && !currentIsOther;
                        taskManager.addTaskDelayed(new TimerUpdateTask("Timer Update", priority, true, fullUpdate), 5000);
                    } else if ((AppSettings.getInstanceWithContext(owner.context).deferredMode
                            || AppSettings.getInstanceWithContext(owner.context).restrictedMode)
                            && !AppSettings.getInstanceWithContext(owner.context).isBusy()
                            && !AppSettings.getInstanceWithContext(owner.context).dvbPlayerActive) {
                        TaskManager.getInstanceForContext(owner.context)
                                .addTaskDelayed(new TimerUpdateTask("Timer Update", Task.Priority.BACKGROUND, false, false), 5000);
                    }
                }
                if (markerWasEnabled && !profileActive) {
                    boolean offlineModeActive = ProfilePreferences.initialize(owner.context).activeMarkerEnabled;
                }
                // PROFILE_SEARCHING_DONE pairs with the PROFILE_SEARCHING event fired at the start
                // of doInBackground.
                ProfileSwitcher.checkRunning = false;
                AppSettings.getInstanceWithContext(owner.context).firePropertyChange("PROFILE_SEARCHING_DONE", null);
            } else {
                AppSettings.log("Profile check skipped", false, false, false);
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        if ("WIFI_CONNECTION_AVAILABLE".equals(propertyChangeEvent.getPropertyName()) || "WIFI_CONNECTION_GONE".equals(propertyChangeEvent.getPropertyName())) {
            // new Handler() binds to the calling thread's Looper, so Wi-Fi events must arrive on a
            // thread that has one; the check then runs there after 5 seconds.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    checkAndAutoSwitchProfile();
                }
            }, 5000);
        } else if ("PROFILE_CHANGE_REQUESTED".equals(propertyChangeEvent.getPropertyName())) {
            // Requested changes are ignored during auto-zap; otherwise any running check is
            // cancelled and a new one, with the requested profile name and the error dialog
            // enabled, replaces it.
            if (!AppSettings.autoZap) {
                if (checkRunning && connectionTask != null) {
                    AppSettings.log("Profile check cancelled", false, false, false);
                    // cancel(true) may interrupt the running probe; the cancelled task's
                    // onPostExecute then does nothing, so checkRunning is cleared only when the
                    // new task finishes.
                    connectionTask.cancel(true);
                }

                AppSettings.log("Profile change requested to: " + propertyChangeEvent.getNewValue(), false, false, false);
                connectionTask = new ConnectionCheckTask(context, this, true, false, (String) propertyChangeEvent.getNewValue());
                connectionTask.executeOnExecutor(TaskManager.newRunnerPool(1, 1), (String[]) null);
            }

        }
    }
}
