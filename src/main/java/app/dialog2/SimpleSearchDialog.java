/*
 * Asks for a search query using the same layout and title as the custom search dialog, prefilled
 * from the "customsearch" profile preference. Pressing OK only stores the field's current text
 * back under that key and starts no search. Cancel closes the dialog without saving anything.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;

@SuppressWarnings("deprecation")
public class SimpleSearchDialog extends ActivityDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater factory = LayoutInflater.from(getHostActivity());

        View dialogView = factory.inflate(R.layout.fragment_dialog_customsearch, null);

        final EditText editTextSearchQuery = dialogView.findViewById(R.id.editTextSearchQuery);
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme()).setTitle(R.string.custom_search).setView(dialogView)
                .setCancelable(true).setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Read at click time; an empty field stores an empty string, which makes
                        // the next open skip the prefill.
                        String query = editTextSearchQuery.getText().toString();
                        ProfilePreferences prefs = ProfilePreferences.initialize(getHostActivity());
                        prefs.setStringPref("customsearch", query);

                    }
                }).setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        ProfilePreferences prefs = ProfilePreferences.initialize(getHostActivity());
        String query = prefs.getStringPref("customsearch", "");
        // Only a non-empty stored value is copied into the field.
        if (query != null && query.length() > 0) {
            editTextSearchQuery.setText(query);
        }

        AlertDialog alert = builder.create();

        return alert;
    }
}
