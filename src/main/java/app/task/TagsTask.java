/*
 * Reacts to the result of saving tags. On success it queues a TagsUpdateTask at HIGH priority; on
 * failure it shows an error dialog with an empty detail. execute does not read the tags list
 * itself.
 */
package app.task;

import android.app.Activity;

import app.data.Label;
import app.enigma2.AppSettings;
import de.zenrotec.tvh.player.R;

import java.util.List;

public class TagsTask extends Task
{

    public List<Label> tags;

    public TagsTask(String name, Priority priority, List<Label> tags)
    {
        super(name, priority);
        this.tags = tags;
    }

    @Override
    public void execute(Activity parent)
    {

        if (successful)
        {
            TaskManager.getInstance(parent)
                    .addTask(new TagsUpdateTask("Update tags", Priority.HIGH));
        }
        else
            AppSettings.getInstanceWithContext(parent)
                    .showErrorDialog(parent, parent.getString(R.string.tags_save_failed), "", true);
    }

    public List<Label> getTags()
    {
        return tags;
    }

}
