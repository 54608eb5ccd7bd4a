/*
 * Describes an update of recordings for a group and fires a data-update event tagged "Aufnahmen"
 * when finished. The four-argument constructor sets finished to false; the five-argument one takes
 * it from the caller. showNotification and finished are only read through getters here.
 */
package app.task;

import android.content.Context;

import app.enigma2.AppSettings;

public class RecordingsUpdateTask extends Task {

    public final String group;
    /**
     * Either constructor overwrites this false initializer.
     */
    public boolean showNotification = false;
    public boolean finished;

    public RecordingsUpdateTask(String name, Priority priority, String group, boolean showNotification) {
        super(name, priority);
        this.group = group;
        this.showNotification = showNotification;
        this.finished = false;
    }

    @Override
    public void onFinish(Context context) {
        AppSettings.getInstanceWithContext(context).firePropertyChange("DATA_UPDATE_FINISH_OTHER", "Aufnahmen");
    }

    public String getGroup() {
        return group;
    }
    public boolean getFinished() {
        return finished;
    }
    public boolean getShowNotification() {
        return showNotification;
    }
    public RecordingsUpdateTask(String name, Priority priority, String group, boolean showNotification, boolean finished) {
        super(name, priority);
        this.group = group;
        this.showNotification = showNotification;
        this.finished = finished;
    }

}
