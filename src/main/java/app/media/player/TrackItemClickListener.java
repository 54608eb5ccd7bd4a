/*
 * Applies a track tapped in the track menu. Audio items in group 1 and subtitle items in group 4
 * carry their list position as id, which indexes the code arrays built by TrackMenuClickListener;
 * the player selects that code and the menu is dismissed. Other groups, including the
 * channel-default toggles, do nothing.
 */
package app.media.player;

import android.view.MenuItem;
import android.widget.PopupMenu;

import app.enigma2.AppSettings;

public class TrackItemClickListener implements PopupMenu.OnMenuItemClickListener {

    public final TrackMenuClickListener outer;
    public final Integer[] audioIds;
    public final PopupMenu menu;
    public final Integer[] subtitleIds;

    /**
     * Constructs a listener for selecting audio/subtitle tracks.
     */
    public TrackItemClickListener(TrackMenuClickListener outer, Integer[] audioIds, PopupMenu menu, Integer[] subtitleIds) {
        this.outer = outer;
        this.audioIds = audioIds;
        this.menu = menu;
        this.subtitleIds = subtitleIds;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // A null array means that track list was empty, so no item of that group exists.
        if (item.getGroupId() == 1 && audioIds != null) {
            boolean res = outer.playerActivity.player.selectAudioTrack(audioIds[item.getItemId()]);
            AppSettings.log("Setting audio track: " + outer.playerActivity.player.getAudioTrackIndex() + " Result: " + res, false, false, false);
            menu.dismiss();
            return false;
        }

        if (item.getGroupId() == 4 && subtitleIds != null) {
            boolean res = outer.playerActivity.player.selectSubtitleTrack(subtitleIds[item.getItemId()]);
            AppSettings.log("Setting subtitle: " + outer.playerActivity.player.getVolumeLevel() + " Result: " + res, false, false, false);
            menu.dismiss();
            return false;
        }

        return false;
    }
}
