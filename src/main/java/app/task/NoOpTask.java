/*
 * Task whose onFinish hook is overridden to do nothing on completion.
 */
package app.task;

import android.content.Context;

public class NoOpTask extends Task {

    public NoOpTask(String title, app.task.Task.Priority priority) {
        super(title, priority);
    }

    @Override
    public void onFinish(final Context activity) {
    }
}
