/*
 * Reports the result of changing a recording's tags. On success it picks one toast text and shows
 * it with a duration set by silent. When updateSource is also set, it queues a rescan of the
 * recording's folder and fires MOVIE_TAGS_CHANGED. On failure it shows a fixed dialog.
 */
package app.task;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import app.enigma2.AppSettings;
import de.zenrotec.tvh.player.R;

import java.text.MessageFormat;

public class MovieTagsAction extends Task {
    public boolean added;
    public String source;
    /**
     * Filled from the constructor's path argument and returned by getTags.
     */
    public String tags;
    public String title;
    public boolean removed;
    public boolean updateSource;
    public boolean silent;

    public MovieTagsAction(String name, Priority priority, String source, String path, String title, boolean updateSource, boolean silent, boolean added, boolean removed) {
        super(name, priority);
        this.source = source;
        this.title = title;
        this.added = added;
        this.removed = removed;
        this.updateSource = updateSource;
        this.silent = silent;
        this.tags = path;
    }

    @Override
    public void execute(final Activity activity) {
        if (this.successful) {
            String msg = null;
            // Order matters: removed wins over added, so a task flagged with both shows the
            // removed toast. With neither flag, a non-blank title gives the generic toast, and a
            // null or blank title gives the tags-removed text.
            if (this.removed) {
                msg = MessageFormat.format(activity.getString(R.string.movie_tags_toast_removed), this.title);
            } else if (this.added) {
                msg = MessageFormat.format(activity.getString(R.string.movie_tags_toast_added), this.title);
            } else if (this.title != null && this.title.trim().length() != 0) {
                msg = MessageFormat.format(activity.getString(R.string.movie_tags_toast), this.title);
            } else {
                msg = activity.getString(R.string.movie_tags_removed_toast);
            }

            // Silent gives duration 0, otherwise 1.
            this.showToastWithDuration(activity, msg, silent ? 0 : 1);
            if (this.updateSource) {
                // Keeps everything up to and including the last slash, so "/hdd/movie/a.ts" gives
                // "/hdd/movie/". Unlike the rename task, no leading prefix is stripped. Source
                // must be non-null on this path.
                String folder = this.source.substring(0, this.source.lastIndexOf("/") + 1);
                TaskManager.getInstance(activity).addTask(new RecordingsUpdateTask("Movie update source", Task.Priority.NORMAL, folder, false));
                // Fired only with updateSource, after the rescan is queued, with the title as its
                // value.
                AppSettings.getInstanceWithContext(activity).firePropertyChange("MOVIE_TAGS_CHANGED", this.title);
            }
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
            builder.setTitle(R.string.movie_tags_failed_title);
            String msg = activity.getString(R.string.movie_tags_failed);
            builder.setMessage(msg);
            builder.setPositiveButton(activity.getString(R.string.close), null);
            Dialog dialog = builder.create();
            dialog.show();
        }
    }

    public String getSource() {
        return source;
    }

    public String getTags() {
        return tags;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAdded() {
        return added;
    }

    public boolean isRemoved() {
        return removed;
    }
}
