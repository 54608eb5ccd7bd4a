/*
 * Tells DiffUtil how to compare Program rows of the EPG now list. Rows are the same item when
 * their service refs match, and have the same contents when channel name, start time in seconds
 * and airing flag all match.
 */
package app.epg.now;

import androidx.recyclerview.widget.DiffUtil;

import app.data.Program;

public class EventDiffCallback extends DiffUtil.ItemCallback {
    /**
     * The adapter argument is not kept.
     */
    public EventDiffCallback(EpgNowPagerAdapter epgnowfragment) {
    }

    public boolean areItemsTheSame(Object oldItem, Object newItem) {
        boolean itemsMatch = true;
        Program oldAppInfo = (Program) oldItem;
        Program newAppInfo = (Program) newItem;
        if (oldAppInfo == null && newAppInfo == null) {
            return true;
        }
        // An old item without a service ref never matches, so its row is treated as a new item.
        if (oldAppInfo.getServiceRef() == null || !oldAppInfo.getServiceRef().equals(newAppInfo.getServiceRef())) {
            itemsMatch = false;
        }
        return itemsMatch;
    }

    public boolean areContentsTheSame(Object oldItem, Object newItem) {
        boolean itemsMatch = true;
        Program oldAppInfo = (Program) oldItem;
        Program newAppInfo = (Program) newItem;
        if (oldAppInfo == null && newAppInfo == null) {
            return true;
        }
        if (oldAppInfo == null || newAppInfo == null || oldAppInfo.getChannelName() == null) {
            return false;
        }
        // Example: the same channel and start time, but one copy is airing and the other is not,
        // so the contents differ and the row is rebound.
        if ((oldAppInfo.getChannelName().equals(newAppInfo.getChannelName()) && oldAppInfo.getStartTimeSeconds() == newAppInfo.getStartTimeSeconds()) && oldAppInfo.isAiring() == newAppInfo.isAiring()) {
            itemsMatch = true;
        } else {
            itemsMatch = false;
        }
        return itemsMatch;
    }
}
