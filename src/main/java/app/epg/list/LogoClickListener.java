/*
 * Handles a click on a loaded channel logo by reading the program id from its LogoLoadListener
 * and, when one is present, refreshing the owner and calling its short-click item handler.
 */
package app.epg.list;

import android.view.View;

public class LogoClickListener implements View.OnClickListener {
    public final LogoLoadListener holder;

    public LogoClickListener(final LogoLoadListener holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if (holder.programId != null) {
            holder.owner.refresh();
            holder.owner.handleItemClick(holder.programId, false);
        }
    }
}
