/*
 * Reacts to the result of an autotimer change. On success it overwrites the local autotimer row
 * found by the old criteria with values from the new criteria, tells listeners, shows a toast and
 * may queue a parse of the autotimers. On failure it does one of two things: if the receiver could
 * not find the timer, it re-queues the new criteria as an add; otherwise it shows an error dialog.
 * The old criteria are only used to locate the row, and the new criteria supply everything
 * written.
 */
package app.task;

import android.app.Activity;
import android.content.ContentValues;

import androidx.appcompat.app.AlertDialog;

import app.billing.ProfilePreferences;
import app.autotimer.edit.SearchCriteria;
import app.database.DatabaseHelper;
import app.enigma2.AppSettings;
import app.util.MessageUtils;
import de.zenrotec.tvh.player.R;

import java.text.MessageFormat;

public class AutoTimerChangeTask extends Task
{

    /**
     * Criteria after the change; the stored row, the listeners and the toast all get these values.
     */
    public final SearchCriteria autoTimer;

    /**
     * Criteria before the change; only its title2 is read, as the key of the row to overwrite.
     */
    public final SearchCriteria oldAutoTimer;

    public AutoTimerChangeTask(final String name, final Priority priority, final SearchCriteria autoTimer, final SearchCriteria oldAutoTimer)
    {
        super(name, priority);
        this.autoTimer = autoTimer;
        this.oldAutoTimer = oldAutoTimer;
    }

    @Override
    public void execute(final Activity parent)
    {
        if (successful)
        {
            String text = MessageFormat.format(parent.getString(R.string.autotimer_changed), autoTimer.getCategory());

            // Update autotimer in local data
            DatabaseHelper database = AppSettings.getInstanceWithContext(parent).database;
            // The active profile id goes into fillTimerValues, so the rewritten row is stored
            // under that profile.
            int profileId = ProfilePreferences.initialize(parent).getActiveProfileIfOther();
            database.database.beginTransactionNonExclusive();
            ContentValues values = new ContentValues();
            database.fillTimerValues(autoTimer, values, profileId);
            // Matches on the old key, so a change that alters title2 still finds its row: for
            // example, an old title2 of abc gives the selection aid = "abc". The key is escaped so
            // a quote inside it cannot close the literal early.
            String selection = MessageUtils.startBuilder("aid = \"")
                    .append(DatabaseHelper.escapeSql(oldAutoTimer.title2))
                    .append("\"")
                    .toString();
            // If no row matches, nothing is changed and no error is raised, but the event and the
            // toast below still follow.
            database.database.update("autotimer", values, selection, null);
            database.database.setTransactionSuccessful();
            database.database.endTransaction();
            // Listeners receive the new criteria, not the old ones.
            AppSettings.getInstanceWithContext(parent).firePropertyChange("AUTOTIMER_CONTENT_CHANGED", autoTimer);
            showToast(parent, text);

            // A parse is queued only for an enabled autotimer, and only when the profile's
            // check_autotimer_parse preference is true or not set yet (it defaults to true).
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

            // The match ignores case. A null message skips this branch and goes to the dialog.
            if (message != null && message.toLowerCase()
                    .contains("unable to find timer"))
            {
                // title2 is cleared first, so the criteria no longer carry the key the receiver
                // could not find, and are then queued through AutoTimerTask as a new autotimer.
                this.autoTimer.title2 = "";
                TaskManager.getInstance(parent)
                        .addTask(new AutoTimerTask("Add autotimer", Priority.NORMAL, autoTimer));
            }
            else
            {

                AlertDialog.Builder builder = new AlertDialog.Builder(parent,
                        AppSettings.getInstanceWithContext(parent)
                                .getAlertDialogTheme());

                builder.setTitle(R.string.autotimer_couldnot_changed);
                String text = message;
                // A message containing FileNotFoundException, in any letter case, is replaced by a
                // dedicated text. Any other message, including null, is shown as it is.
                if (text != null && text.toUpperCase(java.util.Locale.ROOT)
                        .contains("FILENOTFOUNDEXCEPTION"))
                {
                    text = parent.getResources()
                            .getString(R.string.autotimer_filenotfound);
                }

                builder.setMessage(text);
                builder.setPositiveButton(parent.getString(R.string.close), null);

                // Any exception from showing the dialog is caught here and does not leave execute.
                try
                {
                    builder.create().show();
                } catch (Exception e)
                {
                }
            }
        }
    }

    public SearchCriteria getAutoTimer()
    {
        return autoTimer;
    }

    public SearchCriteria getOldAutoTimer()
    {
        return oldAutoTimer;
    }
}
