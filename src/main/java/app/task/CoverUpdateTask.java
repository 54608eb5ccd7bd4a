/*
 * Marks the end of a cover update. On finish it fires a cover-tagged data-update event, then a
 * movie-data event with a null payload. The enabled flag starts true and is only read through its
 * getter here.
 */
package app.task;

import android.content.Context;

import app.enigma2.AppSettings;

public class CoverUpdateTask extends Task {

    public boolean enabled = true;

    public CoverUpdateTask(String name, Priority priority) {
        super(name, priority);
        this.enabled = true;
    }

    @Override
    public void onFinish(Context context) {
        AppSettings.getInstanceWithContext(context).firePropertyChange("DATA_UPDATE_FINISH_OTHER", "Cover");
        AppSettings.getInstanceWithContext(context).firePropertyChange("MOVIE_DATA_AVAILABLE", null);
    }

    public boolean getEnabled() {
        return enabled;
    }

}
