/*
 * Disables a timer from a list row: a click marks the row's Program as disabled and queues a timer
 * edit task that passes that Program as both the old and the new timer.
 */
package app.timer.edit;

import android.view.View;

import app.data.Program;
import app.dialog.DreamFragment;
import app.task.Task;
import app.task.TaskManager;
import app.task.TimerEditTask;
import app.util.MessageUtils;

public final class DisableTimerClickListener implements View.OnClickListener {

	public final TimerListAdapter adapter;

	public final Program timer;

	@Override
	public final void onClick(View view) {
		Program timer = this.timer;
		// flagged holds the disabled column (see TimerListAdapter.createItem), and it is changed
		// in place on the Program the list row shares.
		timer.flagged = "1";

		TaskManager.getInstance(DreamFragment.mainActivity).addTask(new TimerEditTask(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Disable timer ")), Task.Priority.NORMAL_BEFORE, timer, timer, true, false));
	}

	public DisableTimerClickListener(TimerListAdapter adapter, Program timer) {
		this.adapter = adapter;
		this.timer = timer;
	}

}
