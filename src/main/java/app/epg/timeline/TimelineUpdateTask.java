/*
 * Calls resetNow on the timeline view, doing nothing when the fragment has no timeline view, so
 * running it then is harmless.
 */
package app.epg.timeline;

public final class TimelineUpdateTask
        implements Runnable {
    public final EpgTimelineFragment timeline;

    public TimelineUpdateTask(EpgTimelineFragment epgtimelinefragment) {
        timeline = epgtimelinefragment;
    }

    @Override
    public final void run() {
        if (timeline.timelineView != null) {
            timeline.timelineView.resetNow();
        }
    }
}
