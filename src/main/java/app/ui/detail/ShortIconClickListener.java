/*
 * Click listener that passes the action "movie_icon_short" to the fragment's handleAction, the
 * short-press counterpart of LongIconClickListener.
 */
package app.ui.detail;

import android.view.View;

public final class ShortIconClickListener implements View.OnClickListener {
    public final EventDetailFragment fragment;

    @Override
    public final void onClick(View view) {
        this.fragment.handleAction("movie_icon_short");
    }

    public ShortIconClickListener(EventDetailFragment eventDetailFragment) {
        this.fragment = eventDetailFragment;
    }
}
