/*
 * Reacts to the result of a movie move; MovieMoveFileTask queues this task after its own attempt
 * fails. On success it does the same local update as MovieMoveFileTask: moveMovie, two cursor
 * refresh events, the new path put into movie.extra, and MOVIE_FILE_MOVED. On failure it shows a
 * confirm dialog and, when the source path is known, queues a RecordingsUpdateTask for the source
 * directory.
 */
package app.task;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import app.data.Program;
import app.enigma2.AppSettings;
import app.util.MessageUtils;
import de.zenrotec.tvh.player.R;

public class MovieMoveTask extends Task
{

    public final String    destName;
    public final Long      id;
    public final String    sourcePath;
    /**
     * Not final; execute sets its extra field to the path returned by moveMovie.
     */
    public       Program movie;

    public MovieMoveTask(String name, Priority priority, String sourcePath, String destName, Long id, String path, Program movie)
    {
        super(name, priority);
        this.sourcePath = sourcePath;
        this.destName = destName;
        this.id = id;
        this.movie = movie;
    }

    @Override
    public void execute(final Activity parent)
    {
        if (successful)
        {
            showToast(parent, parent.getString(R.string.movie_moved_successfully));

            // Directory with trailing slash: /hdd/movie/a.ts gives /hdd/movie/.
            String dir = sourcePath.substring(0, sourcePath.lastIndexOf("/") + 1);
            // This local path is the value returned by moveMovie, and it becomes movie.extra.
            String path = AppSettings.getInstanceWithContext(parent).database.moveMovie(sourcePath, destName);

            // Refresh cursor
            AppSettings.getInstanceWithContext(parent).firePropertyChange("MOVIE_LOCATION_CURSOR_REFRESH", dir);
            AppSettings.getInstanceWithContext(parent).firePropertyChange("MOVIE_LOCATION_CURSOR_REFRESH", destName);
            movie.extra = path;
            AppSettings.getInstanceWithContext(parent).firePropertyChange("MOVIE_FILE_MOVED", movie);
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(parent, AppSettings.getInstanceWithContext(parent).getAlertDialogTheme());
            Dialog dialog = MessageUtils
                    .buildConfirmDialog(builder, R.string.movie_move_failed, R.string.movie_move_failed_msg, R.string.close, null);

            // Any exception from showing the dialog is caught, so the source refresh below still
            // runs.
            try
            {
                dialog.show();
            } catch (Exception e)
            {
            }

            // The source directory is refreshed only when sourcePath is not null, using the same
            // substring rule as the success branch.
            if (sourcePath != null)
            {
                String dir = sourcePath.substring(0, sourcePath.lastIndexOf("/") + 1);
                TaskManager.getInstance(parent)
                        .addTask(new RecordingsUpdateTask("Movie update source", Priority.NORMAL, dir, false));
            }
        }
    }

    public String getDestName()
    {
        return destName;
    }

    public Program getMovie()
    {
        return movie;
    }

    public Long getId()
    {
        return id;
    }

    public String getSourcePath()
    {
        return sourcePath;
    }

}
