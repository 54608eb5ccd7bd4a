/*
 * Shows an editable search-query dialog that remembers the last query in profile preferences under
 * "customsearch". When a Program filter has been set, confirming also opens a search URL for that
 * query. The field is prefilled from the stored value before the dialog is built. The OK handler
 * writes back whatever the field holds, then hands the query and filter to AppSettings. setFilter
 * must be called before OK is pressed for a search to start; without it only the preference is
 * saved.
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
import app.data.Program;
import app.enigma2.AppSettings;

@SuppressWarnings("deprecation")
public class CustomSearchDialog extends ActivityDialogFragment {

    /**
     * Program passed to openSearchUrl together with the query; while it is null, OK only stores
     * the query.
     */
    public Program filter;

    public void setFilter(Program f) {
        filter = f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater factory = LayoutInflater.from(getHostActivity());

        View dialogView = factory.inflate(R.layout.fragment_dialog_customsearch, null);

        final EditText editTextSearchQuery = dialogView.findViewById(R.id.editTextSearchQuery);
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme()).setTitle(R.string.custom_search).setView(dialogView)
                .setCancelable(true).setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Read when OK is clicked, so edits made after the prefill count; an empty
                        // field stores an empty string.
                        String query = editTextSearchQuery.getText().toString();
                        ProfilePreferences prefs = ProfilePreferences.initialize(getHostActivity());
                        prefs.setStringPref("customsearch", query);

                        // With no filter set, the search is skipped, but the query has already
                        // been saved above.
                        if (filter != null) {
                            AppSettings.getInstanceWithContext(getHostActivity()).openSearchUrl(query, filter, getHostActivity());
                        }

                    }
                }).setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        // Prefill step: an empty stored value, including the default "", leaves the field as the
        // layout defines it.
        ProfilePreferences prefs = ProfilePreferences.initialize(getHostActivity());
        String query = prefs.getStringPref("customsearch", "");
        if (query != null && query.length() > 0) {
            editTextSearchQuery.setText(query);
        }

        AlertDialog alert = builder.create();

        return alert;
    }
}
