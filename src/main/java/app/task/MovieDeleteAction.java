/*
 * Completes a movie removal. On success it deletes the matching local movies row, fires
 * MOVIE_DELETED, shows a toast, and may queue follow-up tasks. On failure it shows an error dialog
 * with the task's message.
 */
package app.task;

import android.app.Activity;

import app.database.DatabaseHelper;
import app.enigma2.AppSettings;
import de.zenrotec.tvh.player.R;

public class MovieDeleteAction extends Task {

    public String title;
    public final String ref;
    public boolean quiet;

    public MovieDeleteAction(String name, Priority priority, String ref, String title, boolean quiet) {
        super(name, priority);
        this.ref = ref;
        this.title = title;
        this.quiet = quiet;
    }

    @Override
    public void execute(final Activity activity) {
        if (successful) {
            DatabaseHelper database = AppSettings.getInstanceWithContext(activity).database;
            if (this.ref != null) {
                // Remove the movie from the local database
                String where = new StringBuilder("servicereffile IN(\"").append(DatabaseHelper.escapeSql(this.ref)).append("\") ")
                        .append(database.buildSettingsFilter(true, true)).toString();
                database.database.beginTransactionNonExclusive();
                try {
                    database.database.delete("movies", where, null);
                } catch (Exception e) {
                    AppSettings.log(e.getMessage(), false, false, false);
                }
                // Reached even when delete threw, because that exception is only logged.
                // endTransaction must follow beginTransactionNonExclusive on every path.
                database.database.setTransactionSuccessful();
                database.database.endTransaction();
            }
            AppSettings.getInstanceWithContext(activity).firePropertyChange("MOVIE_DELETED", null);
            // A quiet task passes 0 as the toast duration, otherwise 1.
            showToastWithDuration(activity, activity.getString(R.string.movie_moved) + ": " + this.title, quiet ? 0 : 1);

            // The follow-ups are queued only when both static switches are off.
            if (!AppSettings.build12to17 && !AppSettings.autoUpdateEnabled) {
                // Queues a RefreshNotifyAction that uses the title as its query, plus a background
                // RecordingsUpdateTask for the trash directory.
                TaskManager.getInstance(activity).addTask(new RefreshNotifyAction("Movie Link " + this.title, Priority.NORMAL, true, true, null, this.title));
                TaskManager.getInstance(activity).addTask(new RecordingsUpdateTask("Movie Update Trash", Priority.BACKGROUND, AppSettings.getInstanceWithContext(activity).getTrashDir(true), false));
            }
        } else {
            AppSettings.getInstanceWithContext(activity).showErrorDialog(activity, activity.getString(R.string.move_couldnot_moved), message, true);
        }
    }

    public String getRef() {
        return ref;
    }
}
