/*
 * Acts on the confirm button of the download folder chooser, using the index that
 * SelectedIndexListener stored in activity.selectedIndex. The first entry on Lollipop and later
 * lets the user pick a document location, the last entry opens a CustomFolderDialog, and any other
 * entry is checked for write access and then queued as a LocalDownloadTask. Each branch returns
 * early, so only one runs per click, and failures while showing a dialog are swallowed.
 */
package app.billing;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import java.text.MessageFormat;

import app.dialog2.CustomFolderDialog;
import app.enigma2.AppSettings;
import app.task.LocalDownloadTask;
import app.task.Task;
import app.task.TaskManager;
import app.util.MessageUtils;

/**
 * Handler for folder selection during file download.
 * Checks storage writability and initiates the download task.
 */
public class DownloadFolderClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final String[] folders;
    public final String path;
    public final long timestamp;

    public DownloadFolderClickListener(MainActivity activity, String[] folders, String filePath, long timestamp) {
        this.activity = activity;
        this.folders = folders;
        this.path = filePath;
        this.timestamp = timestamp;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // First option on Lollipop+: let the user pick the target through the Storage Access Framework
        if (this.folders != null && activity.selectedIndex == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The path and the timestamp value are parked in static MainActivity fields, because
            // CreateDocumentClickListener carries only the path on to the picker.
            MainActivity.downloadName = this.path;
            MainActivity.downloadSize = this.timestamp;

            // An explanatory dialog comes first; the picker itself opens only when its OK button
            // runs CreateDocumentClickListener.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
            builder.setTitle(R.string.custom_downloadmanager);
            builder.setMessage(R.string.custom_downloadmanager_help);
            builder.setPositiveButton(R.string.ok, new CreateDocumentClickListener(activity, this.path));

            Dialog dialog = builder.create();
            try {
                dialog.show();
            } catch (Exception e) {
                // Ignore crash
            }
            return;
        }

        // Handle custom folder selection dialog
        if (this.folders != null && (this.folders.length - 1) == activity.selectedIndex) {
            FragmentManager fm = activity.getFragmentManager();
            CustomFolderDialog dialog2 = new CustomFolderDialog();
            try {
                dialog2.host = activity;
                // The dialog takes its name from the static MainActivity.downloadPath, while this
                // listener's own path goes into folderPath.
                dialog2.targetName = MainActivity.downloadPath;
                dialog2.targetSize = this.timestamp;
                dialog2.folderPath = this.path;
                dialog2.show(fm, "fragment_folder_dialog");
            } catch (Exception e2) {
                // Ignore crash
            }
            return;
        }

        // Perform standard check for other folders
        if (this.folders != null && this.folders.length > activity.selectedIndex) {
            // Bare file name, e.g. "/hdd/movie/show.ts" gives "show.ts"; it forms the task label
            // "Download show.ts" and is passed on to the task.
            String pdir = path.contains("/") ? path.substring(path.lastIndexOf("/") + 1) : path;

            // Only a folder that AppSettings reports writable gets a download; otherwise an error
            // dialog points at the app's own Android/data/<package> directory.
            if (AppSettings.getInstanceWithContext(activity).checkFolderWritable(folders[activity.selectedIndex])) {
                Task downloadTask = new LocalDownloadTask(
                        MessageUtils.concatStrings("Download ", pdir),
                        Task.Priority.BACKGROUND,
                        pdir,
                        folders[activity.selectedIndex],
                        MainActivity.downloadPath,
                        timestamp,
                        null);
                // Queued with BACKGROUND priority, so this click returns at once.
                TaskManager.getInstance(activity).addTask(downloadTask);
            } else {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(activity, AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
                builder2.setTitle(R.string.folder_access_error_title);
                builder2.setMessage(MessageFormat.format(activity.getString(R.string.folder_access_error_msg),
                        MessageUtils.startBuilder("Android/data/").append(activity.getApplication().getPackageName()).toString()));
                builder2.setNegativeButton(R.string.close, null);

                Dialog alert = builder2.create();
                try {
                    alert.show();
                } catch (Exception e3) {
                    // Ignore
                }
            }
        }
    }
}
