/*
 * Factory that makes the media router use the custom controller fragment, and through it
 * CastControlDialog.
 */
package app.cast;

import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;

public class CastDialogFactory extends MediaRouteDialogFactory {
    @Override
    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new CastControlDialogFragment();
    }
}
