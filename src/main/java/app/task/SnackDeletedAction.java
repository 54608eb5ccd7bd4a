/*
 * On success fires SNACK_MESSAGE built from the localized deleted text and channel, not text. On
 * failure it shows the editor-unavailable dialog with the task's message.
 */
package app.task;

import android.app.Activity;

import app.enigma2.AppSettings;
import de.zenrotec.tvh.player.R;

public class SnackDeletedAction extends Task {
    public final String channel;
    public final String text;

    public SnackDeletedAction(String name, Priority priority, String text, String channel, boolean b) {
        super(name, priority);
        this.text = text;
        this.channel = channel;
    }

    @Override
    public void execute(Activity activity) {
        if (successful) {
            AppSettings.getInstanceWithContext(activity).firePropertyChange("SNACK_MESSAGE", activity.getString(R.string.bq_snack_deleted) + " " + this.channel);
        } else {
            showDialog(activity, activity.getString(R.string.bq_editor_na_title), activity.getString(R.string.bq_editor_na_msg), message);
        }
    }

    public String getText() {
        return text;
    }

    public boolean isTvChannel() {
        // Anything not starting with "Radio: " counts as TV, so "Radio: Jazz" gives false; channel
        // must be non-null.
        return !this.channel.startsWith("Radio: ");
    }
}
