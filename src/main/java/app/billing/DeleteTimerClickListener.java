/*
 * Deletes, through a queued task, the timer that matches the player's current event. When no event
 * is selected, a bare event for the current service is created first and kept in the shared static
 * field. The matching timer's channel key and its start and stop times identify what is deleted.
 */
package app.billing;

import android.content.DialogInterface;

import app.data.Program;
import app.task.Task;
import app.task.TaskManager;
import app.task.TimerDeleteTask;
import app.timer.edit.TimerModel;
import app.util.MessageUtils;
import de.zenrotec.dreamepg.PlayerVideoActivity;

/**
 * Listener for the delete of a timer event in the player
 */
public class DeleteTimerClickListener implements DialogInterface.OnClickListener {
    public final PlayerVideoActivity activity;

    public DeleteTimerClickListener(PlayerVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        if (PlayerVideoActivity.currentEvent == null) {
            PlayerVideoActivity.currentEvent = activity.createEvent(activity.currentServiceRef, activity.currentServiceName, null, null, null, null,
                    null);
        }

        final TimerModel currentTimer = activity.findTimerFor(PlayerVideoActivity.currentEvent);

        // With no matching timer the click does nothing.
        if (currentTimer != null) {
            Program newTimerEvent = new Program();
            newTimerEvent.setServiceRef(currentTimer.getChannelKey());
            newTimerEvent.setStartTime(currentTimer.start);
            newTimerEvent.setEndTime(currentTimer.stop);
            newTimerEvent.setChannelName(PlayerVideoActivity.currentEvent.getChannelName());
            // Start and stop come from the timer itself rather than the event, so the task targets
            // the recorded span.
            TimerDeleteTask taskDT = new TimerDeleteTask(
                    MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Delete timer ")),
                    Task.Priority.NORMAL_BEFORE, newTimerEvent, false);
            TaskManager.getInstance(activity).addTask(taskDT);
        }
    }
}
