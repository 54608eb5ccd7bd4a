/*
 * Handles a receiver switch on the UI thread: it resets the fragment's state, clears the static
 * picon selection, then reloads the picon grid.
 */
package app.zapper;

import app.spinner.PiconAdapter;

class ReceiverSwitchTask implements Runnable{
    private final ZapperFragment fragment;

    @Override
    public final void run() {
        ZapperFragment zapperFragment = this.fragment;
        zapperFragment.resetState();
        PiconAdapter.selectedId = null;
        zapperFragment.loadPicons();
    }

    ReceiverSwitchTask(ZapperFragment fragment) {
        this.fragment = fragment;
    }
}
