package app.media.player;

import android.view.MenuItem;

/**
 * Toggles the subtitle channel default checkbox and writes its state into the array shared with
 * the dismiss listener.
 */
public class SubtitleTrackExpandListener implements MenuItem.OnActionExpandListener {

    public final TrackMenuClickListener outer;

    public SubtitleTrackExpandListener(TrackMenuClickListener outer) {
        this.outer = outer;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        // Here we use the expanded state as a switch to detect whether the checkbox is pressed.
        menuItem.setChecked(!menuItem.isChecked());
        outer.subtitleDefaultChecked[0] = menuItem.isChecked();
        // False blocks the expansion, so every tap goes through this toggle.
        return false;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return false;
    }
}
