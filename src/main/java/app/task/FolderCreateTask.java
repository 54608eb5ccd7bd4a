/*
 * Reports the result of creating a folder. On success it shows a toast, then adds the new path to
 * a fresh PathHistory, saves it for the active profile and refreshes the locations. On failure it
 * shows one of two error dialogs and returns before any of the path handling.
 */
package app.task;

import android.app.Activity;

import app.billing.ProfilePreferences;
import app.data.PathHistory;
import app.enigma2.AppSettings;
import app.util.MessageUtils;
import de.zenrotec.tvh.player.R;

import java.text.MessageFormat;

public class FolderCreateTask extends Task
{

    /**
     * Not final, because execute may append a slash to it, which also changes what getFolder
     * returns later.
     */
    public String       folder;
    /**
     * Name of the new folder; it is joined onto folder and also appears in the success toast.
     */
    public final String name4;

    public FolderCreateTask(String name, Priority priority, String folder, String name4)
    {
        super(name, priority);
        this.folder = folder;
        this.name4 = name4;
    }

    @Override
    public void execute(final Activity parent)
    {
        if (successful)
        {
            showToast(parent, MessageFormat.format(parent.getString(R.string.folder_created), name4));
        }
        else
        {

            ProfilePreferences preferences = ProfilePreferences.initialize(parent);
            String key = preferences.resolveKey("ftp_disabled");
            // When ftp_disabled is true or not set, the FTP-disabled text is shown instead of the
            // generic failure text. Both dialogs leave the detail empty.
            if (preferences.getPrefs().getBoolean(key, true))
            {
                AppSettings.getInstanceWithContext(parent)
                        .showErrorDialog(parent, parent.getString(R.string.picons_ftp_disabled), "", true);
                return;
            }
            AppSettings.getInstanceWithContext(parent)
                    .showErrorDialog(parent, parent.getString(R.string.folder_failed), "", true);
            return;
        }

        // Refresh paths
        PathHistory pathHistory = new PathHistory();
        // Ensures exactly one separator: folder /media/hdd with name4 movies gives
        // /media/hdd/movies, and a folder of /media/hdd/ is left as it is.
        if (!folder.endsWith("/"))
        {
            folder = MessageUtils.appendTwoStrings(new StringBuilder(), folder, "/");
        }
        pathHistory.pathHistory.add(folder + name4);

        // Saved under the active profile id, then locations are refreshed with true.
        AppSettings.getInstanceWithContext(parent).database.saveLocations(pathHistory,
                ProfilePreferences.initialize(parent).getActiveProfileIfOther());

        AppSettings.getInstanceWithContext(parent).refreshLocations(true);
    }

    public String getName3()
    {
        return name4;
    }

    public String getFolder()
    {
        return folder;
    }

}
