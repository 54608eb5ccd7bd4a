/*
 * Refreshes the timeline's timer channels and flags a pending reload before invalidating, so the
 * next draw sees both.
 */
package app.epg.timeline;

public final class TimelineInvalidateTask
        implements Runnable {
    public final EpgTimelineFragment timeline;

    public TimelineInvalidateTask(EpgTimelineFragment epgtimelinefragment) {
        timeline = epgtimelinefragment;
    }

    @Override
    public final void run() {
        timeline.timelineView.updateTimerChannels();
        timeline.timelineView.pendingReload = true;
        timeline.timelineView.invalidate();
    }
}
