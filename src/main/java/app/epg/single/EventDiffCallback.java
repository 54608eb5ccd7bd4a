/*
 * Lets RecyclerView diff event lists. Two Programs are the same item when their start seconds
 * match, and unchanged when channel name and airing state also match; a null old channel name
 * always counts as changed.
 */
package app.epg.single;

import androidx.recyclerview.widget.DiffUtil;

import app.data.Program;

public final class EventDiffCallback extends DiffUtil.ItemCallback {
    @Override
    public boolean areContentsTheSame(Object oldObject, Object newObject) {
        Program oldItem = (Program) oldObject;
        Program newItem = (Program) newObject;
        return oldItem.getStartTimeSeconds() == newItem.getStartTimeSeconds() && oldItem.getChannelName() != null && oldItem.getChannelName().equals(newItem.getChannelName()) && oldItem.isAiring() == newItem.isAiring();
    }

    @Override
    public boolean areItemsTheSame(Object oldObject, Object newObject) {
        return ((Program) oldObject).getStartTimeSeconds() == ((Program) newObject).getStartTimeSeconds();
    }
}
