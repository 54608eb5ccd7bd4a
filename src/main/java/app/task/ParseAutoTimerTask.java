/*
 * Shows the result of parsing autotimers. On success it queues a TimerUpdateTask and then reports
 * the task's message either as a long toast or as a dialog, depending on showDialog. On failure it
 * shows nothing.
 */
package app.task;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.enigma2.AppSettings;
import app.util.MessageUtils;
import de.zenrotec.tvh.player.R;

import java.text.MessageFormat;

public class ParseAutoTimerTask extends Task
{

    /**
     * Chooses how the result is reported: false gives a toast, true gives a dialog. AutoTimerTask
     * and AutoTimerChangeTask pass false.
     */
    public boolean showDialog = false;

    public ParseAutoTimerTask(String name, Priority priority, boolean showDialog)
    {
        super(name, priority);
        this.showDialog = showDialog;
    }

    @Override
    public void execute(Activity parent)
    {
        if (successful)
        {
            // Queued on every success, before the result is shown.
            TaskManager.getInstance(parent)
                    .addTask(new TimerUpdateTask("Timer Update", Priority.NORMAL));
            if (!showDialog)
            {
                // The message is placed on a new line inside the formatted text, and afterwards
                // every apostrophe is removed from the whole result, including any in the message.
                // A null message appears as the word null.
                String text = MessageFormat.format(parent.getString(R.string.autotimer_parse_result),
                        MessageUtils.startBuilder("\n").append(message).toString()).replace("'", "");
                try
                {
                    // Any exception from the toast is caught and goes no further.
                    Toast.makeText(parent, text, Toast.LENGTH_LONG)
                            .show();
                } catch (Exception e)
                {
                }

            }
            else
            {

                AlertDialog.Builder builder = new AlertDialog.Builder(parent,
                        AppSettings.getInstanceWithContext(parent)
                                .getAlertDialogTheme());

                builder.setTitle(R.string.menu_parse_autotimer);

                // In the dialog the message is shown as it is, without the leading newline and
                // without removing apostrophes.
                builder.setMessage(message);
                builder.setPositiveButton(parent.getString(R.string.close), null);
                Dialog dialog = builder.create();

                try
                {
                    dialog.show();
                } catch (Exception e)
                {
                }
            }
        }
    }

}
