/*
 * On click, first fires LOCATIONS_DATA_SEARCH_STARTED so listeners such as LocationsDialog show a
 * progress dialog, then queues the path-flag task for removing old locations, which differs from
 * the reinit listener's task in name and final flag.
 */
package app.dialog2;

import android.content.DialogInterface;

import app.enigma2.AppSettings;
import app.task.PathFlagAction;
import app.task.Task;
import app.task.TaskManager;

public class LocationRemoveListener implements DialogInterface.OnClickListener {
    public final LocationsDialog owner;

    public LocationRemoveListener(LocationsDialog owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int id) {
        AppSettings.getInstanceWithContext(owner.getHostActivity()).firePropertyChange("LOCATIONS_DATA_SEARCH_STARTED", null);
        TaskManager.getInstance(owner.getHostActivity()).addTask(new PathFlagAction("Location Remove Old", Task.Priority.NORMAL_BEFORE, true, null, true));
    }
}
