package app.epg.timeline;

import app.data.ServiceList;

import java.beans.PropertyChangeEvent;

public final class BouquetSelectTask
        implements Runnable {
    public final EpgTimelineFragment timeline;
    public final PropertyChangeEvent event;

    public BouquetSelectTask(EpgTimelineFragment epgtimelinefragment, PropertyChangeEvent propertychangeevent) {
        timeline = epgtimelinefragment;
        event = propertychangeevent;
    }

    @Override
    public final void run() {
        // The event's new value must be a ServiceList, otherwise the cast throws. The view takes
        // the new bouquet before its channels reload.
        timeline.setBouquet((ServiceList) event.getNewValue());
        timeline.setBouquet3(timeline.getBouquet());
        timeline.timelineView.refreshData2();
        if (timeline.bouquetDialog != null) {
            timeline.bouquetDialog.dismiss();
        }
    }
}
