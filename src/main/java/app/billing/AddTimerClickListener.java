/*
 * Turns a dialog confirmation in the player into a queued timer-add task. The typed text becomes
 * the timer's channel name, and the timer spans from the click moment to the activity's
 * lastTimeDate. The service comes from the current event when one exists, and the shared
 * TaskManager does the actual adding.
 */
package app.billing;

import android.content.DialogInterface;
import android.widget.EditText;

import app.data.Program;
import app.task.Task;
import app.task.TaskManager;
import app.task.TimerAddTask;
import app.util.MessageUtils;
import de.zenrotec.dreamepg.PlayerVideoActivity;

import java.util.Date;

/**
 * Listener for add of a timer event in the player
 */
public class AddTimerClickListener implements DialogInterface.OnClickListener {
    public final PlayerVideoActivity activity;
    public final EditText textInput;

    public AddTimerClickListener(PlayerVideoActivity activity, EditText textInput) {
        this.activity = activity;
        this.textInput = textInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        Program newTimerEvent = new Program();

        newTimerEvent.setChannelName(textInput.getText().toString());
        // The timer runs from now until lastTimeDate.
        newTimerEvent.setStartTime(new Date());
        newTimerEvent.setEndTime(activity.lastTimeDate);

        // The static currentEvent wins over the activity's own service fields, which are used only
        // when no event is selected.
        if (PlayerVideoActivity.currentEvent != null) {
            newTimerEvent.setServiceName(PlayerVideoActivity.currentEvent.getServiceName());
            newTimerEvent.setServiceRef(PlayerVideoActivity.currentEvent.getServiceRef());

        } else {
            newTimerEvent.setServiceName(activity.currentServiceName);
            newTimerEvent.setServiceRef(activity.currentServiceRef);
        }

        // A random UUID is appended to the description so that timers added one after another
        // carry distinct task names.
        TimerAddTask taskAT = new TimerAddTask(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Add timer ")), Task.Priority.NORMAL_BEFORE,
                newTimerEvent, false, true);
        TaskManager.getInstance(activity).addTask(taskAT);
    }
}
