package app.billing;

import android.content.DialogInterface;

import de.zenrotec.dreamepg.MainActivityPlayer;
import app.task.ContactTask;
import app.task.Task;
import app.task.TaskManager;

public final class ContactCrashClickListener implements DialogInterface.OnClickListener {
    public final MainActivityPlayer activity;
    public final String message;

    public ContactCrashClickListener(MainActivityPlayer activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivityPlayer activity = this.activity;
        String message = this.message;
        TaskManager.getInstance(activity)
                .addTask(new ContactTask("Contact", Task.Priority.NORMAL_BEFORE, "Application crash", message, activity, null, true));
    }
}
