/*
 * Tells the list differ whether two `Program` items match, using only the channel name for both
 * identity and content.
 */
package app.bouquet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import app.data.Program;

public final class ServiceDiffCallback extends DiffUtil.ItemCallback<Program> {

    @Override
    public boolean areItemsTheSame(
            @NonNull Program oldItem, @NonNull Program newItem) {
        // A null old channel name never matches, so such items are always treated as new and
        // rebound.
        return oldItem.getChannelName() != null && oldItem.getChannelName().equals(newItem.getChannelName());
    }

    @Override
    public boolean areContentsTheSame(
            @NonNull Program oldItem, @NonNull Program newItem) {
        // Uses the same name test as identity, so a change to any other field does not trigger a
        // rebind.
        return oldItem.getChannelName() != null && oldItem.getChannelName().equals(newItem.getChannelName());
    }
}
