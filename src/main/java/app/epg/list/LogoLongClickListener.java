/*
 * Handles a long press on a loaded channel logo. It reads the program id from its LogoLoadListener
 * and, when one is present, refreshes the owner and calls handleItemClick as a long press.
 */
package app.epg.list;

import android.view.View;

public class LogoLongClickListener implements View.OnLongClickListener {

    public final LogoLoadListener holder;

    public LogoLongClickListener(final LogoLoadListener holder) {
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(final View v) {
        if (holder.programId != null) {
            holder.owner.refresh();
            holder.owner.handleItemClick(holder.programId, true);
        }
        // The long press is always consumed.
        return true;
    }
}
