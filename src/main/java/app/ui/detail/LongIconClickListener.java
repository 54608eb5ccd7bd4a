/*
 * Long-click listener that passes the action "movie_icon_long" to the fragment's handleAction and
 * returns true, which consumes the long press.
 */
package app.ui.detail;

import android.view.View;

public final class LongIconClickListener implements View.OnLongClickListener {
    public final EventDetailFragment fragment;

    @Override
    public final boolean onLongClick(View view) {
        this.fragment.handleAction("movie_icon_long");
        return true;
    }

    public LongIconClickListener(EventDetailFragment eventDetailFragment) {
        this.fragment = eventDetailFragment;
    }
}
