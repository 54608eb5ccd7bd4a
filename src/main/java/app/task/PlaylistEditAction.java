/*
 * Carries a playlist edit request: path, id and ready are fixed at construction, while title,
 * count and extra stay mutable. Execute does nothing on success and shows the editor-unavailable
 * dialog with the task's message on failure.
 */
package app.task;

import android.app.Activity;

import de.zenrotec.tvh.player.R;

public class PlaylistEditAction extends Task {
    public final String id;

    /**
     * Public and not final, so it may change after construction; getCount returns whatever value
     * it holds at the time.
     */
    public int count;

    public final boolean ready;

    public String extra;

    public final String path;

    public String title;

    public PlaylistEditAction(String name, Priority priority, String path, String title, int count, String id, String extra, boolean ready) {
        super(name, priority);
        this.path = path;
        this.id = id;
        this.ready = ready;
        this.title = title;
        this.count = count;
        this.extra = extra;
    }

    @Override
    public void execute(Activity activity) {

        if (this.successful) {
        } else {
            showDialog(activity, activity.getString(R.string.bq_editor_na_title), activity.getString(R.string.bq_editor_na_msg), this.message);
        }
    }

    public int getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public String getId() {
        return id;
    }

    public String getExtra() {
        return extra;
    }

    public boolean isReady() {
        return ready;
    }
}
