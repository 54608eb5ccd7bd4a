package app.dialog2;

import android.content.DialogInterface;

import app.billing.MainActivity;
import app.task.Task;
import app.task.TaskManager;
import app.task.TimerAddTask;

/**
 * Queues a high-priority TimerAddTask built from the host dialog's prg, then closes the editor with
 * MainActivity.handleBack, as its save menu item does, and rebuilds the options menu.
 */
public final class AddTimerClickListener implements DialogInterface.OnClickListener {

    public final TimerConflictDialog host;

    public AddTimerClickListener(TimerConflictDialog host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int defaultInt) {
        TimerConflictDialog host = this.host;
        // The host activity must be a MainActivity, or the casts on the next two lines throw.
        TaskManager.getInstance(host.getHostActivity()).addTask(new TimerAddTask("Add timer", Task.Priority.HIGH, host.prg, false));
        ((MainActivity) host.getHostActivity()).handleBack();
        ((MainActivity) host.getHostActivity()).invalidateOptionsMenu();
        dialog.cancel();
    }
}
