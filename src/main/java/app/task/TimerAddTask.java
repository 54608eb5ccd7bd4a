/*
 * Handles the outcome of adding a recording timer. On success it shows a toast and brings the
 * local timer store up to date, then reschedules alarms. There are three ways to update the store:
 * queue a timer update (silent or episode timers), or save the single timer directly and notify
 * listeners. On failure the message text selects the reaction: a conflict dialog, a VPS retry
 * question, an offline-timer path, or a generic error dialog. `silent` suppresses the first three
 * but not the generic dialog. createOfflineTimer is shared by the automatic and confirmed offline
 * paths.
 */
package app.task;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.data.ProgramPair;
import app.dialog2.TimerConflictDialog;
import app.enigma2.AppSettings;
import app.timer.edit.TimerModel;

import de.zenrotec.tvh.player.R;

import java.text.MessageFormat;
import java.util.ArrayList;

public class TimerAddTask extends app.task.Task {

    public final app.data.Program timer;
    /**
     * True gives a short success toast and skips queueing RefreshNotifyAction.
     */
    public boolean justPlay;

    /**
     * Chooses a TimerUpdateTask carrying the timer on success; on failure it routes straight to
     * the generic error dialog.
     */
    public boolean silent;

    public TimerAddTask(String title, app.task.Task.Priority priority, app.data.Program timer, boolean justPlay) {
        super(title, priority);
        this.timer = timer;
        this.justPlay = justPlay;
    }

    public TimerAddTask(String title, app.task.Task.Priority priority, app.data.Program timer, boolean justPlay, boolean silent) {
        super(title, priority);
        this.timer = timer;
        this.justPlay = justPlay;
        this.silent = silent;
    }

    @Override
    public void execute(final Activity activity) {
        // All follow-up tasks queued here use NORMAL priority.
        Priority defaultPriority = Priority.NORMAL;

        if (successful) {
            showToastWithDuration(activity, MessageFormat.format(activity.getString(R.string.timer_added_toas), timer.getTitleWithTime()), (justPlay) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);

            if (silent)
                TaskManager.getInstance(activity).addTask(new TimerUpdateTask("Timer Update", defaultPriority, timer));
            else if (timer.getEpisodeNum() > 0)
                TaskManager.getInstance(activity).addTask(new TimerUpdateTask("Timer Update", defaultPriority));
            else {
                // Saves just this timer as a single TimerModel for the active profile and
                // refreshes the cached timers. Listeners receive a ProgramPair with no old value.
                ArrayList<TimerModel> list = new ArrayList<>();
                list.add(new TimerModel(timer));
                app.enigma2.AppSettings.getInstanceWithContext(activity).database.saveTimers(list, true, false, app.billing.ProfilePreferences.initialize(activity).getActiveProfileIfOther());

                app.enigma2.AppSettings.getInstanceWithContext(activity).refreshTimers();

                if (!justPlay)
                    TaskManager.getInstance(activity).addTask(new app.task.RefreshNotifyAction("Movie Link", defaultPriority, true, false, null, null));

                app.enigma2.AppSettings.getInstanceWithContext(activity).firePropertyChange("TIMER_STATE_CHANGED", new ProgramPair(null, timer));
            }

            // Reached by every success branch, so alarms follow any newly added timer.
            app.enigma2.AppSettings.getInstanceWithContext(activity).rescheduleAlarms(null);
        } else {
            // Konfliktpruefung, wir haengen uns ran
            if ((message != null) && ((message.toLowerCase().contains("conflicting")) || (message.toLowerCase().contains("konflikt"))) && !silent) {
                AppSettings.getInstance();
                // In alternative mode this block is skipped. A message such as "Conflicting timer"
                // then matches neither "vps" nor "OFFLINE" and falls through to the generic error
                // dialog.
                if (!AppSettings.alternativeMode) {
                    FragmentManager fm = activity.getFragmentManager();

                    try {
                        TimerConflictDialog editNameDialog = new TimerConflictDialog();
                        editNameDialog.hostActivity = activity;
                        editNameDialog.prg = timer;
                        editNameDialog.show(fm, "fragment_conflict_dialog");
                    } catch (Exception e) {
                    }
                    // Returns even if showing the conflict dialog threw, so no second dialog
                    // follows.
                    return;
                }
            }

            // Meldung anzeigen
            if ((message != null) && (message.toLowerCase().contains("vps"))  && !silent) {
                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(activity, app.enigma2.AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
                confirmDialog.setTitle(R.string.vps_failed_title);
                confirmDialog.setMessage(activity.getString(R.string.vps_failed_msg));
                confirmDialog.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Clears the watched flag, then re-queues this same task instance so the
                        // add is tried again.
                        timer.watched = false;

                        TaskManager.getInstance(activity).addTask(TimerAddTask.this);
                    }
                });
                confirmDialog.setNegativeButton(activity.getString(R.string.no), null);

                try {
                    confirmDialog.create().show();
                } catch (Exception e) {

                }
            } else if ("OFFLINE".equals(message) && !silent) {
                // Offlineaufnahme wird bevorzugt, direkt anlegen
                app.billing.ProfilePreferences preferences = app.billing.ProfilePreferences.initialize(activity);
                // The option key is resolved per profile; when it is unset, getBoolean defaults to
                // false and the user is asked.
                String prefId = preferences.resolveKey("check_offlinetimer_auto");

                if (preferences.getPrefs().getBoolean(prefId, false))
                    createOfflineTimer(activity);
                else {
                    // Dialog anzeigen, Timer anlegen wenn das klappt
                    AlertDialog.Builder confirmDialog = new AlertDialog.Builder(activity, app.enigma2.AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
                    confirmDialog.setTitle(R.string.question_offline_timer_title);
                    confirmDialog.setMessage(activity.getString(R.string.question_offline_timer));
                    confirmDialog.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            createOfflineTimer(activity);
                        }
                    });
                    confirmDialog.setNegativeButton(activity.getString(R.string.no), null);

                    try {
                        confirmDialog.create().show();
                    } catch (Exception e) {

                    }
                }
            } else {
                // Fallback for every other failure, including silent tasks and a null message. The
                // text combines the channel name with the translated error.
                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(activity, app.enigma2.AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
                confirmDialog.setTitle(R.string.timer_add_failed);
                confirmDialog.setMessage(MessageFormat.format(activity.getString(R.string.timer_add_msg), timer.getChannelName(), AppSettings.translateError(activity, message)));
                confirmDialog.setPositiveButton(activity.getString(R.string.close), null);

                try {
                    confirmDialog.create().show();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Stores the timer locally as an offline timer with priority "-100", refreshes the cached
     * timers and fires TIMER_STATE_CHANGED. It then records in the profile preferences that an
     * offline timer exists. Unlike the success path of execute, it does not reschedule alarms.
     */
    public void createOfflineTimer(Activity activity) {
        ArrayList<TimerModel> list = new ArrayList<>();

        TimerModel model = new TimerModel(timer);
        model.setPriority("-100");

        list.add(model);
        app.enigma2.AppSettings.getInstanceWithContext(activity).database.saveTimers(list, true, false, app.billing.ProfilePreferences.initialize(activity).getActiveProfileIfOther());

        app.enigma2.AppSettings.getInstanceWithContext(activity).refreshTimers();
        app.enigma2.AppSettings.getInstanceWithContext(activity).firePropertyChange("TIMER_STATE_CHANGED", new ProgramPair(null, timer));

        app.billing.ProfilePreferences.initialize(activity).setBooleanPref("offline_timer_available", true);
    }

    public app.data.Program getTimer() {
        return timer;
    }
}
