/*
 * Handles a playback click on an EventListAdapter row. It refreshes the adapter and, when the
 * adapter has a listener and the static main activity exists, opens the search fragment for the
 * program's channel name on tab 2.
 */
package app.epg.list;

import android.view.View;

import app.billing.MainActivity;
import app.data.Program;
import app.dialog.DreamFragment;
import app.epg.search.MultiSearchPager;

public final class PlaybackClickListener implements View.OnClickListener {
    public final EventListAdapter adapter;
    public final Program item;

    public PlaybackClickListener(final EventListAdapter adapter, final Program item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        adapter.refresh();
        if (adapter.listener != null) {
            MainActivity mainActivity = DreamFragment.mainActivity;
            if (mainActivity != null) {
                // The static tab index is set to the same value passed to showSearchFragment so
                // both stay in step.
                MultiSearchPager.selectedTab = 2;
                mainActivity.showSearchFragment(item.getChannelName(), 2);
            }
        }
    }
}
