/*
 * DiffUtil callback for autotimer lists: items arrive as Program and are cast to SearchCriteria,
 * then matched by title2 for identity and by channel name plus genre for contents.
 */
package app.timer.edit;

import androidx.recyclerview.widget.DiffUtil;

import app.autotimer.edit.SearchCriteria;
import app.data.Program;

public class AutoTimerDiffCallback extends DiffUtil.ItemCallback {	
	
	public AutoTimerDiffCallback(TimerTabsFragment host) {
		
	}

    @Override
    public boolean areItemsTheSame(Object oldItem, Object newItem) {
    	Program oldProgram = (Program) oldItem;
    	Program newProgram = (Program) newItem;
        // Both items must be SearchCriteria or the cast throws; a null title2 (the autotimer id)
        // never counts as the same item.
        return ((SearchCriteria)oldProgram).title2 != null && ((SearchCriteria)oldProgram).title2.equals(((SearchCriteria)newProgram).title2);
    }

    @Override
    public boolean areContentsTheSame(Object oldItem, Object newItem) {
    	Program oldProgram = (Program) oldItem;
    	Program newProgram = (Program) newItem;
        // Contents count as equal only if the old item's channel name and genre are non-null and
        // equal to the new item's; otherwise the row is rebound.
        return oldProgram.getChannelName() != null && oldProgram.getChannelName().equals(newProgram.getChannelName()) && ((SearchCriteria)oldProgram).getGenre() != null && ((SearchCriteria)oldProgram).getGenre().equals(((SearchCriteria)newProgram).getGenre());
    }
}
