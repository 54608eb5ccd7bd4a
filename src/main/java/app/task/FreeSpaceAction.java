/*
 * Shows the storage state of the server's disks once the task has run. The caller fills in the
 * data with setSpace, then execute shows one dialog. That dialog is an error when the task failed
 * or no disk entries exist; otherwise it lists one line per disk.
 */
package app.task;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import app.data.DiskInfo;
import app.data.ServerInfo;
import app.enigma2.AppSettings;
import de.zenrotec.tvh.player.R;

public class FreeSpaceAction extends Task {
    public ServerInfo space;

    public FreeSpaceAction(String name, Priority priority) {
        super(name, priority);
    }

    @Override
    public void execute(Activity activity) {
        StringBuilder sb;
        try {
            // Space is null-checked before links.size() is called, so a missing ServerInfo leads
            // to the error dialog. An empty links list is also treated as having no data.
            if (!this.successful || this.space == null || this.space.links.size() <= 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
                builder.setTitle(R.string.menu_freespace_title);
                builder.setMessage(R.string.menu_freespace_error);
                builder.setPositiveButton(activity.getString(R.string.close), null);
                builder.create().show();
                return;
            }
            AlertDialog.Builder builder2 = new AlertDialog.Builder(activity, AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
            builder2.setTitle(R.string.menu_freespace_title);
            if (this.space != null) {
                sb = new StringBuilder();
                for (DiskInfo diskInfo : this.space.links) {
                    if (diskInfo != null) {
                        // For example, sizeText "12 GB", label "hdd" and type "internal" give "12
                        // GB / hdd internal". Null entries are skipped.
                        sb.append(diskInfo.sizeText + " / " + diskInfo.label + " " + diskInfo.type + "\n");
                    }
                }

                builder2.setMessage(sb.toString());
            }

            builder2.setPositiveButton(activity.getString(R.string.close), null);
            builder2.create().show();
        } catch (Exception ignored) {
        }
    }

    public void setSpace(ServerInfo space) {
        this.space = space;
    }
}
