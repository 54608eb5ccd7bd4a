/*
 * Finishes deleting a timer. On success it removes the local row, refreshes the cached timers and
 * fires TIMER_REMOVED with the timer. It then shows a toast and reschedules alarms. On failure it
 * shows an error dialog with the received message.
 */
package app.task;

import android.app.Activity;
import android.widget.Toast;

import de.zenrotec.tvh.player.R;

import java.text.MessageFormat;

public class TimerDeleteTask extends app.task.Task {

    public final app.data.Program timer;

    /**
     * Only shortens the toast; the confirmation is still shown.
     */
    public boolean silent;

    public TimerDeleteTask(String title, app.task.Task.Priority priority, app.data.Program timer, boolean silent) {
        super(title, priority);
        this.timer = timer;
        this.silent = silent;
    }

    @Override
    public void execute(Activity activity) {
        if (successful) {
            // Formatted before the row is removed, from the timer object's title and time.
            String msg = MessageFormat.format(activity.getString(R.string.timer_deleted), timer.getTitleWithTime());

            app.enigma2.AppSettings.getInstanceWithContext(activity).database.deleteTimer(timer);
            app.enigma2.AppSettings.getInstanceWithContext(activity).refreshTimers();
            app.enigma2.AppSettings.getInstanceWithContext(activity).firePropertyChange("TIMER_REMOVED", timer);

            // Silent gives Toast.LENGTH_SHORT, otherwise LENGTH_LONG.
            showToastWithDuration(activity, msg, (silent) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
            app.enigma2.AppSettings.getInstanceWithContext(activity).rescheduleAlarms(null);
        } else {
            // Displays the server or task message under the "could not delete" title.
            app.enigma2.AppSettings.getInstanceWithContext(activity).showErrorDialog(activity, activity.getString(R.string.timer_couldnot_deleted), message, true);
        }
    }

    public app.data.Program getTimer() {
        return timer;
    }
}
