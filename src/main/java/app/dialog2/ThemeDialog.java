/*
 * Builds a single-choice dialog over the theme type array, with the stored type checked. Picking a
 * row writes the value to both theme keys, drops the cached bitmaps and formats, recreates the
 * host and then announces RECREATE_ACTIVITY on the property-change bus.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;

import java.util.Arrays;

/**
 * Lets the user pick the theme type (light, dark, auto, amoled). The choice is stored as
 * theme_id_type and theme_id, as the theme type preference does, and the host is recreated.
 */
public class ThemeDialog extends ActivityDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] values = getSafeResources().getStringArray(R.array.theme_type_values);
        String current = ProfilePreferences.initialize(getHostActivity()).getStringPref("theme_id_type", "light");

        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme());
        builder.setTitle(R.string.theme_title);
        // A stored value that is not in the array gives index -1, so the list opens with no row
        // checked.
        builder.setSingleChoiceItems(R.array.theme_type_entries, Arrays.asList(values).indexOf(current), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProfilePreferences prefs = ProfilePreferences.initialize(getHostActivity());
                prefs.setStringPref("theme_id_type", values[which]);
                // theme_id gets the same value, and getThemeId returns it whenever its auto branch
                // does not apply.
                prefs.setStringPref("theme_id", values[which]);

                dialog.dismiss();

                // The caches go before recreate, so the new activity rebuilds picons and date
                // formats under the new theme instead of reusing the old ones.
                AppSettings.getInstanceWithContext(getHostActivity()).clearCaches();
                getHostActivity().recreate();
                AppSettings.getInstanceWithContext(getHostActivity()).firePropertyChange("RECREATE_ACTIVITY", null);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }
}
