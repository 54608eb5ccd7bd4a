/*
 * Reacts to the result of a movie operation on path and name2. On success it shows a toast and
 * queues two RecordingsUpdateTasks at NORMAL priority: one for the directory part of path and one
 * for name2. On failure it shows a confirm dialog with a close button.
 */
package app.task;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import app.data.Program;
import app.enigma2.AppSettings;
import app.util.MessageUtils;
import de.zenrotec.tvh.player.R;

public class MovieRenameTask extends Task
{

    /**
     * Used directly as the target of the second recordings update.
     */
    public final String    name2;
    public       Program movie;
    public final Long      length;
    public final String    path;

    public MovieRenameTask(String name, Priority priority, String path, String name2, Long length, Program movie)
    {
        super(name, priority);
        this.path = path;
        this.name2 = name2;
        this.length = length;
        this.movie = movie;
    }

    @Override
    public void execute(final Activity parent)
    {
        if (successful)
        {
            showToast(parent, parent.getString(R.string.movie_copied_successfully));
            // Directory with trailing slash: /hdd/movie/a.ts gives /hdd/movie/; a path without a
            // slash gives an empty string.
            String dir = path.substring(0, path.lastIndexOf("/") + 1);
            TaskManager.getInstance(parent)
                    .addTask(new RecordingsUpdateTask(MessageUtils.concatStrings("Movie update", dir), Task.Priority.NORMAL,
                            dir, false));

            // The second update targets name2 itself, so the source side and the target side are
            // both reloaded.
            TaskManager.getInstance(parent)
                    .addTask(new RecordingsUpdateTask(MessageUtils.startBuilder("Movie update").append(name2).toString(),
                            Task.Priority.NORMAL, name2, false));
        }
        else
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(parent,
                    AppSettings.getInstanceWithContext(parent)
                            .getAlertDialogTheme());
            Dialog dialog = MessageUtils.buildConfirmDialog(builder, R.string.movie_copy_failed, R.string.movie_copy_failed_msg,
                    R.string.close, null);

            // Any exception from showing the dialog is caught and is not passed on.
            try
            {
                dialog.show();
            } catch (Exception e)
            {
            }
        }
    }

    public String getName2()
    {
        return name2;
    }

    public Program getMovie()
    {
        return movie;
    }

    public Long getLength()
    {
        return length;
    }

    public String getPath()
    {
        return path;
    }

}
