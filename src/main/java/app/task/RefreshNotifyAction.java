/*
 * Carries refresh options. When notify is set, execute fires the timer finish event and
 * REFRESH_FINISHED. The six-argument constructor never sets notify, so it stays false and execute
 * does nothing; only the five-argument constructor can enable the events.
 */
package app.task;

import android.app.Activity;

import app.enigma2.AppSettings;
import app.timer.edit.TimerFragment;

public class RefreshNotifyAction extends Task {
    public boolean enabled;
    public String label;
    public boolean notify;
    public String query;
    public boolean silent;

    public RefreshNotifyAction(String name, Priority priority, boolean enabled, boolean silent, String label, String query) {
        super(name, priority);
        this.enabled = enabled;
        this.silent = silent;
        this.label = label;
        this.query = query;
    }

    public RefreshNotifyAction(String name, Priority priority, boolean enabled, boolean silent, boolean notify) {
        super(name, priority);
        this.enabled = enabled;
        this.silent = silent;
        this.notify = notify;
    }

    @Override
    public void execute(Activity activity) {
        if (notify) {
            AppSettings.getInstanceWithContext(activity).firePropertyChange("DATA_UPDATE_FINISH_OTHER", "Timer");
            // The value is Class.toString(), i.e. "class " followed by the fully qualified name,
            // so listeners must compare against that same form.
            AppSettings.getInstanceWithContext(activity).firePropertyChange("REFRESH_FINISHED", TimerFragment.class.toString());
        }
    }

    public String getQuery() {
        return query;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
