/*
 * Signals the end of a bouquet update from onFinish through AppSettings property changes. The
 * finish event tagged "Bouquets" and the data-available event always fire. The data-changed event
 * fires only while suppressed is false, which is how both constructors leave it.
 */
package app.task;

import android.content.Context;

import app.enigma2.AppSettings;

public class BouquetChangeAction extends Task {

    public final boolean forced;
    public boolean changed = false;
    /**
     * Public and mutable: set it to true before onFinish runs to keep BOUQUET_DATA_CHANGED from
     * firing.
     */
    public boolean suppressed = false;


    public BouquetChangeAction(String name, Priority priority, boolean forced) {
        super(name, priority);
        this.forced = forced;
        this.changed = false;
        this.suppressed = false;
    }

    public BouquetChangeAction(String name, Priority priority, boolean forced, boolean changed) {
        super(name, priority);
        this.forced = forced;
        this.changed = changed;
        this.suppressed = false;
    }

    @Override
    public void onFinish(Context context) {
        AppSettings.getInstanceWithContext(context).firePropertyChange("DATA_UPDATE_FINISH_OTHER", "Bouquets");
        AppSettings.getInstanceWithContext(context).firePropertyChange("BOUQUET_DATA_AVAILABLE", null);

        if (!suppressed) {
            AppSettings.getInstanceWithContext(context).firePropertyChange("BOUQUET_DATA_CHANGED", null);
        }
    }

    public boolean isForced() {
        return forced;
    }

    public boolean isChanged() {
        return changed;
    }

}
