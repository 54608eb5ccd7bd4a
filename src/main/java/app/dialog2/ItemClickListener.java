/*
 * Handles a tap on a time-selection title: it looks up the Program at the holder's current adapter
 * position and fires an AppSettings property change that uses the adapter's selectedValue as the
 * property name and that Program as the new value.
 */
package app.dialog2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.data.Program;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;

public final class ItemClickListener implements View.OnClickListener
{
	public final TimeSelectionAdapter adapter;
	public final RecyclerView.ViewHolder holder;

	public ItemClickListener(TimeSelectionAdapter adapter, RecyclerView.ViewHolder holder)
	{
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public final void onClick(View v)
	{
		// The position is read at click time, not bind time, so the item matches where the row
		// sits now, even after the list has changed.
		Program item = adapter.getItemAtPosition(holder.getAdapterPosition(), true);
		item.getChannelName();
		AppSettings.getInstanceWithContext(DreamFragment.mainActivity).firePropertyChange(adapter.selectedValue, item);
	}
}
