/*
 * Reacts to the result of adding a timer. On success it shows a toast, sets state to 0 on the
 * local timer row matching the timer's title, start and directory, refreshes the timers, fires
 * TIMER_STATE_CHANGED and queues a TimerUpdateTask at BACKGROUND priority. On failure it shows a
 * toast with the translated error, deletes the local timer, refreshes and fires the same event. In
 * both branches the event carries a ProgramPair whose first element is null.
 */
package app.task;

import android.app.Activity;
import android.content.ContentValues;

import org.apache.commons.lang3.time.FastDateFormat;

import app.data.ProgramPair;
import app.database.DatabaseHelper;
import app.enigma2.AppSettings;
import app.timer.edit.TimerModel;
import de.zenrotec.tvh.player.R;

import java.text.MessageFormat;

public class TimerAddedTask extends Task
{

    public final TimerModel timer;

    public TimerAddedTask(String name, Priority priority, TimerModel timer)
    {
        super(name, priority);
        this.timer = timer;
    }

    @Override
    public void execute(Activity parent)
    {

        if (successful)
        {
            showToast(parent, MessageFormat.format(parent.getString(R.string.timer_added_toas),
                    timer.toRecording()
                            .getTitle()));
            DatabaseHelper database = AppSettings.getInstanceWithContext(parent).database;

            // Reset the state of the matching local timer
            database.database.beginTransactionNonExclusive();
            ContentValues values = new ContentValues();
            // Only the state column is written, and it is set to 0.
            values.put("state", 0);
            // Each value is wrapped in double quotes, and title is escaped so that a quote inside
            // it stays part of the literal.
            StringBuilder where = new StringBuilder().append("title IN(\"")
                    .append(DatabaseHelper.escapeSql(timer.title))
                    .append("\") AND ")
                    .append("start")
                    .append(" IN (\"");
            // The formatter that saveTimers stores start with, or no row matches.
            String selection = where.append(DatabaseHelper.getDateTimeFormat().format(timer.start))
                    .append("\") AND ")
                    .append("servicename")
                    .append(" = \"")
                    .append(DatabaseHelper.escapeSql(timer.directory))
                    .append("\"")
                    .toString();
            // A row is reset only when title, formatted start and servicename all match exactly;
            // if nothing matches, nothing changes and the refresh and event still follow.
            database.database.update("timer", values, selection, null);
            database.database.setTransactionSuccessful();
            database.database.endTransaction();

            AppSettings.getInstanceWithContext(parent).refreshTimers();
            AppSettings.getInstanceWithContext(parent).firePropertyChange("TIMER_STATE_CHANGED", new ProgramPair(null, timer.toRecording()));
            TaskManager.getInstance(parent).addTask(new TimerUpdateTask("Timer Update", Priority.BACKGROUND));
        }
        else
        {
            // The error text is passed through translateError before it goes into the toast.
            showToast(parent, MessageFormat.format(parent.getString(R.string.timer_add_msg), timer.title,
                    AppSettings.translateError(parent, message)));
            // The local copy of the timer is deleted first, so the refresh and the event that
            // follow reflect its removal.
            AppSettings.getInstanceWithContext(parent).database.deleteTimer(timer.toRecording());
            AppSettings.getInstanceWithContext(parent).refreshTimers();
            AppSettings.getInstanceWithContext(parent)
                    .firePropertyChange("TIMER_STATE_CHANGED", new ProgramPair(null, timer.toRecording()));
        }
    }

    public TimerModel getTimer()
    {
        return timer;
    }
}
