/*
 * DiffUtil callback for timer lists: rows are the same item when ageRating matches, and unchanged
 * when channel name plus start and end seconds match.
 */
package app.timer.edit;

import androidx.recyclerview.widget.DiffUtil;

import app.data.Program;

public final class ItemDiffCallback extends DiffUtil.ItemCallback {
    @Override
    public final boolean areItemsTheSame(Object obj, Object obj2) {
        String str = ((Program)obj).ageRating;
        String str2 = ((Program)obj2).ageRating;
        // A null ageRating on the old row never matches, so that row is treated as removed and
        // reinserted.
        return str != null && str.equals(str2);
    }

    @Override
    public final boolean areContentsTheSame(Object obj, Object obj2) {
        Program program = (Program) obj;
        Program program2 = (Program) obj2;
        return program.getChannelName() != null && program.getChannelName().equals(program2.getChannelName()) && program.getStartTimeSeconds() == program2.getStartTimeSeconds() && program.getEndTimeSeconds() == program2.getEndTimeSeconds();
    }
}
