/*
 * Creates the cast controller dialog with the app's alert dialog theme from AppSettings and with
 * volume control turned off.
 */
package app.cast;

import android.content.Context;
import android.os.Bundle;

import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;

import app.enigma2.AppSettings;

public class CastControlDialogFragment extends MediaRouteControllerDialogFragment {

    @Override
    public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle bundle) {
        // The theme comes from this fragment's own context, not from the context parameter.
        MediaRouteControllerDialog dialog = new CastControlDialog(context, AppSettings.getInstanceWithContext(getContext()).getAlertDialogTheme());
        dialog.setVolumeControlEnabled(false);
        return dialog;
    }

}
