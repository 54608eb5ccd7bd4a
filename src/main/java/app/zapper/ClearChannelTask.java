/*
 * On a bouquet selection, clears the static picon selection and rebuilds the fragment's picon grid
 * through loadPicons.
 */
package app.zapper;

import app.spinner.PiconAdapter;

class ClearChannelTask implements Runnable{
    private final ZapperFragment fragment;

    @Override
    public final void run() {
        PiconAdapter.selectedId = null;
        fragment.loadPicons();
    }

    ClearChannelTask(ZapperFragment fragment) {
        this.fragment = fragment;
    }
}
