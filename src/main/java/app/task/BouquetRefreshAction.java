/*
 * Names a bouquet to refresh. Whatever the outcome, onFinish fires the finish event tagged
 * "Bouquets", then BOUQUET_DATA_AVAILABLE with a null value.
 */
package app.task;

import android.content.Context;

import app.data.ServiceList;
import app.enigma2.AppSettings;

public class BouquetRefreshAction extends Task {

    public final ServiceList bouquet;

    public BouquetRefreshAction(String name, Priority priority, ServiceList bouquet) {
        super(name, priority);
        this.bouquet = bouquet;
    }

    @Override
    public void onFinish(Context context) {
        AppSettings.getInstanceWithContext(context).firePropertyChange("DATA_UPDATE_FINISH_OTHER", "Bouquets");
        AppSettings.getInstanceWithContext(context).firePropertyChange("BOUQUET_DATA_AVAILABLE", null);
    }

    public ServiceList getBouquet() {
        return bouquet;
    }

}
