/*
 * Asks whether to run an EPG data update and queues the chosen kind. Each instance carries a
 * channel and five flags that the constructor fixes; execute reads only `prompt`, and the getters
 * expose the rest. execute shows the question only when the task has not yet succeeded, prompting
 * is requested, auto update is off and the app settings report no busy state. Both accepting
 * buttons queue a new non-prompting DataUpdateTask and then a DataUpdateFinishedTask, both at
 * NORMAL priority. The two buttons differ only in the fullUpdate and background flags they set.
 */
package app.task;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.data.EpgItem;

import de.zenrotec.tvh.player.R;

public class DataUpdateTask extends app.task.Task {

    public final EpgItem channel;
    public final boolean fullUpdate;
    public final boolean background;
    public final boolean reload;
    public final boolean force;
    /**
     * Only gates the confirmation dialog in execute; tasks queued from that dialog set it to
     * false.
     */
    public final boolean prompt;

    public DataUpdateTask(String title, app.task.Task.Priority priority, EpgItem channel, boolean fullUpdate, boolean background, boolean reload, boolean force, boolean prompt) {
        super(title, priority);
        this.channel = channel;
        this.fullUpdate = fullUpdate;
        this.background = background;
        this.reload = reload;
        this.force = force;
        this.prompt = prompt;
    }

    @Override
    public void execute(final Activity activity) {
        // All four conditions must hold, e.g. with auto update enabled no dialog appears and
        // execute does nothing at all.
        if (!successful && (prompt) && (!app.enigma2.AppSettings.getInstanceWithContext(activity).autoUpdateEnabled && !app.enigma2.AppSettings.getInstanceWithContext(activity).isBusy())) {
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(activity, app.enigma2.AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
            confirmDialog.setTitle(R.string.menu_dataupdate);
            confirmDialog.setMessage(R.string.epg_update_msg);
            confirmDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // NORMAL is used for both queued tasks so the finished marker does not outrank
                    // the update it follows.
                    app.task.Task.Priority defaultPriority = Priority.NORMAL;
                    // Queued with fullUpdate true, background false and prompt false, so this
                    // follow-up task never shows the dialog again.
                    TaskManager.getInstance(activity).addTask(new app.task.DataUpdateTask("Data update", defaultPriority, channel, true, false, false, false, false));

                    // Added immediately after the update task; both share NORMAL priority.
                    app.task.DataUpdateFinishedTask task = new app.task.DataUpdateFinishedTask("DATA_UPDATE_FINISHED", defaultPriority, false, -1);
                    TaskManager.getInstance(activity).addTask(task);
                }
            });
            confirmDialog.setNeutralButton(R.string.background_tuner, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    app.task.Task.Priority defaultPriority = Priority.NORMAL;
                    // Same as the Yes path but with fullUpdate false and background true.
                    TaskManager.getInstance(activity).addTask(new app.task.DataUpdateTask("Data update", defaultPriority, channel, false, true, false, false, false));

                    app.task.DataUpdateFinishedTask task = new app.task.DataUpdateFinishedTask("DATA_UPDATE_FINISHED", defaultPriority, false, -1);
                    TaskManager.getInstance(activity).addTask(task);
                }
            });
            confirmDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            // Any exception from showing the dialog is swallowed, so the task then ends silently
            // without a dialog.
            try {
                confirmDialog.create().show();
            } catch (Exception e) {

            }
        }
    }

    public EpgItem getChannel() {
        return channel;
    }

    public boolean getForce() {
        return force;
    }

    public boolean getReload() {
        return reload;
    }

    public boolean getFullUpdate() {
        return fullUpdate;
    }

    public boolean getBackground() {
        return background;
    }
}
