/*
 * Handles a click on a TimeSelectionAdapter row by looking up the Program at the holder's current
 * position and firing a property change named by the adapter's selectedValue, with that Program as
 * the value.
 */
package app.dialog2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.data.Program;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;

public final class FilterItemClickListener implements View.OnClickListener
{

	public final RecyclerView.ViewHolder holder;
	public final TimeSelectionAdapter adapter;

	public FilterItemClickListener(TimeSelectionAdapter adapter, RecyclerView.ViewHolder holder)
	{
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public final void onClick(View v)
	{
		Program s = adapter.getItemAtPosition(holder.getAdapterPosition(), true);

		String key = s.getChannelName();

		AppSettings.getInstanceWithContext(DreamFragment.mainActivity).firePropertyChange(adapter.selectedValue, s);
	}
}
