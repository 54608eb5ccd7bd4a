/*
 * Reports the end of a stream start on the receiver. A failed task shows the client's last
 * message, and every run fires a stream-finished event carrying the channel. A long toast may then
 * name what is playing. The program shown is fixed in the constructor: either the one passed in or
 * the now-playing event looked up for the channel.
 */
package app.task;

import android.app.Activity;
import android.widget.Toast;

import app.billing.ProfilePreferences;
import app.data.EpgItem;
import app.data.Program;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import de.zenrotec.tvh.player.R;

public class NowPlayingTask extends Task {

    public final EpgItem channel;
    public Program program;
    public boolean playing;
    public boolean showToast;
    /** Streams transcoded; set by AppSettings.startStream. */
    public boolean transcode;

    public NowPlayingTask(String name, Priority priority, EpgItem channel, boolean playing, boolean showToast) {
        this(name, priority, channel, playing, showToast, null, null);
    }

    @Override
    public void execute(Activity l) {
        if (!this.isSuccessful()) {
            AppSettings.getInstanceWithContext(l).showErrorDialog(l, l.getString(R.string.stream_failed), Enigma2Client.getInstance().lastMessage, true);
        }

        AppSettings.getInstanceWithContext(l).firePropertyChange("CONTROL_STREAM_FINISHED", channel);

        // isPlayer becomes true when the streaming_app preference names either of the two player
        // packages checked here.
        boolean isPlayer = false;
        if ("de.zenrotec.dreamepg.player".equals(ProfilePreferences.initialize(l).getStringPref("streaming_app", ""))) {
            isPlayer = true;
        } else if ("de.zenrotec.dreamepg.player.amazon".equals(ProfilePreferences.initialize(l).getStringPref("streaming_app", ""))) {
            isPlayer = true;
        }

        // The toast needs showToast set, a non-live program and a channel name other than "*****".
        // It is also suppressed when alarms are disabled, a player app is chosen or dreamPlayerAlt
        // is set.
        if (showToast && program != null && !program.live && program.getChannelName() != null && !program.getChannelName().equals("*****")) {
            if (!AppSettings.getInstanceWithContext(l).alarmsDisabled && !isPlayer && !AppSettings.getInstanceWithContext(l).dreamPlayerAlt) {
                // The Toast is created directly rather than through showToast, so this message
                // never becomes a snackbar.
                Toast toast = Toast.makeText(l, l.getString(R.string.now_playing_string) + ": " + program.getChannelName(), Toast.LENGTH_LONG);
                try {
                    toast.show();
                } catch (Exception e) {
                }
            }
        }
    }

    public Program getProgram() {
        return program;
    }
    public EpgItem getChannel() {
        return channel;
    }
    public boolean getPlaying() {
        return playing;
    }
    public NowPlayingTask(String name, Priority priority, EpgItem channel, boolean playing, boolean showToast, Program program, Activity l) {
        super(name, priority);
        this.channel = channel;
        this.playing = playing;
        this.showToast = showToast;
        // A program passed in wins. With neither a program nor a channel, program stays null and
        // no toast is shown.
        if (program != null) {
            this.program = program;
        } else if (channel != null ) {
            // Without an activity, the fallback text for missing details is the empty string.
            this.program = AppSettings.getInstanceWithContext(l).database.getNowPlayingServiceEvent(channel.getServiceRef(), channel.description, (l != null ? l.getString(R.string.no_details) : ""));
        }
    }

}
