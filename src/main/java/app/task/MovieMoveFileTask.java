/*
 * Reacts to the result of moving a movie file. On success it updates the stored path through
 * moveMovie, fires cursor refreshes for the source directory and for the destination, sets the
 * movie's extra to the new path and fires MOVIE_FILE_MOVED. On failure it announces a background
 * move, resets the movie's pid, fires MOVIE_DELETED and queues a MovieMoveTask at BACKGROUND_MOVE
 * with the same source, destination, id, path and movie. The whole body is wrapped so that any
 * exception is caught.
 */
package app.task;

import android.app.Activity;

import app.data.Program;
import app.enigma2.AppSettings;
import de.zenrotec.tvh.player.R;

public class MovieMoveFileTask extends Task
{

    public final String    destName;
    public final Long      id;
    public final String    name3;
    public final String    path;
    public final String    sourcePath;
    /**
     * Not final; execute writes the new path into its extra field.
     */
    public       Program movie;

    public MovieMoveFileTask(String name, Priority priority, String sourcePath, String destName, String name3, Long id, String path,
            Program movie)
    {
        super(name, priority);
        this.sourcePath = sourcePath;
        this.destName = destName;
        this.name3 = name3;
        this.id = id;
        this.path = path;
        this.movie = movie;
    }

    @Override
    public void execute(final Activity parent)
    {
        // An exception at any step, for example from a null movie or a null sourcePath, is caught
        // here, and any remaining steps are skipped.
        try
        {

            if (successful)
            {
                showToast(parent, parent.getString(R.string.movie_moved_successfully) + ": " + movie.getChannelName());

                // Keeps the trailing slash: /hdd/movie/a.ts gives /hdd/movie/. A path without a
                // slash gives lastIndexOf -1 and so an empty string.
                String dir = sourcePath.substring(0, sourcePath.lastIndexOf("/") + 1);
                // The path returned by moveMovie is what ends up in movie.extra below.
                String pathAfterMove = AppSettings.getInstanceWithContext(parent).database.moveMovie(sourcePath, destName);

                // Refresh cursor
                AppSettings.getInstanceWithContext(parent).firePropertyChange("MOVIE_LOCATION_CURSOR_REFRESH", dir);
                // The destination is refreshed as well, so the listings on both sides of the move
                // are updated.
                AppSettings.getInstanceWithContext(parent).firePropertyChange("MOVIE_LOCATION_CURSOR_REFRESH", destName);
                movie.extra = pathAfterMove;
                AppSettings.getInstanceWithContext(parent).firePropertyChange("MOVIE_FILE_MOVED", movie);
            }
            else
            {
                // Try with SSH
                AppSettings.getInstanceWithContext(parent)
                        .firePropertyChange("DATA_UPDATE_MOVE_FILE", parent.getString(R.string.move_file) + " " + name3);
                // The pid is reset by the path field, not by sourcePath.
                AppSettings.getInstanceWithContext(parent).database.resetMoviePid(path);
                AppSettings.getInstanceWithContext(parent).firePropertyChange("MOVIE_DELETED", null);
                showToast(parent, parent.getString(R.string.move_file_background) + " " + name3);
                // The retry is queued after the UI has already been told that the move continues
                // in the background.
                TaskManager.getInstance(parent)
                        .addTask(new MovieMoveTask("SSH move file " + sourcePath, Task.Priority.BACKGROUND_MOVE, this.sourcePath, destName,
                                id, path, movie));
            }
        } catch (Exception e)
        {
        }
    }


    public String getDestName()
    {
        return destName;
    }

    public String getSourcePath()
    {
        return sourcePath;
    }

}
