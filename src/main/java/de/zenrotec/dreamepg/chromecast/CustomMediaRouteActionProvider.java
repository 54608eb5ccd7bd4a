/*
 * Supplies a media route action provider whose route dialogs come from one CastDialogFactory, set
 * in the constructor and also returned by getDialogFactory, so both paths use the same instance.
 */
package de.zenrotec.dreamepg.chromecast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteDialogFactory;

import app.cast.CastDialogFactory;

public class CustomMediaRouteActionProvider extends MediaRouteActionProvider {

    private final CastDialogFactory dialogFactory = new CastDialogFactory();

    public CustomMediaRouteActionProvider(Context context) {
        super(context);
        setDialogFactory(dialogFactory);
    }

    @Override
    @NonNull
    public MediaRouteDialogFactory getDialogFactory() {
        return dialogFactory; // statt super.getDialogFactory()
    }
}
