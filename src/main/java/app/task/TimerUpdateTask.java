package app.task;

import android.content.Context;

import app.data.Program;
import app.data.SnackbarMessage;
import app.enigma2.AppSettings;
import app.timer.edit.TimerFragment;
import de.zenrotec.tvh.player.R;

/**
 * Acts when a timer refresh finishes, in onFinish rather than execute. In timerMode, only a
 * successful refresh fires TIMER_DATA_AVAILABLE and, if requested, a snackbar. Otherwise it fires
 * DATA_UPDATE_FINISH_OTHER and REFRESH_FINISHED whether or not the refresh succeeded. Separately,
 * when a timer was given, it fires TIMER_UPDATED with the result of findMatchingTimer in either
 * mode.
 */
public class TimerUpdateTask extends Task
{

    /**
     * Set only by the second constructor; when it is not null, onFinish reports the stored timer
     * that matches it.
     */
    public Program timer     = null;
    /**
     * Selects which set of events onFinish fires; only the third constructor can set it.
     */
    public boolean timerMode = false;
    // Flag, if snackbar message should be shown
    public boolean showSnackbar;

    /**
     * With this form, timerMode is false and there is no timer, so only DATA_UPDATE_FINISH_OTHER
     * and REFRESH_FINISHED fire. ParseAutoTimerTask and TimerAddedTask queue it this way.
     */
    public TimerUpdateTask(String name, Priority priority)
    {
        super(name, priority);
    }

    public TimerUpdateTask(String name, Priority priority, Program timer)
    {
        super(name, priority);
        this.timer = timer;
    }

    public TimerUpdateTask(String name, Priority priority, boolean timerMode, boolean showSnackBar)
    {
        super(name, priority);
        this.timerMode = timerMode;
        this.showSnackbar = showSnackBar;
    }

    @Override
    public void onFinish(Context activity)
    {

        if (timerMode)
        {
            // In timerMode a failed refresh fires nothing from this branch.
            if (successful)
            {
                AppSettings.getInstanceWithContext(activity)
                        .firePropertyChange("TIMER_DATA_AVAILABLE", null);

                // The snackbar carries the SNACKBAR_ACTION_TIMER key for its action button.
                if (showSnackbar)
                    AppSettings.getInstanceWithContext(activity)
                            .firePropertyChange("SHOW_SNACKBAR",
                                    new SnackbarMessage(activity.getString(R.string.timer_list_updated),
                                            activity.getString(R.string.snackbar_action_timer), "SNACKBAR_ACTION_TIMER"));
            }

        }
        else
        {
            AppSettings.getInstanceWithContext(activity)
                    .firePropertyChange("DATA_UPDATE_FINISH_OTHER", "Timer");
            // The value is the Class.toString form, for example "class
            // app.timer.edit.TimerFragment".
            AppSettings.getInstanceWithContext(activity)
                    .firePropertyChange("REFRESH_FINISHED", TimerFragment.class.toString());
        }
        // Checked after either branch, so TIMER_UPDATED can fire even when the refresh failed.
        if (timer != null)
            AppSettings.getInstanceWithContext(activity)
                    .firePropertyChange("TIMER_UPDATED", AppSettings.getInstanceWithContext(activity)
                            .findMatchingTimer(timer));
    }
}
