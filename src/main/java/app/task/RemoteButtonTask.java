/*
 * Carries one remote-control action, with any of a Reminder, a button, a label and an enabled
 * flag, depending on which of the three constructors was used. execute restores the theme's
 * remote_button drawable as the button background when a button is set. It then fires
 * CONTROL_REMOTE_FINISHED in every case.
 */
package app.task;

import android.app.Activity;
import android.widget.ImageButton;

import app.data.Reminder;
import app.enigma2.AppSettings;
import de.zenrotec.tvh.player.R;

public class RemoteButtonTask extends Task
{

    public       ImageButton button  = null;
    public       boolean     enabled;
    public       String      label;
    public       Reminder    remote  = null;
    /**
     * remote and button are set here; label stays null and enabled stays false.
     */
    public RemoteButtonTask(String name, final Priority priority, Reminder item, ImageButton button)
    {
        super(name, priority);
        this.remote = item;
        this.button = button;
    }

    /**
     * Label-only form: button stays null, so execute skips the background reset and only fires the
     * event.
     */
    public RemoteButtonTask(String name, final Priority priority, String label)
    {
        super(name, priority);
        this.label = label;
    }

    /**
     * setBackgroundDrawable is deprecated, and the annotation silences that warning.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void execute(Activity parent)
    {

        if (button != null)
        {
            button.setBackgroundDrawable(AppSettings.getInstanceWithContext(parent)
                    .getThemeDrawable(R.attr.remote_button));
        }

        // Fired whether or not a button was set, with an empty string as its value.
        AppSettings.getInstanceWithContext(parent)
                .firePropertyChange("CONTROL_REMOTE_FINISHED", "");
    }

    public Reminder getRemote()
    {
        return remote;
    }

    public String getLabel()
    {
        return label;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * The only constructor that sets enabled; the other two leave it false.
     */
    public RemoteButtonTask(String name, Priority priority, Reminder remote, boolean enabled, ImageButton b)
    {
        super(name, priority);
        this.remote = remote;
        this.enabled = enabled;
        this.button = b;
    }
}
