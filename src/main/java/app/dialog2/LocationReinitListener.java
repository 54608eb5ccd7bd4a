/*
 * On click, queues a path-flag task named for location reinit at NORMAL_BEFORE priority, using the
 * task manager of the owning dialog's host activity as read at click time.
 */
package app.dialog2;

import android.content.DialogInterface;

import app.task.PathFlagAction;
import app.task.Task;
import app.task.TaskManager;

public class LocationReinitListener implements DialogInterface.OnClickListener {
    public final LocationsDialog owner;

    public LocationReinitListener(LocationsDialog owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int id) {
        TaskManager.getInstance(owner.getHostActivity()).addTask(new PathFlagAction("Location Reinit", Task.Priority.NORMAL_BEFORE, true, null, false));
    }
}
