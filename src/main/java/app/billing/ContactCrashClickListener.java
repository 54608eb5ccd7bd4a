/*
 * Dialog button handler that, when pressed, hands the stored message to a new ContactTask with the
 * subject "Application crash" and queues it through the TaskManager singleton, so the report is
 * handled as a task rather than inside the click.
 */
package app.billing;

import android.content.DialogInterface;

import de.zenrotec.dreamepg.MainActivityPlayer;
import app.task.ContactTask;
import app.task.Task;
import app.task.TaskManager;

public final class ContactCrashClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String message;

    public ContactCrashClickListener(MainActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        String message = this.message;
        // The button index is ignored, so any button this listener is attached to queues the task,
        // always with NORMAL_BEFORE priority and the last flag set to true.
        TaskManager.getInstance(activity)
                .addTask(new ContactTask("Contact", Task.Priority.NORMAL_BEFORE, "Application crash", message, activity, null, true));
    }
}
