/*
 * Reacts to the result of deleting an autotimer. On success it removes the matching local row
 * inside a transaction, fires AUTOTIMER_REMOVED and shows a toast naming the category. On failure
 * it shows an error dialog with the task's message.
 */
package app.task;

import android.app.Activity;

import app.autotimer.edit.SearchCriteria;
import app.database.DatabaseHelper;
import app.enigma2.AppSettings;
import app.util.MessageUtils;
import de.zenrotec.tvh.player.R;

import java.text.MessageFormat;

public class AutoTimerDeleteTask extends Task
{

    public final SearchCriteria autoTimer;

    public AutoTimerDeleteTask(final String name, final Priority priority, final SearchCriteria autoTimer)
    {
        super(name, priority);
        this.autoTimer = autoTimer;
    }

    @Override
    public void execute(final Activity parent)
    {
        if (successful)
        {
            String text = MessageFormat.format(parent.getString(R.string.autotimer_deleted), autoTimer.getCategory());

            // Remove autotimer from local data
            DatabaseHelper database = AppSettings.getInstanceWithContext(parent).database;
            // title2 is the row key. It is escaped so a quote in it cannot end the quoted literal;
            // if no row matches, nothing is deleted.
            String aid = DatabaseHelper.escapeSql(autoTimer.title2);
            database.database.beginTransactionNonExclusive();
            database.database.delete("autotimer", MessageUtils.concatThree("aid = \"", aid, "\""), null);
            database.database.setTransactionSuccessful();
            database.database.endTransaction();
            // The event carries null, so listeners learn that some autotimer was removed, but not
            // which one.
            AppSettings.getInstanceWithContext(parent).firePropertyChange("AUTOTIMER_REMOVED", null);

            showToast(parent, text);
        }
        else
        {
            // The failure text from the task's message is passed as the dialog detail.
            AppSettings.getInstanceWithContext(parent).showErrorDialog(parent,
                    parent.getString(R.string.autotimer_couldnot_deleted), message, true);
        }
    }

    public SearchCriteria getAutoTimer()
    {
        return autoTimer;
    }

}
