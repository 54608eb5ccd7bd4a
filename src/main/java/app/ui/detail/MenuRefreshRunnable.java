/*
 * Runnable that redraws the detail fragment through refreshView and then invalidates the main
 * activity's options menu so the menu is rebuilt.
 */
package app.ui.detail;

import app.dialog.DreamFragment;

public final class MenuRefreshRunnable implements Runnable {
    public final EventDetailFragment fragment;

    @Override
    public final void run() {
        this.fragment.refreshView();
        DreamFragment.mainActivity.invalidateOptionsMenu();
    }

    public MenuRefreshRunnable(EventDetailFragment eventDetailFragment) {
        this.fragment = eventDetailFragment;
    }
}
