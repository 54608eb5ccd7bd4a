/*
 * Maps the brightness dial's position to a brightness level on the controls and shows the raw dial
 * value in the dial's label.
 */
package app.media.player;

import com.sdsmdg.harjot.crollerTest.Croller;

import de.zenrotec.tvh.player.R;

/**
 * Updates the brightness and the dial label when the brightness dial changes.
 */
public class BrightnessSeekListener implements Croller.a {
    public final PlayerBaseActivity controls;
    public final Croller croller;

    public BrightnessSeekListener(PlayerBaseActivity controls, Croller croller) {
        this.controls = controls;
        this.croller = croller;
    }

    @Override
    public void a(int i) {
        // The dial value is divided by ten as a float, so a position of 7 sets a level of 0.7.
        controls.setBrightnessLevel(Float.valueOf(i) / 10.0f);
        croller.setLabel(controls.getString(R.string.stg_brightness) + " (" + i + ")");
    }
}
