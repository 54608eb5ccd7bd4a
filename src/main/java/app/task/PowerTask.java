/*
 * Sends either a wake-on-LAN request or a numeric power command, depending on which constructor
 * built it. After the attempt, execute shows a toast naming the kind of request, but only on
 * success. It then fires POWER_TASK_FINISHED with the command in every case.
 */
package app.task;

import android.app.Activity;

import de.zenrotec.tvh.player.R;

public class PowerTask extends app.task.Task {

    public String mac;
    public String host;
    public int command = 0;

    public PowerTask(String title, app.task.Task.Priority priority, int command) {
        super(title, priority);
        this.command = command;
    }

    /**
     * The wake-on-LAN form; command keeps its default 0 here.
     */
    public PowerTask(String title, app.task.Task.Priority priority, String mac, String host) {
        super(title, priority);
        this.mac = mac;
        this.host = host;
    }

    @Override
    public void execute(Activity activity) {
        if (successful) {
            // A non-empty MAC marks the wake-on-LAN form; a null or empty MAC selects the
            // power-command toast.
            if (mac != null && mac.length() > 0)
                showToast(activity, activity.getString(R.string.wol_send));
            else
                showToast(activity, activity.getString(R.string.power_command_send));
        }

        // Fired on failure as well, so listeners always learn the task ended.
        app.enigma2.AppSettings.getInstanceWithContext(activity).firePropertyChange("POWER_TASK_FINISHED", command);
    }

    public String getHost() {
        return host;
    }

    public String getMac() {
        return mac;
    }

    public int getCommand() {
        return command;
    }
}
