/*
 * Holds a bouquet, its path and the new name for a rename request, read back through getters.
 * Execute ignores success; on failure it shows the editor-unavailable dialog with the task's
 * message appended.
 */
package app.task;

import android.app.Activity;

import app.data.ServiceList;
import de.zenrotec.tvh.player.R;

public class BouquetRenameAction extends Task {
    public final ServiceList bouquet;

    public final String newName;
    /**
     * Stored separately from bouquet and not derived from it here.
     */
    public final String path;

    public BouquetRenameAction(String name, Priority priority, ServiceList bouquet, String path, String newName) {
        super(name, priority);
        this.bouquet = bouquet;
        this.newName = newName;
        this.path = path;
    }

    @Override
    public void execute(Activity activity) {
        if (this.successful) {
        } else {
            showDialog(activity, activity.getString(R.string.bq_editor_na_title), activity.getString(R.string.bq_editor_na_msg), this.message);
        }
    }

    public ServiceList getBouquet() {
        return bouquet;
    }

    public String getNewName() {
        return newName;
    }

    public String getPath() {
        return path;
    }
}
