/*
 * Maps a popup-menu choice back to its position among the item labels and moves the target
 * fragment to that page. Search fragments also record the index in a shared static field. The
 * fragment then refreshes through its pager adapter, or, for a search detail fragment without one,
 * through its own view.
 */
package app.billing;

import android.view.MenuItem;
import android.widget.PopupMenu;

import app.dialog.DreamFragment;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.search.SearchRequestDetailFragment;
import app.epg.search.SearchRequestFragment;

/**
 * Listener for the list selection menu
 */
public final class ListSelectionMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final String[] items;
    public final DreamFragment target;

    public ListSelectionMenuListener(String[] items, DreamFragment target) {
        this.items = items;
        this.target = target;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        String[] localItems = items;
        DreamFragment selectedFragment = target;
        int tmpLastSelection = MainActivity.pendingIndex;

        int count = 0;
        // This is a linear search by title. With no match, count ends at items.length and is still
        // passed on as the page index. Example: for items {A, B, C}, the title B gives 1.
        for (String obj : localItems) {
            if (obj.equals(item.getTitle())) {
                break;
            }
            count++;
        }

        selectedFragment.onPageChanged(count);

        if (selectedFragment instanceof SearchRequestDetailFragment || selectedFragment instanceof SearchRequestFragment) {
            SearchRequestDetailFragment.selectedIndex = count;
        }

        BaseEpgPagerAdapter localPagerAdapter = (BaseEpgPagerAdapter) selectedFragment.pagerAdapter;
        if (localPagerAdapter != null) {
            localPagerAdapter.refreshPage(null);
            localPagerAdapter.showPage(true, true);
        } else if (selectedFragment instanceof SearchRequestDetailFragment) {
            ((SearchRequestDetailFragment) selectedFragment).refreshView();
        }

        selectedFragment.setSwipeRefreshEnabled(false);

        return false;
    }
}
