/*
 * Closes a data-update run through its finish hook. The hook releases the wake lock, clears the
 * shared running flag and announces completion. It then may put the receiver into standby and
 * switch the active profile, and finally reschedules alarms.
 */
package app.task;

import android.content.Context;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import de.zenrotec.dreamepg.BackgroundService;
import app.util.MessageUtils;

public class DataUpdateFinishedTask extends Task {

    public final boolean standby;
    public final int timerId;

    public DataUpdateFinishedTask(String name, Priority priority, boolean standby, int timerId) {
        super(name, priority);
        this.standby = standby;
        this.timerId = timerId;
    }

    @Override
    public void onFinish(Context context) {

        AppSettings.log("doAfterTask DataUpdateFinishedTask", false, false, false);
        // These steps come before any optional one, so they have already happened even if a later
        // step throws.
        AppSettings.getInstanceWithContext(context).releaseWakeLock();
        BackgroundService.dataUpdateRunning = false;

        AppSettings.getInstanceWithContext(context).firePropertyChange("DATA_UPDATE_FINISHED", "");

        if (standby) {
            Enigma2Client.getInstance().setPowerState(Enigma2Client.PowerAction.STANDBY);
        }

        // A negative timerId means no profile change; 0 and above is passed to setActiveProfile.
        if (timerId >= 0) {
            ProfilePreferences.initialize(context).setActiveProfile(timerId);
        }

        // A failed reschedule is reported and swallowed, so this step never makes onFinish throw.
        try {
            AppSettings.getInstanceWithContext(context).rescheduleAlarms(null);
        } catch (Exception e) {
            MessageUtils.appendExceptionAndReport(e, MessageUtils.startBuilder("Exception DataUpdateFinishedTask: "), false, false, false);
        }
    }

}
