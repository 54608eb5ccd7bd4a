/*
 * Hides the player's channel list layout on click. GONE, unlike INVISIBLE, also takes the layout
 * out of the arrangement, so it no longer occupies space.
 */
package app.billing;

import android.view.View;

import de.zenrotec.dreamepg.PlayerVideoActivity;
import de.zenrotec.tvh.player.R;

/**
 * Listener for the hide of the channel list
 */
public class HideChannelListClickListener implements View.OnClickListener {
    public final PlayerVideoActivity activity;

    public HideChannelListClickListener(PlayerVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.findViewById(R.id.chanelListLayout).setVisibility(View.GONE);
    }
}
