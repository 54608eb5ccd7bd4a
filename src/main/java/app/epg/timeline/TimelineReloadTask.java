/*
 * Wraps the timeline view's refreshData2 call as a Runnable so the reload can be handed over as a
 * task.
 */
package app.epg.timeline;

public final class TimelineReloadTask
        implements Runnable {
    public final EpgTimelineFragment timeline;

    public TimelineReloadTask(EpgTimelineFragment epgtimelinefragment) {
        timeline = epgtimelinefragment;
    }

    @Override
    public final void run() {
        timeline.timelineView.refreshData2();
    }
}
