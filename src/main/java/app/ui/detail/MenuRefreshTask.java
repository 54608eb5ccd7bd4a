/*
 * Runnable that calls the fragment's refreshView and then invalidateOptionsMenu on the main
 * activity, so the options menu is prepared again.
 */
package app.ui.detail;

import app.dialog.DreamFragment;

public final class MenuRefreshTask implements Runnable {
    public final EventDetailFragment fragment;

    @Override
    public final void run() {
        this.fragment.refreshView();
        DreamFragment.mainActivity.invalidateOptionsMenu();
    }

    public MenuRefreshTask(EventDetailFragment eventDetailFragment) {
        this.fragment = eventDetailFragment;
    }
}
