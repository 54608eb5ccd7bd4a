/*
 * Describes a service edit by title, path, channel and number. On failure it shows the
 * editor-unavailable dialog with the task's message; success needs no action here.
 */
package app.task;

import android.app.Activity;

import de.zenrotec.tvh.player.R;

public class ServiceEditAction extends Task {
    public final String channel;

    public final int number;

    public final String path;
    public final String title;

    public ServiceEditAction(String name, Priority priority, String title, String path, String channel, int number, boolean z) {
        super(name, priority);
        this.title = title;
        this.path = path;
        this.channel = channel;
        this.number = number;
    }

    @Override
    public void execute(Activity activity) {

        if (this.successful) {
        } else {
            showDialog(activity, activity.getString(R.string.bq_editor_na_title), activity.getString(R.string.bq_editor_na_msg), this.message);
        }
    }

    public int getNumber() {
        return number;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public boolean isTv() {
        // A channel counts as TV unless it begins with the exact prefix "Radio: ", so "Radio:
        // News" gives false. Channel must be non-null.
        return !this.channel.startsWith("Radio: ");
    }
}
