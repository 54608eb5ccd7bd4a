/*
 * Resets the fragment's state always, then, only when the timeline view exists, clears its
 * selected event and calls resetNow on it.
 */
package app.epg.timeline;

public final class TimelineResetTask
        implements Runnable {
    public final EpgTimelineFragment timeline;

    public TimelineResetTask(EpgTimelineFragment epgtimelinefragment) {
        timeline = epgtimelinefragment;
    }

    @Override
    public final void run() {
        timeline.resetState();
        if (timeline.timelineView != null) {
            timeline.timelineView.setSelectedEvent(null);
            timeline.timelineView.resetNow();
        }
    }
}
