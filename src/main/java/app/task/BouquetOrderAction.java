/*
 * Carries a bouquet entry's new order position and hidden flag for a bouquet edit, read back
 * through getters. In execute, success needs no action; failure shows a dialog with the
 * editor-unavailable title and text plus the task's message.
 */
package app.task;

import android.app.Activity;

import app.data.ServiceList;
import de.zenrotec.tvh.player.R;

public class BouquetOrderAction extends Task {
    public final boolean hidden;

    public final String entryName;
    public final int order;
    public final ServiceList bouquet;

    public BouquetOrderAction(String name, Priority priority, ServiceList bouquet, String channel, String entryName, int order, boolean hidden) {
        super(name, priority);
        this.entryName = entryName;
        // Stored as given, with no range check against the bouquet.
        this.order = order;
        this.bouquet = bouquet;
        this.hidden = hidden;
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

    public String getEntryName() {
        return this.entryName;
    }

    public int getOrder() {
        return order;
    }

    public boolean isHidden() {
        return hidden;
    }

}
