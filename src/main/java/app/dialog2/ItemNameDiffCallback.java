/*
 * A DiffUtil callback that treats two Programs as the same item, with the same contents, only when
 * their channel names are equal. A null channel name on the old item never matches, so such items
 * always count as changed. Items that are not Programs make the casts throw.
 */
package app.dialog2;

import androidx.recyclerview.widget.DiffUtil;

import app.data.Program;

public final class ItemNameDiffCallback extends DiffUtil.ItemCallback
{

	@Override
	public final boolean areItemsTheSame(Object oldItem, Object newItem)
	{
		final Program item1 = (Program) oldItem;
		final Program item2 = (Program) newItem;

		return item1.getChannelName() != null && item1.getChannelName().equals(item2.getChannelName());
	}


	@Override
	public final boolean areContentsTheSame(Object oldItem, Object newItem)
	{
		final Program item1 = (Program) oldItem;
		final Program item2 = (Program) newItem;

		// Contents use the same name test, so a change only in another field, such as start time,
		// is not reported as a content change.
		return item1.getChannelName() != null && item1.getChannelName().equals(item2.getChannelName());
	}
}
