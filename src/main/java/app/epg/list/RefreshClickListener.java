/*
 * Starts a data update from an EventListAdapter view. It queues a DataUpdateTask built from the
 * stored EpgItem options, followed by a DataUpdateFinishedTask, on the activity's TaskManager. The
 * owner passed to the constructor is not kept.
 */
package app.epg.list;

import android.app.Activity;
import android.view.View;

import app.data.EpgItem;
import app.task.DataUpdateFinishedTask;
import app.task.DataUpdateTask;
import app.task.Task;
import app.task.TaskManager;

public class RefreshClickListener implements View.OnClickListener {

    public final Activity activity;
    public final EpgItem options;

    public RefreshClickListener(final EventListAdapter owner, final Activity activity, final EpgItem options) {
        this.activity = activity;
        this.options = options;
    }

    @Override
    public void onClick(View v) {
        TaskManager.getInstance(activity).addTask(new DataUpdateTask("Data update", Task.Priority.NORMAL, options, false, false, false, true, true));
        TaskManager.getInstance(activity).addTask(new DataUpdateFinishedTask("DATA_UPDATE_FINISHED", Task.Priority.NORMAL, false, -1));
    }
}
