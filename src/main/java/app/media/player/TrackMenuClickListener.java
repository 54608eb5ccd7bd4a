/*
 * Builds the track popup each time the tracks button is tapped, restarting the auto-hide
 * countdown. Audio and subtitle submenus list the player's tracks with ids equal to their list
 * positions and check the active one. When isLive is false, each submenu also gets a
 * channel-default toggle whose state goes into the shared flag arrays. TrackItemClickListener
 * applies taps, and TrackMenuDismissListener saves or clears the defaults when the menu closes.
 */
package app.media.player;

import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import de.zenrotec.tvh.player.R;

/**
 * Shows the audio and subtitle track selection menu.
 * Populates nested submenus with the player's tracks,
 * highlights the active selections, and wires item/dismiss callbacks.
 */
public class TrackMenuClickListener implements View.OnClickListener {

    public final PlayerBaseActivity playerActivity;
    public final ImageButton tracksButton;
    public final boolean[] audioDefaultChecked;
    public final boolean[] subtitleDefaultChecked;

    public TrackMenuClickListener(PlayerBaseActivity activity, ImageButton button, boolean[] audioDefaultChecked, boolean[] subtitleDefaultChecked) {
        this.playerActivity = activity;
        this.tracksButton = button;
        this.audioDefaultChecked = audioDefaultChecked;
        this.subtitleDefaultChecked = subtitleDefaultChecked;
    }

    @Override
    public void onClick(View v) {
            playerActivity.restartAutoHide();
            PopupMenu popupMenu = new PopupMenu(playerActivity.getApplicationContext(), tracksButton);
            int selectedAudioIndex = 0;
            Integer[] audioIds = null;

            // With zero audio tracks no audio submenu is added and audioIds stays null, which
            // TrackItemClickListener checks before indexing.
            final int numAudio = playerActivity.player.getAudioTracks().size();

            if (numAudio > 0) {
                audioIds = new Integer[numAudio];
                String[] audioTexts = new String[numAudio];

                if (numAudio > 0) {
                    // The heading shows the track count minus one; for example, three tracks give
                    // "(2)".
                    SubMenu audio = popupMenu.getMenu().addSubMenu(0, 0, 0, playerActivity.getString(R.string.menu_audiotracks) + " (" + (numAudio - 1) + ")");

                    int indexAudio = 0;

                    if (playerActivity.player.getAudioTracks() != null) {
                        for (CodeMessagePair ln : playerActivity.player.getAudioTracks()) {
                            audioIds[indexAudio] = ln.code;
                            audioTexts[indexAudio] = ln.message;
                            // Each item's id is its position in the track list, so the click
                            // listener maps the id back to a track code through audioIds; trailing
                            // spaces pad the title.
                            MenuItem mi = audio.add(1, indexAudio, indexAudio, playerActivity.player.translateAudioName(ln.message) + "   ");

                            // The active track is matched by code, and its position is kept for
                            // the channel-default check below. Without a match, position 0 is used
                            // for that check.
                            if (ln.code == playerActivity.player.getAudioTrackIndex().intValue()) {
                                mi.setChecked(true);
                                selectedAudioIndex = indexAudio;
                            }

                            indexAudio++;
                        }
                    }

                    audio.setGroupCheckable(1, true, true);

                    // The channel-default toggle has id numAudio, one past the track ids, and sits
                    // in group 2, which TrackItemClickListener ignores, so tapping it never
                    // indexes audioIds out of range. Its expand listener flips the check mark and
                    // writes audioDefaultChecked.
                    if (!playerActivity.isLive) {
                            // Checkable item to keep the selection as channel default
                            MenuItem mSettings = audio.add(2, numAudio, numAudio, playerActivity.getString(R.string.channel_default));
                            mSettings.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                            mSettings.setActionView(new View(playerActivity.getApplicationContext()));
                            mSettings.setOnActionExpandListener(new AudioTrackExpandListener(this));
                            audio.setGroupCheckable(2, true, false);

                            boolean defaultAudioSet = playerActivity.hasDefaultAudioSet();
                            // The toggle starts checked only when a default exists and equals the
                            // active track's position. The flag array then carries this state
                            // until TrackMenuDismissListener reads it.
                            mSettings.setChecked(defaultAudioSet && playerActivity.getDefaultAudioTrack() == selectedAudioIndex);
                            audioDefaultChecked[0] = mSettings.isChecked();
                        }
                }
            }

            int selectedSubtitleIndex = 0;
            Integer[] subtitleIds = null;

            final int numSubtitles = playerActivity.player.getSubtitleTracks().size();

            if (numSubtitles > 0) {
                subtitleIds = new Integer[numSubtitles];
                String[] subtitleTexts = new String[numSubtitles];

                if (numSubtitles > 0) {
                    boolean subSet = false;
                    SubMenu sub = popupMenu.getMenu().addSubMenu(3, 3, 3, playerActivity.getString(R.string.menu_subtitles) + " (" + (numSubtitles - 1) + ")");

                    int indexSub = 0;

                    if (playerActivity.player.getSubtitleTracks() != null) {
                        for (CodeMessagePair ln : playerActivity.player.getSubtitleTracks()) {
                            subtitleIds[indexSub] = ln.code;
                            subtitleTexts[indexSub] = ln.message;
                            // Subtitle items mirror the audio ones in group 4, with ids equal to
                            // positions that index subtitleIds.
                            MenuItem mi = sub.add(4, indexSub, indexSub, playerActivity.player.translateSubtitleName(ln.message) + "   ");

                            if (ln.code == playerActivity.player.getSubtitleTrackIndex()) {
                                subSet = true;
                                mi.setChecked(true);
                                selectedSubtitleIndex = indexSub;
                            }

                            indexSub++;
                        }
                    }

                    // Check the first option if no subtitle track is active
                    if (!subSet && sub.size() > 0) {
                        sub.getItem(0).setChecked(true);
                    }

                    sub.setGroupCheckable(4, true, true);

                    if (!playerActivity.isLive) {
                            // Checkable item to keep the selection as channel default
                            MenuItem mSettings = sub.add(5, numSubtitles, numSubtitles, playerActivity.getString(R.string.channel_default));
                            // Mirrors the audio toggle in group 5 with id numSubtitles, and its
                            // expand listener writes subtitleDefaultChecked.
                            mSettings.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                            mSettings.setActionView(new View(playerActivity.getApplicationContext()));
                            mSettings.setOnActionExpandListener(new SubtitleTrackExpandListener(this));
                            sub.setGroupCheckable(5, true, false);

                            boolean defaultSubSet = playerActivity.hasDefaultSubtitleSet();
                            mSettings.setChecked(defaultSubSet && selectedSubtitleIndex == playerActivity.getDefaultSubtitleTrack());
                            subtitleDefaultChecked[0] = mSettings.isChecked();
                        }
                }
            }

            // The dismiss listener reads the shared flag arrays, and taps go to
            // TrackItemClickListener with the id arrays built above; either array is null when its
            // track list was empty.
            popupMenu.setOnDismissListener(new TrackMenuDismissListener(this));
            final Integer[] audioIdsF = audioIds;
            final Integer[] subtitleIdsF = subtitleIds;
            final PopupMenu menuF = popupMenu;
            popupMenu.setOnMenuItemClickListener(new TrackItemClickListener(this, audioIdsF, menuF, subtitleIdsF));

            try {
                popupMenu.show();
            } catch (Exception e) {
            }
    }
}
