package app.media.player;

import com.sdsmdg.harjot.crollerTest.Croller;

import de.zenrotec.tvh.player.R;

/**
 * Updates the volume and the dial label when the volume dial changes.
 */
public class VolumeSeekListener implements Croller.a {
    public final PlayerBaseActivity controls;
    public final Croller croller;

    public VolumeSeekListener(PlayerBaseActivity controls, Croller croller) {
        this.controls = controls;
        this.croller = croller;
    }

    @Override
    public void a(int i) {
        // The dial value is passed unscaled, unlike brightness, and the label shows that same
        // value.
        controls.setVolumeLevel(i);
        croller.setLabel(controls.getString(R.string.stg_volume) + " (" + i + ")");
    }
}
