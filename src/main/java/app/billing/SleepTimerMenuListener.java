/*
 * Sets or stops the player's sleep timer from a popup menu. The position of the chosen label picks
 * the duration, the deadline is stored as a formatted date-time in the profile preference
 * sleeptimer_manual, and the activity's clock timer is started. The first entry instead stops any
 * running timers and clears that preference.
 */
package app.billing;

import android.view.MenuItem;
import android.widget.PopupMenu;

import app.database.DatabaseHelper;
import app.enigma2.AppSettings;

import de.zenrotec.dreamepg.PlayerVideoActivity;
import de.zenrotec.tvh.player.R;

import java.util.Calendar;
import java.util.Timer;

/**
 * Listener for the sleep timer menu in the player
 */
public class SleepTimerMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final PlayerVideoActivity activity;
    public final String[] labels;

    public SleepTimerMenuListener(PlayerVideoActivity activity, String[] labels) {
        this.activity = activity;
        this.labels = labels;
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        AppSettings.log("Sleeptimer menu clicked", false, false, false);

        // space is the position of the clicked title in labels, or labels.length if no label
        // matches.
        int space = 0;
        for (String label : labels) {
            if (label.equals(item.getTitle())) {
                break;
            }

            space++;
        }

        String value = "";
        // Position 0 stops the timer. Because value stays empty here, the toast below reports the
        // timer as disabled.
        if (space == 0) {
            // Stop the running sleep timer
            try {
                ProfilePreferences.initialize(activity).setStringPref("sleeptimer_manual", "");
                Timer sleepTimer = activity.sleepTimer;
                if (sleepTimer != null) {
                    sleepTimer.cancel();
                }
                Timer clockTimer = activity.clockTimer;
                if (clockTimer != null) {
                    clockTimer.cancel();
                }
            } catch (Exception e) {
                // ignore
            }
            activity.sleepTimerActive = false;
            // The preference is cleared again outside the try, so it ends up empty even when the
            // first write or a cancel threw.
            ProfilePreferences.initialize(activity).setStringPref("sleeptimer_manual", "");
        } else if (space == 1) {
            value = "30";
        } else if (space == 2) {
            value = "45";
        } else if (space == 3) {
            value = "60";
        } else if (space == 4) {
            value = "90";
        } else if (space == 5) {
            value = "120";
        } else if (space == 6) {
            value = "180";
        } else if (space == 7) {
            value = "240";
        } else if (space == 8) {
            value = "300";
        }

        AppSettings.log("Sleeptimer menu clicked value " + value, false, false, false);
        // Example: the third label gives space 2, value 45 and a deadline 45 minutes from now.
        // Positions past 8 or unmatched titles leave value empty and only show the disabled toast,
        // without cancelling anything.
        if (value.length() > 0) {
            try {
                Calendar c = Calendar.getInstance();
                c.add(Calendar.MINUTE, Integer.valueOf(value));
                ProfilePreferences.initialize(activity).setStringPref("sleeptimer_manual", DatabaseHelper.getDateTimeFormat().format(c));
                activity.showToast(activity.getString(R.string.sleeptimer_title) + ": " + value);
                activity.sleepTimerActive = true;

                activity.startClockTimer();
            } catch (Exception e) {
                AppSettings.logError("Sleeptimer menu exception", e);
            }
        } else {
            activity.showToast(activity.getString(R.string.sleeptimer_title) + ": " + activity.getString(R.string.timer_disabled));
        }

        return false;
    }


}
