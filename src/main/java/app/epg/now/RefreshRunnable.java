/*
 * Fully reloads the EPG now fragment. It drops all cached page adapters, resets the fragment,
 * shows the bouquet group name (empty without a bouquet) and rebuilds the shown page with cleared
 * ids.
 */
package app.epg.now;

import app.epg.list.PageController;

public final class RefreshRunnable implements Runnable {
    public final EpgNowFragment fragment;

    public void run() {
        EpgNowFragment f = this.fragment;
        PageController d = f.pagerAdapter;
        if (d != null) {
            ((EpgNowPagerAdapter)d).refreshPage(null);
        }
        f.resetState();
        f.bouquetLabel.setText(f.getBouquet() != null ? f.getBouquet().groupName : "");
        f.nowPagerAdapter.showPage(true, true);
    }

    public RefreshRunnable(EpgNowFragment fragment) {
        this.fragment = fragment;
    }
}
