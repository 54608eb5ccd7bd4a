/*
 * Form for creating or changing a saved search query, built on AutoTimerEditBase. It works on the
 * static editedRequest that the caller sets before showing it. onCreateView fills the widgets from
 * that object, the search-type dialog and the filter dialog write back into it, and collectRequest
 * copies the final widget values into it. validateInput checks the form and leaves its messages in
 * errors for getErrors. While the search type index is 3, typing in the match field is blocked,
 * and tapping the field opens a filter dialog built from its comma-separated terms.
 */
package app.epg.search;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import de.zenrotec.tvh.player.R;

import app.autotimer.edit.AutoTimerEditBase;
import app.autotimer.edit.SearchCriteria;
import app.autotimer.edit.SearchFilter;
import app.data.EpgItem;
import app.data.Program;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class SearchRequestEditFragment extends AutoTimerEditBase {
	/**
	 * Cleared on every validateInput call, then gets one message per failed check, so it holds at
	 * most three.
	 */
	public List<String> errors = new ArrayList<String>();
	/**
	 * Static, so it must be set before onCreateView runs. That method reads title3 from it at
	 * once.
	 */
	public static EpgSearchQuery editedRequest;
	public static EpgSearchQuery originalRequest;
	public static boolean isActive = false;
	public View rootView;
	public static boolean isNew;

	@Override
	public boolean isEditMode() {
		return isNew;
	}

	@Override
	public SearchCriteria getAutoTimer() {
		return editedRequest;
	}

	@Override
	public void refreshActionBar() {

	}

	@Override
	public void setupMatchField() {
		super.setupMatchField();
		EditText editMatch = ((EditText) rootView.findViewById(R.id.editTextMatch));
		editMatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For any other type, a tap just focuses the field for normal typing.
				if ((editedRequest.resultLimit != 3))
					return;
				applyMatchFilters(SearchRequestEditFragment.this);
			}
		});
		// Typing is only allowed unless search type 3 is selected
		editMatch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning true consumes the key, so typing into the match field is blocked for
				// type 3. Other keys, such as the one that clicks the field, still pass.
				if ((editedRequest.resultLimit == 3) && (event.isPrintingKey() || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL))
					return true;
				else
					return false;
			}
		});
	}

	/**
	 * Static so that SearchTypeClickListener can call it with the fragment.
	 */
	public static void applyMatchFilters(SearchRequestEditFragment fragment) {
		// Show the comma-separated match terms in the filter dialog

		EditText editMatch = ((EditText) fragment.rootView.findViewById(R.id.editTextMatch));

		List<SearchFilter> availableFilters = new ArrayList<SearchFilter>();
		// For example, "news,sport" gives two filters, "news" and "sport". Spaces around a comma
		// are kept in the values.
		String[] filters = editMatch.getText().toString().split(",");

		for (String filter : filters) {
			SearchFilter sfilter = new SearchFilter();
			sfilter.value = filter;
			availableFilters.add(sfilter);
		}

		// Tag 2 lets onItemsSelected tell this dialog's result apart from the base class dialogs.
		fragment.showFilterDialog(availableFilters, 2, fragment.getString(R.string.searchrequest_filter));
	}

	/**
	 * Returns true only when none of the three checks added a message.
	 */
	public boolean validateInput() {
		errors.clear();

		String title = ((EditText) rootView.findViewById(R.id.editTextTitleToolbar)).getText().toString();
		if (title == null || title.trim().length() == 0)
			errors.add(getActivityResources().getString(R.string.title).replace(":", "") + " " + getActivityResources().getString(R.string.autotimer_consistency_empty));

		String match = ((EditText) rootView.findViewById(R.id.editTextMatch)).getText().toString();
		if (match == null || match.trim().length() == 0)
			errors.add(getActivityResources().getString(R.string.autotimer_search).replace(":", "") + " " + getActivityResources().getString(R.string.autotimer_consistency_empty));

		int titleDups = 0;

		// Counts every stored request whose title3 equals the entered title, ignoring case.
		// Editing "News", which is stored once, gives 1, and the step below brings it to 0, so it
		// passes. A new request titled "news" keeps 1 and fails.
		for (EpgSearchQuery sq : (ArrayList<EpgSearchQuery>) (ArrayList) AppSettings.getInstanceWithContext(DreamFragment.mainActivity).database.getAutoTimers()) {
			if (sq.title3.equalsIgnoreCase(title))
				titleDups++;
		}
		// An existing request already matches its own title once
		if (!isNew) {
			titleDups--;
		}

		if (titleDups > 0) {
			errors.add(getActivityResources().getString(R.string.sr_alreadyexits));
		}

		if (errors.size() == 0)
			return true;
		else
			return false;

	}

	public List<String> getErrors() {
		return errors;
	}

	/**
	 * Returns the same editedRequest object, not a new one. resultLimit is not read here, because
	 * the search-type dialog already stored it.
	 */
	public EpgSearchQuery collectRequest() {
		editedRequest.enabled2 = ((Switch) rootView.findViewById(R.id.switchSearchRequestNotification)).isChecked();
		// The match text is saved in channel2 and the fulltext switch in hidden3.
		editedRequest.title3 = ((EditText) rootView.findViewById(R.id.editTextTitleToolbar)).getText().toString().trim();
		editedRequest.channel2 = ((EditText) rootView.findViewById(R.id.editTextMatch)).getText().toString().trim();
		editedRequest.hidden3 = ((Switch) rootView.findViewById(R.id.switchSearchRequestFulltext)).isChecked();
		return editedRequest;

	}

	@Override
	public void onItemsSelected(List<SearchFilter> filters, int tag) {
		super.onItemsSelected(filters, tag);
		if (tag == 2) {
			StringBuilder sb = new StringBuilder();
			for (SearchFilter filter : filters) {
				// A comma goes before every term except the first.
				if (sb.toString().length() != 0)
					sb.append(",");
				// Commas inside a value are removed so the joined text splits back into the same
				// terms. For example, "a,b" and "c" become "ab,c".
				sb.append(filter.getValue().replace(",", ""));
			}
			editedRequest.channel2 = sb.toString();
			((EditText) rootView.findViewById(R.id.editTextMatch)).setText(sb.toString());
		}
	}

	@Override
	public void onServiceSelected(EpgItem service) {
	}

	@Override
	public String getTitle() {
		return DreamFragment.mainActivity.getString(R.string.sr_edit);
	}

	@Override
	public View getContentView() {
		return rootView;
	}

	@Override
	public void refreshData() {

	}

	/**
	 * The editor has no current event, event list or path, so these overrides return null or do
	 * nothing.
	 */
	@Override
	public Program getCurrentEvent() {
		return null;
	}

	@Override
	public List<Program> getEvents() {
		return null;
	}

	@Override
	public String getPath() {
		return null;
	}

	@Override
	public void setPath(String path) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_searchrequest_edit, container, false);

		// Must come after rootView is assigned, because it looks up the match field inside it.
		setupMatchField();

		((EditText) rootView.findViewById(R.id.editTextTitleToolbar)).setText(editedRequest.title3);

		((Switch) rootView.findViewById(R.id.switchSearchRequestFulltext)).setChecked(editedRequest.hidden3);
		((Switch) rootView.findViewById(R.id.switchSearchRequestNotification)).setChecked(editedRequest.enabled2);

		TextView textViewSearchType = findTextView(R.id.textViewSearchType);

		String[] searchTypes = this.getActivityResources().getStringArray(R.array.sr_searchtype);
		// resultLimit serves as an index into the sr_searchtype array, so it must lie between 0
		// and that array's length minus 1.
		textViewSearchType.setText(searchTypes[editedRequest.resultLimit]);
		EditText editMatch = ((EditText) rootView.findViewById(R.id.editTextMatch));

		// The listener gets the labels and the text view so that a pick can update both the label
		// and resultLimit.
		textViewSearchType.setOnClickListener(new SearchTypeClickListener(this, searchTypes, textViewSearchType));

		setupServicesField();
		setupBouquetsField();
		setupTimeSpanField();
		setupDateField();
		setupFilterFields();

		return rootView;
	}
}
