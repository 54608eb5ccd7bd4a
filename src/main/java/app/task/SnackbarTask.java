/*
 * A Task carrying snackbar data. key and view are final, while label and value are not final and
 * can be changed after the task is created.
 */
package app.task;

import android.view.View;

/**
 * Snackbar request: key is the text, view the view it attaches to, label the action button text
 * and value the event fired by that button. The task manager shows it; it has no execute override.
 */
public class SnackbarTask extends Task {
    public String label;
    public final String key;

    public String value;

    /**
     * The view is held by reference, so it stays reachable for as long as the task does.
     */
    public final View view;

    public SnackbarTask(String name, Priority priority, String key, View v, String label, String value) {
        super(name, priority);
        this.key = key;
        this.view = v;
        this.label = label;
        this.value = value;
    }
}
