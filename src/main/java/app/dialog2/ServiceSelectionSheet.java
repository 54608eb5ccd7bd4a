/*
 * A bottom sheet that lists services through a ServiceAdapter, built from the profile, filter and
 * multi-select values present at view creation. onCreateDialog attaches a PickerSheetShowListener
 * to the sheet's dialog. A quick-search watcher expands the sheet fully on its first text change
 * and filters the adapter on every change. The watcher relies on the shared sheetExpanded and
 * sheetDialog fields, and any exception inside it is caught and dropped.
 */
package app.dialog2;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.bouquet.ServiceAdapter;
import app.dialog.DreamFragment;
import app.epg.list.EventListAdapter;
import de.zenrotec.dreamepg.ui.StatefulLayoutManager;
import de.zenrotec.tvh.player.R;

public class ServiceSelectionSheet extends BottomSheetDialogFragment
{
	public DreamFragment     profile;
	/**
	 * Multi-select defaults to true here, while BouquetSelectionSheet defaults to false.
	 */
	public boolean           multiSelect = true;
	public String            filter;
	public boolean           sheetExpanded;
	public BottomSheetDialog sheetDialog;
	public View              rootView;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The cast relies on the parent creating a BottomSheetDialog; any other dialog type would
		// throw ClassCastException.
		Dialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

		dialog.setOnShowListener(new PickerSheetShowListener(this));

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.bottom_sheet_services, container, false);

		RecyclerView listView = rootView.findViewById(R.id.ListViewServices);

		// The adapter is final so the watcher can capture it. Changing profile, filter or
		// multiSelect after this point does not affect it.
		final EventListAdapter adapter =
				new ServiceAdapter(getActivity(), R.layout.listitem_service_selection, listView, null, null, 0, profile, filter, multiSelect);

		listView.setLayoutManager(new StatefulLayoutManager(getActivity()));
		listView.setAdapter(adapter);

		if (listView.getItemDecorationCount() == 0)
			listView.addItemDecoration(new DividerItemDecoration(listView.getContext(), RecyclerView.VERTICAL));

		final EditText searchField = rootView.findViewById(R.id.editTextQuickSearch);
		searchField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				try
				{
					if (searchField != null && searchField.getText() != null)
					{
						// Only the first change expands the sheet and turns off fit-to-contents;
						// later changes only refilter.
						if (!sheetExpanded)
						{
							sheetExpanded = true;
							// The sheet container is looked up through the sheetDialog field, so a
							// null field throws here and the catch silently skips both the
							// expansion and the filter.
							FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
							BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
							BottomSheetBehavior.from(bottomSheet).setFitToContents(false);
						}
						// The full current text is sent on each change, so deleting every
						// character sends an empty filter.
						adapter.setFilter(searchField.getText().toString());
					}
				}
				catch (Exception ex)
				{
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		return rootView;
	}
}
