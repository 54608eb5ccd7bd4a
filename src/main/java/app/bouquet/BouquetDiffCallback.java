/*
 * Tells DiffUtil how to match bouquets between two lists, and both checks compare channel names
 * only. An item with a null name never matches, so it is treated as removed and re-added. A
 * bouquet whose name is unchanged is not rebound even if other fields changed.
 */
package app.bouquet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import app.data.Program;

public final class BouquetDiffCallback extends DiffUtil.ItemCallback<Program> {

    @Override
    public boolean areItemsTheSame(@NonNull Program oldItem, @NonNull Program newItem) {
        if (oldItem.getChannelName() != null && oldItem.getChannelName().equals(newItem.getChannelName())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean areContentsTheSame(@NonNull Program oldItem, @NonNull Program newItem) {
        if (oldItem.getChannelName() != null && oldItem.getChannelName().equals(newItem.getChannelName())) {
            return true;
        }
        return false;
    }
}
