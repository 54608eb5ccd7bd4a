/*
 * Abstract base over EventListAdapter that passes null as the second superclass argument and gives
 * no-op, null or zero results for the day and cursor hooks, so no cursor-backed items come from
 * this class. Its only added behaviour is in sameEvent, which also matches items that share a
 * channel name.
 */
package app.spinner;

import android.app.Activity;
import android.database.Cursor;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.data.Program;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.list.EmptyMarker;
import app.epg.list.EpgView;
import app.epg.list.EventListAdapter;

public abstract class ItemDiffAdapter<V extends RecyclerView.ViewHolder> extends EventListAdapter implements
		EpgView {

	public ItemDiffAdapter(Activity activity, RecyclerView listView,
			DiffUtil.ItemCallback itemCallback, BaseEpgPagerAdapter pagerAdapter, int rowLayoutId) {
		super(activity, null, listView, itemCallback, pagerAdapter, rowLayoutId);

	}

	/**
	 * Example: two programs both on channel "X" count as the same event even when super.sameEvent
	 * returns false. If either item is null, or the old channel name is null, the superclass
	 * result decides.
	 */
	@Override
	public boolean sameEvent(Program oldItem, Program newItem) {

		// Items with the same channel name are also treated as the same event
		return super.sameEvent(oldItem, newItem)
				|| (oldItem != null && newItem != null && oldItem.getChannelName() != null && oldItem
						.getChannelName().equals(newItem.getChannelName()));

	}

	/**
	 * The day is ignored here.
	 */
	@Override
	public void setDay(int day) {

	}

	@Override
	public Program createItem(Cursor cursor, EmptyMarker emptyMarker) {

		// The cursor hooks here return null, or 0 for the empty-text resource.
		return null;
	}

	@Override
	public EmptyMarker getCursorColumns(Cursor cursor) {

		return null;
	}

	@Override
	public int getEmptyTextRes() {

		return 0;
	}

	@Override
	public Cursor queryCursor() {
		return null;
	}

}
