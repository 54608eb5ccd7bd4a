/*
 * Supplies what ExoPlayer's PlayerNotificationManager asks for when it builds the playback
 * notification: the app name as title and the key given at construction as body text, with no tap
 * intent and no large icon. The player argument is never consulted, so the notification text stays
 * the same whatever is playing.
 */
package app.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.exoplayer2.Player;

import com.google.android.exoplayer2.ui.PlayerNotificationManager;

public class ContextKeyPair implements PlayerNotificationManager.MediaDescriptionAdapter {
    public final Context context;
    public final String key;

    public ContextKeyPair(Context context, String key) {
        this.context = context;
        this.key = key;
    }

    /**
     * The notification shows the app name over the stream address.
     */
    @Override
    public CharSequence getCurrentContentTitle(Player player) {
        return context.getString(de.zenrotec.tvh.player.R.string.app_name);
    }

    @Override
    public PendingIntent createCurrentContentIntent(Player player) {
        // Returning null means tapping the notification launches nothing.
        return null;
    }

    @Override
    public CharSequence getCurrentContentText(Player player) {
        return key;
    }

    @Override
    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
        // No icon is returned and the callback is never used, so no icon arrives later either.
        return null;
    }
}
