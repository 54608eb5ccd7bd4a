/*
 * Turns each change of the delay dial into a delay value for the player, stores it on the activity
 * and shows it on the dial's label. The controls object must also be a PlayerVideoActivity, or the
 * cast throws.
 */
package app.media.player;

import com.sdsmdg.harjot.crollerTest.Croller;

import de.zenrotec.dreamepg.PlayerVideoActivity;
import de.zenrotec.tvh.player.R;

import app.enigma2.AppSettings;

/**
 * Applies the audio delay and updates the dial label when the delay dial changes.
 */
public class AudioDelaySeekListener implements Croller.a {
    public final PlayerBaseActivity controls;
    public final Croller croller;

    public AudioDelaySeekListener(PlayerBaseActivity controls, Croller croller) {
        this.controls = controls;
        this.croller = croller;
    }


    @Override
    public void a(int i) {
        // The dial position goes through formatDelay and is scaled by 1000; if formatDelay returns
        // 2, the player receives 2000.
        controls.player.setTimestamp(controls.formatDelay(i) * 1000);

        // The same product is computed again and kept on the activity; with the example above,
        // audioDelay becomes 2000 and the label reads "(2)".
        int delayMillis = controls.formatDelay(i) * 1000;
        ((PlayerVideoActivity) controls).audioDelay = delayMillis;
        AppSettings.log("Setting audio delay: " + delayMillis, false, false, false);

        croller.setLabel(controls.getString(R.string.stg_delay) + " (" + controls.formatDelay(i) + ")");
    }
}
