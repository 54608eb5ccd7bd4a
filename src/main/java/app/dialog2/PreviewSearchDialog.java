/*
 * Dialog that lists the events a search request would match and lets the user save the request.
 * The list adapter receives the request and the edit fragment, and the title gains a count
 * whenever AppSettings fires SEARCHREQUEST_PREVIEW_COUNT, which the dialog listens for from
 * onCreateDialog until onDestroyView. Saving writes the request to the database, fires
 * SEARCHREQUEST_CHANGED and steps back through the activity's handleBack. The setters must be
 * called before the dialog is created, because onCreateDialog reads their fields.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.billing.MainActivity;
import app.billing.ProfilePreferences;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.search.EpgSearchQuery;
import app.epg.search.EventSearchAdapter2;
import app.epg.search.SearchRequestEditFragment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;

public class PreviewSearchDialog extends ActivityDialogFragment implements PropertyChangeListener {

	public SearchRequestEditFragment searchEvents;
	public EpgSearchQuery searchRequest;
	public AlertDialog previewDialog;
	/**
	 * Chooses between a plain save and delete-then-save on OK; false unless setExisting is called.
	 */
	public boolean isExisting = false;

	public PreviewSearchDialog() {

	}

	/**
	 * The argument must be a SearchRequestEditFragment, or the cast throws ClassCastException.
	 */
	public void setSearchEvents(DreamFragment searchEvents) {
		this.searchEvents = (SearchRequestEditFragment) searchEvents;
	}

	public void setExisting(boolean isExisting) {
		this.isExisting = isExisting;
	}

	public void setSearchRequest(EpgSearchQuery searchRequest) {
		this.searchRequest = searchRequest;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Registered here rather than in onCreate; onDestroyView removes it.
		AppSettings.getInstanceWithContext(getHostActivity()).addPropertyListener(this);

		LayoutInflater inflater = LayoutInflater.from(this.getHostActivity());
		View dialogView = inflater.inflate(R.layout.fragment_preview, null);

		final ListView lv = (ListView) dialogView.findViewById(R.id.ListViewSearch);
		final TextView emptyView = (TextView) dialogView.findViewById(R.id.textViewSearchEmpty);

		EventSearchAdapter2 eventSearchAdapter = new EventSearchAdapter2(getHostActivity(), R.layout.listitem_event_search, null, new String[]{}, new int[]{}, 0, getHostActivity(), searchEvents, lv,
				searchRequest, emptyView, "SearchRequestPreview", null, 0);
		lv.setAdapter(eventSearchAdapter);

		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});


		AlertDialog.Builder builder = new AlertDialog.Builder(this.getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme()).setTitle(getString(R.string.sr_preview))
				.setView(dialogView).setCancelable(true).setPositiveButton(R.string.autotimer_preview_save, new DialogInterface.OnClickListener() {
					// Both branches end by calling handleBack on the host, which must be a
					// MainActivity or the cast throws.
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// A new request is saved directly. An existing one first has the entry
						// stored under the edit fragment's previous name removed.
						if (!isExisting) {
							// Both branches save the same way; they differ only in the delete
							// before it.
							AppSettings.getInstanceWithContext(getHostActivity()).database.saveSearchRequests(Collections.singletonList(searchRequest), true, ProfilePreferences.initialize(getHostActivity()).getActiveProfileIfOther());
							AppSettings.getInstanceWithContext(getHostActivity()).firePropertyChange("SEARCHREQUEST_CHANGED", searchRequest);

						} else {
							// The title the request had when its editor opened.
							AppSettings.getInstanceWithContext(getHostActivity()).database.deleteSearchRequest(SearchRequestEditFragment.originalRequest.title3);
							AppSettings.getInstanceWithContext(getHostActivity()).database.saveSearchRequests(Collections.singletonList(searchRequest), true, ProfilePreferences.initialize(getHostActivity()).getActiveProfileIfOther());

							AppSettings.getInstanceWithContext(getHostActivity()).firePropertyChange("SEARCHREQUEST_CHANGED", searchRequest);
						}
						((MainActivity) getHostActivity()).handleBack();

						dialog.cancel();
					}
				}).setNegativeButton(R.string.autotimer_preview_back, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		// Kept in a field so propertyChange can retitle it after creation.
		previewDialog = builder.create();

		return previewDialog;
	}

	@Override
	public void onDestroyView() {
		// Stops listening here, so count events after the view is gone no longer reach
		// previewDialog.
		AppSettings.getInstanceWithContext(getHostActivity()).listeners.remove(this);
		super.onDestroyView();
	}

	@Override
	public void propertyChange(final PropertyChangeEvent arg0) {
		// Other property names are ignored.
		if ("SEARCHREQUEST_PREVIEW_COUNT".equals(arg0.getPropertyName())) {

			getHostActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The new value is appended in brackets, e.g. 12 gives the preview title
					// followed by " (12)".
					previewDialog.setTitle(getString(R.string.sr_preview) + " (" + arg0.getNewValue() + ")");
				}
			});
		}
	}
}
