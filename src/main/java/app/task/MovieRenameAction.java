/*
 * Holds the old and new path, title and name of a renamed recording and reacts to the outcome in
 * execute. The success path derives a folder from oldPath, so oldPath must be non-null. The
 * failure dialog is fixed text and does not include the task's message.
 */
package app.task;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import app.enigma2.AppSettings;
import de.zenrotec.tvh.player.R;

import java.text.MessageFormat;

/**
 * Movie rename task. On success it shows a toast, queues a refresh of the movie's folder and tells
 * listeners.
 */
public class MovieRenameAction extends Task {

    public String newPath;
    public String newTitle;
    public String newName;
    public String oldPath;

    public MovieRenameAction(String name, Priority priority, String oldPath, String newPath, String newTitle, String newName) {
        super(name, priority);
        this.oldPath = oldPath;
        this.newPath = newPath;
        this.newName = newName;
        this.newTitle = newTitle;
    }

    @Override
    public void execute(Activity activity) {
        if (successful) {
            showToast(activity, MessageFormat.format(activity.getString(R.string.movie_renamed_toast), this.newName));

            // Keeps everything up to and including the last slash, so "ref:/hdd/movie/a.ts" gives
            // "ref:/hdd/movie/". With no slash, lastIndexOf returns -1 and the result is the empty
            // string.
            String folder = this.oldPath.substring(0, this.oldPath.lastIndexOf("/") + 1);
            // Drops any text before the first slash, turning "ref:/hdd/movie/" into "/hdd/movie/";
            // a folder that already starts with a slash stays unchanged.
            if (folder.contains("/")) {
                folder = folder.substring(folder.indexOf("/"));
            }
            TaskManager.getInstance(activity).addTask(new RecordingsUpdateTask("Movie update source", Task.Priority.NORMAL, folder, false));

            // Fired after the rescan task is queued, with the new name as the event value.
            AppSettings.getInstanceWithContext(activity).firePropertyChange("MOVIE_RENAMED", this.newName);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
            builder.setTitle(R.string.movie_rename_failed_title);
            String msg = activity.getString(R.string.movie_rename_failed);
            builder.setMessage(msg);
            builder.setPositiveButton(activity.getString(R.string.close), null);
            Dialog dialog = builder.create();
            // Exceptions from show() are swallowed, so the failure report cannot escape execute.
            try {
                dialog.show();
            } catch (Exception e) {

            }
        }
    }

    public String getOldPath() {
        return oldPath;
    }

    public String getNewName() {
        return newName;
    }

    public String getNewPath() {
        return newPath;
    }

    public String getNewTitle() {
        return newTitle;
    }
}
