/*
 * Compares genre list entries by channel name only, for both identity and contents, so other
 * changes to an entry with the same name are not redrawn; a null old name never matches.
 */
package app.dialog2;

import androidx.recyclerview.widget.DiffUtil;

import app.data.Program;

public final class GenreDiffCallback extends DiffUtil.ItemCallback
{
	@Override
	public boolean areItemsTheSame(Object oldItem, Object newItem)
	{
		Program oldP = (Program) oldItem;
		Program newP = (Program) newItem;
		return oldP.getChannelName() != null && oldP.getChannelName().equals(newP.getChannelName());
	}
	
	@Override
	public boolean areContentsTheSame(Object oldItem, Object newItem)
	{
		Program oldP = (Program) oldItem;
		Program newP = (Program) newItem;
		return oldP.getChannelName() != null && oldP.getChannelName().equals(newP.getChannelName());
	}
}
