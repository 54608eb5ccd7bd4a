/*
 * Applies one property event to the EPG now lists on the UI thread. An EPG_SINGLE_DATA_AVAILABLE
 * item is reloaded into the current page and page 1, and any other event scrolls them.
 */
package app.epg.now;

import app.data.EpgItem;

import java.beans.PropertyChangeEvent;

public final class EpgUpdateTask implements Runnable {
    public final EpgNowPagerAdapter pager;
    public final PropertyChangeEvent event;

    public void run() {
        EpgNowPagerAdapter p = this.pager;
        PropertyChangeEvent e = this.event;
        // Nothing happens while there is no current page list.
        if (p.getCurrent() != null) {
            if ("EPG_SINGLE_DATA_AVAILABLE".equals(e.getPropertyName())) {
                ((EpgListAdapter)p.getCurrent()).reloadAt(EpgNowPagerAdapter.pageIndex, (EpgItem)e.getNewValue(), false);
            } else {
                p.getCurrent().scrollTo(EpgNowPagerAdapter.pageIndex);
            }
            // Page 1 gets the same treatment at index 1 unless it is the current page, so it is
            // never updated twice.
            if (p.getFragment(1) != null && EpgNowPagerAdapter.pageIndex != 1) {
                if ("EPG_SINGLE_DATA_AVAILABLE".equals(e.getPropertyName())) {
                    ((EpgListAdapter)p.getFragment(1)).reloadAt(1, (EpgItem)e.getNewValue(), false);
                } else {
                    p.getFragment(1).scrollTo(1);
                }
            }
        }
    }

    public EpgUpdateTask(EpgNowPagerAdapter p, PropertyChangeEvent e) {
        this.pager = p;
        this.event = e;
    }
}
