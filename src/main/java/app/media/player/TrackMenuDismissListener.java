/*
 * Saves or clears channel defaults when the track menu closes. For each checked flag, it looks up
 * the active track's list position and passes it to the activity; when the flag is clear, it
 * passes -1.
 */
package app.media.player;

import android.widget.PopupMenu;

public class TrackMenuDismissListener implements PopupMenu.OnDismissListener {

    public final TrackMenuClickListener outer;

    public TrackMenuDismissListener(TrackMenuClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        if (outer.audioDefaultChecked[0]) {
            // A code not found in the list keeps -1. For example, codes -1, 3 and 5 with 5 active
            // give position 2.
            int selectedAudio = -1;
            int audio = outer.playerActivity.player.getAudioTrackIndex();

            int index = 0;

            for (CodeMessagePair ln : outer.playerActivity.player.getAudioTracks()) {
                if (ln.code == audio) {
                    selectedAudio = index;
                    break;
                }

                index++;
            }
            outer.playerActivity.applyAudioTrack(selectedAudio);
        } else {
            outer.playerActivity.applyAudioTrack(-1);
        }

        if (outer.subtitleDefaultChecked[0]) {
            int selectedSub = -1;
            int sub = outer.playerActivity.player.getVolumeLevel();
            int index = 0;

            for (CodeMessagePair ln : outer.playerActivity.player.getSubtitleTracks()) {
                if (ln.code == sub) {
                    selectedSub = index;
                    break;
                }

                index++;
            }

            outer.playerActivity.applySubtitleTrack(selectedSub);
        } else {
            outer.playerActivity.applySubtitleTrack(-1);
        }
    }
}
