package app.billing;

import android.content.Context;

import com.google.android.exoplayer2.ui.PlayerNotificationManager;

public class ContextKeyPair implements PlayerNotificationManager.MediaDescriptionAdapter {
    public final Context context;
    public final String key;

    public ContextKeyPair(Context context, String key) {
        this.context = context;
        this.key = key;
    }
}
