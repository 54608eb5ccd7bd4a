/*
 * Describes an EPG update for a bouquet and fires a data-update event tagged "EPG" when finished.
 * The bouquet field is public and mutable and is read through getBouquet.
 */
package app.task;

import android.content.Context;

import app.data.ServiceList;
import app.enigma2.AppSettings;

public class EpgUpdateTask extends Task {

    public ServiceList bouquet;

    public EpgUpdateTask(String name, Priority priority, ServiceList bouquet) {
        super(name, priority);
        this.bouquet = bouquet;
    }

    @Override
    public void onFinish(Context context) {
        AppSettings.getInstanceWithContext(context).firePropertyChange("DATA_UPDATE_FINISH_OTHER", "EPG");
    }

    public ServiceList getBouquet() {
        return this.bouquet;
    }
}
