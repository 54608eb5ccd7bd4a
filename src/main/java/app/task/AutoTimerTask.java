/*
 * Reacts to the result of adding an autotimer. On success it shows a toast, queues an
 * AutoTimerRefreshAction and, for an enabled autotimer with the parse preference on, a
 * ParseAutoTimerTask. On failure it shows a dialog with the error text. Unlike
 * AutoTimerChangeTask, it writes nothing to the local database itself; it queues the refresh
 * instead. AutoTimerChangeTask also queues this task when the receiver cannot find the timer it
 * was asked to change.
 */
package app.task;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import app.billing.ProfilePreferences;
import app.autotimer.edit.SearchCriteria;
import app.enigma2.AppSettings;
import de.zenrotec.tvh.player.R;

import java.text.MessageFormat;

public class AutoTimerTask extends Task
{

    /**
     * Criteria that were sent; here only the category (for the toast) and the enabled flag are
     * read.
     */
    public final SearchCriteria autoTimer;

    public AutoTimerTask(final String name, final Priority priority, final SearchCriteria autoTimer)
    {
        super(name, priority);
        this.autoTimer = autoTimer;
    }

    @Override
    public void execute(final Activity parent)
    {
        if (successful)
        {
            String text = MessageFormat.format(parent.getString(R.string.auttimer_added_toas), autoTimer.getCategory());

            showToast(parent, text);

            // Add refresh task
            TaskManager.getInstance(parent)
                    .addTask(new AutoTimerRefreshAction("Update autotimer", Priority.HIGH));

            // The parse preference defaults to true when it is not set. Passing false as
            // showDialog makes ParseAutoTimerTask report its result as a toast, not a dialog.
            if (autoTimer.isEnabled())
            {
                ProfilePreferences preferences = ProfilePreferences.getInstance();
                String key = preferences.resolveKey("check_autotimer_parse");
                if (preferences.getPrefs()
                        .getBoolean(key, true))
                    TaskManager.getInstance(parent)
                            .addTask(new ParseAutoTimerTask("Parse autotimer", Priority.NORMAL,
                                    false));
            }
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(parent,
                    AppSettings.getInstanceWithContext(parent)
                            .getAlertDialogTheme());

            builder.setTitle(R.string.autotimer_add_failed);
            String text = message;
            // Same mapping as in the change task: a message containing FileNotFoundException in
            // any case gets the dedicated text, and anything else, null included, is shown
            // unchanged.
            if (text != null && text.toUpperCase(java.util.Locale.ROOT)
                    .contains("FILENOTFOUNDEXCEPTION"))
            {
                text = parent.getResources()
                        .getString(R.string.autotimer_filenotfound);
            }

            builder.setMessage(text);
            builder.setPositiveButton(parent.getString(R.string.close), null);

            // Any exception from showing the dialog is caught and goes no further.
            try
            {
                builder.create().show();
            } catch (Exception e)
            {
            }
        }
    }

    public SearchCriteria getAutoTimer()
    {
        return autoTimer;
    }

}
