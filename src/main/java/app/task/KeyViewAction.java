package app.task;

import android.view.View;

/**
 * Task that only carries data: a key, a view, a label and a value. It has no execute override.
 */
public class KeyViewAction extends Task {
    public String label;
    public final String key;

    public String value;

    public final View view;

    public KeyViewAction(String name, Priority priority, String key, View v, String label, String value) {
        super(name, priority);
        this.key = key;
        this.view = v;
        this.label = label;
        this.value = value;
    }
}
