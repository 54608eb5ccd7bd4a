/*
 * Shows the sleep timer prompt and starts a countdown that closes the player unless the user
 * cancels. Showing the dialog replaces any previous clockTimer. On the UI thread the new timer's
 * task clears the sleeptimer_manual preference, finishes the activity and exits the process. The
 * cancel button clears the same preference, marks the user as active now and cancels the timer.
 */
package app.billing;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.dreamepg.PlayerVideoActivity;
import de.zenrotec.tvh.player.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SleepTimerDialog implements Runnable {
    public final PlayerVideoActivity activity;

    public SleepTimerDialog(PlayerVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.sleeptimer_title);
        builder.setMessage(R.string.sleeptimer_msg);
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing the preference and resetting lastUserActivity happen before the
                // countdown is stopped.
                ProfilePreferences.initialize(activity).setStringPref("sleeptimer_manual", "");
                activity.lastUserActivity = new Date();
                activity.clockTimer.cancel();
            }
        });

        // If the dialog fails to show, no timer is started and the player keeps running.
        try {
            builder.create().show();
            // Cancels an earlier countdown so two timers never race to close the player.
            if (activity.clockTimer != null) {
                activity.clockTimer.cancel();
            }
            activity.clockTimer = new Timer();
            // Closes the player if the dialog is not answered in time
            TimerTask clockCheckTimerTask = new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ProfilePreferences.initialize(activity).setStringPref("sleeptimer_manual", "");
                                activity.finish();
                                // Exits the whole process with status 2 right after finishing the
                                // activity.
                                System.exit(2);
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            };

            // 1000 * 30 ms is 30 seconds, used as both the first delay and the repeat period.
            activity.clockTimer.schedule(clockCheckTimerTask, 1000 * 30, 1000 * 30);
        } catch (Exception e) {
        }
    }
}
