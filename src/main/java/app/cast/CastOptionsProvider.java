/*
 * Supplies the options the Cast framework reads when its shared context is first built. The only
 * setting is the receiver application id, the framework's default media receiver, and no extra
 * session providers are added.
 */
package app.cast;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

/**
 * Cast framework options, named in the manifest (OPTIONS_PROVIDER_CLASS_NAME); without them
 * CastContext.getSharedInstance fails and the player never sees a cast device. The player casts
 * through libVLC's renderer, which uses the default media receiver.
 */
public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder()
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // The Cast session provider stays the only one.
        return null;
    }
}
