/*
 * Closes the timeline's time dialog if open, then moves the view to the start time of the Program
 * carried as the event's new value, using the time zone from AppSettings.
 */
package app.epg.timeline;

import app.data.Program;
import app.enigma2.AppSettings;

import java.beans.PropertyChangeEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class TimelineDateTask
        implements Runnable {
    public final EpgTimelineFragment timeline;
    public final PropertyChangeEvent event;

    public TimelineDateTask(EpgTimelineFragment epgtimelinefragment, PropertyChangeEvent propertychangeevent) {
        timeline = epgtimelinefragment;
        event = propertychangeevent;
    }

    @Override
    public final void run() {
        if (timeline.timeDialog != null) {
            timeline.timeDialog.dismiss();
        }

        Calendar calendar = GregorianCalendar.getInstance(AppSettings.loadTimeZone());
        // The new value must be a Program or the cast throws. When ratingCode is 0 the start moves
        // back by half the visible span: 180 minutes and 20:00 give 18:30. Otherwise the view
        // starts at the event.
        calendar.setTime(((Program) event.getNewValue()).startTime);
        // 12 is Calendar.MINUTE: center the event in the visible range
        if (((Program) event.getNewValue()).ratingCode == 0) {
            calendar.add(12, -(timeline.timelineView.getVisibleMinutes() / 2));
        }
        timeline.timelineView.setCurrentDate(calendar);
    }
}
