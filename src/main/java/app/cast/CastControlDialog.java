/*
 * Controller dialog for an active cast route. Its media area shows the cast_info layout instead of
 * the default media controls.
 */
package app.cast;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.mediarouter.app.MediaRouteControllerDialog;

import de.zenrotec.tvh.player.R;

public class CastControlDialog extends MediaRouteControllerDialog {
    public CastControlDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Inflated with no parent view, so the layout's root attributes are applied by the dialog
     * rather than by a container.
     */
    @Override
    public View onCreateMediaControlView(Bundle savedInstanceState) {
        // Inflate the cast info layout
        return getLayoutInflater().inflate(R.layout.cast_info, null);
    }


}
