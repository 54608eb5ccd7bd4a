/*
 * On success fires SNACK_MESSAGE with the localized created text, a space and text. On failure it
 * shows the editor-unavailable dialog with the task's message.
 */
package app.task;

import android.app.Activity;

import app.enigma2.AppSettings;
import de.zenrotec.tvh.player.R;

public class SnackCreatedAction extends Task {
    /**
     * Fixed from the last constructor argument and only returned by isEnabled; execute does not
     * read it.
     */
    public final boolean enabled;
    public final String text;

    public SnackCreatedAction(String name, Priority priority, String text, boolean b) {
        super(name, priority);
        this.text = text;
        this.enabled = b;
    }

    @Override
    public void execute(Activity activity) {
        if (this.successful) {
            AppSettings.getInstanceWithContext(activity).firePropertyChange("SNACK_MESSAGE", activity.getString(R.string.bq_snack_created) + " " + this.text);
        } else {
            showDialog(activity, activity.getString(R.string.bq_editor_na_title), activity.getString(R.string.bq_editor_na_msg), this.message);
        }
    }

    public String getText() {
        return text;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
