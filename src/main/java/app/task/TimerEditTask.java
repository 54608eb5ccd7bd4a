/*
 * Applies a successful timer edit to the local timer table and tells listeners what changed. There
 * are two kinds of edit: a pure enable/disable toggle, and a content edit. The toggle writes only
 * the disabled and location columns, finding the row by the new timer's title and start plus a
 * settings filter, then fires TIMER_STATE_CHANGED. A content edit either queues a TimerUpdateTask
 * for episode timers or rewrites the whole row located by the old timer, then fires
 * TIMER_CONTENT_CHANGED. Both success paths end with a toast and alarm rescheduling. On failure a
 * conflict message opens the conflict dialog and any other failure opens an error dialog.
 */
package app.task;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.widget.Toast;

import app.data.ProgramPair;
import app.database.DatabaseHelper;
import app.dialog2.TimerConflictDialog;

import de.zenrotec.tvh.player.R;

import java.text.MessageFormat;

public class TimerEditTask extends app.task.Task {

    public final app.data.Program timer;
    /**
     * Holds the pre-edit values used to locate the row in the content-edit path, and sent to
     * listeners as the old value.
     */
    public final app.data.Program oldTimer;
    /**
     * True selects the enable/disable path, which writes only two columns.
     */
    public final boolean disable;

    /**
     * True gives a short success toast, false a long one.
     */
    public boolean notify;

    public TimerEditTask(String title, app.task.Task.Priority priority, app.data.Program timer, app.data.Program oldTimer, boolean disable, boolean notify) {
        super(title, priority);
        this.timer = timer;
        this.oldTimer = oldTimer;
        this.disable = disable;
        this.notify = notify;
    }

    @Override
    public void execute(Activity activity) {
        if (successful) {
            // Meldung anzeigen, abhaengig von disabled

            String msg = MessageFormat.format(activity.getString(R.string.timer_changed), timer.getTitleWithTime());
            if (disable) {
                // A flagged timer is treated as disabled: it gets the "disabled" text and the
                // value "1" in the disabled column.
                if (timer.isFlagged())
                    msg = MessageFormat.format(activity.getString(R.string.timer_state_disabled), timer.getChannelName());
                else
                    msg = MessageFormat.format(activity.getString(R.string.timer_state_enabled), timer.getChannelName());

                DatabaseHelper database = app.enigma2.AppSettings.getInstanceWithContext(activity).database;
                // The update runs inside a non-exclusive transaction that is marked successful
                // before it is ended, so the change is committed.
                database.database.beginTransactionNonExclusive();
                ContentValues values = new ContentValues();
                if (timer.isFlagged())
                    values.put("disabled", "1");
                else
                    values.put("disabled", "0");
                values.put("location", timer.baseUrl);
                // The row is matched by the new timer's escaped title and formatted start, because
                // a toggle leaves both unchanged. The settings filter clause is appended after
                // that.
                String where = "title IN(\"" + DatabaseHelper.escapeSql(timer.getChannelName()) + "\") AND " + "start"
                        + " IN (\"" + DatabaseHelper.getDateTimeFormat().format(timer.startTime) + "\") "
                        + database.buildSettingsFilter(true, false);
                // whereArgs is null because every value is already inlined in the where string.
                database.database.update("timer", values, where, null);
                database.database.setTransactionSuccessful();
                database.database.endTransaction();
                app.enigma2.AppSettings.getInstanceWithContext(activity).refreshTimers();

                app.enigma2.AppSettings.getInstanceWithContext(activity).firePropertyChange("TIMER_STATE_CHANGED", new ProgramPair(oldTimer, timer));
            } else {
                if (timer.getEpisodeNum() > 0) {
                    // Episode timers trigger a full timer update instead of an in-place row
                    // rewrite.
                    TaskManager.getInstance(activity).addTask(new TimerUpdateTask("Timer Update", app.task.Task.Priority.NORMAL));
                } else {
                    DatabaseHelper database = app.enigma2.AppSettings.getInstanceWithContext(activity).database;
                    database.database.beginTransactionNonExclusive();
                    ContentValues values = new ContentValues();
                    if (timer.isFlagged())
                        values.put("disabled", "1");
                    else
                        values.put("disabled", "0");
                    // The columns come from these Program members: title from getChannelName,
                    // afterevent from getQuality, justplay from getRecordState, tags from
                    // getDetails, and alwayszap from videoType.
                    values.put("title", timer.getChannelName());
                    values.put("description", timer.description1);
                    values.put("start", DatabaseHelper.getDateTimeFormat().format(timer.startTime));
                    values.put("end", DatabaseHelper.getDateTimeFormat().format(timer.endTime));
                    values.put("afterevent", timer.getQuality());
                    values.put("justplay", timer.getRecordState());
                    values.put("location", timer.baseUrl);
                    values.put("tags", timer.getDetails());
                    values.put("alwayszap", timer.videoType);
                    // vps and vpsoverwrite hold "1" or null, never "0".
                    values.put("vps", timer.isWatched() ? "1" : null);
                    values.put("vpsoverwrite", !timer.repeat ? null : "1");
                    // Integer division to minutes, e.g. 5400 seconds gives 90 and 90 seconds gives
                    // 1.
                    values.put("duration", timer.durationSeconds / 60);
                    values.put("servicename", timer.getServiceName());
                    values.put("serviceref", timer.getServiceRef());
                    // The old timer identifies the row to change
                    String where = "title IN(\"" + DatabaseHelper.escapeSql(oldTimer.getChannelName()) + "\") AND start IN (\""
                            + DatabaseHelper.getDateTimeFormat().format(oldTimer.startTime)
                            + "\") AND (serviceref = \"" + DatabaseHelper.escapeSql(oldTimer.getServiceRef()) + "\" OR servicename = \""
                            + DatabaseHelper.escapeSql(oldTimer.getServiceName()) + "\")";
                    database.database.update("timer", values, where, null);
                    database.database.setTransactionSuccessful();
                    database.database.endTransaction();
                    app.enigma2.AppSettings.getInstanceWithContext(activity).refreshTimers();
                    app.enigma2.AppSettings.getInstanceWithContext(activity).firePropertyChange("TIMER_CONTENT_CHANGED", new ProgramPair(oldTimer, timer));
                }
            }

            // Shown for both success paths, including the episode case where only an update task
            // was queued.
            showToastWithDuration(activity, msg, (notify) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
            app.enigma2.AppSettings.getInstanceWithContext(activity).rescheduleAlarms(null);
        } else if ((message != null) && (message.toLowerCase().contains("conflicting"))) {
            FragmentManager fm = activity.getFragmentManager();
            TimerConflictDialog editNameDialog = new TimerConflictDialog();
            editNameDialog.hostActivity = activity;
            editNameDialog.prg = timer;
            editNameDialog.show(fm, "fragment_conflict_dialog");
        } else
            app.enigma2.AppSettings.getInstanceWithContext(activity).showErrorDialog(activity, activity.getString(R.string.timer_couldnot_changed), message, true);
    }

    public app.data.Program getTimer() {
        return timer;
    }

    public app.data.Program getOldTimer() {
        return oldTimer;
    }
}
