/*
 * A bottom sheet that lists bouquets in a RecyclerView through a BouquetSelectionAdapter. Callers
 * set the profile, filter and multi-select values with the setters before the view is created.
 * onCreateView reads all three once, when it builds the adapter, so setting them later does not
 * reach an adapter that already exists.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.bouquet.BouquetSelectionAdapter;
import app.dialog.DreamFragment;
import de.zenrotec.dreamepg.ui.StatefulLayoutManager;
import de.zenrotec.tvh.player.R;

public class BouquetSelectionSheet extends BottomSheetDialogFragment
{
	public DreamFragment profile;
	public boolean       multiSelect;
	public String        filter;


	public void setProfile(DreamFragment profile)
	{
		this.profile = profile;
	}


	public void setFilter(String filter)
	{
		this.filter = filter;
	}


	public void setMultiSelect(boolean multiSelect)
	{
		this.multiSelect = multiSelect;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.bottom_sheet_bouquets, container, false);

		RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.ListViewBouquets);

		// profile, filter and multiSelect are read here, at view creation, so the setters must run
		// before the sheet is shown.
		final BouquetSelectionAdapter adapter = new BouquetSelectionAdapter(getActivity(), R.layout.listitem_bouquet_selection, listView,
				null, null, 0, profile, filter, multiSelect);

		// The list needs a layout manager before it can lay out any row the adapter supplies.
		listView.setLayoutManager(new StatefulLayoutManager(getActivity()));
		listView.setAdapter(adapter);

		// The divider is added only when the list has no decoration yet, so a second divider never
		// stacks under each row.
		if (listView.getItemDecorationCount() == 0)
			listView.addItemDecoration(new DividerItemDecoration(listView.getContext(), RecyclerView.VERTICAL));

		return rootView;
	}


	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}
}
