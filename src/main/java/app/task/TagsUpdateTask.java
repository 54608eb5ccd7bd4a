/*
 * Marks the end of a tags update. On finish it fires a tags-tagged data-update event, then a
 * tags-updated event.
 */
package app.task;

import android.content.Context;

import app.enigma2.AppSettings;

public class TagsUpdateTask extends Task {

    public TagsUpdateTask(String name, Priority priority) {
        super(name, priority);
    }

    @Override
    public void onFinish(Context context) {

        // The generic data-update event is fired before the specific tags event.
        AppSettings.getInstanceWithContext(context).firePropertyChange("DATA_UPDATE_FINISH_OTHER", "Tags");
        AppSettings.getInstanceWithContext(context).firePropertyChange("TAGS_UPDATED", "Tags");
    }

}
