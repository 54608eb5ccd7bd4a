/*
 * Ends an update run: clears the task queue, queues a stop notification task, stops
 * BackgroundService, announces REFRESH_FINISHED and releases the wake lock.
 */
package app.billing;

import android.content.DialogInterface;
import android.content.Intent;

import de.zenrotec.dreamepg.BackgroundService;
import app.enigma2.AppSettings;
import app.task.Task;
import app.task.TaskManager;
import app.task.ValueTask;

/**
 * Listener for "Stop Update" action.
 * Stops background service and cancels tasks.
 */
public class StopUpdateClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public StopUpdateClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TaskManager.getInstance(activity).cancelAll();
        // Queued after cancelAll has run, so it is not among the tasks that call cancels.
        TaskManager.getInstance(activity).addTask(new ValueTask("Notification stop auto update", Task.Priority.BACKGROUND, 222, "", "", true));
        activity.stopService(new Intent(activity, BackgroundService.class));
        // The event carries MainActivity's class string as its value.
        AppSettings.getInstanceWithContext(activity).firePropertyChange("REFRESH_FINISHED", MainActivity.class.toString());
        // The wake lock is released last, after the service stop and the event.
        AppSettings.getInstanceWithContext(activity).releaseWakeLock();
    }
}
