/*
 * Opens a single-choice dialog that lists the search types. On a pick, it shows the chosen label,
 * stores its index in SearchRequestEditFragment.editedRequest.resultLimit, and for index 3 also
 * opens the match filter dialog of the given fragment.
 */
package app.epg.search;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.dialog.DreamFragment;
import app.enigma2.AppSettings;

public class SearchTypeClickListener implements View.OnClickListener {
	public final SearchRequestEditFragment fragment;
	public final String[] searchTypes;
	public final TextView textView;

	public SearchTypeClickListener(SearchRequestEditFragment fragment, String[] searchTypes, TextView textView) {
		super();
		this.fragment = fragment;
		this.searchTypes = searchTypes;
		this.textView = textView;
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(DreamFragment.mainActivity, AppSettings.getInstanceWithContext(DreamFragment.mainActivity).getAlertDialogTheme());
		builder.setTitle(R.string.autotimer_searchtype);

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(DreamFragment.mainActivity, R.layout.dialog_select_item);

		adapter.addAll(searchTypes);

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				textView.setText(adapter.getItem(which));
				// The adapter holds searchTypes in the same order, so which is a valid index for
				// the onCreateView lookup the next time the form is built.
				SearchRequestEditFragment.editedRequest.resultLimit = which;
				if (which == 3)
					SearchRequestEditFragment.applyMatchFilters(fragment);
			}
		});

		// The button labelled cancel has no listener, so it only closes the dialog and leaves
		// resultLimit unchanged.
		builder.setPositiveButton(R.string.cancel, null);
		AlertDialog alert = builder.create();
		// If showing the dialog fails, the exception is ignored and the click has no effect.
		try {
			alert.show();
		} catch (Exception e) {
			// Fehler beim Anzeigen
		}

	}
}
