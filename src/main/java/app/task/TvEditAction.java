/*
 * Carries a title, text and channel for an edit and shows the editor-unavailable dialog with the
 * task's message when the task failed.
 */
package app.task;

import android.app.Activity;

import de.zenrotec.tvh.player.R;

public class TvEditAction extends Task {
    public final String channel;

    public final String title;
    public final String text;

    public TvEditAction(String name, Priority priority, String title, String text, String channel, String path, boolean z) {
        super(name, priority);
        this.title = title;
        this.text = text;
        this.channel = channel;
    }

    @Override
    public void execute(Activity activity) {
        if (this.successful) {
        } else {
            showDialog(activity, activity.getString(R.string.bq_editor_na_title), activity.getString(R.string.bq_editor_na_msg), this.message);
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the text field, not the inherited message that execute reads.
     */
    public String getMessage() {
        return text;
    }

    public boolean isTvChannel() {
        // TV unless the channel starts with "Radio: ".
        return !this.channel.startsWith("Radio: ");
    }
}
